/*
 * Holds an array of longs. Single getters read the first element, and each array getter sizes the
 * array to n through longArrayValue before converting every element. Int and narrower types keep
 * only the low bits.
 */
package com.pelvofen.codebook

case class LongArrayParamDefaultValue(arr : Array[Long]) extends ParamDefaultValue {
  override def byteValue: Byte = longValue.toByte
  override def shortValue: Short = longValue.toShort
  override def intValue: Int = longValue.toInt
  override def longValue: Long = arr(0)
  override def floatValue: Float = longValue.toFloat
  override def doubleValue: Double = longValue.toDouble
  override def booleanValue: Boolean = longValue != 0
  override def stringValue: String = longValue.toString

  override def byteArrayValue(n : Int) : Array[Byte] = longArrayValue(n).map(_.toByte)
  override def shortArrayValue(n : Int) : Array[Short] = longArrayValue(n).map(_.toShort)
  override def intArrayValue(n : Int) : Array[Int] = longArrayValue(n).map(_.toInt)

  /**
   * Keeps the first n elements or pads with copies of the last, so Array(7, 9) with n = 4 gives 7,
   * 9, 9, 9. An empty arr with n > 0 throws on arr(-1).
   */
  override def longArrayValue(n : Int) : Array[Long] = if (arr.length > n)
    arr.take(n)
  else if (arr.length < n)
      arr ++ Array.fill(n - arr.length)(arr(arr.length - 1))
  else
    arr

  override def floatArrayValue(n : Int) :Array[Float] = longArrayValue(n).map(_.toFloat)
  override def doubleArrayValue(n : Int) : Array[Double] = longArrayValue(n).map(_.toDouble)
  /**
   * Every element other than 0 maps to true.
   */
  override def booleanArrayValue(n : Int) : Array[Boolean] = longArrayValue(n).map(_ != 0)
  override def stringArrayValue(n : Int) : Array[String] = longArrayValue(n).map(_.toString)

}
