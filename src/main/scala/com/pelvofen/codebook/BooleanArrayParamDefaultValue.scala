/*
 * Holds an array of booleans as a default value. Single getters read the first element as 1 or 0.
 * Every array getter first sizes the array to n through booleanArrayValue, then maps true to 1 and
 * false to 0 before converting to the requested type.
 */
package com.pelvofen.codebook

case class BooleanArrayParamDefaultValue(arr : Array[Boolean]) extends ParamDefaultValue {
  def byteValue: Byte = longValue.toByte
  def shortValue: Short = longValue.toShort
  def intValue: Int = longValue.toInt
  def longValue: Long = if (booleanValue) 1 else 0
  def floatValue: Float = longValue.toFloat
  def doubleValue: Double = longValue.toDouble
  def booleanValue: Boolean = arr(0)
  def stringValue: String = booleanValue.toString

  override def byteArrayValue(n : Int) : Array[Byte] = longArrayValue(n).map(_.toByte)
  override def shortArrayValue(n : Int) : Array[Short] = longArrayValue(n).map(_.toShort)
  override def intArrayValue(n : Int) : Array[Int] = longArrayValue(n).map(_.toInt)
  override def longArrayValue(n : Int) : Array[Long] = booleanArrayValue(n).map( x => if (x) 1L else 0L)

  /**
   * Keeps the first n elements or pads with copies of the last one, so Array(true, false) with n =
   * 4 gives true, false, false, false. With an empty arr and n > 0, arr(-1) throws an index
   * exception.
   */
  override def booleanArrayValue(n : Int) : Array[Boolean] = if (arr.length > n)
    arr.take(n)
  else if (arr.length < n)
    arr ++ Array.fill(n - arr.length)(arr(arr.length - 1))
  else
    arr

  override def floatArrayValue(n : Int) :Array[Float] = longArrayValue(n).map(_.toFloat)
  override def doubleArrayValue(n : Int) : Array[Double] = longArrayValue(n).map(_.toDouble)
  override def stringArrayValue(n : Int) : Array[String] = booleanArrayValue(n).map(_.toString)

}
