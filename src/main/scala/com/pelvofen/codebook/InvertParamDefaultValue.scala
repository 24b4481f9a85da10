package com.pelvofen.codebook

/**
 * Every numeric getter returns the negation of the wrapped value. stringValue returns the wrapped
 * text with a leading minus sign.
 */
case class InvertParamDefaultValue(paramDefaultValue : ParamDefaultValue) extends ParamDefaultValue {
  override def byteValue: Byte = intValue.toByte
  override def shortValue: Short = intValue.toShort
  /**
   * Int.MinValue negates to itself.
   */
  override def intValue: Int = -paramDefaultValue.intValue
  override def longValue: Long = -paramDefaultValue.longValue
  override def floatValue: Float = -paramDefaultValue.floatValue
  override def doubleValue: Double = -paramDefaultValue.doubleValue
  override def booleanValue: Boolean = intValue != 0
  override def stringValue: String = "-" + paramDefaultValue.stringValue

  override def resolved : Boolean =  paramDefaultValue.resolved
}
