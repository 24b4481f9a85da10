/*
 * An exception that carries a message plus numeric line and position fields.
 */
package com.pelvofen.codebook

case class FeatureDeprecated(message: String, line: Int, pos: Int) extends Exception
