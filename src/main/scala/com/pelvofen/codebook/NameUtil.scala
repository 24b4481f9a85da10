/*
 * String helpers for generated names, also offered as extension methods through implicit classes.
 */
package com.pelvofen.codebook

object NameUtil {
  /**
   * Splits before each upper-case letter and lower-cases the parts, so "FooBar" gives "foo-bar".
   */
  def splitWithHyphen(name: String): String = name.split("(?=\\p{Upper})").map(_.toLowerCase()).mkString("-")

  def uncapitalize(name: String): String = if (name.nonEmpty) name.head.toLower + name.tail else name

  implicit class NameManipulate(name: String) {
    def splitWithHyphen: String = NameUtil.splitWithHyphen(name)

    def uncapitalize: String = NameUtil.uncapitalize(name)
  }

  implicit class NameChainer(baseName: Option[String]) {
    /**
     * Some("get") with "name" gives "getName".
     */
    def chainName(nextName: String): String = baseName match {
      case Some(name) => name + nextName.capitalize
      case None => nextName
    }
  }

}
