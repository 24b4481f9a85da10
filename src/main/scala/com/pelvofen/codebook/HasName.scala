/*
 * Mixes in a required string name that every implementing type must define.
 */
package com.pelvofen.codebook

trait HasName {
    def name: String
}
