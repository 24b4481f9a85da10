package com.pelvofen.codebook

/**
 * Case-class equality includes parsePosition, so identical constants declared elsewhere compare
 * unequal.
 */
case class ConstantValue(name: String,
                         value: ParamDefaultValue,
                         annotation: Option[Annotation],
                         parsePosition: ParsePosition)
