/*
 * Case-class exception pairing an Int dispatch case with the ParsePosition it was reported at.
 */
package com.pelvofen.codebook

case class DuplicatedDispatchCase(dispatchCase: Int, parsePosition: ParsePosition) extends Exception
