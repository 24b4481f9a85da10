/*
 * A named option whose value may be absent.
 */
package com.pelvofen.codebook

case class OptionParam(name: String, value: Option[OptionValue])
