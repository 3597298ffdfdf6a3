/*
 * Declares start and stop hooks plus a suspending invoke operator.
 */
package dev.valvovia.slashcommand.framework.interfaces

interface IScheduler {
    fun start()
    fun stop()
    suspend operator fun invoke()
}
