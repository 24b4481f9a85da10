/*
 * Holds a Double default and converts it to each scalar type with Scala's built-in numeric
 * conversions.
 */
package com.pelvofen.codebook

case class DoubleParamDefaultValue(v : Double) extends ParamDefaultValue {
  /**
   * The fraction is dropped, so 3.9 gives 3 and -3.9 gives -3.
   */
  override def byteValue: Byte = v.toByte
  override def shortValue: Short = v.toShort
  override def intValue: Int = v.toInt
  override def longValue: Long = v.toLong
  override def floatValue: Float = v.toFloat
  override def doubleValue: Double = v
  /**
   * NaN compares unequal to 0.0, so it reads as true; only 0.0 and -0.0 give false.
   */
  override def booleanValue: Boolean = v != 0.0
  override def stringValue: String = v.toString
}
