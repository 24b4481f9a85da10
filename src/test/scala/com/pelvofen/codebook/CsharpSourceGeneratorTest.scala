/*
 * Runs the C# generator on small .cb sources through TestSupport.run with the "csharp" language,
 * then matches fragments of the generated text. Each test covers one concern: protocol classes and
 * the decoder, byte order, plain protocols without headers, the JSON and Unity options, property
 * style, the binary wire layout, default values, and types taken from a reference source. When
 * ApiBaseName is set, the classes are written to a file named after it under the package's
 * directory path. Otherwise they go to Protocols.cs, the default file the cs helper reads.
 */
package com.pelvofen.codebook

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestSupport.has

class CsharpSourceGeneratorTest {

  /**
   * Generates C# for one source and returns the text of one output file, Protocols.cs unless
   * another name is given.
   */
  private def cs(source: String, file: String = "Protocols.cs"): String =
    TestSupport.run("csharp", source).text(file)

  @Test def writesProtocolCode(): Unit = {
    // The source sets ApiBaseName Chat, so classes land in Chat.cs. It mixes a header pair, a
    // state transition, an error branch, a response-only protocol and a disabled one, so that each
    // feature has to appear in the C# output or be left out of it.
    val run = TestSupport.run("csharp",
      """package com.example.chat;
        |option ApiBaseName = "Chat";
        |const MaxName = 16;
        |state enum SessionState { Init default, LoggedIn }
        |type Member { id : Long; code csharp %{ public string Display => "m"; }% code scala %{ def display = "m" }% }
        |header Request { session : Long; } => Response { serverTime : Long; }
        |protocol Login = 1 [Init] Request { name : String[MaxName]; } => Response { member : Member; } | { reason : String; } -> LoggedIn;
        |protocol Notice = 3 => { text : String; };
        |disabled "gone" protocol Shout = 4 { text : String; };
        |""".stripMargin)
    // Compares the exact set of file names, with stderr as the failure message so that generator
    // errors show up when the test fails.
    assertEquals(Set("Chat.cs", "ProtocolDecoder.cs"), run.files.map(_.getName), run.stderr)
    val code = run.text("com/example/chat/Chat.cs")
    // LoginRequest takes timestamp and session from the Request header ahead of its own name.
    // Encode writes the fields in the same order with little-endian calls, and the name is bounded
    // by MaxName, resolved to 16. The name switch lists only ids 1 and 3 because Shout is
    // disabled.
    has(code, "namespace com.example.chat", "public static class ChatApiConstants", "public const int MaxName = 16;",
      "public enum SessionState : short", "public enum ChatApiResultStatus : short", "public class Member : IEncodable",
      "public string Display => \"m\";",
      "public abstract class Request : Codebook.Runtime.Request",
      "public LoginRequest(long timestamp, long session, string name) : base(timestamp, session)",
      "public override short CmdId => 1;",
      "writer.WriteShortLE(CmdId);\n\t\t\twriter.WriteLongLE(Timestamp);\n\t\t\twriter.WriteLongLE(Session);\n\t\t\twriter.WriteString(Name, 16);",
      "public static LoginErrorResponse Decode(long timestamp, short resultStatus, ByteReader reader)",
      "public static NoticeResponse Decode(ByteReader reader)",
      """cid switch { 1 => "Login", 3 => "Notice", _ => null }""")
    // "display" occurs only in the scala code block and "Shout" only in the disabled protocol, so
    // finding neither shows both were dropped.
    assertFalse(code.contains("display") || code.contains("Shout"), code)
    // The decoder reads the result status after the timestamp and sends any nonzero value to the
    // error response. Notice has no request, so id 3 decodes straight to its response.
    has(run.text("ProtocolDecoder.cs"), "public Codebook.Runtime.Request DecodeRequest(ByteReader reader)",
      "case 1: return LoginRequest.Decode(reader);",
      "var resultStatus = reader.ReadShortLE();\n\t\t\t\t\tif (resultStatus != 0) return LoginErrorResponse.Decode(timestamp, resultStatus, reader);",
      "case 3: return NoticeResponse.Decode(reader);")

    // Without protocols there is no decoder.
    assertEquals(Set("Protocols.cs"), TestSupport.run("csharp", "package a; type T { x : Int; }").files.map(_.getName))
  }

  @Test def bigEndian(): Unit = {
    // BigEndian moves every multi-byte call to its BE variant, including the decoder's command-id
    // switch. A single byte keeps WriteByte and ReadByte, since byte order does not apply to it.
    val run = TestSupport.run("csharp", "package a; option BigEndian; protocol P = 1 { s : Short; b : Byte; d : Double; };")
    has(run.text("Protocols.cs"), "Endian         : BE", "writer.WriteShortBE(S);", "writer.WriteByte(B);", "writer.WriteDoubleBE(D);",
      "reader.ReadShortBE(), reader.ReadByte(), reader.ReadDoubleBE()")
    has(run.text("ProtocolDecoder.cs"), "switch (reader.ReadShortBE())")
  }

  @Test def plainProtocol(): Unit = {
    // PlainProtocol removes the header machinery. The request implements IEncodable directly, the
    // error response decodes from the reader alone, and the decoder reads no result status.
    val run = TestSupport.run("csharp", "package a; option PlainProtocol; protocol P = 1 { x : Int; } => { } | { why : String; };")
    val code = run.text("Protocols.cs")
    has(code, "public class PRequest : IEncodable", "public short CmdId => 1;", "public static PErrorResponse Decode(ByteReader reader)")
    // The prefix "Codebook.Runtime.Re" covers both the runtime Request and Response base classes
    // in one check.
    assertFalse(code.contains("Timestamp") || code.contains("Codebook.Runtime.Re"), code)
    val decoder = run.text("ProtocolDecoder.cs")
    has(decoder, "public IEncodable DecodeResponse(ByteReader reader)", "case 1: return PResponse.Decode(reader);")
    assertFalse(decoder.contains("resultStatus"), decoder)
  }

  /**
   * JsonSerializer adds a ToJson and FromJson pair to each type.
   */
  @Test def jsonSerializer(): Unit =
    has(cs("package a; option JsonSerializer; type T { x : Int; }"),
      "public string ToJson() => Json.Encode(this);", "public static T FromJson(string json) => Json.Decode<T>(json);")

  @Test def unityInspection(): Unit = {
    // UseUnityInspection marks the class Serializable and the auto-property's backing field
    // SerializeField. With UsePreviousStyleProperty as well, the attribute moves to an explicit
    // private field.
    has(cs("package a; option csharp(UseUnityInspection); type T { x : Int; }"),
      "using UnityEngine;", "[System.Serializable]\n\tpublic class T", "[field: SerializeField] public int X { get; set; } = 0;")
    has(cs("package a; option csharp(UseUnityInspection, UsePreviousStyleProperty); type T { x : Int; }"),
      "[SerializeField] private int _x = 0;")
  }

  @Test def previousStyleProperty(): Unit =
    // In the older style, x gets a getter and setter over _x, while val y gets only a getter over
    // _y. The constructor assigns the backing field.
    has(cs("package a; option csharp(UsePreviousStyleProperty); type T { x : Int; val y : Long; }"),
      "private int _x = 0;", "public int X { get { return _x; } set { _x = value; } }",
      "public long Y { get { return _y; } }", "_x = x;")

  @Test def wireFormat(): Unit = {
    // Nine options fill the flag bytes eight to a byte. N and O2 to O8 take bits 0x80 down to 0x01
    // of the first byte, and O9 takes 0x80 of a second, so decoding reads two bytes and tests
    // flags[1] for O9.
    val code = cs(
      """package a;
        |enum Color : Byte { Red, Green = 5 }
        |type Shape { kind : Byte; case 1 => Circle { r : Float; } case 2 => Rect { h : Option[Double]; } }
        |type T {
        |  on : Boolean[Short]; c : Color; n : Option[String]; bytes : ByteString;
        |  l : List[Int]; a : Array[Int]; f : Array[Int, 3]; s : Shape;
        |  o2 : Option[Int]; o3 : Option[Int]; o4 : Option[Int]; o5 : Option[Int];
        |  o6 : Option[Int]; o7 : Option[Int]; o8 : Option[Int]; o9 : Option[Color];
        |}
        |""".stripMargin)
    // Boolean through its storage type, enums as their index type
    has(code, "writer.WriteShortLE((short)(On ? 1 : 0));", "(reader.ReadShortLE() != 0)",
      "public enum Color : sbyte", "Green = 5,", "writer.WriteByte((sbyte)C);", "(Color)reader.ReadByte()")
    // option flag bytes before the fields, one bit per option, eight to a byte
    has(code, "public void Encode(ByteWriter writer)\n\t\t{\n\t\t\twriter.WriteByte((sbyte)((N != null ? 0x80 : 0) | (O2 != null ? 0x40 : 0)",
      "(O8 != null ? 0x01 : 0)));\n\t\t\twriter.WriteByte((sbyte)((O9 != null ? 0x80 : 0)));\n\t\t\twriter.WriteShortLE(",
      "if (N != null) { writer.WriteString(N, 0); }", "if (O9 != null) { writer.WriteByte((sbyte)O9.Value); }",
      "var flags = reader.ReadBytes(2);", "(flags[0] & 0x80) != 0 ? (string)reader.ReadString(0) : null",
      "(flags[1] & 0x80) != 0 ? (Color?)(Color)reader.ReadByte() : null")
    // a VLong length before ByteStrings, Lists and unsized Arrays, none before fixed Arrays
    has(code, "writer.WriteVLong(Bytes.Length); writer.WriteBytes(Bytes);", "reader.ReadBytes((int)reader.ReadVLong())",
      "writer.WriteVLong(L.Count); foreach (var e0 in L) { writer.WriteIntLE(e0); }", "reader.ReadList(reader.ReadVLong(), () => reader.ReadIntLE())",
      "writer.WriteVLong(A.Length); foreach", "reader.ReadArray(reader.ReadVLong(), () => reader.ReadIntLE())",
      "for (var i0 = 0; i0 < 3; i0++) { writer.WriteIntLE(F[i0]); }", "reader.ReadArray(3, () => reader.ReadIntLE())")
    // dispatch: the base writes and reads the key, each case the rest
    has(code, "public abstract class Shape : IEncodable", "public abstract sbyte Kind { get; }",
      "public virtual void Encode(ByteWriter writer)\n\t\t{\n\t\t\twriter.WriteByte(Kind);",
      "switch (reader.ReadByte())", "case (sbyte)2: return Rect.Decode(reader);", "public override sbyte Kind => (sbyte)2;",
      "base.Encode(writer);\n\t\t\twriter.WriteByte((sbyte)((H != null ? 0x80 : 0)));",
      "public static new Rect Decode(ByteReader reader)", "Shape.Decode(reader)", "S.Encode(writer);")
  }

  @Test def defaultValues(): Unit =
    // Range [0 .. 10 : 4] defaults to 4, and enum E defaults to Y, its element marked default.
    // Array[Int, 3] = [1, 2] is padded by repeating the last value, giving {1, 2, 2}. Lists start
    // empty, options null and nested types as new instances.
    has(cs("""package a; type T { s : String[8] = "hi"; l : Long = 7; f : Float = 1.5; b : Boolean = true; r : Int = [0 .. 10 : 4];
             |  e : E; a : Array[Int, 3] = [1, 2]; m : List[String]; o : Option[Int]; d : D; }
             |enum E { X, Y default } type D { x : Int; }""".stripMargin),
      "string S { get; set; } = \"hi\";", "long L { get; set; } = 7L;", "float F { get; set; } = 1.5f;", "bool B { get; set; } = true;",
      "int R { get; set; } = 4;", "E E { get; set; } = E.Y;", "int[] A { get; set; } = new int[] {1, 2, 2};",
      "List<string> M { get; set; } = new List<string>();", "int? O { get; set; } = null;", "D D { get; set; } = new D();")

  @Test def externalTypes(): Unit = {
    // P and K are declared external and are resolved from ref.cb in package b. The output imports
    // b with using and decodes through P.Decode and a byte cast to K, and it must not emit either
    // definition again.
    val run = TestSupport.run("csharp", Seq("test.cb" -> "package a; external b { type P; enum K : Byte; } type T { p : P; k : K; }"),
      refs = Seq("ref.cb" -> "package b; type P { x : Int; } enum K : Byte { A }"))
    val code = run.text("a/Protocols.cs")
    has(code, "using b;", "P.Decode(reader), (K)reader.ReadByte()")
    assertFalse(code.contains("class P") || code.contains("enum K"), code)
  }
}
