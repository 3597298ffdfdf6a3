package dev.valvovia.slashcommand.framework.handlers

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.util.date.getTimeMillis
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RatelimitHandler {

    // ConcurrentHashMap: route identifier -> ConcurrentHashMap: clientIdentifier -> RatelimitState
    private val limits = ConcurrentHashMap<String, ConcurrentHashMap<String, RatelimitState>>()
    // Used for synchronizing access to rate limit checks for a specific client+route combination
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Extracts the client identifier from the request.
     * Prioritizes a specific header, then falls back to the remote host (IP address).
     */
    fun getClientIdentifier(call: ApplicationCall, configuredHeaderName: String?): String {
        // A null or blank header name, or a missing or blank header value, falls back to the
        // remote host.
        return configuredHeaderName?.takeIf { it.isNotBlank() }?.let { headerName ->
            call.request.headers[headerName]?.takeIf { it.isNotBlank() }
        } ?: call.request.origin.remoteHost // Fallback to the client's IP address
    }

    /**
     * Creates a unique route identifier string.
     */
    private fun getRouteIdentifier(call: ApplicationCall, routePathPattern: String): String {
        // Including the method counts "GET /users/{id}" and "POST /users/{id}" separately.
        return "${call.request.httpMethod.value} $routePathPattern"
    }

    /**
     * Checks if the request is rate-limited for a specific client and route.
     * Uses a mutex to synchronize access for the given clientIdentifier::routeIdentifier combination.
     *
     * @param call The current Ktor ApplicationCall.
     * @param routePathPattern The specific route path pattern (e.g., "/users/{id}").
     * @param limit The maximum number of requests allowed in the period.
     * @param period The time window for the limit.
     * @param timeout The duration for which the client will be blocked after exceeding the limit.
     * @param configuredHeaderName Optional name of the header to use for client identification. "CF-Connecting-IP" by default.
     * @return RateLimitResult indicating whether the request is allowed or denied.
     */
    suspend fun checkLimit(
        call: ApplicationCall,
        routePathPattern: String,
        limit: Int,
        period: Duration,
        timeout: Duration,
        configuredHeaderName: String = "CF-Connecting-IP" // Default header
    ): RateLimitResult {
        val clientIdentifier = getClientIdentifier(call, configuredHeaderName)
        val routeId = getRouteIdentifier(call, routePathPattern)
        val clientRouteKey = "$routeId::$clientIdentifier"

        // computeIfAbsent makes all concurrent requests for the same key share one Mutex. Entries
        // are never removed.
        val mutex = mutexes.computeIfAbsent(clientRouteKey) { Mutex() }

        // Synchronize access for this specific client + route combination
        return mutex.withLock {
            // The time is read inside the lock, so timestamps follow the order in which requests
            // are processed.
            val now = getTimeMillis()
            val periodMs = period.inWholeMilliseconds
            val timeoutMs = timeout.inWholeMilliseconds

            val clientRouteMap = limits.computeIfAbsent(routeId) { ConcurrentHashMap() }
            val state = clientRouteMap[clientIdentifier]

            if (state == null) {
                val newState = RatelimitState(requestCount = 1, windowStartTimeMillis = now)
                clientRouteMap[clientIdentifier] = newState
                return@withLock RateLimitResult.Allowed(
                    limit = limit,
                    remaining = limit - 1,
                    resetMillis = newState.windowStartTimeMillis + periodMs
                )
            }

            // Check if currently blocked from a previous violation
            if (state.blockedUntilMillis > now) {
                // This check comes before the window-expiry check, so a timeout longer than the
                // period still holds. Blocked requests are not counted. retryAfterMillis is an
                // absolute timestamp, not a delay.
                return@withLock RateLimitResult.Denied(
                    limit = limit,
                    retryAfterMillis = state.blockedUntilMillis
                )
            }

            // Check if the current window has expired
            if (now >= state.windowStartTimeMillis + periodMs) {
                // Start a new window
                state.requestCount = 1
                state.windowStartTimeMillis = now
                state.blockedUntilMillis = 0L // Clear any previous block
                clientRouteMap[clientIdentifier] = state // Update the state
                return@withLock RateLimitResult.Allowed(
                    limit = limit,
                    remaining = limit - 1,
                    resetMillis = state.windowStartTimeMillis + periodMs
                )
            }

            // Window is active and client is not currently blocked
            state.requestCount += 1
            // With limit 3, requests one to three get remaining 2, 1 and 0, and the fourth starts
            // a block. The count is only reset when the window expires. A request after the block
            // ends but inside the same window is denied again with a new block.
            if (state.requestCount > limit) {
                // Limit exceeded
                state.blockedUntilMillis = now + timeoutMs // Block for the timeout duration
                clientRouteMap[clientIdentifier] = state // Update the state
                return@withLock RateLimitResult.Denied(
                    limit = limit,
                    retryAfterMillis = state.blockedUntilMillis
                )
            } else {
                clientRouteMap[clientIdentifier] = state
                return@withLock RateLimitResult.Allowed(
                    limit = limit,
                    remaining = limit - state.requestCount,
                    resetMillis = state.windowStartTimeMillis + periodMs
                )
            }
        }
    }
}
