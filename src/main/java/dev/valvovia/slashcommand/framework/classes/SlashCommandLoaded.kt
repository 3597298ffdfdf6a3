/*
 * Wraps a JDA SlashCommandData definition as a CommandEvent.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData

data class SlashCommandLoaded(val cmd:SlashCommandData): CommandEvent()
