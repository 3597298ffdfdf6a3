/*
 * Defines two listeners that only log. One handles JDA's GuildReadyEvent. The other implements the
 * framework's report interface, which CommandHandler calls when commands are loaded, executed,
 * blocked or fail.
 */
package example.events

import dev.valvovia.slashcommand.framework.classes.EventListener
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import net.dv8tion.jda.api.events.guild.GuildReadyEvent
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction

class GuildReadyLogger : EventListener<GuildReadyEvent>() {
    override suspend fun invoke(event: GuildReadyEvent) {
        logger.info("Guild ready: ${event.guild.name} with ${event.guild.textChannels.size} text channel(s)")
    }
}

class CommandReportLogger : ICommandEventListener {
    /**
     * Runs once per slash command in every accepted registration, so a command sent to two guilds
     * is logged twice.
     */
    override suspend fun slashCommandLoaded(command: SlashCommandData) = logger.info("Loaded /${command.name}")

    /**
     * fullCommandName includes any group and subcommand, e.g. greet hello.
     */
    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) =
        logger.info("Executed ${event.fullCommandName} for ${event.user.name}")

    /**
     * reasons holds one entry naming the class whose permission check failed, e.g. [Permission
     * check failed: Hello].
     */
    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) =
        logger.info("Blocked ${event.fullCommandName}: $reasons")

    /**
     * A Throwable without a message logs the text null.
     */
    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) =
        logger.info("Error in ${event.fullCommandName}: ${error.message}")

    override suspend fun userContextCommandExecuted(event: UserContextInteraction) = logger.info("Executed ${event.name}")

    override suspend fun messageContextCommandExecuted(event: MessageContextInteraction) = logger.info("Executed ${event.name}")
}
