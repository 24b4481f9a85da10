/*
 * Runs every other generator (scala, bson, mysql, liquibase, sphinx, xlsx) on one shared chat
 * source and matches fragments of what each writes. It then fixes a set of specific behaviours in
 * scalaSlips and modelSlips, each with its own small source. The shared source holds records of
 * several kinds, indexes, a bit field, an internal header, and categorised and uncategorised
 * protocols, so each generator meets the features it handles. count lets tests assert how many
 * times a fragment is emitted, not only that it occurs.
 */
package com.pelvofen.codebook

import java.io.FileInputStream

import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestSupport.{has, part}

import scala.jdk.CollectionConverters._

/** Each -l generator on a small source, then the slips of issue 7. */
class GeneratorsTest {

  /**
   * Zeta is declared before Alpha, so a name sort would put Alpha first; the scala, sphinx and
   * xlsx tests check the source order holds. User has a composite Index1 over name and team plus a
   * unique index on rank, and Control is the only header marked internal.
   */
  private val chat =
    """package com.example.chat;
      |option ApiBaseName = "Chat";
      |option DecoderBaseName = "Chat";
      |option sphinx(ProtocolResult);
      |
      |state enum St { Idle default, Busy }
      |enum Color : Byte { Red, Green = 5 }
      |bitfield Flags : 16 { muted : 1, level : 3 }
      |
      |type Member : Record[Mongo] { id : Long [PrimaryKey]; name : String[16]; }
      |type User : Record[Spanner(TableName = "users")] {
      |  id : Long [PrimaryKey]; name : String[16] [Index1]; team : Int [Index1]; rank : Int [UniqueIndex2];
      |  colors : List[Color];
      |}
      |type Row : Record[Sql] { id : Int; title : String[32]; }
      |type Blob { data : Array[Int]; }
      |header Session { s : Long; }
      |internal header Control { t : Long; }
      |
      |protocol Zeta = 1 { a : Int; f : Flags; } => { };
      |protocol Alpha = 2 { a : Int; } => { };
      |category Main = 1;
      |protocol Get = 3 [Idle] { id : Long; } => { user : User; } | { why : String; } -> Busy;
      |""".stripMargin

  /**
   * Counts occurrences by sliding a window of part's length over text, so overlaps count: in
   * "aaa", "aa" is found 2 times.
   */
  private def count(text: String, part: String): Int = text.sliding(part.length).count(_ == part)

  @Test def scalaProtocolCode(): Unit = {
    // Checks the protocol classes, the reader expression for Zeta's Flags field and the decoder
    // named after DecoderBaseName Chat.
    val r = TestSupport.run("scala", chat)
    has(r.text("com/example/chat/Chat.scala"), "package com.example.chat", "object Color extends Enumeration",
      "case class Member(", "case class GetRequest(", "new ZetaRequest(reader.readLongLE,reader.readIntLE,Flags(reader))")
    // Only the header marked internal is an internal protocol.
    assertEquals(1, count(r.text("com/example/chat/Chat.scala"), "override def isInternal: Boolean = true"))
    // Narrowing to the Control class shows the single isInternal override belongs to it and not to
    // Session.
    has(part(r.text("com/example/chat/Chat.scala"), "abstract class Control(", "}"), "override def isInternal")
    has(r.text("com/example/chat/ChatProtocolDecoder.scala"), "final class ChatProtocolDecoder extends Decoder",
      "Some(com.example.chat.GetRequest(reader))")
  }

  @Test def scalaClientAndServer(): Unit = {
    // The skeleton option alone gives a handler trait named after category Main, without the
    // server actor.
    val skeleton = TestSupport.run("scala", Seq("test.cb" -> chat), opts = GeneratorOptions(withServerApiHandlerSkeletonCode = true))
    has(skeleton.text("MainApiHandler.scala"), "trait MainApiHandler", "def get(req:GetRequest,data:Data):FutureApiResult")
    assertFalse(skeleton.files.exists(_.getName == "UserServiceActor.scala"))

    // The client and the server name the decoder by its DecoderBaseName.
    val r = TestSupport.run("scala", Seq("test.cb" -> chat), opts = GeneratorOptions(withClientCode = true, withServerCode = true))
    has(r.text("ChatTestClient.scala"), "import com.example.chat.ChatProtocolDecoder", "val decoder = new ChatProtocolDecoder",
      "object Zeta {")
    has(r.text("UserServiceActor.scala"), "private val _decoder = new ChatProtocolDecoder", "with MainApiHandler")
    has(r.text("ServerPort.scala"), "import akka.actor.{ActorRef, Props}", "new UserServiceActor(socket)")
    // Adding option scala(UsePekko) switches the server's actor imports from akka to pekko.
    val pekko = TestSupport.run("scala", Seq("test.cb" -> chat.replace("option sphinx", "option scala(UsePekko);\noption sphinx")),
      opts = GeneratorOptions(withServerCode = true))
    has(pekko.text("ServerPort.scala"), "import org.apache.pekko.actor.{ActorRef, Props}")
    has(pekko.text("UserServiceActor.scala"), "import org.apache.pekko.actor.ActorRef")
  }

  @Test def bsonSchema(): Unit = {
    // Each Mongo record gets a schema file named in lower case under the sheet-style ChatProtocol
    // directory. Fields use bsonType, never a plain type key.
    val text = TestSupport.run("bson", chat).text("ChatProtocol/member.json")
    has(text, "$jsonSchema: {", """required: [ "id", "name" ]""", "id: {\n\t\t\tbsonType: \"long\"", "bsonType: \"string\"")
    assertFalse(text.contains("\ttype:"), text)
  }

  @Test def mysqlCreateTable(): Unit =
    // Only Row is a Sql record, so it alone gets a CREATE TABLE, with String[32] as CHAR(32).
    has(TestSupport.run("mysql", chat).text("com/example/chat/Chat.sql"), "CREATE TABLE ROW (\n\tID INT,\n\tTITLE CHAR(32)\n);")

  @Test def liquibaseChangelog(): Unit = {
    // The table name comes from the Spanner TableName "users". Name and team share Index1 and so
    // form one index with both columns, while rank's index is unique.
    val text = TestSupport.run("liquibase", chat).text("create-schema-user.yaml")
    has(text, "- createTable:\n             tableName: users", "indexName: Idx_User_NameTeam",
      "columns: \n             - column: \n                 name:       Name\n                 descending: false\n" +
        "             - column: \n                 name:       Team", "unique:    true")
    // Three occurrences each of the table name and of "columns:" are what the table plus its two
    // indexes would give.
    assertEquals(3, count(text, "tableName: users"))
    assertEquals(3, count(text, "columns:"))
  }

  @Test def sphinxDocument(): Unit = {
    // Besides the package document, the sphinx run writes an index with a toctree, conf.py and a
    // stylesheet; reading custom.css only checks that the file exists.
    val r = TestSupport.run("sphinx", chat)
    val doc = r.text("doc/Chat.rst")
    has(doc, "****************\ncom.example.chat\n****************", ".. _com_example_chat-Get:\n\nGet\n^^^",
      "---------------\nBit Field Types\n---------------", "   * - muted\n     - 1\n     -\n   * - level\n     - 3\n")
    has(r.text("doc/index.rst"), ".. toctree::", "   Chat\n")
    has(r.text("doc/conf.py"), "master_doc = 'index'")
    r.text("doc/_static/custom.css")
    // Uncategorised protocols keep their order; the success response lists only Success.
    assertTrue(doc.indexOf("\nZeta\n") < doc.indexOf("\nAlpha\n"), doc)
    // The text between the success and failure headings must reference exactly one status,
    // Success.
    val success = part(doc, "Response on success", "Response on failure")
    has(success, "   * - :ref:`Success <com_example_chat-ChatApiResultStatus-Success>`")
    assertEquals(1, count(success, "   * - :ref:"))
  }

  @Test def xlsxWorkbook(): Unit = {
    // The workbook is the first output file; each workbook is closed in a finally so that a failed
    // assertion does not leak it.
    val r = TestSupport.run("xlsx", chat)
    val wb = new XSSFWorkbook(new FileInputStream(r.files.head))
    try {
      assertEquals("ChatProtocol", wb.getSheetAt(0).getSheetName)
      val cells = wb.getSheetAt(0).asScala.flatMap(_.asScala).filter(_.getCellType == CellType.STRING).map(_.getStringCellValue).toList
      List("Member", "Color", "Main", "Get").foreach(n => assertTrue(cells.contains(n), n))
      // lastIndexOf keeps the check on the protocol listing, which may come after an earlier
      // mention of the names.
      assertTrue(cells.lastIndexOf("Zeta") < cells.lastIndexOf("Alpha"), cells.toString)
    } finally wb.close()
    // Two packages without an ApiBaseName get a sheet each.
    val two = TestSupport.run("xlsx", Seq("a.cb" -> "package a;\ntype A { n : Int; }\n", "b.cb" -> "package b;\ntype B { n : Int; }\n"))
    val wb2 = new XSSFWorkbook(new FileInputStream(two.files.head))
    try assertEquals(List("Protocol", "Protocol2"), wb2.asScala.map(_.getSheetName).toList) finally wb2.close()
  }

  @Test def scalaSlips(): Unit = {
    // The expected fragments cover the length read of unsized arrays and the Spanner table and
    // index code.
    val text = TestSupport.run("scala", chat).text("Chat.scala")
    // An unsized array (count 0) reads its length.
    has(text, "val length = if (count <= 0) {")
    // The Spanner TableName, composite and unique indexes, enum lists read as options.
    has(text, "builder(\"users\")", "def index1:UserColumns = with_(name=true, team=true)",
      "def index2:UserColumns = with_(rank=true)", "getLongListOpt(columnOffset + 4).map(_.map(e => Color(e.toInt)))")
    // A circe record without any Spanner record still imports circe.
    has(TestSupport.run("scala", "package a.b;\ntype Note : Record[Circe] { text : String; }\n").text("Protocols.scala"),
      "import io.circe._", "implicit val decoderNote: io.circe.Decoder[Note]")
    // Java lists default to an empty ArrayList and convert in randomInstance and toString; document lists hold
    // their values; absent Spanner options are NULL.
    has(TestSupport.run("scala", "package a.b;\noption scala(UseJavaList);\nexternal mongo { type ObjectId; }\n" +
      "type M : Record[Mongo] { id : Long [PrimaryKey]; ids : List[ObjectId]; }\n" +
      "type S : Record[Spanner] { id : Long [PrimaryKey]; n : Option[Int]; }\n").text("Protocols.scala"),
      "ids:JavaList[ObjectId] = new ArrayList[ObjectId]()", "(new ObjectId()).asJava", "ids.asScala.map(_.toString)",
      "\"ids\"->ids\n", "to(n.map(v => java.lang.Long.valueOf(v)).orNull)")
  }

  @Test def modelSlips(): Unit = {
    // An enum value outside its index type's range is rejected.
    val r = TestSupport.run("scala", "package a.b;\nenum E : Byte { A = 1, B = 200 }\n")
    assertTrue(r.files.isEmpty)
    assertTrue(r.stderr.startsWith("[") && r.stderr.contains("Excess range enum element value found : Byte in E"), r.stderr)
    // An external type nested in a record is turned into a record in its own package.
    val ext = TestSupport.run("bson", Seq("a.cb" -> "package a;\noption ApiBaseName = \"A\";\ntype Pt { x : Int; }\n",
      "b.cb" -> "package b;\nexternal a { type Pt; }\ntype Rec : Record[Mongo] { p : Pt; }\n"))
    has(ext.text("AProtocol/pt.json"), "x: {\n\t\t\tbsonType: \"int\"")
    // A type may hold a bit field; a negative default keeps its sign as text.
    val bits = TestSupport.run("scala", "package a.b;\nbitfield F : 8 { on : 1 }\ntype T { f : F; s : String[4] = -5; }\n")
    has(bits.text("Protocols.scala"), "case class T(f:F = null,s:String4 = String4(\"-5\"))", "new T(F(reader),")
    assertFalse(bits.stdout.contains("=> None"), bits.stdout)
    // A parameter's description stays when an error code follows it.
    has(TestSupport.run("sphinx", "package a.b;\noption ApiBaseName = \"A\";\nresult enum E { Bad = 100 }\n" +
      "/// @param name the user name\n/// @error E.Bad bad name\nprotocol P = 1 { name : String; } => { } errors(Bad);\n").text("A.rst"),
      "     - the user name")
  }
}
