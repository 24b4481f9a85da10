/*
 * Exception for an unrecognised option label; its message adds the value only when non-null.
 */
package com.pelvofen.codebook

case class UnknownOption(label: String, value: String, parsePosition: ParsePosition) extends Exception {
  override def toString: String = s"${parsePosition} Unknown option '${label}' used"+
    (if(value != null) s" with value '${value}'" else "")
}
