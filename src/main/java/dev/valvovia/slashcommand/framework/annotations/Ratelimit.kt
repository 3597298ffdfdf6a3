package dev.valvovia.slashcommand.framework.annotations

/**
 * Allows [requestCount] requests a client within [timePeriod] milliseconds.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Ratelimit(val requestCount: Int, val timePeriod: Long)
