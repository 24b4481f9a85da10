package com.pelvofen.codebook

import java.io.File

case class ParsePosition(file: Option[File] = None, line: Int = 0, pos: Int = 0) {
    /**
     * With no file this prints an empty string, so positions lacking a file add nothing to
     * messages.
     */
    override def toString() = file.map(f => s"[${f.getName}] (line:$line, pos:$pos)").getOrElse("")
}

object ParsePosition {

    /** Constructor for ParsePosition.
      *
      * @param file
      *   The file associated with the parse position.
      * @param line
      *   The line number.
      * @param pos
      *   The position within the line.
      */
    def apply(file: File, line: Int, pos: Int): ParsePosition =
        // Wraps the file in Some so callers holding a plain File skip the Option.
        ParsePosition(Some(file), line, pos)
}
