/*
 * Defines a field-less exception, so catching code can tell it apart only by type.
 */
package com.pelvofen.codebook

case class StateEnumNotDefinedException() extends Exception
