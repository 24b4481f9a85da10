/*
 * Immutable record of a named constant: its value, optional annotation, and parse position.
 */
package com.pelvofen.codebook

case class ConstantValue(name: String,
                         value: ParamDefaultValue,
                         annotation: Option[Annotation],
                         parsePosition: ParsePosition)
