/*
 * Pairs an event of any type with a list of reason strings, as a CommandEvent.
 */
package dev.valvovia.slashcommand.framework.classes

data class UserContextCommandBlocked<T>(val event:T,val reasons:List<String>): CommandEvent()
