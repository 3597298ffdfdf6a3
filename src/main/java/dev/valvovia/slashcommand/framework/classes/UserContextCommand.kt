/*
 * Base for a user context-menu command, guild-only by default: subclasses implement the suspending
 * invoke, while permissionCheck returns true unless a subclass overrides it.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class UserContextCommand(
    val name: String,
    val defaultPermissions:List<Permission> = emptyList(),
    val disableDefaultPermissions:Boolean = false,
    val guildOnly: Boolean = true
) {
    /**
     * Named after the runtime subclass, so each concrete command logs under its own class name.
     */
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    abstract suspend fun invoke(event:UserContextInteractionEvent)
    open suspend fun permissionCheck(event:UserContextInteractionEvent): Boolean = true
}
