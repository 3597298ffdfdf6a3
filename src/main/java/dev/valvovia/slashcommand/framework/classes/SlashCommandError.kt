/*
 * Pairs an event of any type with the Throwable raised for it, as a CommandEvent.
 */
package dev.valvovia.slashcommand.framework.classes

data class SlashCommandError<T>(val event:T,val error:Throwable): CommandEvent()
