package com.pelvofen.codebook

/**
 * Implementers must supply `name`; the trait defines nothing else.
 */
trait HasName {
    def name: String
}
