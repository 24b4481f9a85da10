/*
 * Adds a chainable write(List[String]) to any java.io.Writer through an implicit wrapper, writing
 * each string and then a newline, in list order.
 */
package com.pelvofen.codebook

import java.io.Writer

object ListWriter {

  implicit class ListWriter(writer: Writer) {

    @scala.annotation.tailrec
    private def writeElement(stringList: List[String]): Unit = stringList match {
      case line :: tail =>
        writer.write(line)
        writer.write("\n")
        writeElement(tail)
      // An empty list writes nothing.
      case Nil => ;
    }

    def write(stringList: List[String]): ListWriter = {
      writeElement(stringList)
      // Returning the wrapper lets calls chain, as in w.write(a).write(b).
      this
    }
  }
}

// EOF
