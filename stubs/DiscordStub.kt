/*
 * Stand-in for Discord, which these machines cannot reach: not Discord, only the part of its REST API and
 * gateway that JDA 5.6.1 uses for this framework, with one guild, one text channel and the bot as its member.
 * A bot points JDA's RestConfig base URL at http://127.0.0.1:PORT/api/ and its SessionController's gateway at
 * ws://127.0.0.1:PORT/gateway. POST /stub/dispatch/{EVENT} and GET /stub/commands let a person or a test drive it.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

const val BOT_ID = "1001"
const val GUILD_ID = "2001"
const val CHANNEL_ID = "3001"

class DiscordStub(val port: Int) {
    private val logger = LoggerFactory.getLogger(DiscordStub::class.java)
    private val ids = AtomicLong(10_000)
    private val sequence = AtomicInteger()
    private val sessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()
    private val callbacks = ConcurrentHashMap<String, CompletableDeferred<String>>()

    /** Registered commands: "global" or a guild id to the commands as Discord answered them. */
    val commands = ConcurrentHashMap<String, JsonArray>()

    private val botUser = buildJsonObject {
        put("id", BOT_ID)
        put("username", "stub-bot")
        put("discriminator", "0")
        put("bot", true)
    }

    private val guild = Json.parseToJsonElement(
        """{"id":"$GUILD_ID","name":"Stub Guild","owner_id":"$BOT_ID","member_count":1,"afk_timeout":300,"features":[],
        "roles":[{"id":"$GUILD_ID","name":"@everyone","color":0,"position":0,"permissions":"3072",
        "managed":false,"hoist":false,"mentionable":false}],
        "channels":[{"id":"$CHANNEL_ID","type":0,"name":"general","position":0,"permission_overwrites":[]}],
        "members":[{"user":$botUser,"roles":[],"joined_at":"2024-01-01T00:00:00Z"}],
        "threads":[],"guild_scheduled_events":[],"emojis":[],"stickers":[],"voice_states":[],"presences":[]}"""
    )

    private val server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            get("/api/users/@me") { call.respondJson(botUser) }
            put("/api/applications/{app}/commands") { call.respondJson(store("global", call.receiveText())) }
            put("/api/applications/{app}/guilds/{guild}/commands") {
                call.respondJson(store(call.parameters["guild"]!!, call.receiveText()))
            }
            post("/api/interactions/{id}/{token}/callback") {
                callbacks[call.parameters["id"]!!]?.complete(call.receiveText())
                call.respond(HttpStatusCode.NoContent)
            }
            webSocket("/gateway") { gateway() }
            post("/stub/dispatch/{event}") {
                val event = call.parameters["event"]!!
                val answer = dispatch(event, Json.parseToJsonElement(call.receiveText()).jsonObject)
                if (answer == null && event == "INTERACTION_CREATE") {
                    call.respondText("""{"message":"The bot sent no callback"}""", ContentType.Application.Json, HttpStatusCode.GatewayTimeout)
                } else {
                    call.respondText(answer ?: "{}", ContentType.Application.Json)
                }
            }
            get("/stub/commands") { call.respondJson(JsonObject(commands)) }
            route("{...}") {
                handle {
                    logger.warn("Not served: ${call.request.httpMethod.value} ${call.request.uri}")
                    call.respondText("""{"message":"Not served by the stand-in","code":0}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                }
            }
        }
    }

    fun start(wait: Boolean = false) = apply {
        logger.info("Discord stand-in on http://127.0.0.1:$port/api/ and ws://127.0.0.1:$port/gateway")
        server.start(wait)
    }

    fun stop() = server.stop(0, 1000)

    /** Gives each command an id, as Discord does, and keeps them for [key]. */
    private fun store(key: String, body: String): JsonArray {
        // Ids come from one counter starting above 10 000 and version is always 1. Discord instead
        // gives snowflakes and keeps the id of a command that already exists under the same name.
        val stored = JsonArray(Json.parseToJsonElement(body).jsonArray.map { command ->
            JsonObject(command.jsonObject + mapOf("id" to JsonPrimitive(ids.incrementAndGet().toString()),
                "application_id" to JsonPrimitive(BOT_ID), "version" to JsonPrimitive("1")))
        })
        commands[key] = stored
        return stored
    }

    private suspend fun DefaultWebSocketServerSession.gateway() {
        sessions += this
        try {
            send(payload(10, null, buildJsonObject { put("heartbeat_interval", 45_000) }))
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                when (Json.parseToJsonElement(frame.readText()).jsonObject["op"]?.jsonPrimitive?.int) {
                    1 -> send(payload(11, null, null))
                    // Identify gets READY and GUILD_CREATE without any check of the token it
                    // carries, whereas Discord closes the connection with code 4004 for a bad
                    // token.
                    2 -> {
                        send(payload(0, "READY", Json.parseToJsonElement(
                            """{"v":10,"user":$botUser,"guilds":[{"id":"$GUILD_ID","unavailable":true}],
                            "session_id":"stub-session","application":{"id":"$BOT_ID","flags":0},"private_channels":[]}"""
                        )))
                        send(payload(0, "GUILD_CREATE", guild))
                    }
                }
            }
        } finally {
            sessions -= this
        }
    }

    private fun payload(op: Int, type: String?, data: JsonElement?) = Frame.Text(buildJsonObject {
        put("op", op)
        put("t", type)
        // One sequence counter is shared by all sessions, whereas Discord numbers each session's
        // events separately.
        put("s", if (op == 0) sequence.incrementAndGet() else null)
        put("d", data ?: JsonNull)
    }.toString())

    /**
     * Sends [data] to the bot as the gateway event [event]. An INTERACTION_CREATE gets its id, token and
     * application id where missing, and the answer is the callback body that the bot posted for it.
     */
    suspend fun dispatch(event: String, data: JsonObject): String? {
        if (event != "INTERACTION_CREATE") {
            sessions.forEach { it.send(payload(0, event, data)) }
            return null
        }
        val id = data["id"]?.jsonPrimitive?.content ?: ids.incrementAndGet().toString()
        val body = JsonObject(mapOf("id" to JsonPrimitive(id), "token" to JsonPrimitive("token-$id"),
            "application_id" to JsonPrimitive(BOT_ID)) + data)
        val callback = CompletableDeferred<String>().also { callbacks[id] = it }
        sessions.forEach { it.send(payload(0, event, body)) }
        return withTimeoutOrNull(5_000) { callback.await() }.also { callbacks.remove(id) }
    }

    private suspend fun io.ktor.server.application.ApplicationCall.respondJson(json: JsonElement) =
        respondText(json.toString(), ContentType.Application.Json)
}

fun main() {
    DiscordStub(System.getenv("DISCORD_STUB_PORT")?.toInt() ?: 8090).start(wait = true)
}
