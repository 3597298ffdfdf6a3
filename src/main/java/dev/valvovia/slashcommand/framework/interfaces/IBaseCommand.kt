package dev.valvovia.slashcommand.framework.interfaces

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base interface of all slash commands.
 */
interface IBaseCommand {
    /**
     * The logger is looked up on each access and is named after the implementing class.
     */
    val logger: Logger
        get() = LoggerFactory.getLogger(this.javaClass)

    /**
     * @return true if the command can be executed (check permissions) and false if not
     */
    suspend fun permissionCheck(event: SlashCommandInteraction): Boolean {
        // By default every invocation is allowed; override to restrict.
        return true
    }

    /**
     * Gets executed just before command registration.
     * Can be used to initialize data used by the command before executing.
     */
    suspend fun preRegistration() {
        // do nothing
    }

    /**
     * Gets executed when the command was invoked by the consumer.
     */
    suspend operator fun invoke(event: SlashCommandInteraction) {
        // Placeholder reply, ephemeral so that only the invoking user sees it.
        event.reply("This command is not implemented yet!").setEphemeral(true).queue()
    }
}
