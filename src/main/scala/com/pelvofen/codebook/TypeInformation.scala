/*
 * Models one node of a type tree: a type name, an optional element type in `subType` for
 * containers, a length in `count`, and an enum's element list and underlying `indexType`. The
 * predicates classify a node by its name or by its custom-type reference, and several recurse
 * through `subType` to the innermost type. The enum methods work on the shared `enumElements` list
 * and write into its elements' values. `checkEnumElementRange` reads every element's value, so it
 * relies on `normalizeEnumElements` having filled in the missing ones first. The companion builds
 * the basic types and checks whether a tree may serve as a parameter type.
 */
package com.pelvofen.codebook

import scala.annotation.tailrec

case class TypeInformation(val typeName: String
                           ,var subType: TypeInformation
                           ,var count: IntegerLiteral
                           ,var indexType: TypeInformation
                           ,var enumElements: List[EnumElement]
                           ,val bitFieldElement: List[BitFieldElement]
                           ,var customTypeRef: Option[CustomType]
                           ,val annotation: Option[Annotation]
                          ) {

  /**
   * False when no custom type is bound, so this and `isDispatchType` are opposites only when
   * `customTypeRef` is set.
   */
  def isValueType = customTypeRef.exists(t => !t.isDispatchType && !t.isDispatchedType)

  def isDispatchType = customTypeRef.exists(t => t.isDispatchType || t.isDispatchedType)

  def isByteType = typeName == "Byte"

  def isShortType = typeName == "Short"

  def isIntType = typeName == "Int"

  def isLongType = typeName == "Long"

  def isFloatType = typeName == "Float"

  def isDoubleType = typeName == "Double"

  def isBooleanType = typeName == "Boolean"

  def isStringType = typeName == "String"

  def isVLongType = typeName == "VLong"

  def isByteStringType = typeName == "ByteString"

  /**
   * Decided by whether the list exists rather than by the name, so an empty list still marks an
   * enum.
   */
  def isEnumType = enumElements != null

  def isArrayType = typeName == "Array"

  def isListType = typeName == "List"

  def isOptionType = typeName == "Option"

  def isPureCustomType = !isBasicType && !isArrayType && !isListType && !isOptionType && !isEnumType && customTypeRef.nonEmpty

  def isFixedSizeNumber = isByteType || isShortType || isIntType || isLongType

  def isExternal = customTypeRef.exists(_.isExternal)

  /**
   * Wraps only once: an Option is returned as is, so calling this again never builds Option of
   * Option.
   */
  def optionise = {
    if (this.isOptionType) {
      this
    } else {
      TypeInformation("Option", this, 0, null, null, null, None, None)
    }
  }

  /**
   * Containers count as basic when their element type is, recursively; for example, List of Int is
   * true and List of a custom type is false.
   */
  def isBasicType: Boolean = typeName match {
    case "Byte" | "Short" | "Int" | "Long" | "Float" | "Double" | "Boolean" | "String" | "VLong" | "ByteString" => true
    case "List" | "Array" | "Option" => subType.isBasicType
    case _ => false
  }

  def hasSubType = subType != null

  /**
   * Follows `subType` down to the innermost node; for example, List of Option of Int yields the
   * Int node.
   */
  def valueType: TypeInformation = {
    Option(subType).map(_.valueType).getOrElse(this)
  }

  /**
   * Returns Some only when the innermost element type yields Some; each container level then
   * copies itself with just `subType` replaced.
   */
  def instantiate(replacements: Map[String, String])
  : Option[TypeInformation] = {
    typeName match {
      case "Byte" | "Short" | "Int" | "Long" | "Float" | "Double" | "Boolean" | "String" | "VLong" | "ByteString" =>
        None
      case "List" => subType.instantiate(replacements).map(st => this.copy(subType = st))
      case "Array" => subType.instantiate(replacements).map(st => this.copy(subType = st))
      case "Option" => subType.instantiate(replacements).map(st => this.copy(subType = st))
      case _ => {
        None
      }
    }
  }

  // Assigns sequential values to elements without one and rejects multiple defaults or decreasing values
  def normalizeEnumElements(): Unit = {
    if (enumElements == null) return
    // `n` is the lowest value the next element may take, and `df` records whether a default has
    // been seen.
    var n: Int = 0
    var df: Boolean = false
    // For example, A, B=5, C becomes A=0, B=5, C=6. A later value must exceed every earlier
    // one, so A, B=0 throws (0 < 1), as do repeated values like B=5, C=5.
    enumElements foreach { e =>
      if (e.isDefault && df) {
        throw new RuntimeException("Invalid Enum Elements(Multiple Default Value):" + e.name + " in " + typeName)
      }
      // A value that refers to an unresolved name stops normalization, reported at the element's
      // position or at a default position.
      if (e.value != null && !e.value.resolved) {
        throw UnknownIdentifierException(IDUsed(e.name, e.parsePosition.getOrElse(ParsePosition())))
      }

      if (e.isDefault) {
        df = true
      }
      if (e.value == null) {
        e.value = IntegerLiteral(n)
        n += 1
      }
      else {
        if (e.value < n)
          throw new RuntimeException("Invalid Enum Elements:" + e.name + " in " + typeName)
        else
          // The next implicit value continues from this one; for example, B=5 makes the following
          // unvalued element 6.
          n = (e.value + 1).toInt
      }
    }
  }

  def checkEnumElementDuplication(): Unit = {
    if (enumElements == null) return
    // All elements sharing a name are passed to the exception together, so A, B, A reports both A
    // elements.
    enumElements.groupBy(_.name).foreach {
      case (_, v) => if (v.length > 1) throw new DuplicatedEnumElements(v)
    }
  }

  // Rejects element values outside the enum's underlying byte or short type
  def checkEnumElementRange(): Unit = {
    // Without an underlying type there is no width to check, and only Byte and Short widths are
    // checked.
    if (enumElements == null || indexType == null) return
    if (indexType.isByteType) {
      enumElements foreach { e => {
        val ev = e.value.integerValue
        // A value survives the round trip only within -128..127; for example, 200 becomes -56 as a
        // byte and throws.
        if (ev != ev.toByte) throw new ExcessRangeEnumElementValue(typeName, indexType.typeName, e)
      }
      }
    } else if (indexType.isShortType) {
      enumElements foreach { e => {
        val ev = e.value.integerValue
        // The same round-trip test, here limiting values to -32768..32767.
        if (ev != ev.toShort) throw new ExcessRangeEnumElementValue(typeName, indexType.typeName, e)
      }
      }
    }
  }
}

object TypeInformation {

  /**
   * Lets callers give the count as a plain Int, which is wrapped in an IntegerLiteral.
   */
  def apply(typeName: String, subType: TypeInformation, count: Int, indexType: TypeInformation, enumElements: List[EnumElement], bitFieldElement: List[BitFieldElement], customTypeRef: Option[CustomType], annotation: Option[Annotation]) =
    new TypeInformation(typeName, subType, IntegerLiteral(count), indexType, enumElements, bitFieldElement, customTypeRef, annotation)

  /**
   * A def, so each call returns a new instance and changing one node's vars never affects another.
   */
  def byteType = TypeInformation("Byte", null, 0, null, null, null, None, null)

  def shortType = TypeInformation("Short", null, 0, null, null, null, None, null)

  def intType = TypeInformation("Int", null, 0, null, null, null, None, null)

  def longType = TypeInformation("Long", null, 0, null, null, null, None, null)

  def floatType = TypeInformation("Float", null, 0, null, null, null, None, null)

  def doubleType = TypeInformation("Double", null, 0, null, null, null, None, null)

  /**
   * Boolean carries an element type for its stored form, which is Byte unless given.
   */
  def booleanType(subType: TypeInformation = byteType) = TypeInformation("Boolean", subType, 0, null, null, null, None, null)

  /**
   * The count is the string's length.
   */
  def stringType(l: Int) = TypeInformation("String", null, l, null, null, null, None, null)

  def stringType(l: IntegerLiteral) = new TypeInformation("String", null, l, null, null, null, None, null)

  def vLongType = TypeInformation("VLong", null, 0, null, null, null, None, null)

  def byteStringType(l: Int) = TypeInformation("ByteString", null, l, null, null, null, None, null)

  def byteStringType(l: IntegerLiteral) = new TypeInformation("ByteString", null, l, null, null, null, None, null)

  @tailrec
  def isValidParamTypeInformation(typeInformation: TypeInformation): Boolean = {
    typeInformation.typeName match {
      case "Byte" | "Short" | "Int" | "Long" | "Float" | "Double" | "Boolean" | "String" | "VLong" | "ByteString" => true
      // Containers are valid exactly when their element type is, checked down to the innermost
      // node.
      case "List" | "Array" | "Option" => isValidParamTypeInformation(typeInformation.subType)
      // Names that are neither basic nor containers are valid only when bound to a custom type or
      // naming a bit field.
      case _ => typeInformation.customTypeRef.nonEmpty || typeInformation.bitFieldElement != null
    }
  }

}
