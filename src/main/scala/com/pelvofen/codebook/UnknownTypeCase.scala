/*
 * An exception that holds the TypeInformation value it was raised for.
 */
package com.pelvofen.codebook

case class UnknownTypeCase(typeInformation: TypeInformation) extends Exception
