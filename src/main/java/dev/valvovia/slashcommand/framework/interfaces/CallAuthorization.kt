/*
 * Puts and reads typed values in a Ktor call's attributes; a missing key reads as null.
 */
@file:JvmName("IAuthorizationKt")

package dev.valvovia.slashcommand.framework.interfaces

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

fun <T : Any> ApplicationCall.getAuthorization(key: AttributeKey<T>): T? = attributes.getOrNull(key)

fun <T : Any> ApplicationCall.setAuthorization(key: AttributeKey<T>, value: T) = attributes.put(key, value)
