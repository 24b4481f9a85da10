/*
 * Holds an array of strings. Scalar getters parse the last element, while array getters size the
 * array to n through stringArrayValue and then parse each element. Text that is not a number
 * throws NumberFormatException.
 */
package com.pelvofen.codebook

case class StringArrayParamDefaultValue(arr : Array[String]) extends ParamDefaultValue {
  override def byteValue: Byte = longValue.toByte
  override def shortValue: Short = longValue.toShort
  override def intValue: Int = longValue.toInt
  override def longValue: Long = stringValue.toLong
  override def floatValue: Float = doubleValue.toFloat
  override def doubleValue: Double  = stringValue.toDouble
  /**
   * Case-insensitive, so "true" and "Tx" are true and "yes" is false.
   */
  override def booleanValue: Boolean = stringValue.toUpperCase.startsWith("T")
  /**
   * Reads the last element, whereas the other array values read the first; an empty arr throws.
   */
  override def stringValue: String = arr(arr.length - 1)

  override def byteArrayValue(n : Int) : Array[Byte] = longArrayValue(n).map(_.toByte)
  override def shortArrayValue(n : Int) : Array[Short] = longArrayValue(n).map(_.toShort)
  override def intArrayValue(n : Int) : Array[Int] = longArrayValue(n).map(_.toInt)
  override def longArrayValue(n : Int) : Array[Long] = stringArrayValue(n).map(_.toLong)

  override def floatArrayValue(n : Int) :Array[Float] = doubleArrayValue(n).map(_.toFloat)
  override def doubleArrayValue(n : Int) : Array[Double] = stringArrayValue(n).map(_.toDouble)
  override def booleanArrayValue(n : Int) : Array[Boolean] = stringArrayValue(n).map(_.toUpperCase.startsWith("T"))
  /**
   * Truncates to n elements or pads with copies of the last, so Array("a", "b") with n = 3 gives
   * a, b, b.
   */
  override def stringArrayValue(n : Int) : Array[String] = if  (arr.length > n)
    arr.take(n)
  else if (arr.length < n)
    arr ++ Array.fill(n - arr.length)(arr(arr.length - 1))
  else
    arr

}
