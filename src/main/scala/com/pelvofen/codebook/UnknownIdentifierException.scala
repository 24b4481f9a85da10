/*
 * Exception that holds one IDUsed value as its only field.
 */
package com.pelvofen.codebook

case class UnknownIdentifierException(unknown : IDUsed) extends Exception
