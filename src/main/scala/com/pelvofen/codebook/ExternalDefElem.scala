package com.pelvofen.codebook

/**
 * The flags are independent Booleans; nothing here stops several being true together.
 */
case class ExternalDefElem(name: String,
                           isDispatch: Boolean,
                           isEnum: Boolean,
                           isStateSet: Boolean,
                           indexType: TypeInformation,
                           isStateEnum: Boolean,
                           isResultStatus: Boolean,
                           line: Int,
                           pos: Int)
