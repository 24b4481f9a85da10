/*
 * Records an identifier's name together with where it was parsed.
 */
package com.pelvofen.codebook

case class IDUsed(name: String, parsePosition: ParsePosition)
