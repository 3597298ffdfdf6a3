/*
 * Base scheduler that holds the repeat interval and an initial delay, which defaults to zero.
 */
package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IScheduler

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

abstract class Scheduler(
  val interval: Duration,
  val initDelay: Duration = 0.milliseconds,
) : IScheduler
