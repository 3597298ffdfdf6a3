/*
 * Logs a running count on each invocation; runs starts at 0, so the first log says run 1.
 */
package example.schedulers

import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import kotlin.time.Duration.Companion.seconds
import org.slf4j.LoggerFactory

class Heartbeat : CoroutineScheduler(30.seconds, 5.seconds) {
    private val logger = LoggerFactory.getLogger(javaClass)
    private var runs = 0

    override suspend fun invoke() {
        logger.info("Heartbeat run ${++runs}")
    }
}
