/*
 * Requires a package name; the external package defaults to None unless an implementer overrides
 * it.
 */
package com.pelvofen.codebook

trait HasPackageName {
    def packageName: String
    def externalPackage: Option[String] = None
}
