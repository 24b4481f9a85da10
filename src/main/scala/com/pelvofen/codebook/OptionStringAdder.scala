package com.pelvofen.codebook

object OptionStringAdder {

  implicit class Adder(a: Option[String]) {
    /**
     * None counts as empty. The result is None only when both sides are None.
     */
    // Right-associative: in `x :+: y`, b is x and a is y, so b's text comes first.
    def :+:(b: Option[String]): Option[String] = {
      (a, b) match {
        case (Some(aa), Some(bb)) => Some(bb + aa)
        case (None, Some(bb)) => Some(bb)
        case (Some(aa), None) => Some(aa)
        case (None, None) => None
      }
    }
  }

}
