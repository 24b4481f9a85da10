/*
 * Exception holding two strings, one previous and one current, and nothing else.
 */
package com.pelvofen.codebook

case class MultipleStateEnumException(previous: String, now: String) extends Exception
