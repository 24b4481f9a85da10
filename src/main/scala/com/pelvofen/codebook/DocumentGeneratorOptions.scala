/*
 * Holds the documentation generator's language options, taken from the "sphinx" entry of the
 * protocol definitions. It exposes lazily computed flags and replacement strings, each looked up
 * by option name. Merging unions the two option sets, so the result's lazy values are computed
 * afresh from the union.
 */
package com.pelvofen.codebook

import com.pelvofen.codebook.DocumentGeneratorOptions._

case class DocumentGeneratorOptions(
    languageOptions: Set[LanguageOption] = Set.empty
) {

  /** Merges the current object's fields with another [[DocumentGeneratorOptions]] instance. */
  def merge(other: DocumentGeneratorOptions): DocumentGeneratorOptions =
    DocumentGeneratorOptions(languageOptions ++ other.languageOptions)

  lazy val callableState: Boolean = languageOptions.exists(_.name == optCallableState)

  /**
   * The sense is inverted: this is true unless an option named "ProtocolResult" is present.
   */
  lazy val noResult: Boolean = !languageOptions.exists(_.name == optProtocolResult)

  lazy val noLink: Boolean = languageOptions.exists(_.name == optNoLink)

  /**
   * This gives None when no option has that name, when it has no value, or when its value holds no
   * string.
   */
  lazy val elementLinkReplaceWith: Option[String] =
    languageOptions.find(_.name == optElementLinkReplaceWith).flatMap(_.value.flatMap(_.stringValue))
  lazy val descriptionReplaceWith: Option[String] =
    languageOptions.find(_.name == optDescriptionReplaceWith).flatMap(_.value.flatMap(_.stringValue))

}

object DocumentGeneratorOptions {

  def apply(protocolDefinitions: ProtocolDefinitions): DocumentGeneratorOptions = {
    val languageOptions = protocolDefinitions.languageSpecificOptions.getOrElse("sphinx", Set.empty[LanguageOption])
    DocumentGeneratorOptions(languageOptions)
  }

  /**
   * These are matched exactly and case-sensitively against each option's name.
   */
  def optExtensions: String    = "extensions"
  def optStateChart: String    = "StateChart"
  def optCallableState: String = "CallableState"
  def optProtocolResult: String    = "ProtocolResult"
  def optNoLink: String        = "NoLink"

  def optElementLinkReplaceWith: String = "ElementLinkReplaceWith"

  def optDescriptionReplaceWith: String = "DescriptionReplaceWith"
}
