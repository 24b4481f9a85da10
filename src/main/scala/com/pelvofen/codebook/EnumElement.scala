/*
 * Holds one enum constant: its name, a mutable IntegerLiteral value, a default flag, and an
 * optional annotation and parse position.
 */
package com.pelvofen.codebook

case class EnumElement(name: String,
                       var value: IntegerLiteral,
                       isDefault: Boolean,
                       annotation: Option[Annotation],
                       parsePosition: Option[ParsePosition])

object EnumElement {
  /**
   * Wraps a plain Int in IntegerLiteral, and the parse position defaults to empty.
   */
  def apply(name: String, value: Int, isDefault: Boolean, annotation: Option[Annotation], parsePosition: Option[ParsePosition] = Option.empty): EnumElement = {
    EnumElement(name, IntegerLiteral(value), isDefault, annotation, parsePosition)
  }
}
