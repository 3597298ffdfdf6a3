/*
 * Routes every JDA event to the listeners registered for its exact event class and runs them one
 * at a time off the JDA thread. `load` must run first to fill the handler map: each loaded
 * listener's event type is read from its generic superclass, and each list is then sorted by
 * descending priority. `onGenericEvent` puts each matching (event, listener) pair on an unbounded
 * channel. A single coroutine started at construction drains that channel in order until
 * `shutdown` closes it.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.EventListener
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import org.slf4j.LoggerFactory

/**
 * Handles JDA events and dispatches them to listeners.
 * @property coroutineScope The coroutine scope to launch event processing
 */
class EventHandler(private val coroutineScope: CoroutineScope) : ListenerAdapter() {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Keys are concrete event classes; a list is re-sorted after every load.
     */
    private val handlers = mutableMapOf<KClass<out GenericEvent>, MutableList<EventListener<GenericEvent>>>()
    private val eventQueue = Channel<Pair<GenericEvent, EventListener<GenericEvent>>>(Channel.UNLIMITED)

    init {
        // A single consumer, so a slow listener delays every pair queued behind it.
        coroutineScope.launch {
            // Runs until the queue is closed
            for ((event, listener) in eventQueue) {
                try {
                    // A failing or throwing precondition skips only this listener; the loop keeps
                    // running.
                    if (listener.preCondition(event)) {
                        listener.invoke(event)
                    }
                } catch (e: Exception) {
                    logger.error("Error processing event ${event::class.simpleName} with listener ${listener.javaClass.simpleName}", e)
                }
            }
        }
    }

    fun load(classPath: String) {
        val instances =
            CustomClassLoader.loadClasses<EventListener<*>>(classPath)

        for (handler in instances) {
            // Get the event type the listener is for
            val eventType = findEventType(handler.javaClass)
            if (eventType != null) {
                // Listeners whose type cannot be found are logged and never registered.
                @Suppress("UNCHECKED_CAST")
                handlers.getOrPut(eventType) { mutableListOf() }.add(handler as EventListener<GenericEvent>)
            } else {
                logger.error("Warning: Could not determine event type for ${handler.javaClass.simpleName}")
            }
        }

        // Sort each list by priority
        handlers.values.forEach { list -> 
            list.sortByDescending { it.priority }
        }
    }

    private fun findEventType(clazz: Class<*>): KClass<out GenericEvent>? {
        var currentClass: Class<*>? = clazz
        // Only the first type argument of each generic superclass is checked, and interfaces are
        // ignored. For A : B() with B : EventListener<X>(), A yields nothing and B yields X.
        while (currentClass != null && currentClass != EventListener::class.java) {
            val type = currentClass.genericSuperclass
            if (type is ParameterizedType) {
                @Suppress("UNCHECKED_CAST")
                val eventType = type.actualTypeArguments[0] as? Class<out GenericEvent>
                if (eventType != null && GenericEvent::class.java.isAssignableFrom(eventType)) {
                    return eventType.kotlin
                }
            }
            currentClass = currentClass.superclass
        }
        return null
    }

    override fun onGenericEvent(event: GenericEvent) {
        // Lookup is by exact runtime class, so a listener typed to a supertype never receives its
        // subclass events.
        handlers[event::class]?.forEach { listener ->
            coroutineScope.launch {
                eventQueue.send(event to listener)
            }
        }
    }

    fun shutdown() {
        // Pairs already queued are still processed; the consumer loop ends after them.
        eventQueue.close()
    }
}
