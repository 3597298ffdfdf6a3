/*
 * Command event that carries only the executed event.
 */
package dev.valvovia.slashcommand.framework.classes

data class MessageContextCommandExecuted<out T>(
  val event: T,
) : CommandEvent()
