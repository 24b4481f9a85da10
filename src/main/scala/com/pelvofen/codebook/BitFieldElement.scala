/*
 * Pairs a field name with its width in bits.
 */
package com.pelvofen.codebook

case class BitFieldElement(name: String, bits: Int)
