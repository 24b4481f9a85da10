/*
 * Names five message kinds: request, response, error response, two headers.
 */
package com.pelvofen.codebook

object ProtocolType extends Enumeration {
    val Request, Response, ErrorResponse, RequestHeader, ResponseHeader = Value
}
