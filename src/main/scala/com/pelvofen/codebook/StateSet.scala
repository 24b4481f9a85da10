/*
 * Names a set of states, possibly external, or an exclusion to invert.
 */
package com.pelvofen.codebook

case class StateSet(
  name: String,
  sets: Set[String],
  externalPackageName: Option[String],
  isExclusion: Boolean = false,
  parsePosition: ParsePosition
) {
  def isExternal: Boolean = externalPackageName.nonEmpty
  def isWildcard: Boolean = name == "*"

  def resolveExclusion(stateEnum: TypeInformation): StateSet = {
    // Keeps unlisted enum elements: A,B,C excluding {B} gives {A,C}.
    val newSets = stateEnum.enumElements.filter(e => !sets.contains(e.name)).map(_.name).toSet
    copy(isExclusion = false, sets = newSets)
  }
}
