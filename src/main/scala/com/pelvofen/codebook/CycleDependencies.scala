/*
 * Case-class exception holding a list of dependant names as strings; an empty list still builds a
 * valid exception.
 */
package com.pelvofen.codebook

case class CycleDependencies(dependants: List[String]) extends Exception
