package dev.valvovia.slashcommand.framework.annotations

import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import kotlin.reflect.KClass

/**
 * Runs the loaded [auth] implementation before the route handler.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class RequiredAuth(val auth: KClass<out IAuthorization<*>>)
