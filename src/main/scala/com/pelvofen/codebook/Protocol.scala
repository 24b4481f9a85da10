/*
 * Models one protocol command as parsed: its request type, up to two responses with header names
 * and parameters, state lists, errors and metadata. ProtocolHeader pairs a header type with a
 * request flag and an optional response type. The has* methods derive presence from the optional
 * CustomType fields.
 */
package com.pelvofen.codebook

case class ProtocolHeader(headerType: CustomType,
                          isRequest: Boolean,
                          responseType: Option[CustomType] = None)

/**
 * The state, exStates and stateEnumType fields are vars, so they can be reassigned after
 * construction while the other fields stay fixed.
 */
case class Protocol (name: String,
                     cmdId: Long,
                     cmdHeaderType: Option[String],
                     cmdParams: List[Param],
                     requestType: Option[CustomType],
                     var state: List[String],
                     var exStates: List[String] = Nil,
                     var stateEnumType: Option[TypeInformation] = None,
                     isNotification: Boolean,
                     resHeaderType: Option[String],
                     resParams: List[Param],
                     responseType: Option[CustomType],
                     resHeaderType2: Option[String],
                     resParams2: List[Param],
                     response2Type: Option[CustomType],
                     nextState: Option[String],
                     errors: List[String],
                     category: Option[Category],
                     packageName: String,
                     annotation: Option[Annotation],
                     disabled: Boolean = false,
                     disableComment: Option[String] = None,
                     parsePosition: ParsePosition) extends HasName with HasPackageName {

  def hasRequest: Boolean = requestType.nonEmpty

  def hasResponse: Boolean = responseType.nonEmpty

  def hasResponse2: Boolean = response2Type.nonEmpty

  /**
   * Only the primary response is checked when it exists; response2Type decides only when
   * responseType is None, so both None gives false.
   */
  def hasParamsOnerror: Boolean = {
    if (responseType.isEmpty) response2Type match {
      case None =>
        false
      case Some(x) =>
        if (x.hasNoParameter) false
        else true
    } else {
      // This branch runs only when responseType is defined, so get always has a value here.
      if (responseType.get.hasNoParameter) false
      else true
    }
  }
}
