package com.pelvofen.codebook

import java.io.{File, FileWriter, Writer}

// Writes the generated Scala sources (headers, constants, bit fields, protocols, decoders, command tables,
// server and client code) and generates the files for a set of definitions.

final class ScalaSourceGenerator extends SourceGenerator {
  import ListWriter.ListWriter

  /**
   * External custom types get no dispatch decoder here.
   */
  private def _outputDispatchDecoders(writer: Writer, customTypes: Iterable[CustomType])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    customTypes foreach { ct =>
      if (!ct.isExternal) {
        _outputDispatchDecoder(writer, ct)
      }
    }
  }

  private def _outputCustomTypes(writer: Writer, customTypes: Iterable[CustomType], externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    customTypes foreach {ct =>
      // forall on an empty collection is true and this predicate rejects every element, so the
      // flag is true exactly when the type has no dispatch cases.
      _outputCustomType(writer, ct,
        ct.dispatchCases.forall(x => false),
        externals = externals)
    }
  }

  private def _outputProtocolHeaders(writer: Writer, headers: Iterable[ProtocolHeader], externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    headers foreach {h =>
      // Headers always pass false for the flag that protocol request and response types pass as
      // true.
      _outputCustomType(writer, h.headerType.setProtocolBase(scalaSourceGeneratorOptions.isPlainProtocol), false,
        externals = externals)
    }
  }

  private def _outputStringN(writer:Writer, limit:Int)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    writer.write(
      s"""|/**
       |  * A limited length(${limit}) string class
       |  */
       |case class String${limit}(str:String = "") extends StringN {
       |  def this(reader:ByteStringReader) = this(StringN.decode(reader,${limit}))
       |  val limit = ${limit}
       |}
       |
       |//object String${limit} {
       |//  def apply(str:String):String${limit} = new String${limit}(str)
       |//  def apply[S <: StringN](s:S):String${limit} = String${limit}(s.str.take(${limit}))
       |//${
        if (scalaSourceGeneratorOptions.withJsonSerializer)
          s"  def fromJValue(jv:JValue) = String${limit}(jv.getString)"
        else
          ""
      }
       |//}
       |
       |""".stripMargin)
  }

  private def _outputConstants(writer: Writer, objectName:String, constants:Map[String,ConstantValue]):Unit = {
    // An empty constant map emits no object at all, rather than an empty one.
    if (constants.nonEmpty) {
      writer.write(
        s"""|/**
            |  * Constant definitions
            |  */
            |object ${objectName} {
            |${constants.values.map(v => s"  val ${v.name}:Int = ${v.value.intValue}").mkString("\n")}
            |
            |}
            |""".stripMargin)
    }
  }

  /**
   * usedStringLength is a Set, so each length produces exactly one StringN class and no duplicate
   * definitions.
   */
  private def _outputStringNs(writer:Writer, ns:Set[Int])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    ns foreach {_outputStringN(writer, _)}
  }

  private def _outputProtocol(writer:Writer, protocol:Protocol, stateEnumType: Option[TypeInformation], externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    protocol.requestType foreach {req =>
      _outputCustomType(writer, req.setProtocolBase(scalaSourceGeneratorOptions.isPlainProtocol), true, stateEnumType, externals)
    }
    protocol.responseType foreach {res =>
      _outputCustomType(writer, res.setProtocolBase(scalaSourceGeneratorOptions.isPlainProtocol), true, stateEnumType, externals)
    }
    protocol.response2Type foreach { res =>
      _outputCustomType(writer, res.setProtocolBase(scalaSourceGeneratorOptions.isPlainProtocol), true, stateEnumType, externals)
    }
  }

  private def _outputProtocols(writer:Writer, definitions:ProtocolDefinitions, externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    // Disabled protocols are filtered here and in the decoder, name table, handlers and client, so
    // none of the generated code refers to them.
    definitions.protocols filter (!_.disabled) foreach {p =>
      _outputProtocol(writer, p, definitions.stateEnumType, externals)
    }
  }

  /**
   * The bit count picks the smallest fitting type: 1 to 8 gives Byte, 9 to 16 Short, 17 to 32 Int,
   * and 33 to 64 Long.
   */
  private def _bitFieldParamType(p:BitFieldElement):String = {
    val bits = p.bits
    if (bits <= 8) {
      "Byte"
    } else if (bits <= 16) {
      "Short"
    } else if (bits <= 32) {
      "Int"
    } else if (bits <= 64) {
      "Long"
    } else {
      "Array[Byte]"
    }
  }

  /**
   * This must follow the same thresholds as _bitFieldParamType, so the decoded value has the
   * declared constructor parameter type. Up to 64 bits no cast is appended.
   */
  private def _bitFieldParamTypeCast(p:BitFieldElement):String = {
    val bits = p.bits
    if (bits <= 8) {
      ".toByte"
    } else if (bits <= 16) {
      ".toShort"
    } else if (bits <= 32) {
      ".toInt"
    } else if (bits <= 64) {
      ""
    } else {
      "Array[Byte]"
    }
  }

  /**
   * Encoders follow the bitFieldElement list order. The decoders below must read in that same
   * order, or fields get swapped.
   */
  private def _bitFieldParamEncoders(params:List[BitFieldElement]):List[String] = {
    params map {p =>
      s"writer.writeBits(${p.name},${p.bits})"
    }
  }

  private def _bitFieldParams(params:List[BitFieldElement]):String = {
    (params map {p =>
      s"${p.name}:${_bitFieldParamType(p)}"
    }).mkString(", ")
  }

  /**
   * Arguments are emitted positionally in bitFieldElement order, matching the constructor
   * parameter order from _bitFieldParams.
   */
  private def _bitFieldParamsDecorders(params:List[BitFieldElement]):String = {
    (params map {p =>
      s"bitReader.readBits(${p.bits})${_bitFieldParamTypeCast(p)}"
    }).mkString(",")
  }

  private def _outputBitFieldType(writer:Writer, bitFieldType: TypeInformation)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    writer.write(
      s"""|/**
         |  * ${bitFieldType.typeName} class
         |  */
         |final case class ${bitFieldType.typeName}(${_bitFieldParams(bitFieldType.bitFieldElement)}) {
         |  def toByteString:ByteString =
         |    ByteStringBitsWriter {
         |      writer =>
         |      ${_bitFieldParamEncoders(bitFieldType.bitFieldElement).mkString("\n      ")}
         |    }
         |${if (scalaSourceGeneratorOptions.withJsonSerializer) {
      """|  implicit val formats = DefaultFormats
               |  def toJValue = Extraction.decompose(this)""".stripMargin
    } else {
      ""
    }}
         |}
         |
         |object ${bitFieldType.typeName} {
         |  def apply(reader:ByteStringReader) = {
         |    val bitReader = ByteStringBitsReader(reader)
         |    new ${bitFieldType.typeName}(${_bitFieldParamsDecorders(bitFieldType.bitFieldElement)})
         |  }
         |${if (scalaSourceGeneratorOptions.withJsonSerializer){
          s"""
              |  implicit val formats = DefaultFormats
              |  def fromJValue(obj:JObject) =
              |    obj.extract[${bitFieldType.typeName}]
            """.stripMargin
        } else {
          ""
        }}
         |}
         |""".stripMargin)
  }

  private def _outputBitFieldTypes(writer: Writer, bitFieldTypes: Set[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    bitFieldTypes foreach {bf => _outputBitFieldType(writer, bf)}
  }

  private def _outputCmdIdToCommandNameTable(writer:Writer, definitions:ProtocolDefinitions):Unit = {
    // Definitions marked noneProtocol get no name table.
    if (!definitions.noneProtocol) {
      writer.write(
        s"""|
         |object ${definitions.apiBaseName.getOrElse("")}ProtocolNames {
         |  def apply(cid:Int):Option[String] = cid match {
         |""".stripMargin)
      definitions.protocols filter (!_.disabled) foreach { p =>
        // The id goes through toShort so the emitted case matches the signed short the decoder
        // reads. For example, an id of 40000 becomes -25536 (40000 - 65536), and ids up to 32767
        // stay unchanged.
        writer.write(s"""    case ${p.cmdId.toShort} => Some("${p.name}")\n""")
      }
      writer.write(
        s"""|
         |    case _ => None
         |  }
         |}
         |""".stripMargin)
    }
  }

  /**
   * "Chat.cb" becomes "Chat.scala". A name without ".cb" only gets ".scala" appended, so the
   * default "Protocols" becomes "Protocols.scala".
   */
  private def _dstFileName(srcFileName:String):String = {
    if (srcFileName.endsWith(".cb")) {
      srcFileName.substring(0, srcFileName.length - 3) + ".scala"
    } else {
      srcFileName + ".scala"
    }
  }

  def generateSource(writer: Writer, definitions: ProtocolDefinitions, externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    writer.write(
      s"""|/**
         |  * Generated by Codebook
         |  *
         |  * This file was auto generated.
         |  * Should not modify this file directly.
         |  *
         |  * Plain Protocol : ${scalaSourceGeneratorOptions.isPlainProtocol}
         |  * Json Serializer: ${scalaSourceGeneratorOptions.withJsonSerializer}
         |  * Endian         : ${scalaSourceGeneratorOptions.ES}
         |  *
         |  * Language specific extras
         |  *
         |  * UseJavaTypeInCollection : ${scalaSourceGeneratorOptions.useJavaTypeInCollection}
         |  * UseJavaList             : ${scalaSourceGeneratorOptions.useJavaList}
         |  * FsmDataTypeName         : ${scalaSourceGeneratorOptions.fsmDataTypeName}
         |  * UsePekko                : ${scalaSourceGeneratorOptions.usePekko}
         |  */
         |""".stripMargin)

    // The package clause must come before the imports and definitions in a Scala source, so this
    // order is fixed.
    _outputPackage(writer, definitions.packageName)
    _outputImports(writer, definitions)
    _outputExternalImports(writer, definitions.customTypes.values,definitions.enumTypes)

    _outputConstants(writer, s"${definitions.apiBaseName.getOrElse("")}ApiConstants", definitions.constants)
    _outputStringNs(writer, definitions.usedStringLength)

    _outputListDecoders(writer, definitions.listTypes)
    _outputArrayDecoders(writer, definitions.arrayTypes)
    _outputEnumTypes(writer, definitions.enumTypes)
    _outputBitFieldTypes(writer, definitions.bitFieldTypes)
    _outputCustomTypes(writer, definitions.customTypes.values, externals)
    _outputDispatchDecoders(writer, definitions.customTypes.values)

    _outputProtocolHeaders(writer, definitions.protocolHeader.values, externals)
    _outputProtocols(writer, definitions, externals)

    _outputCmdIdToCommandNameTable(writer, definitions)
  }

  override def generateSource(targetBaseDir:File, definitions: List[ProtocolDefinitions], referenceDefinitions: List[ProtocolDefinitions], documentBaseDir:Option[File], opts:GeneratorOptions): Set[File] = {
    var options = Map.empty[String, ScalaSourceGeneratorOptions]
    definitions foreach {p =>
      val sopts = ScalaSourceGeneratorOptions(p)
      // Several definitions may share one package name. Their options are merged into one entry,
      // and every file for that package is generated with the merged result.
      options = options + (p.packageName -> options.get(p.packageName).map(_.merge(sopts)).getOrElse(sopts))
    }

    var r: Set[File] = if (opts.withProtocolCode) {
      (definitions flatMap {p =>
        val dir = new File(targetBaseDir, p.packageName.split('.').mkString("/"))
        dir.mkdirs()
        val dst = new File(dir, _dstFileName(p.apiBaseName.getOrElse("Protocols")))
        val of = new FileWriter(dst.getAbsolutePath)
        val sopts = options(p.packageName)
        // The externals are every other definition plus the reference ones, with p itself removed
        // by equality.
        generateSource(of, p, definitions.filter(_ != p) ++ referenceDefinitions)(sopts)
        of.close()

        // The decoder is generated with only List(p), so it decodes only this definition's
        // protocols.
        List(dst) ++ (if (opts.withProtocolCode) List(generateDecoder(targetBaseDir, p, List(p))(sopts)) else Nil)
      }).toSet
    } else {
      Set.empty
    }

    if (opts.withServerCode || opts.withServerApiHandlerSkeletonCode) {
      definitions foreach {p =>
        // Plain protocols never get server code. A non-plain definition without a state enum
        // aborts the whole run, after the protocol files above have already been written.
        if (!p.isPlainProtocol) {
          p.stateEnumType match {
            case Some(enumType) =>
              val sopts = options(p.packageName)
              r = r ++ generateServerCode(targetBaseDir, p, opts, enumType)(sopts)
            case None =>
              throw new RuntimeException("State Enum not defined. Could not generate skeleton. ")
          }
        }
      }
    }

    if (opts.withClientCode) {
      definitions foreach {p =>
        val sopts = options(p.packageName)
        r = r ++ generateClientCode(targetBaseDir, p, opts)(sopts)
      }
    }
    r
  }

  private def _generateDecodingCaseForProtocol(packageName: String, proto: Protocol, suffix: String): String = {
    // This must use the same toShort conversion as the name table, or the decoder and the name
    // lookup would disagree for ids above 32767.
    s"""|      case ${proto.cmdId.toShort} =>
       |        Some(${packageName}.${proto.name}${suffix}(reader))
       |""".stripMargin
  }

  private def _generateDecodingCaseForProtocolResponse(packageName: String, proto: Protocol, suffix: String)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    // Protocols with a second response type carry a long timestamp and a short status ahead of the
    // body. Both are consumed here before the class is chosen, so the Error variant is built for
    // any non-zero status and the normal one only for 0.
    s"""|      case ${proto.cmdId.toShort} =>
       |        val timestamp = reader.readLong${scalaSourceGeneratorOptions.ES}
       |        val resultStatus = reader.readShort${scalaSourceGeneratorOptions.ES}
       |        if (resultStatus != 0) {
       |          Some(${packageName}.${proto.name}Error${suffix}(timestamp,resultStatus,reader))
       |        } else {
       |          Some(${packageName}.${proto.name}${suffix}(timestamp,resultStatus,reader))
       |        }
       |""".stripMargin
  }

  private def _generateDecodingCase(definitions: Iterable[ProtocolDefinitions], suffix: String)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) = {
    (definitions flatMap {defs =>
      defs.protocols filter (!_.disabled) map {proto =>
        (suffix, proto.hasRequest, proto.hasResponse, proto.hasResponse2) match {
          case ("Request", true, _, _) =>
            _generateDecodingCaseForProtocol(defs.packageName, proto, suffix)
          case ("Response", _, true, false) =>
            _generateDecodingCaseForProtocol(defs.packageName, proto, suffix)
          case ("Response", _, true, true) =>
            _generateDecodingCaseForProtocolResponse(defs.packageName, proto, suffix)
          case _ =>
            ""
        }
      }
    }).mkString("\n")
  }

  def generateDecoder(targetBaseDir:File, protocolDefinitions:ProtocolDefinitions, definitions: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):File = {
    val pkg = protocolDefinitions.packageName
    val dir = new File(targetBaseDir, pkg.split('.').mkString("/"))
    // Creates the package directory path, for example "a.b" becomes "a/b" under the target base
    // directory.
    dir.mkdirs()

    val baseName = protocolDefinitions.decoderBaseName.getOrElse("")
    val dst = new File(dir, s"${baseName}ProtocolDecoder.scala")

    val writer = new FileWriter(dst.getAbsolutePath)

    // Without a RequestProtocolID option carrying an int value, no identifier override is emitted
    // and the serializer keeps its inherited one.
    val reqid = scalaSourceGeneratorOptions.languageOptions.find(_.name == "RequestProtocolID").flatMap(_.value.flatMap(_.intValue))
    val resid = scalaSourceGeneratorOptions.languageOptions.find(_.name == "ResponseProtocolID").flatMap(_.value.flatMap(_.intValue))

    writer.write(
      s"""|package ${pkg}
         |
         |import codebook.runtime.protocol._
         |import codebook.runtime.util.ByteStringReader
         |
         |final class ${baseName}ProtocolDecoder extends Decoder {
         |  def decodeRequest(reader:ByteStringReader):Option[Request] = {
         |    reader.readShort${scalaSourceGeneratorOptions.ES} match {
         |${_generateDecodingCase(definitions, "Request")}
         |      case v =>
         |        None
         |    }
         |  }
         |
         |  def decodeResponse(reader:ByteStringReader):Option[Response] = {
         |    reader.readShort${scalaSourceGeneratorOptions.ES} match {
         |${_generateDecodingCase(definitions, "Response")}
         |      case v =>
         |        None
         |    }
         |  }
         |}
         |
         |final class ${baseName}RequestSerializer extends AkkaRequestSerializer {
         |${reqid.map{id =>
          s"\toverride def identifier:Int = ${id.toString}"
        }.getOrElse("")}
         |  val decoder = new ${baseName}ProtocolDecoder
         |}
         |
         |final class ${baseName}ResponseSerializer extends AkkaResponseSerializer {
         |${resid.map{id =>
          s"\toverride def identifier:Int = ${id.toString}"
        }.getOrElse("")}
         |  val decoder = new ${baseName}ProtocolDecoder
         |}
         |""".stripMargin)

    writer.close()

    dst
  }

  private def categories(definitions:ProtocolDefinitions):Set[Option[Category]] = {
    (definitions.protocols filter (!_.disabled) map (_.category)).toSet
  }

  /**
   * This lower-cases only the first character, so "Login" becomes "login". An empty name makes
   * head throw.
   */
  private def funcName(name:String):String = name.head.toLower + name.tail

  private def _apiHandlerComment(protocol:Protocol):String = {
    protocol.annotation.map {anno =>
      // Description lines starting with "|" are dropped from the generated scaladoc.
      s"""|  /**
         |    * ${anno.description.split("\n").filter(!_.startsWith("|")).mkString("\n    * ")}
         |    */""".stripMargin
     }.getOrElse("")
  }

  private def _apiHandlers(protocols:List[Protocol])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = (protocols filter {p => !p.disabled && p.hasRequest} flatMap {p =>
    List(
      s"${_apiHandlerComment(p)}",
      s"\t@ApiHandler",
      s"\tdef ${funcName(p.name)}(req:${p.name}Request,data:${scalaSourceGeneratorOptions.fsmDataTypeName}):FutureApiResult =",
      s"\t\treq.makeResponse().withData(data).makeFutureResult()",
      s""
    )}
  )

  def generateServerCode(targetBaseDir:File, definition:ProtocolDefinitions, opts:GeneratorOptions, enumType: TypeInformation)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Set[File] = {
    val dir = new File(targetBaseDir, definition.packageName.split('.').mkString("/"))
    dir.mkdirs()
    // Categories are taken only from enabled protocols, and each yields at most one handler file.
    var handlers = categories(definition) flatMap {category =>
      val categoryName = category.map(_.name).getOrElse("")
      // A None category option accepts every category. Some(name) writes only the handler whose
      // category name equals it. Uncategorised protocols use "", giving "ApiHandler.scala".
      if (opts.serverApiHandlerCategory.forall(x => x == categoryName)) {
        val dst2 = new File(dir, s"${categoryName}ApiHandler.scala")
        val writer2 = new FileWriter(dst2.getAbsolutePath)
        _outputPackage(writer2, definition.packageName)
        val categorizedProtocols = definition.protocols filter(!_.disabled) filter(_.category == category)
        // This throws when the definition has no state enum. The caller checks for that, but this
        // method is public.
        val stateEnumType = definition.stateEnumType.get
        writer2.write(List(
          s"import codebook.runtime.annotation.ApiHandler",
          s"import codebook.runtime.protocol.Response",
          s"import codebook.runtime.server.UserServiceActorBase",
          s"import ${definition.packageName}._") ++
          scalaSourceGeneratorOptions.fsmDataTypePackage.map(pkg => List(s"import $pkg.${scalaSourceGeneratorOptions.fsmDataTypeName}")).getOrElse(Nil) ++ List(
          s"",
          s"import scala.concurrent.Future",
          s"",
          s"trait ${categoryName}ApiHandler { _ : UserServiceActorBase[${stateEnumType.typeName}.Value,${scalaSourceGeneratorOptions.fsmDataTypeName}] =>"
        ) ++ _apiHandlers(categorizedProtocols) ++
        List("}"))
        writer2.close()
        Some(dst2)
      } else {
        None
      }
    }

    if (opts.withServerCode) {
      // ServerPort.scala and UserServiceActor.scala are written only for withServerCode, not for
      // the skeleton-only option.
      val dst = new File(dir, s"ServerPort.scala")
      val writer = new FileWriter(dst.getAbsolutePath)
      _outputPackage(writer, definition.packageName)
      writer.write(
        s"""
           |import akka.actor.{ActorRef, Props}
           |import codebook.runtime.io.TcpServerPort
           |
           |final case class ServerPort(port:Int) extends TcpServerPort {
           |  def createUserServiceActor(socket:ActorRef):ActorRef =
           |    context.system.actorOf(Props(new UserServiceActor(socket)))
           |}
         """.stripMargin)
      writer.close()
      handlers += dst
    }

    if (opts.withServerCode) {
      val dst = new File(dir, s"UserServiceActor.scala")
      val writer = new FileWriter(dst.getAbsolutePath)
      _outputPackage(writer, definition.packageName)
      writer.write(
      s"""|
            |import akka.actor.ActorRef
            |import codebook.runtime.server.UserServiceActorBase
            |import ${definition.packageName}._
            |
            |sealed trait Data
            |private case object Uninitialized extends Data
            |
            |class UserServiceActor(val socket:ActorRef) extends UserServiceActorBase[${enumType.typeName}.Value,Data]
            |${categories(definition).map(category => s"  with ${category.map(_.name).getOrElse("")}ApiHandler").mkString("\n")}
            |{
            |  private val _decoder = new ProtocolDecoder
            |  override def decoder: Decoder = _decoder
            |
            |  setupHandlers()
            |  startWith(${enumType.typeName}.${enumType.enumElements.head.name},Uninitialized)
            |}
           |""".stripMargin)
      writer.close()
      handlers += dst
    }

    handlers
  }

  private def toList4(o:String, b:String, c:String, s:String, innerArray:Boolean):String = if (!innerArray) {
    s"""(parentName.getOrElse("") + "${b.capitalize + o + c.capitalize}").capitalize -> s\"\"\"$s\"\"\""""
  } else {
    s
  }

  def clientApiCode(definitions: ProtocolDefinitions)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = definitions.protocols filter (!_.disabled) flatMap {p =>
    // Requests with their own command header type get no client helper.
    if (!p.disabled && p.hasRequest && p.cmdHeaderType.isEmpty) {
      Some(
        s"""|
           |  object ${p.name} {
           |    def apply(${_outputParams(p.cmdParams, Nil)}):Unit = {
           |      send(
           |        new ${p.name}Request(timestamp${if (p.cmdParams.nonEmpty) s",${_outputParamsWithoutType(p.cmdParams)}" else ""}))
           |    }
           |  }
         |""".stripMargin)
    } else {
      None
    }
  }

  def generateClientCode(targetBaseDir:File, definitions:ProtocolDefinitions, opts:GeneratorOptions)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Set[File] = {
    val dir = new File(targetBaseDir, definitions.packageName.split('.').mkString("/"))
    dir.mkdirs()
    val clientName = s"${definitions.apiBaseName.getOrElse("")}TestClient"
    val dst = new File(dir, s"$clientName.scala")

    val writer = new FileWriter(dst.getAbsolutePath)
    _outputPackage(writer, definitions.packageName)
    _outputExternalImports(writer, definitions.customTypes.values, definitions.enumTypes)
    writer.write(
      s"""|
       |import codebook.runtime.packet.{DummyPacketCipher, Packet}
       |import codebook.runtime.protocol._
       |import ${definitions.packageName}.ProtocolDecoder
       |
       |import javax.net.ssl.SSLContext
       |
       |class $clientName(val hostname:String,val port:Int, override val sslContext:Option[SSLContext] = None) extends codebook.runtime.testkit.TestClient[Response] {
       |  val decoder = new ProtocolDecoder
       |${clientApiCode(definitions).mkString("\n")}
       |}
       |""".stripMargin)

    writer.close()

    Set(dst)
  }
}
