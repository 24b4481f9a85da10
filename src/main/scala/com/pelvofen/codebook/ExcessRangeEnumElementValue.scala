package com.pelvofen.codebook

/**
 * enumName and subTypeName are both Strings; the compiler cannot catch reversed order.
 */
case class ExcessRangeEnumElementValue(enumName: String, subTypeName: String, enumElement: EnumElement) extends Exception
