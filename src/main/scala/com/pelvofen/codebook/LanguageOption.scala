/*
 * Pairs an option name with an optional value, and hashes by the name alone.
 */
package com.pelvofen.codebook

case class LanguageOption(name: String, value: Option[OptionValue]) {

  override def hashCode = name.hashCode()

}
