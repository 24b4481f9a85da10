/*
 * Case-class exception holding only the ParsePosition it was reported at, with no size value
 * attached.
 */
package com.pelvofen.codebook

case class InvalidBitFieldSize(parsePosition: ParsePosition) extends Exception
