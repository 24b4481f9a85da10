/*
 * Checks the C++ generator by running it through TestSupport.run on small definitions and
 * asserting that exact fragments, tabs included, appear in named output files. The cases are:
 * plain types, protocols and decoder; option flags and dispatch fields; the client API header; the
 * Unreal Engine variant with module files and Blueprint types; the real-time decoder; and includes
 * for external types.
 */
package com.pelvofen.codebook

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestSupport.has

class CppSourceGeneratorTest {

  /**
   * Covers a constant, a bit field, a fixed string, a dispatch type, a header with a response
   * header, a protocol with an error response and a response-only protocol. Other tests vary it by
   * inserting options after the ApiBaseName line.
   */
  private val source =
    """package com.t;
      |option ApiBaseName = "T";
      |const Max = 4;
      |bitfield Flags : 8 { a : 1, b : 2 }
      |type Item { id : Long; name : String[8]; }
      |type Shape { kind : Byte; case 1 => Circle { r : Float; } }
      |header Hdr { session : Long; } => RHdr { at : Long; }
      |protocol Get = 1 Hdr { id : Long; } => RHdr { it : Item; } | { reason : String[8]; };
      |protocol Push = 2 => { n : Int; };
      |""".stripMargin

  @Test
  def plainCppWritesTypesHeaderProtocolHeaderBodyAndDecoder(): Unit = {
    // Without client or Unreal options, an empty stderr shows the definitions raised no errors.
    val run = TestSupport.run("cpp", source)
    assertEquals("", run.stderr)
    has(run.text("TProtocolTypes.h"),
      "namespace com {\nnamespace t {",
      "class TApiConstants {\npublic:\n\tstatic const int32_t Max = 4;",
      "class String8 : public std::string {",
      "static Option<String8> Decode(ByteStringReader &reader) {",
      "\t\tb = (int8_t)bitReader.ReadBits(2);",
      "class Item {",
      "\tstatic Option<Item> Decode(ByteStringReader &reader);\n\tItem(ByteStringReader &reader) : Item(Decode(reader).Get()) {}",
      "class Circle : public Shape {",
      "\tvirtual int8_t Kind() const override { return 1; }",
      "class ShapeDispatchDecoder {",
      "\tstatic std::string NameOf(int16_t resultStatus);")
    has(run.text("TProtocol.h"),
      "#include \"TProtocolTypes.h\"",
      "class Hdr : public Request {",
      "class GetRequest : public Hdr {",
      "\tvirtual int16_t CmdId() const { return 1; }",
      "\tstatic Option<CBPtr<GetResponse>> Decode(int64_t timestamp, int16_t resultStatus, ByteStringReader &reader);",
      "class GetErrorResponse : public RHdr {",
      "class PushResponse : public Response {")
    has(run.text("TProtocol.cpp"),
      "\t\tOption<int64_t> _session;\n\t\tOption<int64_t> _id;\n\t\t\t_timestamp = reader.ReadLongLE() ;",
      "\t\treturn CBPtr<GetRequest>(new GetRequest(_timestamp.Get(), _session.Get(), _id.Get()));",
      "\t\treturn CBPtr<GetResponse>(new GetResponse(timestamp, resultStatus, _at.Get(), _it.Get()));",
      "ByteString GetRequest::ToByteString() const {\n\tByteString bytes = Hdr::ToByteString();\n\tbytes.Append(ByteStringHelper::LE::LongToByteString(_id));",
      "ByteString Circle::ToByteString() const {\n\tByteString bytes;\n\tbytes.Append(ByteStringHelper::ByteToByteString(Kind()));",
      "\t\tcase 1: return Circle::Decode(reader).Map<CBPtr<Shape>>([](CBPtr<Circle> r) { return CBPtrCast<Shape>(r); });",
      "\tcase 0: return \"Success\";")
    has(run.text("TProtocolDecoder.cpp"), "GetRequest::Decode(reader)")
    // With neither client code nor Unreal, no API header and no Build.cs are written.
    assertFalse(run.files.exists(f => f.getName == "TApi.h" || f.getName.endsWith(".Build.cs")))
  }

  @Test
  def plainFieldsAreWrittenAsTheyAreRead(): Unit = {
    // In Put, o and p are options with s between them, and sl uses a Short index type.
    val run = TestSupport.run("cpp",
      """package com.t;
        |option ApiBaseName = "T";
        |bitfield Flags : 8 { a : 1, b : 2 }
        |type Shape { kind : Byte; case 1 => Circle { r : Float; } }
        |header Hdr { session : Long; }
        |protocol Put = 1 Hdr { o : Option[Int]; s : Shape; p : Option[String]; f : Flags; sl : List[Short, Int]; l : List[Int]; a : Array[Int]; } => { };
        |""".stripMargin)
    // option flag bytes follow the parent's fields, a dispatch field is read through its dispatch
    // decoder, a bit field is held by value, lists with another index type get their own helper
    has(run.text("TProtocolTypes.h"), "class IntListHelper {", "class IntListShortHelper {")
    // The flag byte follows the header's session. o takes mask 0x80 and p takes 0x40 as the first
    // and second options, while s, which is not an option, takes no bit. Encoding sets the same
    // masks.
    has(run.text("TProtocol.cpp"),
      "\t\t\t_session = reader.ReadLongLE() ;\n\t\t\tint8_t flags[] = { reader.ReadByte() };\n" +
        "\t\t\t_o = (flags[0] & 0x80) != 0 ? std::optional<int32_t>(Option<int32_t>(reader.ReadIntLE()).Get()) : std::nullopt ;\n" +
        "\t\t\t_s = ShapeDispatchDecoder::Decode(reader) ;\n\t\t\t_p = (flags[0] & 0x40) != 0 ?",
      "\t\t\t_sl = IntListShortHelper::Decode(reader, 0) ;\n\t\t\t_l = IntListHelper::Decode(reader, 0) ;",
      "\tByteString bytes = Hdr::ToByteString();\n\tbytes.Append(ByteStringHelper::ByteToByteString((int8_t)((_o ? 0x80 : 0) | (_p ? 0x40 : 0))));",
      "\tbytes.Append(_f.ToByteString());",
      "\t\tif (!vl) return Option<std::vector<int32_t> >::None;")
  }

  @Test
  def clientWritesTheApiHeader(): Unit = {
    // Client code adds TApi.h. Its handler for Get checks ResultStatus to pick the error handler,
    // while Push has a single handler.
    val run = TestSupport.run("cpp", Seq("test.cb" -> source), opts = GeneratorOptions(withClientCode = true))
    has(run.text("TApi.h"),
      "#include \"TProtocol.h\"",
      "class TApi : public ApiClient {",
      "\tstd::function<void(const std::shared_ptr<GetErrorResponse> &)> GetErrorResponseHandler;",
      "\tvoid HandleResponse(const std::shared_ptr<Response> &response) {",
      "\t\tcase 1:\n\t\t\tif (response->ResultStatus() != 0) {\n\t\t\t\tif (GetErrorResponseHandler != nullptr) GetErrorResponseHandler(std::static_pointer_cast<GetErrorResponse>(response));",
      "\t\tcase 2:\n\t\t\tif (PushResponseHandler != nullptr) PushResponseHandler(std::static_pointer_cast<PushResponse>(response));",
      "\t\t\tauto req = new com::t::GetRequest (Timestamp(), session,id);")
  }

  @Test
  def unrealEngineWritesUeClassesModuleFilesAndClient(): Unit = {
    // Inserts the Unreal options after the ApiBaseName line. PrivateDependencyModule is expected
    // to appear in Build.cs.
    val ue = source.replace("option ApiBaseName = \"T\";",
      "option ApiBaseName = \"T\";\noption cpp(UseUnrealEngine, UseBlueprint, PrivateDependencyModule = \"Sockets\");")
    val run = TestSupport.run("cpp", Seq("test.cb" -> ue), opts = GeneratorOptions(withClientCode = true))
    assertEquals("", run.stderr)
    has(run.text("Source/TProtocol/TProtocol.Build.cs"),
      "public class TProtocol : ModuleRules",
      "PublicDependencyModuleNames.AddRange(new string[] { \"Core\", \"CoreUObject\", \"CodebookRuntime\" });",
      "PrivateDependencyModuleNames.AddRange(new string[] { \"Sockets\" });")
    has(run.text("Private/TProtocolModule.cpp"), "IMPLEMENT_MODULE(FDefaultModuleImpl, TProtocol);")
    // Unreal classes get U plus the ApiBaseName as a prefix, so Item becomes UTItem, exported
    // through TPROTOCOL_API.
    has(run.text("TProtocolTypes.h"),
      "#include \"TProtocolTypes.generated.h\"", "enum class ETTApiResultStatus : int16 {",
      "UCLASS(BlueprintType)\nclass TPROTOCOL_API UTItem: public UObject, public FCbrEncodableObject {\n\tGENERATED_BODY()",
      "\tUFUNCTION(BlueprintCallable, Category=\"TProtocolAPI\")\n\tstatic UTItem *Create(int64 id, const FString & name);",
      "\tvoid Set(ByteStringReader &reader);\n\tstatic Option<UTItem *> Decode(ByteStringReader &reader);")
    has(run.text("TProtocol.h"), "class TPROTOCOL_API UTGetResponse: public UTRHdr {", "class TPROTOCOL_API UTRHdr: public UCbrResponse {")
    has(run.text("TProtocol.cpp"),
      "class FTString8 : public FString {",
      "UTItem *UTItem::Create(int64 id, const FString & name) {\n\tUTItem *o = NewObject<UTItem>();\n\to->Set(id,name);",
      "\t\treturn UTItem::Create(_id, _name);")
    has(run.text("TApi.h"),
      "#include \"TApi.generated.h\"",
      "DECLARE_DYNAMIC_DELEGATE_OneParam(UTGetErrorResponseHandler, UTGetErrorResponse *, Response);",
      "UCLASS(BlueprintType)\nclass TPROTOCOL_API UTApi : public UObject, public FCbrApiClient {\n\tGENERATED_BODY()",
      "\tvoid HandleResponse(UCbrResponse *response) {",
      "\t\t\tauto req = NewObject<UTGetRequest>();req->Set (Timestamp(), session,id);",
      "\t\t\t\tTGetErrorResponseHandler.ExecuteIfBound(Cast<UTGetErrorResponse>(response));")
  }

  @Test
  def ueDecodingAndBlueprintTypes(): Unit = {
    // A Byte enum and byte strings, both alone and in a list, check the Unreal decoding paths.
    val run = TestSupport.run("cpp",
      """package com.t;
        |option ApiBaseName = "T";
        |option cpp(UseUnrealEngine, UseBlueprint);
        |enum Color : Byte { Red, Blue }
        |type Item { name : String[8]; col : Color; bs : ByteString; bss : List[ByteString]; }
        |""".stripMargin)
    // a Byte enum is Blueprint-usable, fixed strings read through the prefixed class, byte
    // strings are returned from their lambda
    has(run.text("TProtocolTypes.h"), "\tUPROPERTY(EditAnywhere, BlueprintReadWrite)\n\tETColor Col;")
    val body = run.text("TProtocol.cpp")
    has(body, "\t\t\t_name = FTString8(reader) ;", "{ return reader.ReadBytes(v.V()); }")
    // Makes sure the byte-string lambda returns its bytes rather than discarding them.
    assertFalse(body.contains("{ reader.ReadBytes"))
  }

  @Test
  def decodersDeriveFromTheirBaseAndRtDecoderReadsThePayload(): Unit = {
    has(TestSupport.run("cpp", source).text("TProtocolDecoder.h"), "class TProtocolDecoder : public Decoder {")
    // The real-time options add a PlayerPositionWithPid response carrying an Item payload, along
    // with its own decoder files.
    val rt = source.replace("option ApiBaseName = \"T\";",
      "option ApiBaseName = \"T\";\noption cpp(UseUnrealEngine);\noption RtProtocolEnabled;\noption RtProtocolPayload = \"Item\";")
    val run = TestSupport.run("cpp", rt)
    has(run.text("TProtocolDecoder.h"), "class TPROTOCOL_API FTProtocolDecoder : public FCbrDecoder {")
    has(run.text("TProtocol.h"), "class TPROTOCOL_API UTPlayerPositionWithPid: public UCbrRtResponse {", "\tUTItem * Payload;")
    has(run.text("TRtProtocolDecoder.h"), "\tstatic Option<UCbrRtResponse *> DecodeRtResponse(")
    has(run.text("TRtProtocolDecoder.cpp"),
      "FTRtProtocolDecoder::DecodeRtResponse(ByteStringReader &reader) {\n\treturn UTPlayerPositionWithPid::Decode(reader).Map<UCbrRtResponse *>(")
  }

  @Test
  def externalTypesIncludeTheHeaderOfTheirOwnPackage(): Unit = {
    // Of the two reference definitions, only com.lib matches the external package. com.lib.ext
    // shares its prefix but must not be included.
    val run = TestSupport.run("cpp",
      Seq("test.cb" -> "package com.app;\nexternal com.lib { type P; }\ntype U { p : P; }\n"),
      refs = Seq(
        "ext.cb" -> "package com.lib.ext;\noption ApiBaseName = \"Ext\";\ntype Q { x : Int; }\n",
        "lib.cb" -> "package com.lib;\noption ApiBaseName = \"Lib\";\ntype P { x : Int; }\n"))
    // A definition without ApiBaseName writes its types header without a prefix.
    val types = run.text("ProtocolTypes.h")
    has(types, "#include \"LibProtocolTypes.h\"")
    assertFalse(types.contains("ExtProtocolTypes.h"))
  }
}
