/*
 * Lists the HTTP request methods as enum constants, one per verb.
 */
package dev.valvovia.slashcommand.framework.annotations

enum class RouteMethod {
  GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
}
