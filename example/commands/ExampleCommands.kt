/*
 * Defines example commands: a slash command with one text option, a slash command that only routes
 * to a hello subcommand, and user and message context-menu commands. Each one replies once to its
 * interaction with text built from an option or from the target.
 */
package example.commands

import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction

class Echo : SlashCommand("echo", "echo", "Repeats your text",
    options = listOf(CommandOption("text", "What to repeat", OptionType.STRING))) {
    override suspend fun invoke(event: SlashCommandInteraction) {
        // getOption gives null for an absent option, and the !! turns that into an exception,
        // which CommandHandler catches and reports as a command error.
        event.reply(event.getOption("text")!!.asString).queue()
    }
}

/**
 * Greet has no invoke of its own: CommandHandler finds subcommands by their name property and
 * invokes the deepest level it matched, so /greet hello runs Hello.
 */
class Greet : SlashCommand("greet", "greet", "Greetings", subCommands = mapOf("hello" to Hello()))

class Hello : SlashSubCommand("hello", "hello", "Says hello",
    listOf(CommandOption("name", "Who to greet", OptionType.STRING))) {
    override suspend fun invoke(event: SlashCommandInteraction) {
        event.reply("Hello, ${event.getOption("name")!!.asString}!").queue()
    }
}

class WhoIs : UserContextCommand("Who is") {
    override suspend fun invoke(event: UserContextInteractionEvent) {
        // target is the user the menu was opened on.
        event.reply("That is ${event.target.name}").queue()
    }
}

class Quote : MessageContextCommand("Quote") {
    override suspend fun invoke(event: MessageContextInteractionEvent) {
        // A Discord quote marker covers only up to the first line break, so later lines of a
        // multi-line message are not quoted.
        event.reply("> ${event.target.contentRaw}").queue()
    }
}
