/*
 * Throwable case class carrying one CustomType, which handlers can extract by pattern matching; it
 * passes no message to Exception.
 */
package com.pelvofen.codebook

case class UnmatchedTemplateParameter(customType: CustomType) extends Exception
