package com.pelvofen.codebook

import org.antlr.v4.runtime.{BaseErrorListener, IntStream, RecognitionException, Recognizer}

/**
 * Counts the syntax errors of the lexer and the parser and prints each one, with the input's
 * source name when it has one, on stderr.
 */
class CountingErrorListener extends BaseErrorListener {

  private var _errorCount = 0

  def clear(): Unit = {
    _errorCount = 0
  }

  def getErrorCount: Int = _errorCount

  override def syntaxError(recognizer: Recognizer[_, _], offendingSymbol: Any, line: Int, charPositionInLine: Int,
                           msg: String, e: RecognitionException): Unit = {
    _errorCount += 1
    val source = Option(recognizer.getInputStream).map(_.getSourceName).filter(_ != IntStream.UNKNOWN_SOURCE_NAME)
    System.err.println(source.map(_ + ": ").getOrElse("") + s"line $line:$charPositionInLine $msg")
  }
}

object CountingErrorListener {
  val INSTANCE = new CountingErrorListener
}
