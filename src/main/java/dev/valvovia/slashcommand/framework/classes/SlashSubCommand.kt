/*
 * Base for a subcommand holding an id, name, description and options, with no nested subcommands
 * of its own.
 */
package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

abstract class SlashSubCommand(
    val id:String,
    val name:String,
    val description:String,
    val options: List<CommandOption> = emptyList()
) : IBaseCommand
