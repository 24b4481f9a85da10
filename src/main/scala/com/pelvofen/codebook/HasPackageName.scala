package com.pelvofen.codebook

trait HasPackageName {
    def packageName: String
    /**
     * Stays None unless an implementer overrides it; `packageName` has no default.
     */
    def externalPackage: Option[String] = None
}
