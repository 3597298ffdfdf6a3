/*
 * Loads every CoroutineScheduler found in a package, registers each in a shared map keyed by its
 * runtime class and starts it; the same map later serves typed lookups, a read-only copy and
 * shutdown of every registered scheduler, so loadAll must run before get can find anything.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import dev.valvovia.slashcommand.framework.classes.Scheduler
import kotlin.reflect.KClass
import org.slf4j.LoggerFactory

object Schedulers {

    private val logger = LoggerFactory.getLogger(Schedulers::class.java)
    val schedulerInstances: MutableMap<KClass<out CoroutineScheduler>, CoroutineScheduler> = mutableMapOf()

    fun loadAll(packagePath: String) {
        // Uses cached instances unless the cache entry is missing or expired
        val instances = CustomClassLoader.loadClasses<CoroutineScheduler>(packagePath)

        instances.forEach {
            try {
                // The instance is stored before start runs, so one whose start throws stays
                // registered and still receives shutdown.
                schedulerInstances[it::class] = it
                it.start()
            } catch (exception: Exception) {
                logger.error("Error while registering ${it::class.simpleName}", exception)
            }
        }
    }

    fun shutdownAll() {
        schedulerInstances.values.forEach(CoroutineScheduler::shutdown)
    }

    inline fun <reified T : CoroutineScheduler> get(): T {
        // The lookup matches the exact runtime class, so asking for a supertype of a registered
        // scheduler throws.
        return schedulerInstances[T::class] as? T
            ?: throw IllegalArgumentException("No Scheduler instance found for ${T::class.simpleName}")
    }

    fun getAll(): Map<KClass<out Scheduler>, Scheduler> {
        // Returns a copy, so later loads do not change the returned map.
        return schedulerInstances.toMap()
    }
}
