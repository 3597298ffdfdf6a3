/*
 * Declares a suspending authorization step over a Ktor call and its typed attribute key, with keys
 * built once per class name and shared.
 */
package dev.valvovia.slashcommand.framework.interfaces

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.ConcurrentHashMap

interface IAuthorization<T : Any> {
    val key: AttributeKey<T>

    suspend operator fun invoke(call: ApplicationCall)

    companion object {
        val keyCache = ConcurrentHashMap<String, AttributeKey<*>>()
        // A second call with the same name returns the cached key via an unchecked cast, even for
        // a different T.
        inline fun <reified T : Any> createKey(className: String): AttributeKey<T> =
                @Suppress("UNCHECKED_CAST")
                keyCache.getOrPut(className) {
                    AttributeKey<T>(
                            "Authorization:$className",
                            typeInfo<T>())
                } as AttributeKey<T>
    }
}
