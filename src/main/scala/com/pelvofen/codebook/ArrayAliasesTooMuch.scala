/*
 * Case-class exception holding the IDUsed value it reports, so handlers can pattern match on it
 * and read the value back.
 */
package com.pelvofen.codebook

case class ArrayAliasesTooMuch(used: IDUsed) extends Exception
