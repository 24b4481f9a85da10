/*
 * Defines an exception with no message or fields, identified only by its type.
 */
package com.pelvofen.codebook

case class InvalidDefaultValueType() extends Exception
