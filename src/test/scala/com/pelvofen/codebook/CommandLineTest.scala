/*
 * Runs Main as a user would, against definition files in a temporary directory. The tests check
 * the generated code, the Sphinx documents and the printed messages, and verify that errors or
 * misuse write no output.
 */
package com.pelvofen.codebook

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The options of Main, run as a user runs them, and the command-line cases of issue 6. */
class CommandLineTest {

  private val dir = TestSupport.tempDir()
  /**
   * A minimal definition with one type and one protocol, shared by several tests.
   */
  private val chat = file("chat.cb", "package com.example.chat;\noption ApiBaseName = \"Chat\";\ntype Member { id : Long; }\n" +
    "protocol Ping = 1 { id : Long; } => { };\n")

  private def file(name: String, src: String): String = TestSupport.write(dir, name, src).getPath

  private def at(path: String) = new File(dir, path)

  /** Runs Main with the given arguments, code into out and documents into doc; returns what it printed. */
  private def main(args: String*): String = {
    // Every run targets out for code and doc for documents. Stdout and stderr are joined so that a
    // message from either can be checked.
    val (_, o, e) = TestSupport.captured(Main.main((Seq("-t", at("out").getPath, "--document_base", at("doc").getPath) ++ args).toArray))
    o + e
  }

  private def read(path: String) = Files.readString(at(path).toPath)

  @Test def docWritesTheSphinxDocumentBesideTheCode(): Unit = {
    main("-l", "scala", "--doc", chat)
    assertTrue(read("out/com/example/chat/Chat.scala").contains("case class PingRequest("))
    assertTrue(read("doc/Chat.rst").contains("Ping\n^^^^"))
    assertTrue(read("doc/index.rst").contains("   Chat\n"))
    assertTrue(at("doc/conf.py").isFile && at("doc/_static/custom.css").isFile)
  }

  /**
   * Running sphinx twice shows that an existing conf.py is kept, while -f overwrites it.
   */
  @Test def documentBaseKeepsConfUnlessForced(): Unit = {
    main("-l", "sphinx", chat)
    assertTrue(read("doc/Chat.rst").contains("Ping\n^^^^"))
    Files.writeString(at("doc/conf.py").toPath, "mine")
    main("-l", "sphinx", chat)
    assertEquals("mine", read("doc/conf.py"))
    main("-l", "sphinx", "-f", chat)
    assertTrue(read("doc/conf.py").contains("master_doc = 'index'"))
  }

  /**
   * The -r definitions resolve the external enums but produce no output directories of their own.
   */
  @Test def everyReferenceResolves(): Unit = {
    val out = main("-l", "scala", "-r", file("size.cb", "package x.size;\nenum Size : Byte { Big, Small }\n"),
      "-r", file("level.cb", "package x.level;\nenum Level : Byte { Low, High }\n"),
      file("use.cb", "package x.use;\nexternal x.size { enum Size : Byte; }\nexternal x.level { enum Level : Byte; }\n" +
        "type Spot { s : Size; l : Level; }\n"))
    assertTrue(read("out/x/use/Protocols.scala").contains("case class Spot(s:Size.Value = Size.Big,l:Level.Value = Level.Low)"), out)
    assertFalse(at("out/x/size").exists || at("out/x/level").exists)
  }

  @Test def syntaxErrorInAnySourceStopsGeneration(): Unit = {
    val bad = file("bad.cb", "package a.b;\ntype X { a : Int }\n")
    val out = main("-l", "scala", bad, file("good.cb", "package c.d;\ntype Y { a : Int; }\n"))
    assertTrue(out.contains(bad + ": line 2:17 ") && out.contains("1 errors"), out)
    assertTrue(TestSupport.listAll(at("out")).isEmpty)
  }

  /**
   * An unknown language, a missing file and an unknown option each print their message and leave
   * both out and doc empty.
   */
  @Test def wrongUseGeneratesNothing(): Unit = {
    assertTrue(main("-l", "foo", chat).contains("Unknown language type:foo"))
    assertTrue(main("-l", "scala", at("missing.cb").getPath).contains("File not found:" + at("missing.cb")))
    assertTrue(main("-l", "scala", "--bogus", chat).contains("Unknown option --bogus"))
    assertTrue(TestSupport.listAll(at("out")).isEmpty && TestSupport.listAll(at("doc")).isEmpty)
  }
}
