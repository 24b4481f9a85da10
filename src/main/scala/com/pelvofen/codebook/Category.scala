package com.pelvofen.codebook

/**
 * line and pos follow a defaulted parameter, so omitting annotation needs named arguments.
 */
case class Category(name: String, categoryId: Int,
                    annotation: Option[Annotation] = None, line: Int,
                    pos: Int) {
}
