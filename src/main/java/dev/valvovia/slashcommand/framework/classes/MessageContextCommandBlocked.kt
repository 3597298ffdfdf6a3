/*
 * Command event holding a blocked event and the reasons it was blocked.
 */
package dev.valvovia.slashcommand.framework.classes

data class MessageContextCommandBlocked<out T>(
  val event: T,
  val reasons: List<String>,
) : CommandEvent()
