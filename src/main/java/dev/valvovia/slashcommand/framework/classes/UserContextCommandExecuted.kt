/*
 * Wraps a user-context event that ran without error, for reports.
 */
package dev.valvovia.slashcommand.framework.classes

data class UserContextCommandExecuted<T>(val event:T): CommandEvent()
