package com.pelvofen.codebook

/**
 * All three fields are Strings, so swapped arguments still compile silently.
 */
case class UnknownExternalReference(packageName: String, referenceName: String, referenceFrom: String) extends Exception
