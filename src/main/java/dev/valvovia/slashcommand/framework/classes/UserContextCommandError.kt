/*
 * Pairs a user-context event with its error, for listener reports.
 */
package dev.valvovia.slashcommand.framework.classes

data class UserContextCommandError<T>(val event:T,val error:Throwable): CommandEvent()
