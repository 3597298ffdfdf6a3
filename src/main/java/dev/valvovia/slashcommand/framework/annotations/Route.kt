/*
 * Marks a class with a route path and HTTP method.
 */
package dev.valvovia.slashcommand.framework.annotations

@Target(AnnotationTarget.CLASS)
annotation class Route(val path: String, val method: RouteMethod)
