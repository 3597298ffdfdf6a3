/*
 * Builds a framework around a JDA builder. Builder accumulates an immutable FrameworkConfig
 * through copy calls, and build() runs the private constructor. Construction creates a daemon
 * thread pool, wraps it as a coroutine dispatcher with a supervisor job and an exception handler,
 * and shares the resulting scope with the handlers. The init block then wires in commands, events,
 * schedulers and the REST API, each only when its flag is on and its package is non-empty. The
 * companion instance is assigned during init, so reading it before the first build throws.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.handlers.CommandHandler
import dev.valvovia.slashcommand.framework.handlers.EventHandler
import dev.valvovia.slashcommand.framework.handlers.Schedulers
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import kotlin.concurrent.thread
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.JDABuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SlashCommandFramework private constructor(jda: JDABuilder, private val config: FrameworkConfig) {
    companion object {
        /**
         * Reassigned by every construction, so a second build replaces the earlier reference.
         */
        lateinit var instance: SlashCommandFramework
    }

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * With the defaults, commands and events are enabled but their packages are empty, so init
     * logs two errors and registers nothing.
     */
    data class FrameworkConfig(
        val globalCommands: Boolean = true,
        val enableCommands: Boolean = true,
        val commandPackage: String = "",
        val enableEvents: Boolean = true,
        val eventPackage: String = "",
        val enableRestApi: Boolean = false,
        val restApiPackage: String = "",
        val restApiBindHost: String = "0.0.0.0:8080",
        val enableSchedulers: Boolean = false,
        val schedulerPackage: String = "",
    )

    class Builder(private val jda: JDABuilder) {
        // Each setter swaps in a copy, so build() passes a snapshot and setters called afterwards
        // don't change an already built framework.
        private var config = FrameworkConfig()

        fun globalCommands(globalCommands: Boolean) = apply {
            config = config.copy(globalCommands = globalCommands)
        }

        fun enableCommands(enableCommands: Boolean) = apply {
            config = config.copy(enableCommands = enableCommands)
        }

        fun commandPackage(commandPackage: String) = apply {
            config = config.copy(commandPackage = commandPackage)
        }

        fun enableEvents(enableEvents: Boolean) = apply {
            config = config.copy(enableEvents = enableEvents)
        }

        fun eventPackage(eventPackage: String) = apply {
            config = config.copy(eventPackage = eventPackage)
        }

        fun enableRestApi(enableRestApi: Boolean) = apply {
            config = config.copy(enableRestApi = enableRestApi)
        }

        fun restApiPackage(restApiPackage: String) = apply {
            config = config.copy(restApiPackage = restApiPackage)
        }

        fun restApiBindHost(restApiBindHost: String) = apply {
            config = config.copy(restApiBindHost = restApiBindHost)
        }

        fun enableSchedulers(enableSchedulers: Boolean) = apply {
            config = config.copy(enableSchedulers = enableSchedulers)
        }

        fun schedulerPackage(schedulerPackage: String) = apply {
            config = config.copy(schedulerPackage = schedulerPackage)
        }

        fun build(): SlashCommandFramework {
            return SlashCommandFramework(jda, config)
        }
    }

    /**
     * The pool size follows the common ForkJoinPool parallelism and is logged in init.
     */
    private val threadCount = ForkJoinPool.getCommonPoolParallelism()
    private val pool = Executors.newScheduledThreadPool(threadCount) {
        // The thread is created unstarted because the executor starts the threads its factory
        // returns. Daemon threads don't keep the JVM alive, and every worker shares one name.
        thread(isDaemon = true, name = "Worker-Thread", start = false) {
            it.run()
        }
    }
    private val dispatcher = pool.asCoroutineDispatcher()
    /**
     * A failing child doesn't cancel its siblings, while cancelling this job cancels every
     * coroutine launched from scope.
     */
    internal val supervisor = SupervisorJob()
    private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Cancellations aren't logged; everything else is, including Errors before they reach
            // the check below.
            when (exception) {
                is CancellationException -> {
                    // Do nothing
                }

                else -> logger.error("Uncaught exception in coroutine", exception)
            }

            // Fatal errors cancel every coroutine of the framework and are rethrown
            when (exception) {
                is Error -> {
                    // For example, an OutOfMemoryError is logged, stops all framework coroutines
                    // and then propagates from the handler.
                    supervisor.cancel()
                    throw exception
                }
            }
        }
    }
    /**
     * Coroutines launched from scope run on pool threads, are children of supervisor, and send
     * uncaught failures to handler.
     */
    private val context = dispatcher + supervisor + handler
    private val scope = CoroutineScope(context)

    init {
        // This is set before any loading, so code run while handlers load can already reach
        // instance.
        instance = this
        logger.info("Setup framework with $threadCount threads")

        if (config.enableCommands) {
            // A missing package logs an error and skips the feature instead of throwing, so
            // construction still succeeds.
            if (config.commandPackage.isEmpty()) {
                logger.error("Command package is empty. Please set the command package in the config.")
            } else {
                val commandHandler = CommandHandler(scope, config.globalCommands, config.eventPackage)
                commandHandler.load(config.commandPackage)
                // The listener is added to the builder, so it only applies to a JDA built from it
                // afterwards.
                jda.addEventListeners(commandHandler)
            }
        }

        if (config.enableEvents) {
            if (config.eventPackage.isEmpty()) {
                logger.error("Event package is empty. Please set the event package in the config.")
            } else {
                val eventHandler = EventHandler(scope)
                eventHandler.load(config.eventPackage)
                jda.addEventListeners(eventHandler)
            }
        }

        if (config.enableSchedulers) {
            if (config.schedulerPackage.isEmpty()) {
                logger.error("Scheduler package is empty. Please set the scheduler package in the config.")
            } else {
                // Schedulers are loaded directly here and don't receive the framework scope.
                Schedulers.loadAll(config.schedulerPackage)
            }
        }

        if (config.enableRestApi) {
            if (config.restApiPackage.isEmpty()) {
                logger.error("Rest API package is empty. Please set the rest API package in the config.")
            } else {
                // Launched on the pool so init doesn't block; a failure while starting goes to
                // handler.
                scope.launch {
                    RestApi.start(config.restApiBindHost, config.restApiPackage)
                }
            }
        }
    }
}
