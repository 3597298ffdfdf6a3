package dev.valvovia.slashcommand.framework.handlers

/**
 * The fields are mutated in place, only while the per-key mutex is held.
 */
internal data class RatelimitState(
    var requestCount: Int,
    var windowStartTimeMillis: Long,
    var blockedUntilMillis: Long = 0L // Timestamp until which the client is blocked
)
