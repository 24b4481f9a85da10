/*
 * Exception holding package name, reference name and referencing name as plain strings.
 */
package com.pelvofen.codebook

case class UnknownExternalReference(packageName: String, referenceName: String, referenceFrom: String) extends Exception
