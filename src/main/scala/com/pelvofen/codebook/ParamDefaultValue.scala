/*
 * Defines a default parameter value that can be read as any primitive type or String, as a
 * fixed-length array, as an enum element or as an Option, and can report numeric range bounds.
 * Implementations supply only the eight scalar getters. Unless overridden, array getters repeat
 * the scalar n times, Option getters wrap in Some, range getters return None, resolved is true and
 * isRange is false.
 */
package com.pelvofen.codebook

trait ParamDefaultValue {

  /**
   * Accepts the listed primitive and String type names. For List or Array it recurses into the
   * element type, so a List of Array of Int matches.
   */
  def isMatchFor(t : TypeInformation): Boolean = t match {
    case TypeInformation("Byte", _, _, _, _, _, _, _) => true
    case TypeInformation("Short", _, _, _, _, _, _, _) => true
    case TypeInformation("Int", _, _, _, _, _, _, _) => true
    case TypeInformation("Long", _, _, _, _, _, _, _) => true
    case TypeInformation("Float", _, _, _, _, _, _, _) => true
    case TypeInformation("Double", _, _, _, _, _, _, _) => true
    case TypeInformation("Boolean", _, _, _, _, _, _, _) => true
    case TypeInformation("VLong", _, _, _, _, _, _, _) => true
    case TypeInformation("String", _, _, _, _, _, _, _) => true
    case TypeInformation("List", sub, _, _, _, _, _, _) => isMatchFor(sub)
    case TypeInformation("Array", sub, _, _, _, _, _, _) => isMatchFor(sub)
    case _ => false
  }

  def byteValue : Byte
  def shortValue : Short
  def intValue : Int
  def longValue : Long
  def floatValue : Float
  def doubleValue : Double
  def booleanValue : Boolean
  def stringValue : String

  /**
   * Repeats the scalar n times; array-backed subclasses override these to truncate or pad their
   * own elements instead.
   */
  def byteArrayValue(n : Int) : Array[Byte] = Array.fill(n)(byteValue)
  def shortArrayValue(n : Int) : Array[Short] = Array.fill(n)(shortValue)
  def intArrayValue(n : Int) : Array[Int] = Array.fill(n)(intValue)
  def longArrayValue(n : Int) : Array[Long] = Array.fill(n)(longValue)
  def floatArrayValue(n : Int) :Array[Float] = Array.fill(n)(floatValue)
  def doubleArrayValue(n : Int) : Array[Double] = Array.fill(n)(doubleValue)
  def booleanArrayValue(n : Int) : Array[Boolean] = Array.fill(n)(booleanValue)
  def stringArrayValue(n : Int) : Array[String] = Array.fill(n)(stringValue)

  def enumElementValue(elements : List[EnumElement]) : EnumElement = {
    val v = intValue
    // Picks the element whose value equals intValue, else the first one marked default, else the
    // head; elements.head throws on an empty list.
    elements.find(_.value == v).getOrElse(elements.find(_.isDefault).getOrElse(elements.head))
  }

  /**
   * Each Option getter here wraps its plain getter in Some.
   */
  def optByteValue : Option[Byte] = Some(byteValue)
  def optShortValue : Option[Short] = Some(shortValue)
  def optIntValue : Option[Int] = Some(intValue)
  def optLongValue : Option[Long] = Some(longValue)
  def optFloatValue : Option[Float] = Some(floatValue)
  def optDoubleValue : Option[Double] = Some(doubleValue)
  def optBooleanValue : Option[Boolean] = Some(booleanValue)
  def optStringValue : Option[String] = Some(stringValue)

  def optByteArrayValue(n : Int) : Option[Array[Byte]] = Some(byteArrayValue(n))
  def optShortArrayValue(n : Int) : Option[Array[Short]] = Some(shortArrayValue(n))
  def optIntArrayValue(n : Int) : Option[Array[Int]] = Some(intArrayValue(n))
  def optLongArrayValue(n : Int) : Option[Array[Long]] = Some(longArrayValue(n))
  def optFloatArrayValue(n : Int) :Option[Array[Float]] = Some(floatArrayValue(n))
  def optDoubleArrayValue(n : Int) : Option[Array[Double]] = Some(doubleArrayValue(n))
  def optBooleanArrayValue(n : Int) : Option[Array[Boolean]] = Some(booleanArrayValue(n))
  def optStringArrayValue(n : Int) : Option[Array[String]] = Some(stringArrayValue(n))

  def byteRange : Option[ParamRange[Byte]] = None
  def shortRange : Option[ParamRange[Short]] = None
  def intRange : Option[ParamRange[Int]] = None
  def longRange : Option[ParamRange[Long]] = None
  def floatRange : Option[ParamRange[Float]] = None
  def doubleRange : Option[ParamRange[Double]] = None

  /**
   * True here; the IntegerLiteral-based values override it to ask their literals.
   */
  def resolved : Boolean = true

  def isRange : Boolean = false
}
