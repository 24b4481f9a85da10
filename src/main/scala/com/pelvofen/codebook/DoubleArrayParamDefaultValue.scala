/*
 * Holds an array of doubles. Single getters read the first element, and every array getter sizes
 * the array to n through doubleArrayValue before converting each element. Integral results
 * therefore truncate toward zero, so 2.7 gives 2.
 */
package com.pelvofen.codebook

case class DoubleArrayParamDefaultValue(arr : Array[Double]) extends ParamDefaultValue {
  override def byteValue: Byte = doubleValue.toByte
  override def shortValue: Short = doubleValue.toShort
  override def intValue: Int = doubleValue.toInt
  override def longValue: Long = doubleValue.toLong
  override def floatValue: Float = doubleValue.toFloat
  override def doubleValue: Double = arr(0)
  override def booleanValue: Boolean = doubleValue != 0
  override def stringValue: String = doubleValue.toString

  override def byteArrayValue(n : Int) : Array[Byte] = doubleArrayValue(n).map(_.toByte)
  override def shortArrayValue(n : Int) : Array[Short] = doubleArrayValue(n).map(_.toShort)
  override def intArrayValue(n : Int) : Array[Int] = doubleArrayValue(n).map(_.toInt)
  override def longArrayValue(n : Int) : Array[Long] = doubleArrayValue(n).map(_.toLong)

  override def floatArrayValue(n : Int) :Array[Float] = doubleArrayValue(n).map(_.toFloat)

  /**
   * Keeps the first n elements or pads with copies of the last one, so Array(1.5, 2.5) with n = 3
   * gives 1.5, 2.5, 2.5. With an empty arr and n > 0, arr(-1) throws.
   */
  override def doubleArrayValue(n : Int) : Array[Double] = if (arr.length > n)
    arr.take(n)
  else if (arr.length < n)
    arr ++ Array.fill(n - arr.length)(arr(arr.length - 1))
  else
    arr

  /**
   * Any element that is not exactly 0, NaN included, maps to true.
   */
  override def booleanArrayValue(n : Int) : Array[Boolean] = doubleArrayValue(n).map(_ != 0)
  override def stringArrayValue(n : Int) : Array[String] = doubleArrayValue(n).map(_.toString)

}
