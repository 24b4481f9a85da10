/*
 * Enumeration of four change states: not modified, added, removed, renamed.
 */
package com.pelvofen.codebook

object ModifiedStatus extends Enumeration {
    val NotModified, Added, Removed, Renamed = Value
}
