/*
 * Test helpers for picking a local port and waiting on asynchronous results.
 */
package dev.valvovia.slashcommand.framework

import java.net.ServerSocket
import kotlin.test.fail

/**
 * Binds port 0 to get an unused port, then releases it.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** Waits up to five seconds for [condition]. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    // Checks every 50 ms, and fails only once the deadline has passed.
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Condition not met in time")
        Thread.sleep(50)
    }
}
