/*
 * Exception that wraps a single IDUsed value and adds no logic.
 */
package com.pelvofen.codebook

case class SymbolAlreadyUse(used : IDUsed) extends Exception
