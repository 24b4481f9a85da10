/*
 * Case-class exception holding the list of EnumElement values it reports, in the order given.
 */
package com.pelvofen.codebook

case class DuplicatedEnumElements(elements: List[EnumElement]) extends Exception
