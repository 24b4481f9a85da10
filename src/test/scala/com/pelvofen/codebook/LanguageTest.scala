/*
 * Feeds .cb sources through the generators to show that each language construct gets from the
 * parser into the generated code. It also shows that malformed or deprecated input is rejected
 * with a specific message. gen wraps one source as test.cb, with optional reference sources, and
 * fails asserts that a scala run wrote nothing and printed the expected message. Tests move from a
 * source using nearly every construct to syntax and semantic errors, doc comments, forward
 * constants, templates, dispatch types, externals and state sets.
 */
package com.pelvofen.codebook

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestSupport.{has, part}

/** The .cb language: each construct parsed by the grammar reaches the generated code. */
class LanguageTest {

  /**
   * Returns the full run result, so tests can read files, stdout and stderr.
   */
  private def gen(lang: String, src: String, refs: Seq[(String, String)] = Nil) =
    TestSupport.run(lang, Seq("test.cb" -> src), refs)

  /** The source fails: nothing is generated and the message is printed. */
  private def fails(src: String, message: String, refs: Seq[(String, String)] = Nil): Unit = {
    val r = gen("scala", src, refs)
    // Both the file list and a listing of the whole output directory must be empty, so a failure
    // leaves no partial output behind.
    assertTrue(r.files.isEmpty && TestSupport.listAll(r.out).isEmpty, s"generated ${r.files}")
    // The message may be in either stream: error counts appear on stdout, and positioned errors on
    // stderr.
    has(r.stdout + r.stderr, message)
  }

  @Test def everyConstructReachesScala(): Unit = {
    // One source using almost every construct. Scala is the target because its output reflects
    // each one: options, constants, enums, a bit field, records, headers, categories, state
    // guards, errors and a disabled protocol.
    val r = gen("scala",
      """package com.example.chat;
        |
        |option ApiBaseName = "Chat";
        |option BigEndian;
        |option scala(FsmDataTypeName = ChatData);
        |
        |const MaxName = 16;
        |const { MaxMembers = 0x40; Ratio = 1.5; }
        |
        |state enum SessionState { Init default, LoggedIn, Banned }
        |result enum ChatError { BadName = 100, Full = 101 }
        |enum Color : Byte { Red, Green = 5, Blue }
        |bitfield Flags : 16 { muted : 1, level : 3 }
        |
        |type Member : Record[Spanner(TableName = "members"), Circe] {
        |  id : Long [PrimaryKey];
        |  name : String[MaxName] = "guest";
        |  val since : VLong;
        |  tags : List[Short, String];
        |  color : Option[Color] = None;
        |  pos : Array[Float, 3] (x, y, z) = [1.5, -2.5];
        |  level : Int = [0 .. 10 : 1];
        |  online : Boolean[Short] = true;
        |  ratio : Double = -0.5;
        |  code scala %{ def display: String = name.str }%
        |}
        |type Blob { data : ByteString[8]; names : List[String, 4] = ["a", "b"]; bits : List[Boolean] = [true, false]; ids : Array[Long] = [1, 2];
        |  n : Int = 7; share : Float = [0.0 .. 1.0 : 0.25]; }
        |
        |header Request { session : Long; } => Response { serverTime : Long; }
        |internal header Control { token : Long; }
        |response header Notify { seq : Int; }
        |
        |category Chat = 1;
        |protocol Login = 1 [Init] Request { name : String[MaxName]; }
        |  => Response { who : Member; }
        |  | { reason : String; }
        |  -> LoggedIn
        |  errors(BadName);
        |protocol Say = 2 [LoggedIn, !Banned] { text : String; } => { };
        |protocol Notice = 3 => Notify { text : String; };
        |protocol Tick = 5 [] Control { } => { };
        |disabled "replaced by Say" protocol Shout = 4 { text : String; };
        |""".stripMargin)
    val s = r.text("com/example/chat/Chat.scala")
    // MaxMembers = 0x40 is printed as 64, and Blue follows Green = 5 as 6. pos gets
    // Array.fill(3)(1.5f) from its first listed value, and level's range default is 1.
    // Boolean[Short] online is written as a big-endian short, and ids, having no size, becomes
    // Array.fill(0).
    has(s, "Endian         : BE", "FsmDataTypeName         : ChatData", "val MaxMembers:Int = 64",
      "val Green = Value(5)\n  val Blue = Value(6)", "implicit def toByte(v :Color)",
      "object ChatApiResultStatus", "val Full = Value(101)",
      "final case class Flags(muted:Byte, level:Byte)", "writer.writeBits(level,3)",
      """case class Member(id:Long = 0L,name:String16 = String16("guest"),since:VLong = VLong(0L),tags:List[String0] = Nil,""" +
        "color:Option[Color.Value] = None,pos:Array[Float]/* 3 */ = Array.fill(3)(1.5f),level:Int = 1,online:Boolean = true,ratio:Double = -0.5)",
      "BE.shortToByteString(if (online) 1 else 0)", " def display: String = name.str ",
      "def spannerTableName:String = \"members\"", "def primaryKey:MemberColumns = with_(id=true)", "def toJsonString",
      "case class Blob(data:ByteString = null,names:List[String0] = Nil,bits:List[Boolean] = Nil,ids:Array[Long]/* 0 */ = Array.fill(0)(1L),n:Int = 7,share:Float = 0.25f)",
      "abstract class Request(timestamp:Long = 0L,val session:Long = 0L)", "abstract class Control(timestamp:Long = 0L,val token:Long = 0L)",
      "case class LoginRequest(override val timestamp:Long = 0L,override val session:Long = 0L,name:String16",
      "def makeBadNameErrorResponse(serverTime:Long = 0L,reason:String0", "case class LoginErrorResponse(",
      "who:Member = new Member()) extends Response(timestamp,resultStatus,serverTime) with NextState[SessionState.Value]",
      "case class NoticeResponse(override val timestamp:Long = 0L,override val resultStatus:Short = 0,override val seq:Int = 0,text:String0")
    // [Init] gives the single state Init.
    has(part(s, "case class LoginRequest(", "case class "), "callableStates:List[SessionState.Value] =\n\t\tList(SessionState.Init)\n")
    // [LoggedIn, !Banned] leaves just LoggedIn, because the negation only removes a state that was
    // not listed.
    has(part(s, "case class SayRequest(", "case class "), "callableStates:List[SessionState.Value] =\n\t\tList(SessionState.LoggedIn)\n")
    // An empty [] list gives no callable states, unlike an absent list, which falls back to the
    // default state.
    has(part(s, "case class TickRequest(", "case class "), "callableStates:List[SessionState.Value] =\n\t\tList()\n")
    // Notice is response-only and Shout is disabled, so neither gets a request class.
    assertFalse(s.contains("NoticeRequest") || s.contains("ShoutRequest"))
  }

  @Test def syntaxErrorsArePrintedCountedAndStopGeneration(): Unit = {
    // the missing ';' leaves the field out, which the actions after it must not turn into another failure
    fails("package a.b;\ntype X { a : Int }\ntype Y { b : Int; }\n", "1 errors")
    // The parser's message carries the position of the closing brace where the ';' was expected.
    has(gen("scala", "package a.b;\ntype X { a : Int }\n").stderr, "line 2:17 mismatched input '}' expecting")
    // A bad character and a truncated protocol are two separate errors, each reported and counted,
    // and together they still block all output.
    val r = gen("scala", "package a;\ntype X { a : Int; $ }\nprotocol\n")
    has(r.stderr, "line 2:18 token recognition error at: '$'", "line 4:0 mismatched input '<EOF>' expecting ID")
    has(r.stdout, "2 errors")
    assertTrue(r.files.isEmpty)
    // A doc comment before package is a syntax error, since the grammar expects package first.
    fails("/// doc\npackage a;\n", "line 1:0 mismatched input '///' expecting 'package'")
  }

  @Test def errorsTheGrammarRaises(): Unit = {
    // Each case is rejected by a grammar action or a later check, with its position or the
    // offending name in the message.
    fails("package a;\nimport b.c;\n", "line 2:0 import is deprecated")
    fails("package a;\ntype X { + a : Int; }\n", "line 2:9 field mark '+' is deprecated")
    fails("package a;\ntype P { x : Int; }\ntype X { p : P = { x = 1 }; }\n", "line 3:17 an object default is deprecated")
    // Array[Int, 2] allows two aliases, so the third, z, is reported.
    fails("package a;\ntype X { a : Array[Int, 2] (x, y, z); }\n", "[test.cb] (line:2, pos:13) Array aliases too much: z")
    // Template P has one parameter but is given two.
    fails("package a;\ntype P<T> { a : T; }\ntype X = P<Int, Long>;\n", "Unmatched template parameters: a.X")
    fails("package a;\ntype X { a : Int = \"s\"; }\n", "Invalid default value type")
    fails("package a;\ntype X { a : Option[Int] = 5; }\n", "Invalid default value type")
    fails("package a;\noption Foo;\ntype X { a : Int; }\n", "[test.cb] (line:2, pos:7) Unknown option 'Foo' used")
    // ApiBaseName requires a value, so a bare option reports the value as <null>.
    fails("package a;\noption ApiBaseName;\ntype X { a : Int; }\n", "Invalid option value <null> for ApiBaseName")
  }

  @Test def docCommentsReachSphinx(): Unit = {
    // ///< attaches its text to the element just before it, and /// to the element after. In
    // Login, @param lines belong to whichever of @request or @response came last.
    val d = gen("sphinx",
      """package d;
        |option sphinx(ProtocolResult);
        |result enum Err { Bad = 100 }
        |/// Colors
        |enum Color { Red, ///< the red one
        |  Green }
        |/// A point
        |type Point {
        |  /// the x
        |  x : Int;
        |  y : Int; ///< the y
        |}
        |/// The API
        |category Api = 1;
        |/// Logs in.
        |///
        |/// Mail admin@example.com or @team.
        |/// @request the question
        |/// @param name the user name
        |/// @response the answer
        |/// @param token the token
        |/// @error Err.Bad the name is bad
        |protocol Login = 1 { name : String; } => { token : Long; };
        |/// Pushes.
        |/// @param text what was said
        |protocol Notice = 2 => { text : String; };
        |/// Quiet.
        |/// @noDefaultStatus
        |protocol Quiet = 3 { } => { };
        |disabled "use Login" protocol Old = 4 { };
        |""".stripMargin).text("Protocols.rst")
    has(d, "Color\n=====\n\n Colors", "Red\n     - 0\n     - the red one", "Point\n=====\n\n A point", "- x\n     - the x", "- y\n     - the y",
      "Api\n===\n The API", ":strike:`Old`", "use Login")
    // Within Login's section the text before @request is the description, and each @param is
    // listed under the request or the response.
    has(part(d, "Login\n^^^^^", "Notice\n^^^"), " Logs in.\n \n Mail admin@example.com or @team.", "Request\n_______\n\n the question",
      "- name\n     - the user name", "Response\n________\n\n the answer", "- token\n     - the token", ":ref:`Bad <d-Err-Bad>`")
    // Notice has a Result Status section; Quiet, marked @noDefaultStatus, must not.
    has(part(d, "Notice\n^^^", "Quiet\n^^^"), "- text\n     - what was said", "Result Status")
    assertFalse(part(d, "Quiet\n^^^", ":strike:").contains("Result Status"))
  }

  @Test def constantsMayBeUsedBeforeTheirDefinition(): Unit = {
    // Len, N and First are used before they are defined and still resolve.
    val d = gen("sphinx",
      """package c;
        |type T { s : String[Len]; l : List[Int, N]; a : Array[Byte, N]; n : Int = -N; v : Array[Int, -3]; }
        |enum E { A = First, B }
        |const Len = 8;
        |const N = 4;
        |const First = 2;
        |""".stripMargin).text("Protocols.rst")
    // -N gives -4, and Array[Int, -3] becomes a variable array of at most 3. A = First is 2, so B
    // follows as 3.
    has(d, "- String8", "- Int list [VLong](max = 4)", "- Byte Array [4]", "- Int\n     - -4", "- Int VArray [<=3]", "A\n     - 2", "B\n     - 3")
    // A name defined nowhere fails with its position.
    fails("package c;\ntype T { s : String[Nope]; }\n", "[test.cb] (line:2, pos:20) Unknown identifier used 'Nope'")
  }

  @Test def templatesAreInstantiated(): Unit = {
    // The template Page itself is not generated. Each instantiation becomes its own case class
    // with T substituted, plus a list helper.
    val src =
      """package t;
        |type Item { id : Int; }
        |/// a page
        |type Page<T> { items : List[T]; first : Option[T]; total : Int; }
        |type ItemPage = Page<Item>;
        |type IntPage = Page<Int>;
        |""".stripMargin
    val s = gen("scala", src).text("Protocols.scala")
    has(s, "case class ItemPage(items:List[Item] = Nil,first:Option[Item] = None,total:Int = 0)",
      "case class IntPage(items:List[Int] = Nil,first:Option[Int] = None,total:Int = 0)", "object ItemListHelper", "object IntListHelper")
    assertFalse(s.contains("class Page"))
    // the base's documentation does not pass to the type after it
    assertFalse(gen("sphinx", src).text("Protocols.rst").contains("a page"))
    // A template used without type arguments is not a known type.
    fails("package t;\ntype Page<T> { items : List[T]; }\ntype X { p : Page; }\n", "Unknown identifier used 'Page'")
  }

  @Test def dispatchCasesExtendTheirType(): Unit = {
    // Each case extends Shape, and the first case, Circle, serves as Shape's default.
    val s = gen("scala",
      """package s;
        |type Shape {
        |  kind : Byte;
        |  case 1 => Circle { radius : Float; }
        |  case 2 => Rect { w : Float; h : Float; }
        |}
        |type Scene { shapes : List[Shape]; }
        |""".stripMargin).text("Protocols.scala")
    has(s, "abstract class Shape(", "case class Circle(radius:Float = 0.0f) extends Shape(", "case class Rect(w:Float = 0.0f,h:Float = 0.0f) extends Shape(",
      "def default:Shape = new Circle()", "shapes:List[Shape]")
    // Two cases with the same key 1 are rejected at the second one.
    fails("package s;\ntype S { k : Byte; case 1 => A { } case 1 => B { } }\n", "(line:2, pos:45) Duplicated dispatch case:1")
  }

  @Test def externalsResolveFromAReferenceFile(): Unit = {
    // The reference source defines the types, states and state sets that the app package pulls in
    // with external declarations.
    val ref = Seq("common.cb" ->
      """package com.example.common;
        |state enum CommonState { Idle, Busy }
        |result enum CommonError { Down = 200 }
        |enum Level : Byte { Low, High }
        |type Point { x : Int; y : Int; }
        |type Figure { kind : Byte; case 1 => Dot { } }
        |stateset #Lobby = [Idle];
        |stateset #Work = [Busy];
        |""".stripMargin)
    val r = gen("scala",
      """package com.example.app;
        |external com.example.common {
        |  type Point; dispatch type Figure; enum Level : Byte; state enum CommonState;
        |  result enum CommonError; stateset #Lobby;
        |}
        |type Place { at : Point; fig : Figure; lv : Level; }
        |protocol Go = 1 [#Lobby] { } => { };
        |""".stripMargin, ref)
    // Only the app package is generated; the reference package only resolves names.
    assertTrue(TestSupport.listAll(r.out).forall(_.getPath.contains("com/example/app")))
    // The imports are sorted, and they add FigureDispatchDecoder because Figure is declared as a
    // dispatch type. #Lobby expands to Idle.
    has(r.text("Protocols.scala"), "import com.example.common.{ CommonError,CommonState,Figure,FigureDispatchDecoder,Level,Point }",
      "case class Place(at:Point = new Point(),fig:Figure = Figure.default,lv:Level.Value = Level.Low)",
      "new Place(Point(reader),FigureDispatchDecoder.decode(reader),Level(reader.readByte))", "\t\tList(CommonState.Idle)\n")
    // stateset * imports every state set, so #Work resolves to Busy without naming it.
    val all = "package com.example.app;\nexternal com.example.common { state enum CommonState; stateset *; }\nprotocol Go = 1 [#Work] { } => { };\n"
    has(gen("scala", all, ref).text("Protocols.scala"), "callableStates:List[CommonState.Value] =\n\t\tList(CommonState.Busy)\n")
    // Naming a set the reference does not define fails, and the message names both packages.
    fails(all.replace("stateset *", "stateset #Gone"), "Unknown external type reference : #Gone in com.example.common from com.example.app", ref)
  }

  @Test def stateSetsExpandInProtocols(): Unit = {
    // Default state B applies when a protocol has no list. A negated set such as ![C] means every
    // state except C.
    val src =
      """package s;
        |state enum St { A, B default, C }
        |stateset #AB = [A, B];
        |stateset #NotC = ![C];
        |protocol P1 = 1 [#AB] { } => { };
        |protocol P2 = 2 [#NotC, C] { } => { };
        |protocol P3 = 3 { } => { };
        |protocol P5 = 5 [#AB, C, !B] { } => { };
        |protocol P6 = 6 [!#AB] { } => { };
        |""".stripMargin
    val s = gen("scala", src).text("Protocols.scala")
    // [#AB] expands to A and B.
    has(part(s, "case class P1Request(", "case class "), "List(St.A, St.B)\n")
    // #NotC gives A and B, and adding C makes all three.
    has(part(s, "case class P2Request(", "case class "), "List(St.A, St.B, St.C)\n")
    // No list falls back to the default state B.
    has(part(s, "case class P3Request(", "case class "), "callableStates:List[St.Value] =\n\t\tList(St.B)\n")
    // #AB plus C gives A, B and C, and !B then removes B.
    has(part(s, "case class P5Request(", "case class "), "List(St.A, St.C)\n")
    // Negating #AB leaves only C.
    has(part(s, "case class P6Request(", "case class "), "callableStates:List[St.Value] =\n\t\tList(St.C)\n")
    // An undefined set is reported with the protocol that used it.
    fails(src + "protocol P4 = 4 [#Nope] { };\n", "Undefined state-set '#Nope' used at P4")
    // Defining #AB a second time is rejected.
    fails(src + "stateset #AB = [C];\n", "Duplicated State Set #AB")
  }
}
