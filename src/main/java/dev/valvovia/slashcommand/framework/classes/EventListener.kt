/*
 * Base for JDA event listeners, with a priority, a per-class logger and a precondition that passes
 * by default.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.events.GenericEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class EventListener<in T : GenericEvent>(val priority: Int = 0) {
  val logger: Logger = LoggerFactory.getLogger(this::class.java)

  open suspend fun preCondition(event: T): Boolean {
    return true
  }

  abstract suspend fun invoke(event: T)
}
