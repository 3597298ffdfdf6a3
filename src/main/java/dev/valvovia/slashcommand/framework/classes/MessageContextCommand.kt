/*
 * Base for message context menu commands: holds the name, default permissions and guild-only flag,
 * a per-class logger, a permission check that passes unless overridden, and an abstract invoke
 * that handles the interaction.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class MessageContextCommand(
  val name: String,
  val defaultPermissions: List<Permission> = emptyList(),
  val disableDefaultPermissions: Boolean = false,
  val guildOnly: Boolean = true,
) {
  val logger: Logger = LoggerFactory.getLogger(this::class.java)

  open suspend fun permissionCheck(event: MessageContextInteractionEvent): Boolean {
    return true
  }

  abstract suspend fun invoke(event: MessageContextInteractionEvent)
}
