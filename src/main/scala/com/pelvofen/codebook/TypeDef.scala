/*
 * Pairs type information with the parse position it came from.
 */
package com.pelvofen.codebook

case class TypeDef(typeInformation: TypeInformation, parsePosition: ParsePosition)
