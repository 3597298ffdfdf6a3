/*
 * Base for handlers; reading the lateinit scope before it is assigned throws.
 */
package dev.valvovia.slashcommand.framework.classes

import kotlinx.coroutines.CoroutineScope

abstract class BaseHandler {
  lateinit var scope: CoroutineScope

  abstract fun load()
}
