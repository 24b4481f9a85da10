package com.pelvofen.codebook

/**
 * Case-class equality includes parsePosition, so identical names at different positions differ.
 */
case class UndefinedStateSetUse(name: String, protocolName: String, parsePosition: ParsePosition) extends Exception
