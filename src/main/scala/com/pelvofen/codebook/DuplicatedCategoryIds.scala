package com.pelvofen.codebook

/**
 * Case-class equality compares categoryId and parsePosition, so identical reports are equal.
 */
case class DuplicatedCategoryIds(categoryId: Int, parsePosition: ParsePosition) extends Exception
