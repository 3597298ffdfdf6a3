package dev.valvovia.slashcommand.framework

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext

/**
 * Route body for OPTIONS requests that delegates to [handler] with the current call.
 */
internal class OptionsRouteBody(
    private val handler: suspend (ApplicationCall) -> Unit,
) : suspend (RoutingContext) -> Unit {
    /**
     * Unwraps the routing context so handlers depend only on the ApplicationCall.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        handler(routingContext.call)
    }
}
