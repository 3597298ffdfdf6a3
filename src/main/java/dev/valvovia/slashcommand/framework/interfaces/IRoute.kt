/*
 * Derives a route's path and method from its class's Route annotation.
 */
package dev.valvovia.slashcommand.framework.interfaces

import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface IRoute {
    val logger: Logger
        get() = LoggerFactory.getLogger(this.javaClass)

    /**
     * Only an annotation declared directly on the implementing class is found, so an unannotated
     * class fails here.
     */
    private fun getProperties(): Route = javaClass.getDeclaredAnnotation(Route::class.java)

    fun getPath(): String = getProperties().path

    fun getMethod(): RouteMethod = getProperties().method
}
