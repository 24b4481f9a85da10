/*
 * An exception that carries a message together with the ParsePosition it concerns.
 */
package com.pelvofen.codebook

case class CommonError(message: String, parsePosition: ParsePosition) extends Exception {

}
