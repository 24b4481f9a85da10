/*
 * Exception whose text is the position, the value in quotes or <null>, and the label.
 */
package com.pelvofen.codebook

case class InvalidOptionValue(label: String, value: String, parsePosition: ParsePosition) extends Exception{
  override def toString: String = s"$parsePosition Invalid option value ${if(value == null)"<null>" else "'"+value+"'"} for $label"
}
