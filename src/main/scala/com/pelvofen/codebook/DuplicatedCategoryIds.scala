/*
 * Exception pairing a category id with a ParsePosition; no message is passed to Exception.
 */
package com.pelvofen.codebook

case class DuplicatedCategoryIds(categoryId: Int, parsePosition: ParsePosition) extends Exception
