/*
 * Pairs a minimum and maximum of one type, printed as [min-max].
 */
package com.pelvofen.codebook

case class ParamRange[T](val min: T, val max: T) {

  override def toString() = s"[${min}-${max}]"
}
