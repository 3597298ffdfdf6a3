/*
 * Runs one reflected controller method as a suspend request handler, first applying an optional
 * rate limit, then an optional auth check, then calling the method and turning its exceptions into
 * JSON error responses. The checks run in that fixed order. Each rejection sets a status, sends a
 * JSON object with a "message" field, and returns before the controller runs. Shared state comes
 * from RestApi: its logger, rateLimitHandler and authHandlers. The start time taken on entry lets
 * each outcome log its elapsed milliseconds.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.Ratelimit
import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.handlers.RateLimitResult
import dev.valvovia.slashcommand.framework.interfaces.IRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Implements the suspend (ApplicationCall) -> Unit function type, so an instance can itself be
 * called as a handler; a null annotation skips the matching check.
 */
class RouteHandler(
    private val rateLimitAnnotation: Ratelimit?,
    private val routePathPattern: String,
    private val authAnnotation: RequiredAuth?,
    private val function: KFunction<*>,
    private val controller: IRoute
) : suspend (ApplicationCall) -> Unit {
    override suspend operator fun invoke(call: ApplicationCall) {
        val startTime = System.nanoTime()
        val path = call.request.path()
        val method = call.request.httpMethod.value
        RestApi.logger.info("Request received: $method $path")

        // Rate limit check
        if (rateLimitAnnotation != null) {
            // timePeriod is read as milliseconds and passed twice, once for each duration
            // parameter of checkLimit.
            val result = RestApi.rateLimitHandler.checkLimit(
                call,
                routePathPattern,
                rateLimitAnnotation.requestCount,
                rateLimitAnnotation.timePeriod.toDuration(DurationUnit.MILLISECONDS),
                rateLimitAnnotation.timePeriod.toDuration(DurationUnit.MILLISECONDS)
            )

            when (result) {
                is RateLimitResult.Allowed -> {
                    call.response.header("X-Ratelimit-Limit", result.limit)
                    call.response.header("X-Ratelimit-Remaining", result.remaining)
                    // Integer division truncates to whole seconds, so a resetMillis of 90500
                    // becomes 90.
                    call.response.header("X-Ratelimit-Reset", result.resetMillis / 1000)
                }

                is RateLimitResult.Denied -> {
                    // retryAfterMillis is treated as an absolute clock time. Subtracting now gives
                    // the milliseconds left, which are clamped at 0 if that time has passed and
                    // then truncated, so 2500 ms left gives Retry-After 2.
                    val retryAfterSeconds = (result.retryAfterMillis - System.currentTimeMillis()).coerceAtLeast(0L) / 1000

                    call.response.header("X-Ratelimit-Limit", result.limit)
                    call.response.header("X-Ratelimit-Remaining", 0)
                    call.response.header("X-Ratelimit-Reset", result.retryAfterMillis / 1000)
                    call.response.header("Retry-After", retryAfterSeconds)

                    // isBlocked changes only the message text; the status is 429 either way.
                    val message = if (result.isBlocked) {
                        "Rate limit exceeded. Try again later."
                    } else {
                        "Rate limit exceeded."
                    }
                    // The identifier is used only for the warning log line.
                    val ip = RestApi.rateLimitHandler.getClientIdentifier(call, "CF-Connecting-IP")
                    RestApi.logger.warn("Rate limit exceeded for $method $path (Client: $ip)")
                    call.response.status(HttpStatusCode.TooManyRequests)
                    call.respond(buildJsonObject {
                        put("message", message)
                    })
                    val endTime = System.nanoTime()
                    val duration = (endTime - startTime) / 1_000_000.0
                    RestApi.logger.info("Request sent: $method $path - ${HttpStatusCode.TooManyRequests} (${"%.2f".format(duration)} ms)")
                    return
                }
            }
        }

        // Auth check
        if (authAnnotation != null) {
            // A missing handler is a server setup problem rather than a client failure, so it
            // answers 500 instead of 401.
            val authImplementation = RestApi.authHandlers.getAuthImplementation(authAnnotation.auth)
            if (authImplementation == null) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(buildJsonObject {
                    put("message", "Authorization handler not found")
                })
                val endTime = System.nanoTime()
                val duration = (endTime - startTime) / 1_000_000.0
                RestApi.logger.info("Response sent: $method $path - ${HttpStatusCode.InternalServerError} (${"%.2f".format(duration)} ms)")
                return
            }

            try {
                // The auth implementation rejects by throwing. Any Exception becomes a 401
                // carrying its message, and a null message is sent as the text "null".
                authImplementation.invoke(call)
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(buildJsonObject {
                    put("message", e.message.toString())
                })
                val endTime = System.nanoTime()
                val duration = (endTime - startTime) / 1_000_000.0
                RestApi.logger.info("Response sent: $method $path - ${HttpStatusCode.Unauthorized} (${"%.0f".format(duration)} ms)")
                return
            }
        }

        // Invoke the controller function
        try {
            // The controller is the receiver and the call is the only argument, so the function
            // must take exactly one ApplicationCall parameter. Nothing is sent here on success, so
            // the response is whatever the controller sent.
            function.callSuspend(controller, call)
            val endTime = System.nanoTime()
            val duration = (endTime - startTime) / 1_000_000.0 // Convert nanoseconds to milliseconds
            RestApi.logger.info("Request completed: $method $path (${"%.2f".format(duration)} ms)")
        } catch (thrown: Exception) {
            // Reflection wraps what the handler threw
            val e = (thrown as? InvocationTargetException)?.targetException ?: thrown
            // Map exceptions to HTTP status codes
            val (httpStatusCode, message) = when (e) {
                is BadRequestException -> HttpStatusCode.BadRequest to e.message
                is NotFoundException -> HttpStatusCode.NotFound to e.message
                is ContentTransformationException -> HttpStatusCode.BadRequest to "Invalid request format"
                is IllegalArgumentException -> HttpStatusCode.BadRequest to e.message
                else -> HttpStatusCode.InternalServerError to "Internal Server Error"
            }
            // The three client-error types and IllegalArgumentException pass their own message to
            // the client. ContentTransformationException and every other type get fixed text, so
            // their internal messages reach only this log, which also records the full exception.
            RestApi.logger.error("Exception in route handler: ${e.javaClass.simpleName}: $message", e)
            call.response.status(httpStatusCode)
            call.respond(
                buildJsonObject {
                    // Exceptions without a message give null here, and toString turns it into the
                    // text "null".
                    put("message", message.toString())
                }
            )

            // Timing is measured after respond, so the logged duration includes sending the error
            // body.
            val endTime = System.nanoTime()
            val duration = (endTime - startTime) / 1_000_000.0
            RestApi.logger.info("Request failed: $method $path - $httpStatusCode (${"%.2f".format(duration)} ms)")
        }
    }
}
