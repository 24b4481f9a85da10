/*
 * Describes a range bounded by two IntegerLiterals, with an optional inner default. Each scalar
 * getter asks that default for the same type and falls back to min's integer value. The range
 * getters convert min and max, and resolved requires both bounds and any default to be resolved.
 */
package com.pelvofen.codebook

case class IntegerLiteralRangeParamDefaultValue(min : IntegerLiteral , max : IntegerLiteral, paramDefaultValue : Option[ParamDefaultValue]) extends ParamDefaultValue {

  /**
   * Fallback used when paramDefaultValue is None; the Byte and Short getters narrow it, so a min
   * of 300 gives byteValue 44.
   */
  private def defv = min.integerValue

  override def byteValue: Byte = paramDefaultValue.map(_.byteValue).getOrElse(defv.toByte)
  override def shortValue: Short = paramDefaultValue.map(_.shortValue).getOrElse(defv.toShort)
  override def intValue: Int = paramDefaultValue.map(_.intValue).getOrElse(defv)
  override def longValue: Long = paramDefaultValue.map(_.longValue).getOrElse(defv.toLong)
  override def floatValue: Float = paramDefaultValue.map(_.floatValue).getOrElse(defv.toFloat)
  override def doubleValue: Double = paramDefaultValue.map(_.doubleValue).getOrElse(defv.toDouble)
  /**
   * Tests intValue, so an inner default whose doubleValue is 0.5 reads as false here.
   */
  override def booleanValue: Boolean = intValue != 0
  override def stringValue: String =  intValue.toString
  
  override def byteRange : Option[ParamRange[Byte]] = Some(ParamRange[Byte](min.integerValue.toByte,max.integerValue.toByte))
  override def shortRange : Option[ParamRange[Short]] = Some(ParamRange[Short](min.integerValue.toShort,max.integerValue.toShort))
  override def intRange : Option[ParamRange[Int]] = Some(ParamRange[Int](min.integerValue,max.integerValue))
  override def longRange : Option[ParamRange[Long]] = Some(ParamRange[Long](min.longValue,max.longValue))
  /**
   * Float and Double bounds come from longValue, whereas Byte, Short and Int bounds come from
   * integerValue.
   */
  override def floatRange : Option[ParamRange[Float]] = Some(ParamRange[Float](min.longValue.toFloat,max.longValue.toFloat))
  override def doubleRange : Option[ParamRange[Double]] = Some(ParamRange[Double](min.longValue.toDouble,max.longValue.toDouble))

  /**
   * forall yields true when there is no default, so only the two bounds count then.
   */
  override def resolved : Boolean = min.resolved && max.resolved &&  paramDefaultValue.forall(_.resolved)

  override def isRange : Boolean = true
}
