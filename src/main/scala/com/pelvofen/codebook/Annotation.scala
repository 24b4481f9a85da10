/*
 * Builds a nested API description from annotation text: a top-level description plus request and
 * response sub-annotations, each with parameters and error codes. Callers pass lines to
 * addDescription and open sections with beginRequest, beginResponse, beginParameter and
 * beginError. Before each switch, the pending text is flushed into the item the current state
 * points at. Items are prepended, so the newest sits at head while building, and end() reverses
 * requests, responses and their parameters before freezing.
 */
package com.pelvofen.codebook

case class ParamInfo(name: String, var description: String = "")
case class ErrorCodeInfo(enumName: Option[String] = None, errorCode: String, var description: String = "")

/**
 * The ordering matters: the code compares states, so a state up to PARAMS means the request
 * section and RESPONSE or later means the response section.
 */
object AnnotationState {
  val INITIAL = 0
  val REQUEST = 1
  val PARAMS = 2
  val RESPONSE = 3
  val RESPONSEPARAMS = 4
  val RESPONSEERROR = 5
  val FREEZED = 6
}

/**
  * Handle the codebook annotation state machine
  * INITIAL
  * |
  * V
  * REQUEST <--> PARAMS
  * |
  * V
  * RESPONSE <--> RESPONSEPARAMS
  * |
  * V
  * RESPONSEERROR
  *
  * all state can go to FREEZED
  */
case class Annotation(
  var description: String = "",
  var parameters: List[ParamInfo] = Nil,
  var requests: List[Annotation] = Nil,
  var responses: List[Annotation] = Nil,
  var errorCodes: List[ErrorCodeInfo] = Nil,
  var defaultResultStatus: Boolean = true
) {
  import AnnotationState._
  private var _state = INITIAL
  /**
   * Holds pending description lines, newest first, until the next section switch or end().
   */
  private var _tmpDesc: List[String] = Nil
  private val defaultErrorCodes = List(
    ErrorCodeInfo(None, "Success", "The API was successfully executed"),
    ErrorCodeInfo(None, "InvalidState", "The API called in unspecified state")
  )

  /**
   * Recursively drops leading empty strings and returns an empty list unchanged.
   */
  private def _cutFront(list: List[String]): List[String] = {
    list.headOption.map { h =>
      if (h == "") _cutFront(list.tail)
      else list
    }.getOrElse(list)
  }

  // remove unnecessary whitelines from the beginning and end
  private def _processDescription(): Unit = {
    // _tmpDesc is newest-first, so trimming the front, reversing, then trimming again strips blank
    // lines at both ends and restores reading order. For example, ["", "b", "a", ""] becomes
    // "a\nb".
    // With nothing pending, a description already stored stays.
    val desc = _cutFront(_cutFront(_tmpDesc).reverse).mkString("\n")
    // Each case writes to head because the newest item is prepended, so it is the one the text
    // belongs to. In FREEZED the pending text is discarded.
    if (_tmpDesc.nonEmpty) _state match {
      case INITIAL => description = desc
      case REQUEST => requests.head.description = desc
      case PARAMS => requests.head.parameters.head.description = desc
      case RESPONSE => responses.head.description = desc
      case RESPONSEPARAMS => responses.head.parameters.head.description = desc
      case RESPONSEERROR => responses.head.errorCodes.head.description = desc
      case FREEZED =>
    }
    _tmpDesc = List.empty
  }

  def addDescription(desc: String): Unit = {
    _tmpDesc = desc :: _tmpDesc
  }

  /**
   * A parameter seen in INITIAL implicitly opens a request. If responses is empty in a
   * response-side state, head throws, and the catch only prints to stderr, adding nothing.
   */
  def beginParameter(paramName: String): Unit = {
    _processDescription()
    if (_state == INITIAL) {
      requests = Annotation() :: requests
      _state = REQUEST
    }
    if (_state <= PARAMS) {
      val annotation = requests.head
      annotation.parameters = ParamInfo(paramName) :: annotation.parameters
      _state = PARAMS
    } else {
      try {
        val annotation = responses.head
        annotation.parameters = ParamInfo(paramName) :: annotation.parameters
        _state = RESPONSEPARAMS
      } catch {
        case e: Throwable =>
          System.err.println(s"state = ${_state} paramName = $paramName")
      }
    }

  }

  /**
   * From INITIAL this opens a request and then a response, since REQUEST < RESPONSE, so
   * responses.head always exists below.
   */
  def beginError(enumName: Option[String], errorCode: String): Unit = {
    _processDescription()
    if (_state == INITIAL) {
      requests = Annotation() :: requests
      _state = REQUEST
    }
    if (_state < RESPONSE) {
      beginResponse()
    }
    val annotation = responses.head
    annotation.errorCodes = ErrorCodeInfo(enumName, errorCode) :: annotation.errorCodes
    _state = RESPONSEERROR
  }

  def beginRequest(): Unit = {
    _processDescription()
    requests = Annotation() :: requests
    _state = REQUEST
  }

  def beginResponse(): Unit = {
    _processDescription()
    responses = Annotation() :: responses
    _state = RESPONSE
  }

  /**
   * Moves every request ahead of the existing responses and leaves requests empty.
   */
  def mergeRequestToResponse(): Unit = {
    responses = requests ++ responses
    requests = Nil
  }

  private def _reverseParams(): Unit = {
    parameters = parameters.reverse
  }

  /**
   * The guard makes repeated calls do nothing, so the lists are reversed only once.
   */
  def end(): Unit = {
    if (_state != FREEZED) {
      _processDescription()
      // reverse all parameters
      _reverseParams()
      requests = requests.reverse
      requests.foreach(_._reverseParams())
      responses = responses.reverse
      responses.foreach(_._reverseParams())
      _state = FREEZED
    }
  }

  def setDefaultResultStatus(f: Boolean): Unit = {
    if (_state != FREEZED) {
      // Before any response the flag sets this annotation's default. Afterwards it sets the newest
      // response's default.
      if (_state < RESPONSE) {
        defaultResultStatus = f
      } else {
        responses.head.defaultResultStatus = f
      }
    }
  }

  def isFreezed: Boolean = _state == FREEZED

  /**
   * Splits on newlines and drops lines starting with "|".
   */
  def formattedDescription: List[String] = description.split("\n").filter(!_.startsWith("|")).toList

  /**
   * Prefers a description listed here under the same name and falls back to the parameter's own
   * annotation.
   */
  def getParameterDescription(param: Param): Option[String] = {
    parameters.find { p =>
      p.name == param.name

    }.map(_.description).orElse {
      param.annotation.map(_.description)
    }
  }

  /**
   * Returns the second response, or None when there are fewer than two.
   */
  def secondResponse: Option[Annotation] = responses match {
    case first :: second :: xs => Some(second)
    case _ => None
  }

}
