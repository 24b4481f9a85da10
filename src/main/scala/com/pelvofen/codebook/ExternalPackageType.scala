/*
 * Names a type in another package, optionally resolved to a CustomType.
 */
package com.pelvofen.codebook

case class ExternalPackageType(packageName: String,
                               isDispatchType: Boolean,
                               resolvedReference: Option[CustomType] = Option.empty) {

  /**
   * True while no CustomType is attached, as is the case by default.
   */
  def unresolved: Boolean = resolvedReference.isEmpty
}
