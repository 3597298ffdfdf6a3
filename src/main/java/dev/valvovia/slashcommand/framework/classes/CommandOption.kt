/*
 * Holds one slash command option's settings: its JDA option type, required and autocomplete flags,
 * fixed choices, and length and value bounds that default to null.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.OptionType

class CommandOption(
  val name: String,
  val description: String,
  val type: OptionType,
  val required: Boolean = true,
  val autoComplete: Boolean = false,
  var choices: Array<Pair<String, Any>> = emptyArray(),
  val minLength: Int? = null,
  val maxLength: Int? = null,
  val minValue: Number? = null,
  val maxValue: Number? = null,
)
