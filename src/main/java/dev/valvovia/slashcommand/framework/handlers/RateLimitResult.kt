package dev.valvovia.slashcommand.framework.handlers

/**
 * Result of a rate limit check operation
 */
sealed class RateLimitResult {
    /**
     * Rate limit is not exceeded
     * @property limit The maximum number of requests allowed
     * @property remaining The number of requests remaining
     * @property resetMillis The time, in epoch milliseconds, at which the rate limit resets
     */
    data class Allowed(
        val limit: Int,
        val remaining: Int,
        val resetMillis: Long
    ) : RateLimitResult()
    
    /**
     * Rate limit is exceeded
     * @property limit The maximum number of requests allowed
     * @property retryAfterMillis The time, in epoch milliseconds, after which the caller may retry
     * @property isBlocked Whether the caller is blocked
     */
    data class Denied(
        val limit: Int,
        val retryAfterMillis: Long,
        val isBlocked: Boolean = true
    ) : RateLimitResult()
}
