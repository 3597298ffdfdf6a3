/*
 * Starts an example bot. It builds a JDA builder aimed at a configurable Discord endpoint and
 * hands it to the framework builder along with the example command, event, scheduler and REST
 * packages. Only then does it build the client.
 */
package example

import dev.valvovia.slashcommand.framework.SlashCommandFramework
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.requests.GatewayIntent
import net.dv8tion.jda.api.requests.RestConfig
import net.dv8tion.jda.api.utils.ConcurrentSessionController

/**
 * A JDABuilder whose REST API and gateway are those at [discordUrl]: the Discord stand-in in stubs/.
 */
fun jdaBuilder(token: String, discordUrl: String): JDABuilder = JDABuilder.createDefault(token)
    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
    .setRestConfig(RestConfig().setBaseUrl("$discordUrl/api/"))
    .setSessionController(object : ConcurrentSessionController() {
        override fun getGateway() = discordUrl.replaceFirst("http", "ws") + "/gateway"
    })

fun main() {
    val jda = jdaBuilder(
        System.getenv("DISCORD_TOKEN") ?: "stub-token",
        System.getenv("DISCORD_URL") ?: "http://127.0.0.1:8090",
    )
    SlashCommandFramework.Builder(jda)
        .commandPackage("example.commands")
        .eventPackage("example.events")
        .enableSchedulers(true)
        .schedulerPackage("example.schedulers")
        .enableRestApi(true)
        .restApiPackage("example.rest")
        .restApiBindHost(System.getenv("REST_API_BIND") ?: "127.0.0.1:8080")
        .build()
    // Comes last so the client is built only after SlashCommandFramework.Builder has been given
    // the builder.
    jda.build()
}
