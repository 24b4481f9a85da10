/*
 * Throwable case class holding a name and a ParsePosition; Exception gets no message, so details
 * live only in these fields.
 */
package com.pelvofen.codebook

case class DuplicatedStateSet(name: String, parsePosition: ParsePosition) extends Exception
