/*
 * Exception carrying the enum name, subtype name and EnumElement; Exception gets no message.
 */
package com.pelvofen.codebook

case class ExcessRangeEnumElementValue(enumName: String, subTypeName: String, enumElement: EnumElement) extends Exception
