/*
 * Immutable set of generation switches with defaults: only withProtocolCode starts true, and
 * serverApiHandlerCategory starts empty.
 */
package com.pelvofen.codebook

case class GeneratorOptions(
    withProtocolCode: Boolean = true,
    withClientCode: Boolean = false,
    withServerCode: Boolean = false,
    withServerApiHandlerSkeletonCode: Boolean = false,
    serverApiHandlerCategory: Option[String] = None,
    withDocument: Boolean = false,
    forceUpdate: Boolean = false
)
