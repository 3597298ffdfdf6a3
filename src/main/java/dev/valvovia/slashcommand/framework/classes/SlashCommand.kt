package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand
import net.dv8tion.jda.api.Permission

/**
 * Slash command class
 */
abstract class SlashCommand(
    val id:String,
    val name:String,
    val description:String,
    val guildOnly:Boolean = false,
    val guildIds:Set<String> = linkedSetOf(),
    val nsfw:Boolean = false,
    val options: List<CommandOption> = emptyList(),
    val defaultPermissions:List<Permission> = emptyList(),
    val disableDefaultPermissions:Boolean = false,
    var subCommands: Map<String,SlashSubCommand> = linkedMapOf(),
    var groupCommands: Map<String,SlashSubGroupCommand> = linkedMapOf(),
) : IBaseCommand
