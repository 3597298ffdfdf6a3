/*
 * Command event holding the event and the error it threw.
 */
package dev.valvovia.slashcommand.framework.classes

data class MessageContextCommandError<out T>(
  val event: T,
  val error: Throwable,
) : CommandEvent()
