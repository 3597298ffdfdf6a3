/*
 * Defines an example REST route behind a bearer-token check. BearerAuth compares the Authorization
 * header with a configured token and stores a client name under its key. The /status handler reads
 * that name with a key made from the same class name and returns it in JSON next to status ok.
 */
package example.rest

import dev.valvovia.slashcommand.framework.annotations.Ratelimit
import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import dev.valvovia.slashcommand.framework.interfaces.IRoute
import dev.valvovia.slashcommand.framework.interfaces.getAuthorization
import dev.valvovia.slashcommand.framework.interfaces.setAuthorization
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Lets through requests whose bearer token is the EXAMPLE_API_TOKEN setting. */
class BearerAuth : IAuthorization<String> {
    /**
     * Status calls createKey with this same class name when it reads the stored client back.
     */
    override val key = IAuthorization.createKey<String>(BearerAuth::class.java.name)
    /**
     * Falls back to a fixed default when EXAMPLE_API_TOKEN is unset.
     */
    private val token = System.getenv("EXAMPLE_API_TOKEN") ?: "example-token"

    override suspend fun invoke(call: ApplicationCall) {
        // A missing header gives null, which never equals the token; a header without the exact
        // Bearer prefix is compared whole.
        val given = call.request.headers["Authorization"]?.removePrefix("Bearer ")
        // Rejection is signalled only by throwing; on success the client name is stored and
        // nothing is returned.
        if (given != token) throw IllegalStateException("Invalid bearer token")
        call.setAuthorization(key, "example-client")
    }
}

@Route("/status", RouteMethod.GET)
class Status : IRoute {
    @RequiredAuth(BearerAuth::class)
    @Ratelimit(requestCount = 5, timePeriod = 60_000)
    suspend fun status(call: ApplicationCall) {
        call.respond(buildJsonObject {
            put("status", "ok")
            // The key here comes from BearerAuth's class name, the same name BearerAuth's own key
            // uses.
            put("client", call.getAuthorization(IAuthorization.createKey<String>(BearerAuth::class.java.name)))
        })
    }
}
