/*
 * Describes a Long range with an optional inner default. Scalar getters derive from longValue,
 * which takes the default's longValue or else min. The range getters convert min and max into each
 * numeric type.
 */
package com.pelvofen.codebook

case class LongRangeParamDefaultValue(min : Long , max : Long, default : Option[ParamDefaultValue]) extends ParamDefaultValue {
  override def byteValue: Byte = longValue.toByte
  override def shortValue: Short = longValue.toShort
  override def intValue: Int = longValue.toInt
  /**
   * With min 5 and no default this is 5; a LongParamDefaultValue(7) default gives 7.
   */
  override def longValue: Long = default.map(_.longValue).getOrElse(min)
  override def floatValue: Float = longValue.toFloat
  override def doubleValue: Double = longValue.toDouble
  override def booleanValue: Boolean = longValue != 0
  override def stringValue: String = longValue.toString

  /**
   * Byte, Short and Int bounds keep only the low bits, so a max of 300 becomes a Byte bound of 44.
   */
  override def byteRange : Option[ParamRange[Byte]] = Some(ParamRange[Byte](min.toByte,max.toByte))
  override def shortRange : Option[ParamRange[Short]] = Some(ParamRange[Short](min.toShort,max.toShort))
  override def intRange : Option[ParamRange[Int]] = Some(ParamRange[Int](min.toInt,max.toInt))
  override def longRange : Option[ParamRange[Long]] = Some(ParamRange[Long](min,max))
  override def floatRange : Option[ParamRange[Float]] = Some(ParamRange[Float](min.toFloat,max.toFloat))
  override def doubleRange : Option[ParamRange[Double]] = Some(ParamRange[Double](min.toDouble,max.toDouble))

  override def isRange : Boolean = true
}
