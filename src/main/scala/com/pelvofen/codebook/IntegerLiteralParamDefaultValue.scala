/*
 * Wraps an IntegerLiteral. intValue and longValue are read from the literal separately, the
 * narrower and floating getters derive from them, and resolved is delegated to the literal.
 */
package com.pelvofen.codebook

case class IntegerLiteralParamDefaultValue(integerLiteral : IntegerLiteral) extends ParamDefaultValue {
  override def byteValue: Byte = intValue.toByte
  override def shortValue: Short = intValue.toShort
  override def intValue: Int = integerLiteral.integerValue
  override def longValue: Long = integerLiteral.longValue
  override def floatValue: Float = longValue.toFloat
  override def doubleValue: Double = longValue.toDouble
  override def booleanValue: Boolean = longValue != 0
  override def stringValue: String = integerLiteral.toString

  override def resolved : Boolean = integerLiteral.resolved
}
