/*
 * Wraps one event of any type as a CommandEvent, carrying no other data.
 */
package dev.valvovia.slashcommand.framework.classes

data class SlashCommandExecuted<T>(val event:T): CommandEvent()
