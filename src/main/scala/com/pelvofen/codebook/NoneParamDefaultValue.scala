/*
 * Stands for an absent default. Each scalar, array and optional getter returns a fixed zero, empty
 * or None result and ignores its argument. Enum selection instead falls back to the flagged
 * default element.
 */
package com.pelvofen.codebook

/**
 * Scalars are zero, false or the empty string. Arrays are empty whatever n is, and every opt
 * getter gives None.
 */
object NoneParamDefaultValue extends ParamDefaultValue {
  override def  byteValue: Byte =  0
  override def shortValue: Short = 0
  override def intValue: Int = 0
  override def longValue: Long = 0
  override def floatValue: Float = 0
  override def doubleValue: Double = 0
  override def booleanValue: Boolean = false
  override def stringValue: String = ""

  /**
   * The element count n is ignored, so asking for n = 3 still gives a zero-length array.
   */
  override def byteArrayValue(n : Int) : Array[Byte] = Array()
  override def shortArrayValue(n : Int) : Array[Short] = Array()
  override def intArrayValue(n : Int) : Array[Int] = Array()
  override def longArrayValue(n : Int) : Array[Long] = Array()
  override def floatArrayValue(n : Int) :Array[Float] = Array()
  override def doubleArrayValue(n : Int) : Array[Double] =  Array()
  override def booleanArrayValue(n : Int) : Array[Boolean] = Array()
  override def stringArrayValue(n : Int) : Array[String] = Array()

  /**
   * Value matching is skipped because intValue is 0, which would otherwise pick an element whose
   * value is 0. An empty list throws NoSuchElementException.
   */
  override def enumElementValue(elements : List[EnumElement]) : EnumElement =
    // find takes the first element flagged isDefault, else the first in the list. For example, [A,
    // B(default), C] gives B and [A, C] gives A.
    elements.find(_.isDefault).getOrElse(elements.head)

  /**
   * None, unlike the 0 from byteValue, lets a caller tell a missing default from an explicit zero.
   */
  override def optByteValue : Option[Byte] = None
  override def optShortValue : Option[Short] = None
  override def optIntValue : Option[Int] = None
  override def optLongValue : Option[Long] = None
  override def optFloatValue : Option[Float] = None
  override def optDoubleValue : Option[Double] = None
  override def optBooleanValue : Option[Boolean] = None
  override def optStringValue : Option[String] = None

  /**
   * The opt array getters give None, not an empty array, so they differ from the plain array
   * getters for the same n.
   */
  override def optByteArrayValue(n : Int) : Option[Array[Byte]] = None
  override def optShortArrayValue(n : Int) : Option[Array[Short]] = None
  override def optIntArrayValue(n : Int) : Option[Array[Int]] = None
  override def optLongArrayValue(n : Int) : Option[Array[Long]] = None
  override def optFloatArrayValue(n : Int) :Option[Array[Float]] = None
  override def optDoubleArrayValue(n : Int) : Option[Array[Double]] = None
  override def optBooleanArrayValue(n : Int) : Option[Array[Boolean]] = None
  override def optStringArrayValue(n : Int) : Option[Array[String]] = None

}
