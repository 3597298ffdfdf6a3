/*
 * Runs invoke repeatedly on the Default dispatcher: it waits initDelay once, then waits interval
 * after each call. start launches a single loop job, stop cancels it, and shutdown also cancels
 * the scope, so later starts cannot run the loop.
 */
package dev.valvovia.slashcommand.framework.classes

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class CoroutineScheduler(interval: Duration, initDelay: Duration) : Scheduler(interval, initDelay) {
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  private var job: Job? = null

  override fun start() {
    // Stops a second start from launching a parallel loop.
    if (job?.isActive == true) return

    job = scope.launch {
      delay(initDelay)

      while (isActive) {
        // A failing call is printed and the loop goes on.
        try {
          invoke()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        delay(interval)
      }
    }
  }

  override fun stop() {
    job?.cancel()
    job = null
  }

  fun shutdown() {
    stop()
    scope.cancel()
  }
}
