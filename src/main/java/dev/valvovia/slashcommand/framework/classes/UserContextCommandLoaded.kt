/*
 * Wraps the data of a user command Discord accepted.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.build.CommandData

data class UserContextCommandLoaded(val cmd:CommandData): CommandEvent()
