package com.pelvofen.codebook

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import org.junit.jupiter.api.Assertions.assertTrue

/**
 * Writes .cb sources into a temporary directory, runs the generator on them as Main does and
 * captures what it prints.
 */
object TestSupport {

  case class Run(files: Set[File], out: File, doc: File, stdout: String, stderr: String) {
    /** The content of the one generated file whose path ends with suffix. */
    def text(suffix: String): String = {
      val found = (files ++ listAll(out) ++ listAll(doc)).filter(_.getPath.endsWith(suffix))
      assert(found.nonEmpty, s"no generated file ends with $suffix among ${files.mkString(", ")}\n$stderr")
      Files.readString(found.head.toPath)
    }
  }

  def has(text: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(text.contains(p), s"missing: $p\n$text"))

  /** The part of text from the first from up to the next until. */
  def part(text: String, from: String, until: String): String = {
    val s = text.indexOf(from)
    assertTrue(s >= 0, s"missing: $from\n$text")
    text.substring(s, Some(text.indexOf(until, s + from.length)).filter(_ >= 0).getOrElse(text.length))
  }

  def listAll(dir: File): Set[File] =
    Option(dir.listFiles).map(_.toSet.flatMap((f: File) => if (f.isDirectory) listAll(f) else Set(f))).getOrElse(Set.empty)

  def tempDir(): File = Files.createTempDirectory("codebook").toFile

  def write(dir: File, name: String, content: String): File = {
    val f = new File(dir, name)
    Files.writeString(f.toPath, content)
    f
  }

  /** Runs body, returning what it printed on standard output and standard error. */
  def captured[A](body: => A): (A, String, String) = {
    val out = new ByteArrayOutputStream
    val err = new ByteArrayOutputStream
    val (oldOut, oldErr) = (System.out, System.err)
    val (po, pe) = (new PrintStream(out, true), new PrintStream(err, true))
    System.setOut(po)
    System.setErr(pe)
    try {
      val r = Console.withOut(po)(Console.withErr(pe)(body))
      (r, out.toString, err.toString)
    } finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
  }

  def run(lang: String, sources: Seq[(String, String)], refs: Seq[(String, String)] = Nil,
          opts: GeneratorOptions = GeneratorOptions()): Run = {
    val dir = tempDir()
    val out = new File(dir, "out")
    val doc = new File(dir, "doc")
    val src = sources.map { case (n, c) => write(dir, n, c) }.toSet
    val ref = refs.map { case (n, c) => write(dir, n, c) }.toSet
    val (files, so, se) = captured(ProtocolGenerator.generate(src, ref, out, lang, Some(doc), opts))
    Run(files, out, doc, so, se)
  }

  /** A single source file named test.cb. */
  def run(lang: String, source: String): Run = run(lang, Seq("test.cb" -> source))
}
