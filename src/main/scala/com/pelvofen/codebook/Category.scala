/*
 * Immutable record pairing a category name and id with optional annotation and position.
 */
package com.pelvofen.codebook

/**
 * Omitting annotation requires passing line and pos by name.
 */
case class Category(name: String, categoryId: Int,
                    annotation: Option[Annotation] = None, line: Int,
                    pos: Int) {
}
