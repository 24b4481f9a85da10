/*
 * Describes a Double range with an optional inner default. The scalar getters all derive from
 * doubleValue, which prefers that default and otherwise falls back to min. The range getters
 * report min and max converted to each numeric type, and isRange marks the value as carrying
 * bounds.
 */
package com.pelvofen.codebook

case class DoubleRangeParamDefaultValue(min : Double , max : Double, default : Option[ParamDefaultValue]) extends ParamDefaultValue {
  override def byteValue: Byte = doubleValue.toByte
  override def shortValue: Short = doubleValue.toShort
  override def intValue: Int = doubleValue.toInt
  override def longValue: Long = doubleValue.toLong
  override def floatValue: Float = doubleValue.toFloat
  /**
   * Uses the wrapped default's doubleValue, else min; with min 0.5 and no default, intValue gives
   * 0 and booleanValue true.
   */
  override def doubleValue: Double = default.map(_.doubleValue).getOrElse(min)
  override def booleanValue: Boolean = doubleValue != 0
  override def stringValue: String = doubleValue.toString

  /**
   * Byte, Short, Int and Long bounds lose their fractions, so 0.5..2.5 becomes the Int range 0..2.
   */
  override def byteRange : Option[ParamRange[Byte]] = Some(ParamRange[Byte](min.toByte,max.toByte))
  override def shortRange : Option[ParamRange[Short]] = Some(ParamRange[Short](min.toShort,max.toShort))
  override def intRange : Option[ParamRange[Int]] = Some(ParamRange[Int](min.toInt,max.toInt))
  override def longRange : Option[ParamRange[Long]] = Some(ParamRange[Long](min.toLong,max.toLong))
  override def floatRange : Option[ParamRange[Float]] = Some(ParamRange[Float](min.toFloat,max.toFloat))
  override def doubleRange : Option[ParamRange[Double]] = Some(ParamRange[Double](min,max))

  /**
   * Overrides the trait's false, matching the range getters here that return Some instead of None.
   */
  override def isRange : Boolean = true
}
