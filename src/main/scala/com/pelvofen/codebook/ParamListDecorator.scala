/*
 * Declares an implicit wrapper over List[Param], enabled by importing ParamListDecorator._ where
 * it is used.
 */
package com.pelvofen.codebook

object ParamListDecorator {

  implicit class ParamList(list: List[Param]) {
  }

}
