/*
 * Holds an int, a string or both; toString joins them with missing parts empty.
 */
package com.pelvofen.codebook

class OptionValue(val intValue: Option[Int], val stringValue: Option[String]) {
  def this(v: Int) = this(Some(v), None)
  def this(v: String) = this(None, Some(v))

  override def toString: String = {
    intValue.map(x => x.toString).getOrElse("") + stringValue.getOrElse("")
  }
}
