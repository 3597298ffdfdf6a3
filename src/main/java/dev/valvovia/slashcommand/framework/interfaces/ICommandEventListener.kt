/*
 * Groups no-op callbacks by command kind (slash, user context, message context) and by stage:
 * loaded, executed, blocked with reasons, or failed with a throwable.
 */
package dev.valvovia.slashcommand.framework.interfaces

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A listener which gets called when actions for commands are happening.
 * All callbacks do nothing by default.
 */
interface ICommandEventListener {
    /**
     * Has no backing field, so each access asks LoggerFactory for a logger named after the
     * implementing class, not this interface.
     */
    val logger: Logger
        get() = LoggerFactory.getLogger(this.javaClass)

    suspend fun slashCommandLoaded(command: SlashCommandData) {
    }

    /**
     * User and message context commands arrive as plain CommandData, while slash commands get
     * SlashCommandData.
     */
    suspend fun userContextCommandLoaded(command: CommandData) {
    }

    suspend fun messageContextCommandLoaded(command: CommandData) {
    }

    suspend fun slashCommandExecuted(event: SlashCommandInteraction) {
    }

    suspend fun userContextCommandExecuted(event: UserContextInteraction) {
    }

    suspend fun messageContextCommandExecuted(event: MessageContextInteraction) {
    }

    /**
     * The reasons list can hold several entries at once, and an empty list is not rejected here.
     */
    suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {
    }

    suspend fun userContextCommandBlocked(event: UserContextInteraction, reasons: List<String>) {
    }

    suspend fun messageContextCommandBlocked(event: MessageContextInteraction, reasons: List<String>) {
    }

    /**
     * The default body drops the error, so an implementation must override this to log or report
     * it.
     */
    suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {
    }

    suspend fun userContextCommandError(event: UserContextInteraction, error: Throwable) {
    }

    suspend fun messageContextCommandError(event: MessageContextInteraction, error: Throwable) {
    }
}
