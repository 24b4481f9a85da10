/*
 * Exception recording a name, protocol name and ParsePosition, held only as case-class fields.
 */
package com.pelvofen.codebook

case class UndefinedStateSetUse(name: String, protocolName: String, parsePosition: ParsePosition) extends Exception
