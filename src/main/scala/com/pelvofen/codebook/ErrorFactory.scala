/*
 * Each method builds one error value from its arguments and throws it at once, so every helper
 * works as a statement that stops parsing.
 */
package com.pelvofen.codebook

object ErrorFactory {

  /**
   * Declared Unit but always throws, so callers never continue past it.
   */
  def emptyPackageNameNotAllowed(parsePosition: ParsePosition): Unit = {
    throw CommonError(s"Empty package name is not allowed", parsePosition)
  }

  /**
   * Unlike the other position-carrying helpers, this takes a raw line and pos pair rather than a
   * ParsePosition.
   */
  def featureDeprecated(feature: String, line: Int, pos: Int): Unit = {
    throw FeatureDeprecated(feature, line, pos)
  }

  def arrayAliasesTooMuch(alias: String, parsePosition: ParsePosition): Unit = {
    throw ArrayAliasesTooMuch(IDUsed(alias, parsePosition))
  }

  def unmatchedTemplateParameter(customType: CustomType): Unit = {
    throw UnmatchedTemplateParameter(customType)
  }

  def invalidDefaultValueType(): Unit = {
    throw InvalidDefaultValueType()
  }

}
