/*
 * Parses command-line options into a Config with scopt, then passes every field to
 * ProtocolGenerator.generate in a single call. Each option's action returns a copy of the config
 * with one field changed, so options are applied left to right over the defaults. Repeated file
 * options and positional file arguments are collected into sets. If parsing fails, nothing is
 * generated.
 */
package com.pelvofen.codebook

import java.io.File

object Main
{
    /**
     * Defaults cover any option that is not given: output goes to the current directory, documents
     * go to docsrc, the language is empty and every flag starts false.
     */
    case class Config (
        targetBaseDir :File = new File ("."),
        documentBaseDir: File = new File ("docsrc"),
        sourceFiles :Set[File] = Set.empty,
        referenceFiles :Set[File] = Set.empty,
        targetLanguage :String = "",
        withClientCode :Boolean = false,
        withServerCode :Boolean = false,
        withServerSkeleton :Boolean = false,
        withDocument :Boolean = false,
        forceUpdate :Boolean = false
    )

    def main (args :Array[String]) :Unit = {
        // Each value option overwrites its field, so if -t is given twice the last one wins.
        val parser = new scopt.OptionParser [Config] ("codebook") {
            opt [String] ('l', "target_language")
                .action ((x, c) => c.copy (targetLanguage = x))
                .text ("target language name")
            opt [Unit] ("client")
                .action ((_, c) => c.copy (withClientCode = true))
                .text ("Generate client source code")
            opt [Unit] ("server")
                .action ((_, c) => c.copy (withServerCode = true))
                .text ("Generate server source code")
            opt [Unit] ("server-skeleton")
                .action ((_, c) => c.copy (withServerSkeleton = true))
                .text ("Generate server source code")
            opt [Unit] ("doc")
                .action ((_, c) => c.copy (withDocument = true))
                .text ("Generate document")
            opt [Unit] ('f', "force_update")
                .action ((_, c) => c.copy (forceUpdate = true))
                .text ("force update source code")
            opt [File] ('t', "target_dir")
                .action ((x, c) => c.copy (targetBaseDir = x))
                .text ("Code generation base directory")
            opt [File] ("document_base")
                .action ((x, c) => c.copy (documentBaseDir = x))
                .text ("Document generation base directory")
            // This option may be repeated; each -r adds one file, and the same path given twice
            // leaves a single entry.
            opt [File] ('r', "ref").unbounded()
                .action ((x, c) => c.copy (referenceFiles = c.referenceFiles + x))
            // Every positional argument joins the source set, so their command-line order is not
            // kept.
            arg [File]("<source files>...").unbounded()
                .action( (x, c) => c.copy (sourceFiles = c.sourceFiles + x) )
                .text("Protocol sources")
        }

        parser.parse (args, Config ()) match {
            case Some (config) => {
                // All flags are Booleans passed by position, and withDocument comes before
                // withServerSkeleton. The document directory is passed as Some even without --doc.
                ProtocolGenerator.generate (
                    config.sourceFiles,
                    config.referenceFiles,
                    config.targetBaseDir,
                    config.targetLanguage,
                    Some (config.documentBaseDir),
                    config.withClientCode,
                    config.withServerCode,
                    config.withDocument,
                    config.withServerSkeleton,
                    config.forceUpdate
                )
            }

            // On a parse failure, main returns without calling the generator.
            case None => {
                 // arguments are bad, error message will have been displayed
            }
        }
    }


}
