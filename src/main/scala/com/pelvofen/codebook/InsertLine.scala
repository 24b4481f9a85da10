/*
 * Adds a line to a text file after the first line containing `after` and before the next line
 * containing `until`, unless `line` shows up first. insertLine writes the result into a temporary
 * file; insertLineThenReplace copies it over the original only when an insertion happened.
 */
package com.pelvofen.codebook

trait InsertLine {
    import java.io._

    def insertLine(file: File, after: String, until: String, line: String, prefix: Option[String] = None): Option[File] = {
        val tmp = File.createTempFile("tmp", null)
        tmp.deleteOnExit()

        val reader = new BufferedReader(new FileReader(file))
        val writer = new BufferedWriter(new FileWriter(tmp))

        var appended = false
        // 0: searching for `after`, 1: inserting before `until` unless `line` already exists, 2: done
        var state = 0
        Iterator.continually(reader.readLine()).takeWhile(_ != null).foreach { l =>
            state match {
                // The marker line itself is copied unchanged, so checking begins on the following
                // line.
                case 0 if l.contains(after) =>
                    state = 1
                case 1 =>
                    if (l.contains(line)) {
                        state = 2
                    } else if (l.contains(until)) {
                        // Any prefix is written directly before the line, on the same output line.
                        prefix.foreach {
                            writer.write
                        }
                        writer.write(line)
                        writer.write("\n")
                        appended = true
                        state = 2
                    }
                case _ =>
            }
            writer.write(l)
            writer.write("\n")
        }

        // If `until` never appears after `after`, the line goes at the end of the file instead.
        if (state == 1) {
            writer.write(line)
            writer.write("\n")
            appended = true
        }

        reader.close()
        writer.close()

        // None means `after` was never found or the line was already present.
        if (appended) {
            Some(tmp)
        } else {
            None
        }
    }

    def insertLineThenReplace(file: File, after: String, until: String, line: String, prefix: Option[String] = None): Boolean = {
        insertLine(file, after, until, line, prefix).exists {
            nf =>
                java.nio.file.Files.copy(nf.toPath, file.toPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                true
        }
    }

}
