/*
 * Sealed parent, so every subclass must share this module and package.
 */
package dev.valvovia.slashcommand.framework.classes

sealed class CommandEvent
