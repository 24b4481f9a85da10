/*
 * Lets List[String] values append items only when a condition holds, so lists build as chained
 * calls.
 */
package com.pelvofen.codebook

object StringListChainer {
  implicit class When(stringList: List[String]) {
    def appendIf(f: => Boolean, str: String): List[String] =
      if (f) {
        stringList ++ List(str)
      } else {
        stringList
      }
    def appendIf(f: => Boolean, other: List[String]): List[String] =
      if (f) {
        stringList ++ other
      } else {
        stringList
      }
  }
}
