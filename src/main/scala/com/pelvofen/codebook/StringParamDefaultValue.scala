/*
 * Wraps one String whose numeric getters parse it. Integral ones go through toLong, so "3.5"
 * throws for intValue but gives 3.5 for doubleValue.
 */
package com.pelvofen.codebook

case class StringParamDefaultValue(v : String) extends ParamDefaultValue {

  /**
   * Narrows the trait's match to String and to List or Array of String, so numeric type names do
   * not match.
   */
  override def isMatchFor(t : TypeInformation): Boolean = t match {
    case TypeInformation("String", _, _, _, _, _, _, _) => true
    case TypeInformation("List", sub, _, _, _, _, _, _) => isMatchFor(sub)
    case TypeInformation("Array", sub, _, _, _, _, _, _) => isMatchFor(sub)
    case _ => false
  }
  override def byteValue : Byte = longValue.toByte
  override def shortValue : Short = longValue.toShort
  override def intValue : Int = longValue.toInt
  override def longValue: Long = v.toLong
  override def floatValue: Float = doubleValue.toFloat
  override def doubleValue: Double = v.toDouble
  /**
   * Only a leading T or t counts as true.
   */
  override def booleanValue: Boolean = v.toUpperCase.startsWith("T")
  override def stringValue: String = v
}
