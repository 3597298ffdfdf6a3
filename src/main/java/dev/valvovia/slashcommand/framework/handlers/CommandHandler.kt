/*
 * Loads command objects and report listeners from packages and builds their JDA command data once.
 * It registers that data with Discord as the client and each guild become ready. It routes each
 * incoming interaction to the command of the same name. Registration and execution each launch a
 * coroutine in the given scope, and every registration awaits one lazy build job, so load has to
 * run before the first ready event or the data is built from empty maps for good. Execution checks
 * permissions, invokes, then reports blocked, executed or error to every listener.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandError
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommandBlocked
import dev.valvovia.slashcommand.framework.classes.SlashCommandError
import dev.valvovia.slashcommand.framework.classes.SlashCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.UserContextCommandError
import dev.valvovia.slashcommand.framework.classes.UserContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.UserContextCommandLoaded
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.guild.GuildReadyEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import net.dv8tion.jda.api.interactions.commands.Command
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.Commands
import net.dv8tion.jda.api.interactions.commands.build.OptionData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandGroupData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction
import org.slf4j.LoggerFactory

/**
 * Registers the slash and context commands with Discord and runs them on interaction.
 * @property coroutineScope The coroutine scope to launch registration and command execution
 * @property globalCommands Whether commands without guildIds are registered globally instead of per guild
 * @property eventPackage The package of the [ICommandEventListener] implementations to report to
 */
class CommandHandler(
    private val coroutineScope: CoroutineScope,
    private val globalCommands: Boolean,
    private val eventPackage: String,
) : ListenerAdapter() {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Keyed by each command's name, which Discord sends back in the interaction; when two classes
     * share a name, associateBy keeps the last one.
     */
    private var slashCommands = emptyMap<String, SlashCommand>()
    private var userCommands = emptyMap<String, UserContextCommand>()
    private var messageCommands = emptyMap<String, MessageContextCommand>()
    /**
     * Stays empty when eventPackage is empty, and report then calls no one.
     */
    private var listeners = emptyList<ICommandEventListener>()

    // Command data paired with its guildIds, built once just before the first registration
    private val registrations by lazy { coroutineScope.async { buildCommands() } }

    /**
     * Replaces all three maps on each call, dropping commands from any earlier call, but command
     * data already built for registration is not rebuilt, as the lazy job runs at most once.
     */
    fun load(classPath: String) {
        slashCommands = CustomClassLoader.loadClasses<SlashCommand>(classPath).associateBy { it.name }
        userCommands = CustomClassLoader.loadClasses<UserContextCommand>(classPath).associateBy { it.name }
        messageCommands = CustomClassLoader.loadClasses<MessageContextCommand>(classPath).associateBy { it.name }
        if (eventPackage.isNotEmpty()) {
            listeners = CustomClassLoader.loadClasses<ICommandEventListener>(eventPackage)
        }
    }

    /**
     * preRegistration runs for each slash command, one at a time, right before its data is built.
     * User and message commands get an empty guildIds set, so register treats them like slash
     * commands without guildIds.
     */
    private suspend fun buildCommands(): List<Pair<CommandData, Set<String>>> {
        val slash = slashCommands.values.map { command ->
            command.preRegistration()
            val data = Commands.slash(command.name, command.description)
                .addOptions(command.options.map { it.toOptionData() })
                .addSubcommands(command.subCommands.values.map { it.toSubcommandData() })
                .addSubcommandGroups(command.groupCommands.values.map { group ->
                    SubcommandGroupData(group.name, group.description)
                        .addSubcommands(group.subcommands.values.map { it.toSubcommandData() })
                })
                .setNSFW(command.nsfw)
                .setGuildOnly(command.guildOnly)
                .setDefaultPermissions(permissions(command.defaultPermissions, command.disableDefaultPermissions))
            data to command.guildIds
        }
        val user = userCommands.values.map {
            Commands.user(it.name).setGuildOnly(it.guildOnly)
                .setDefaultPermissions(permissions(it.defaultPermissions, it.disableDefaultPermissions)) to emptySet<String>()
        }
        val message = messageCommands.values.map {
            Commands.message(it.name).setGuildOnly(it.guildOnly)
                .setDefaultPermissions(permissions(it.defaultPermissions, it.disableDefaultPermissions)) to emptySet<String>()
        }
        // Slash data comes first, then user, then message, and each registration batch keeps that
        // order.
        return slash + user + message
    }

    /**
     * The disable flag wins over any listed permissions. An empty list leaves the command usable
     * by everyone by default. A non-empty list limits default use to members holding those
     * permissions.
     */
    private fun permissions(defaultPermissions: List<Permission>, disabled: Boolean) = when {
        disabled -> DefaultMemberPermissions.DISABLED
        defaultPermissions.isEmpty() -> DefaultMemberPermissions.ENABLED
        else -> DefaultMemberPermissions.enabledFor(defaultPermissions)
    }

    private fun SlashSubCommand.toSubcommandData() =
        SubcommandData(name, description).addOptions(options.map { it.toOptionData() })

    /**
     * Int and Long choices become integer choices, any other Number a double choice and anything
     * else its toString text; e.g. 3 gives 3L, a Short 3 gives 3.0.
     */
    private fun CommandOption.toOptionData() = OptionData(type, name, description, required, autoComplete).also { data ->
        choices.forEach { (choiceName, value) ->
            when (value) {
                is Int, is Long -> data.addChoice(choiceName, (value as Number).toLong())
                is Number -> data.addChoice(choiceName, value.toDouble())
                else -> data.addChoice(choiceName, value.toString())
            }
        }
        // Only bounds that are set are applied.
        minLength?.let(data::setMinLength)
        maxLength?.let(data::setMaxLength)
        // The bound follows the option type: an INTEGER option truncates it with toLong, so 2.9
        // becomes 2, while every other type gets it as a double.
        minValue?.let { if (type == OptionType.INTEGER) data.setMinValue(it.toLong()) else data.setMinValue(it.toDouble()) }
        maxValue?.let { if (type == OptionType.INTEGER) data.setMaxValue(it.toLong()) else data.setMaxValue(it.toDouble()) }
    }

    /**
     * Waits for the shared build, keeps the commands whose guildIds pass the filter and sends them
     * in one update. That update replaces the target's whole command list, so an empty selection
     * clears it.
     */
    private fun register(action: CommandListUpdateAction, guildIdsFilter: (Set<String>) -> Boolean) = coroutineScope.launch {
        val commands = registrations.await().filter { guildIdsFilter(it.second) }.map { it.first }
        // queue returns at once. Only on success does a new coroutine report each sent command as
        // loaded, since report suspends and the callback is not a coroutine. A failure is logged
        // and reaches no listener.
        action.addCommands(commands).queue(
            { coroutineScope.launch { commands.forEach { report(loaded(it)) } } },
            { logger.error("Failed to register commands", it) },
        )
    }

    /**
     * Any type other than SLASH or USER is reported as a message command.
     */
    private fun loaded(data: CommandData): CommandEvent = when (data.type) {
        Command.Type.SLASH -> SlashCommandLoaded(data as SlashCommandData)
        Command.Type.USER -> UserContextCommandLoaded(data)
        else -> MessageContextCommandLoaded(data)
    }

    override fun onReady(event: ReadyEvent) {
        // The client-wide list carries only commands with no guildIds. With global commands off,
        // no global update is sent, and existing global commands stay as they were.
        if (globalCommands) register(event.jda.updateCommands()) { it.isEmpty() }
    }

    override fun onGuildReady(event: GuildReadyEvent) {
        val guildId = event.guild.id
        // E.g. a command with guildIds {2001} goes to guild 2001 either way; one with no guildIds
        // goes to every guild only when globalCommands is false, since it is then not sent
        // globally.
        register(event.guild.updateCommands()) { if (globalCommands) guildId in it else it.isEmpty() || guildId in it }
    }

    override fun onSlashCommandInteraction(event: SlashCommandInteractionEvent) {
        // An interaction whose name matches no loaded command is ignored and reported to nobody.
        val command = slashCommands[event.name] ?: return
        val group = command.groupCommands.values.find { it.name == event.subcommandGroup }
        // With no group in the event, group is null and the subcommand is found by name among the
        // command's own subcommands.
        val subCommand = (group?.subcommands ?: command.subCommands).values.find { it.name == event.subcommandName }
        // levels runs from outer to inner, e.g. [Greet, Hello] for /greet hello. The first level
        // whose permissionCheck fails is named as the blocker, and only the last level is invoked,
        // so a parent with subcommands never runs its own invoke.
        val levels = listOfNotNull(command, group, subCommand)
        execute(
            event,
            { levels.firstOrNull { !it.permissionCheck(event) }?.javaClass?.simpleName },
            { levels.last()(event) },
            ::SlashCommandBlocked, ::SlashCommandExecuted, ::SlashCommandError,
        )
    }

    override fun onUserContextInteraction(event: UserContextInteractionEvent) {
        val command = userCommands[event.name] ?: return
        // takeUnless yields the class name when permissionCheck fails and null when it passes,
        // which is the form execute expects.
        execute(
            event,
            { command.javaClass.simpleName.takeUnless { command.permissionCheck(event) } },
            { command.invoke(event) },
            ::UserContextCommandBlocked, ::UserContextCommandExecuted, ::UserContextCommandError,
        )
    }

    override fun onMessageContextInteraction(event: MessageContextInteractionEvent) {
        val command = messageCommands[event.name] ?: return
        execute(
            event,
            { command.javaClass.simpleName.takeUnless { command.permissionCheck(event) } },
            { command.invoke(event) },
            ::MessageContextCommandBlocked, ::MessageContextCommandExecuted, ::MessageContextCommandError,
        )
    }

    /**
     * Runs [invoke] unless [deniedBy] names the command whose permission check failed, and reports the outcome.
     */
    private fun <E> execute(
        event: E,
        deniedBy: suspend () -> String?,
        invoke: suspend () -> Unit,
        blocked: (E, List<String>) -> CommandEvent,
        executed: (E) -> CommandEvent,
        error: (E, Throwable) -> CommandEvent,
    ) = coroutineScope.launch {
        // The check runs inside the coroutine, so it may suspend; a blocked command is reported
        // once and never invoked.
        val denied = deniedBy()
        if (denied != null) {
            report(blocked(event, listOf("Permission check failed: $denied")))
            return@launch
        }
        try {
            invoke()
            // report sits inside the try, so a listener throwing from its executed callback is
            // logged and also reported as a command error. A reply the command only queued can
            // still fail later without reaching here.
            report(executed(event))
        } catch (e: Exception) {
            logger.error("Error executing command for $event", e)
            report(error(event, e))
        }
    }

    /**
     * Listeners are called one after another in load order, and one that throws skips the rest. A
     * CommandEvent of any other type reaches no listener.
     */
    private suspend fun report(commandEvent: CommandEvent) = listeners.forEach { listener ->
        when (commandEvent) {
            is SlashCommandLoaded -> listener.slashCommandLoaded(commandEvent.cmd)
            is UserContextCommandLoaded -> listener.userContextCommandLoaded(commandEvent.cmd)
            is MessageContextCommandLoaded -> listener.messageContextCommandLoaded(commandEvent.cmd)
            is SlashCommandExecuted<*> -> listener.slashCommandExecuted(commandEvent.event as SlashCommandInteraction)
            is UserContextCommandExecuted<*> -> listener.userContextCommandExecuted(commandEvent.event as UserContextInteraction)
            is MessageContextCommandExecuted<*> -> listener.messageContextCommandExecuted(commandEvent.event as MessageContextInteraction)
            is SlashCommandBlocked<*> -> listener.slashCommandBlocked(commandEvent.event as SlashCommandInteraction, commandEvent.reasons)
            is UserContextCommandBlocked<*> -> listener.userContextCommandBlocked(commandEvent.event as UserContextInteraction, commandEvent.reasons)
            is MessageContextCommandBlocked<*> -> listener.messageContextCommandBlocked(commandEvent.event as MessageContextInteraction, commandEvent.reasons)
            is SlashCommandError<*> -> listener.slashCommandError(commandEvent.event as SlashCommandInteraction, commandEvent.error)
            is UserContextCommandError<*> -> listener.userContextCommandError(commandEvent.event as UserContextInteraction, commandEvent.error)
            is MessageContextCommandError<*> -> listener.messageContextCommandError(commandEvent.event as MessageContextInteraction, commandEvent.error)
        }
    }
}
