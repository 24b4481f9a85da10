/*
 * Wraps one Long; narrower getters keep its low bits, booleanValue is true for any non-zero value,
 * and the trait repeats it for array getters.
 */
package com.pelvofen.codebook

case class LongParamDefaultValue(v : Long) extends ParamDefaultValue {
  override def byteValue : Byte = v.toByte
  override def shortValue : Short = v.toShort
  override def intValue : Int = v.toInt
  override def longValue: Long = v
  override def floatValue: Float = v.toFloat
  override def doubleValue: Double = v.toDouble
  override def booleanValue: Boolean = v != 0
  override def stringValue: String = v.toString
}
