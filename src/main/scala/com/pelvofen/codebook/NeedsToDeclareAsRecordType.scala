/*
 * An exception that pairs a CustomType value with a record type name string.
 */
package com.pelvofen.codebook

case class NeedsToDeclareAsRecordType(customType: CustomType, recordTypeName: String) extends Exception
