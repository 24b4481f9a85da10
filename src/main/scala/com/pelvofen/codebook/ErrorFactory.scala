package com.pelvofen.codebook

object ErrorFactory {

  /**
   * Declared Unit but always throws, so callers never continue past it.
   */
  def emptyPackageNameNotAllowed(parsePosition: ParsePosition): Unit = {
    throw CommonError(s"Empty package name is not allowed", parsePosition)
  }

}
