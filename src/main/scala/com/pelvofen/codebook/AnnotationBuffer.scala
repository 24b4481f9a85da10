/*
 * Holds up to two nested Annotation builders, one per nesting level, and forwards begin, end and
 * description calls to the builder at the current level. push and pop move between levels 0 and 1
 * and ignore moves past either end. currentAnnotation ends the current builder, hands it out and
 * empties its slot, so the next begin starts a new one.
 */
package com.pelvofen.codebook

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

case class AnnotationBuffer() {
  private var _annotations: mutable.ArrayBuffer[Option[Annotation]] = ArrayBuffer(None, None) //二重構造対応
  private var _annotationLevel = 0

  def begin(): Unit = {
    // A new Annotation is created only when the slot is empty or its annotation is frozen, so an
    // unfrozen one keeps collecting.
    if (_annotations(_annotationLevel).forall(_.isFreezed)) {
      _annotations(_annotationLevel) = Some(Annotation())
    }
  }

  /**
   * Like the other forwarders, this does nothing while the current slot is None, that is, until
   * begin has filled it.
   */
  def beginParameterAnnotation(paramName: String): Unit = {
    _annotations(_annotationLevel).foreach(_.beginParameter(paramName))
  }

  def beginErrorAnnotation(enumName: Option[String], elementName: String): Unit = {
    _annotations(_annotationLevel).foreach(_.beginError(enumName, elementName))
  }

  def beginRequestAnnotation(): Unit = {
    _annotations(_annotationLevel).foreach(_.beginRequest())
  }

  def beginResponseAnnotation(): Unit = {
    _annotations(_annotationLevel).foreach(_.beginResponse())
  }

  def end(): Unit = {
    _annotations(_annotationLevel).foreach(_.end())
  }

  def mergeRequestAnnotationToResponse(): Unit = {
    _annotations(_annotationLevel).foreach(_.mergeRequestToResponse())
  }

  def addDescription(description: String): Unit = {
    _annotations(_annotationLevel).foreach(_.addDescription(description))
  }

  def push(): Unit = {
    if (_annotationLevel < 1) {
      _annotationLevel += 1
    }
  }

  def pop(): Unit = {
    if (_annotationLevel > 0) {
      _annotationLevel -= 1
    }
  }

  def setDefaultResultStatus(f: Boolean): Unit = {
    _annotations(_annotationLevel).foreach(_.setDefaultResultStatus(f))
  }

  def clear(): Unit = {
    _annotationLevel = 0
    _annotations(0) = None
    _annotations(1) = None
  }

  /**
   * A second call at the same level returns None because the slot is cleared here.
   */
  def currentAnnotation: Option[Annotation] = {
    if (_annotationLevel < 0) {
      System.err.println(s"Internal Error: Annotation stack underflow[${_annotationLevel}]")
      _annotationLevel = 0
    } else if (_annotationLevel > 1) {
      System.err.println(s"Internal Error: Annotation stack overflow[${_annotationLevel}]")
      _annotationLevel = 1
    }
    val r = _annotations(_annotationLevel)
    r.foreach(_.end())
    _annotations(_annotationLevel) = None
    r
  }

}
