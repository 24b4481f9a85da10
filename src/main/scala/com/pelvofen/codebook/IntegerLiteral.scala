/*
 * Holds an integer that is either a number (Left) or a symbol name (Right) still to be resolved,
 * plus an optional parse position. resolveConstant or := turns the symbol into a number in place.
 * Numeric accessors, comparisons and operators throw RuntimeException until then, while toString
 * and symbol work either way.
 */
package com.pelvofen.codebook

import scala.collection.Iterable

object IntegerLiteral {
  def zero = new IntegerLiteral(Left(0))

  def apply(v: Long) = new IntegerLiteral(Left(v))

  def apply(s: String, parsePosition: Option[ParsePosition]) = new IntegerLiteral(Right(s), parsePosition)
}

/**
 * value is a mutable var, so the equality and hashCode of an instance change once it is resolved.
 */
case class IntegerLiteral(var value: Either[Long, String], parsePosition: Option[ParsePosition] = None) {

  def resolved = value.isLeft

  def symbol : Option[String] = value match {
    case Left(_) => None
    case Right(s) => Some(s)
  }

  /**
   * Truncates the Long to 32 bits, so 4294967297 gives 1.
   */
  def integerValue = value match {
    case Left(v) => v.toInt
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def longValue = value match {
    case Left(v) => v
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def invert = - this

  /**
   * Returns a plain Long, not a new IntegerLiteral.
   */
  def +(i: Long) = value match {
    case Left(v) => v + i
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def <(other: Int) : Boolean = value match {
    case Left(v) => v < other
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def <(other: IntegerLiteral) : Boolean = value match {
    case Left(a) => other.value match {
      case Left(b) => a < b
      case Right(s) =>  throw new RuntimeException(s"Symbol $s is not resolved yet")
    }
    case Right(s) =>  throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def ==(other: Int) : Boolean = value match {
    case Left(v) => v == other
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  /**
   * Delegates to ==, so it also throws for an unresolved symbol.
   */
  def !=(other: Int) : Boolean = ! (this == other)

  def unary_- : IntegerLiteral = value match {
    case Left(v) => IntegerLiteral(-v)
    case Right(s) => throw new RuntimeException(s"Symbol $s is not resolved yet")
  }

  def := (i: Int) = { value = Left(i) }

  override def toString = value match {
    case Left(v) => v.toString
    case Right(s) => s
  }

  def toByte = integerValue.toByte
  def toShort = integerValue.toShort
  def toInt = integerValue
  def toLong = longValue

  /**
   * An already numeric value gives true. Otherwise the first constant whose name equals the symbol
   * supplies its intValue and gives true, and no match gives false with the symbol kept.
   */
  def resolveConstant(constants: Iterable[ConstantValue]) : Boolean = {
    value match {
      case Left(_) => true
      case Right(v) =>
        constants.find(cv => cv.name == v) exists { cv =>
          value = Left(cv.value.intValue)
          true
        }
    }
  }

}
