/*
 * Exception holding an integer command id and two parse positions.
 */
package com.pelvofen.codebook

case class CommandIdDuplicated(cmdId: Int, parsePosition1: ParsePosition, parsePosition2: ParsePosition) extends Exception
