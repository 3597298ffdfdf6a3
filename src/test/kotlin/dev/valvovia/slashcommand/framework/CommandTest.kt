/*
 * Runs commands and events end to end through SlashCommandFramework, JDA and a DiscordStub. The
 * companion starts one DiscordStub and one bot, built from fixtures.commands and fixtures.events,
 * before all tests and stops them afterwards. Tests read registered commands from stub.commands,
 * which is keyed by "global" or a guild id. They dispatch INTERACTION_CREATE payloads through
 * interact and compare the reply content. Fixture listeners report into the shared heard list
 * asynchronously, so that list is polled with eventually. Because heard is shared across tests,
 * most checks test membership rather than the whole list.
 */
package dev.valvovia.slashcommand.framework

import example.jdaBuilder
import fixtures.events.heard
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.dv8tion.jda.api.JDA
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import stubs.CHANNEL_ID
import stubs.DiscordStub
import stubs.GUILD_ID

/** Commands and events through the framework and JDA, against the Discord stand-in. */
class CommandTest {
    companion object {
        /**
         * start() returns the stub, so it is already listening when the class initializes.
         */
        private val stub = DiscordStub(freePort()).start()
        /**
         * Assigned in start and shut down in stop.
         */
        private lateinit var jda: JDA

        /** Starts a bot on the fixtures against [discord], as a bot joins the framework and JDA. */
        fun startBot(discord: DiscordStub, builder: (SlashCommandFramework.Builder) -> Unit): JDA {
            val jdaBuilder = jdaBuilder("token", "http://127.0.0.1:${discord.port}")
            SlashCommandFramework.Builder(jdaBuilder).commandPackage("fixtures.commands").also(builder).build()
            return jdaBuilder.build().awaitReady()
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            // Events are enabled only for this shared bot.
            jda = startBot(stub) { it.eventPackage("fixtures.events") }
            // Waits until registration has reached exactly the global scope and the one guild.
            eventually { stub.commands.keys == setOf("global", GUILD_ID) }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            jda.shutdownNow()
            stub.stop()
        }

        /**
         * A null array gives an empty set, duplicate names collapse, and an element without a name
         * throws.
         */
        private fun names(commands: JsonArray?) = commands.orEmpty().map { it.jsonObject["name"]!!.jsonPrimitive.content }.toSet()
    }

    /** Sends an interaction with [data] and answers the content that the bot replied. */
    private fun interact(data: String): String {
        // data is spliced in unescaped, so it must be a valid JSON object. The rest is a fixed
        // guild and channel context for every call.
        val interaction = Json.parseToJsonElement(
            """{"type":2,"guild_id":"$GUILD_ID","channel_id":"$CHANNEL_ID","channel":{"id":"$CHANNEL_ID","type":0},
            "guild":{"id":"$GUILD_ID"},"member":{"user":{"id":"4001","username":"alice"},"roles":[]},"context":0,
            "authorizing_integration_owners":{},"data":$data}"""
        ).jsonObject
        // The stub answers with the callback body, and a missing callback fails here through !!.
        val callback = runBlocking { stub.dispatch("INTERACTION_CREATE", interaction) }!!
        // Takes data.content from the callback, which is the text the bot replied with.
        return Json.parseToJsonElement(callback).jsonObject["data"]!!.jsonObject["content"]!!.jsonPrimitive.content
    }

    @Test
    fun `commands are registered globally, in their guilds, or per guild without global commands`() {
        // Six commands are global, and local is registered in its guild only.
        assertEquals(setOf("ping", "admin", "locked", "broken", "Inspect", "Quote"), names(stub.commands["global"]))
        assertEquals(setOf("local"), names(stub.commands[GUILD_ID]))
        val admin = stub.commands["global"]!!.single { it.jsonObject["name"]!!.jsonPrimitive.content == "admin" }.jsonObject
        // admin must carry default_member_permissions of "0".
        assertEquals("0", admin["default_member_permissions"]!!.jsonPrimitive.content)
        // The option names of admin are its subcommand status and its group settings.
        assertEquals(setOf("status", "settings"), names(admin["options"] as JsonArray))
        // Fixture commands report "loaded" plus their name.
        eventually { heard.containsAll(listOf("loaded ping", "loaded local", "loaded Inspect", "loaded Quote")) }

        // A second DiscordStub and bot test per-guild registration without touching the shared
        // pair.
        val perGuild = DiscordStub(freePort()).start()
        val bot = startBot(perGuild) { it.globalCommands(false).enableEvents(false) }
        try {
            eventually { perGuild.commands.containsKey(GUILD_ID) }
            // With global commands off, the guild receives every global command plus local.
            assertEquals(names(stub.commands["global"]) + "local", names(perGuild.commands[GUILD_ID]))
            assertFalse(perGuild.commands.containsKey("global"))
        } finally {
            // Runs even when an assertion fails, so the extra bot and stub never outlive the test.
            bot.shutdownNow()
            perGuild.stop()
        }
    }

    @Test
    fun `a slash command, its subcommand and its group's subcommand each answer`() {
        // times = 2 makes ping answer "pong" twice.
        assertEquals("pongpong", interact("""{"id":"1","name":"ping","type":1,"options":[{"name":"times","type":4,"value":2}]}"""))
        assertEquals("ran admin status", interact("""{"id":"2","name":"admin","type":1,"options":[{"name":"status","type":1}]}"""))
        assertEquals("ran admin settings show", interact(
            """{"id":"2","name":"admin","type":1,"options":[{"name":"settings","type":2,"options":[{"name":"show","type":1}]}]}"""
        ))
        eventually { heard.containsAll(listOf("executed ping", "executed admin status", "executed admin settings show")) }
    }

    @Test
    fun `a failed permission check is reported blocked and the command does not run`() {
        assertEquals("not allowed", interact("""{"id":"3","name":"locked","type":1}"""))
        eventually { "blocked locked [Permission check failed: Locked]" in heard }
        // eventually cannot show that something never happens, so this pause gives a wrongly run
        // command time to report before its absence is checked.
        Thread.sleep(200)
        assertFalse("executed locked" in heard)
    }

    @Test
    fun `an exception from a command is reported as an error`() {
        // The reply still arrives, while the exception is reported separately with its message.
        assertEquals("failing", interact("""{"id":"4","name":"broken","type":1}"""))
        eventually { "error broken boom" in heard }
    }

    @Test
    fun `user and message context commands answer`() {
        // The target user is resolved from the payload, and the reply names it.
        assertEquals("user carol", interact(
            """{"id":"5","name":"Inspect","type":2,"target_id":"4002","resolved":{"users":{"4002":{"id":"4002","username":"carol"}}}}"""
        ))
        // The reply echoes the target message id.
        assertEquals("quoted 5001", interact(
            """{"id":"6","name":"Quote","type":3,"target_id":"5001","resolved":{"messages":{"5001":{"id":"5001",
            "channel_id":"$CHANNEL_ID","content":"hi","author":{"id":"4002","username":"carol"},"timestamp":"2024-01-01T00:00:00Z",
            "type":0,"attachments":[],"embeds":[],"mentions":[],"mention_roles":[]}}}}"""
        ))
        eventually { heard.containsAll(listOf("executed Inspect", "executed Quote")) }
    }

    @Test
    fun `event listeners hear their event by priority unless their precondition fails`() {
        // Waits for both listeners before checking their order.
        eventually { heard.count { it.startsWith("first") || it.startsWith("second") } == 2 }
        // Order in heard reflects priority: first before second.
        assertEquals(listOf("first Stub Guild", "second Stub Guild"), heard.filter { it.startsWith("first") || it.startsWith("second") })
        // The listener whose precondition fails is never reported.
        assertFalse("skipped" in heard)
    }
}
