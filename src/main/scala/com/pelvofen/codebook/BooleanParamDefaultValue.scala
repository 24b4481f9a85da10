/*
 * Wraps one Boolean; every numeric getter goes through longValue, so true reads as 1 and false as
 * 0, and the trait's array getters repeat that value n times.
 */
package com.pelvofen.codebook

case class BooleanParamDefaultValue(b : Boolean) extends ParamDefaultValue {
  override def byteValue : Byte = longValue.toByte
  override def shortValue : Short = longValue.toShort
  override def intValue : Int = longValue.toInt
  override def longValue : Long = if (b) 1 else 0

  override def floatValue : Float = longValue.toFloat
  override def doubleValue : Double = longValue.toDouble
  override def booleanValue : Boolean = b
  override def stringValue : String = b.toString
}
