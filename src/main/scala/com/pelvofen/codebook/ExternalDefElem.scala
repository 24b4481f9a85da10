/*
 * Immutable record for one externally defined element: its name, several kind flags, an index
 * type, and the line and pos where it appeared.
 */
package com.pelvofen.codebook

case class ExternalDefElem(name: String,
                           isDispatch: Boolean,
                           isEnum: Boolean,
                           isStateSet: Boolean,
                           indexType: TypeInformation,
                           isStateEnum: Boolean,
                           isResultStatus: Boolean,
                           line: Int,
                           pos: Int)
