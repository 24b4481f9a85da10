package com.pelvofen.codebook

import java.io.File

trait SourceGenerator extends InsertLine {

  def languageName: String

  /**
   * A line starting with "|" is kept minus the pipe; other lines get "| " plus space and go through
   * modifier, so "x" becomes "|       x".
   */
  protected def reformDescription(description: String, space: String = "      ", modifier: String => String = { s => s }): String =
    description.split('\n').map { l =>
      if (l.startsWith("|"))
        l.drop(1)
      else
        "| " + space + modifier(l)
    }.mkString("\n")

  def generateSource(
                      targetDir: File,
                      definitions: List[ProtocolDefinitions],
                      referenceDefinitions: List[ProtocolDefinitions],
                      documentBaseDir: Option[File],
                      opts: GeneratorOptions
                    ): Set[File]
}
