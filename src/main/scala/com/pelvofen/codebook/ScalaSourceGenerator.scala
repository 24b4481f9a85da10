package com.pelvofen.codebook

import java.io.Writer

final class ScalaSourceGenerator extends SourceGenerator {

  override def languageName: String = "scala"

  private def _outputPackage(writer: Writer, packageName: String): Unit = {
    writer.write(s"package $packageName\n\n")
  }

  private def _altJavaTypes: List[String] = List(
    "import java.lang.{Boolean=>JavaBoolean,Byte => JavaByte,Short => JavaShort,Integer => JavaInt,Long => JavaLong,Float => JavaFloat,Double => JavaDouble}",
    "import java.util.{ArrayList,List=>JavaList}",
    "import scala.jdk.CollectionConverters._")

  private def akkaOrPekko(scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) = if (scalaSourceGeneratorOptions.usePekko) "org.apache.pekko" else "akka"

  private def _outputImports(writer: Writer, definitions: ProtocolDefinitions)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    val useMongoRecord = Record.checkUseMongoRecord(definitions)
    val useSpannerRecord = Record.checkUseSpannerRecord(definitions)

    writer.write(
      (List(s"import ${akkaOrPekko(scalaSourceGeneratorOptions)}.util.ByteString",
        "import codebook.runtime.protocol._",
        "import codebook.runtime.util.{ByteStringBitsReader, ByteStringBitsWriter, ByteStringReader}",
        "import codebook.runtime.util.ByteStringHelper._") ++
        (if (useMongoRecord) List("import codebook.runtime.mongodb_extension._",
          "import codebook.runtime.mongodb_extension.ObjectIdHelper.ObjectId")
        else Nil) ++
        (if (scalaSourceGeneratorOptions.useJavaTypeInCollection || scalaSourceGeneratorOptions.useJavaList || useSpannerRecord) _altJavaTypes else Nil) ++
        (if (scalaSourceGeneratorOptions.withJsonSerializer)
          List("import codebook.runtime.util.JValueHelper._", "import net.liftweb.json.DefaultFormats", "import net.liftweb.json.Extraction", "import net.liftweb.json.JsonAST._")
        else Nil) ++
        (if (useMongoRecord) List("import org.mongodb.scala.Document","import org.mongodb.scala.bson.BsonDocument", "import scala.jdk.CollectionConverters._") else Nil) ++
        (if (useSpannerRecord) List(
          "import com.google.cloud.spanner.{DatabaseClient, Mutation, ResultSet, Statement}",
          "import com.google.cloud.ByteArray",
          "import io.circe._",
          "import io.circe.generic.auto._",
          "import io.circe.syntax._",
          "import io.circe.parser._",
          "import io.circe.Json._",
          "import codebook.runtime.spanner_extension._",
          "import codebook.runtime.spanner_extension.TimestampHelper._",
          "import codebook.runtime.spanner_extension.MutationHelper._",
          "import codebook.runtime.util.NameUtil._",
          "import codebook.runtime.util.ByteStringHelper._",
          "import scala.util.Using",
          "import scala.concurrent.{ExecutionContext, Future}") else Nil) ++
        List("", "import scala.util.{Try, Success, Failure, Random}", "")).mkString("\n"))
  }

  private def _outputExternalImports(writer: Writer, customTypes: Iterable[CustomType], enumTypes: Iterable[TypeInformation]): Unit = {
    var packages = Map[String, List[String]]()
    for (p <- customTypes.flatMap(t => t.externalPackageType.map(p => (p, t.name)))) {
      packages.get(p._1.packageName) match {
        // Dispatch types also import their DispatchDecoder, since decoding calls it by that name
        // (227).
        case Some(l) => packages += (p._1.packageName -> ((if (p._1.isDispatchType) List(p._2, p._2 + "DispatchDecoder") else List(p._2)) ++ l))
        case None    => packages += (p._1.packageName -> (if (p._1.isDispatchType) List(p._2, p._2 + "DispatchDecoder") else List(p._2)))
      }
    }
    for (et <- enumTypes) {
      for (ctr <- et.customTypeRef) {
        for (pkg <- ctr.externalPackageType) {
          packages += (pkg.packageName -> {
            (if (pkg.isDispatchType) List(et.typeName, et.typeName + "DispatchDecoder") else List(et.typeName)) ++ (packages.get(pkg.packageName) match {
              case Some(l) => l
              case None    => Nil
            })
          })
        }
      }
    }
    // Package lines follow the Map's iteration order. Only the names inside one package are
    // sorted.
    for (e <- packages) {
      // A single name is imported without braces. Several names are grouped in braces.
      if (e._2.length == 1) {
        writer.write(s"import ${e._1}.${e._2.head}\n")
      } else {
        writer.write(s"import ${e._1}.{ ${e._2.sorted.mkString(",")} }\n")
      }
    }
    writer.write("\n")
  }

  private def _scalaType(info: TypeInformation)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    _flatTypeName(info)
  }

  private def _J(name: String, inACollection: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    // The Java prefix matches the aliases imported at 14, for example Int inside a List becomes
    // JavaInt. Outside collections the Scala primitive is kept.
    if (scalaSourceGeneratorOptions.useJavaTypeInCollection && inACollection) "Java" + name else name
  }

  /**
   * The primitive names must stay above the enum case, which matches any name whose fifth field is
   * a List.
   */
  private def _flatTypeName(info: TypeInformation, enumExpansion: Boolean = true, inACollection: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = info match {
    case TypeInformation("Byte", _, _, _, _, _, _, _)                           => _J("Byte", inACollection)
    case TypeInformation("Short", _, _, _, _, _, _, _)                          => _J("Short", inACollection)
    case TypeInformation("Int", _, _, _, _, _, _, _)                            => _J("Int", inACollection)
    case TypeInformation("Long", _, _, _, _, _, _, _)                           => _J("Long", inACollection)
    case TypeInformation("Float", _, _, _, _, _, _, _)                          => _J("Float", inACollection)
    case TypeInformation("Double", _, _, _, _, _, _, _)                         => _J("Double", inACollection)
    case TypeInformation("Boolean", _, _, _, _, _, _, _)                        => _J("Boolean", inACollection)
    // String types are sized by count, so count 16 gives "String16".
    case TypeInformation("String", _, _, _, _, _, _, _)                         => s"String${info.count}"
    // With both Java options on, List of Int becomes "JavaList[JavaInt]". With neither, it becomes
    // "List[Int]".
    case TypeInformation("List", subType, _, _, _, _, _, _)                     => (if (scalaSourceGeneratorOptions.useJavaList) "Java" else "") + s"List[${_flatTypeName(subType, inACollection = true)}]"
    // Scala's Array type carries no length, so the declared count survives only as a comment.
    case TypeInformation("Array", subType, count, _, _, _, _, _)                => s"Array[${_flatTypeName(subType, inACollection = true)}]/* $count */"
    // inACollection is left false, so Option[Int] keeps the Scala Int even when Java types are
    // used in collections.
    case TypeInformation("Option", subType, _, _, _, _, _, _)                   => s"Option[${_flatTypeName(subType)}]"
    case TypeInformation(name, _, _, _, _: List[EnumElement], _, _, _)          => if (enumExpansion) s"$name.Value" else s"$name"
    case _                                                                      => info.typeName
  }

  private def generateParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue): String = {
    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)          => s"${defaultValue.byteValue.toString}"
      case TypeInformation("Short", _, _, _, _, _, _, _)         => s"${defaultValue.shortValue.toString}"
      case TypeInformation("Int", _, _, _, _, _, _, _)           => s"${defaultValue.intValue.toString}"
      // The suffix keeps Long defaults outside the Int range compilable.
      case TypeInformation("Long", _, _, _, _, _, _, _)          => s"${defaultValue.longValue.toString}L"
      // A Float parameter does not accept a Double literal, so the f suffix is required.
      case TypeInformation("Float", _, _, _, _, _, _, _)         => s"${defaultValue.floatValue.toString}f"
      case TypeInformation("Double", _, _, _, _, _, _, _)        => s"${defaultValue.doubleValue.toString}"
      case TypeInformation("Boolean", _, _, _, _, _, _, _)       => s"${defaultValue.booleanValue.toString}"
      case TypeInformation("String", _, count, _, _, _, _, _)    => s"""String$count("${defaultValue.stringValue}")"""
      case TypeInformation("VLong", _, _, _, _, _, _, _)         => s"VLong(${defaultValue.longValue.toString}L)"
      case TypeInformation("List", _, _, _, _, _, _, _)          => "Nil"
      // This produces n copies of the element's default, for example Array.fill(4)(0).
      case TypeInformation("Array", st, n, _, _, _, _, _)        => s"Array.fill($n)(${generateParamDefaultValueString(st, defaultValue)})"
      case TypeInformation("Option", _, _, _, _, _, _, _)        => s"None"
      case TypeInformation(name, _, _, _, ev: List[EnumElement], _, _, _)  =>
        if (ev.nonEmpty) s"$name.${defaultValue.enumElementValue(ev).name}"
        else {
          // An enum with no elements yields an empty default. The type is reported on stderr
          // instead of stopping generation.
          System.err.println(s"Empty enum elements found: $name")
          System.err.println(s"  ${typeInformation.customTypeRef}")
          s""
        }
      case ti =>
        // Dispatch types default to their companion's default, timestamps to the current time, and
        // other custom types to a no-argument constructor. Types with no customTypeRef default to
        // null.
        ti.customTypeRef.map { ct =>
          if (ct.isDispatchType) {
            s"${ct.name}.default"
          } else if (ct.isTimestamp) {
            s"Timestamp.now()"
          } else {
            s"new ${ct.name}()"
          }
        }.getOrElse("null")
    }
  }

  private def generateRandomParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue): String = {
    typeInformation match {
      // nextInt(256) spans 0..255, and toByte wraps this to the full Byte range, so 200 becomes
      // -56. The Short case does the same with 65536.
      case TypeInformation("Byte", _, _, _, _, _, _, _)         => "rand.nextInt(256).toByte"
      case TypeInformation("Short", _, _, _, _, _, _, _)        => "rand.nextInt(65536).toShort"
      case TypeInformation("Int", _, _, _, _, _, _, _)          => "rand.nextInt()"
      case TypeInformation("Long", _, _, _, _, _, _, _)         => "rand.nextLong()"
      case TypeInformation("Float", _, _, _, _, _, _, _)        => "rand.nextFloat()"
      case TypeInformation("Double", _, _, _, _, _, _, _)       => "rand.nextDouble()"
      case TypeInformation("Boolean", _, _, _, _, _, _, _)      => "rand.nextBoolean()"
      case TypeInformation("String", _, count, _, _, _, _, _)   => s"""String$count(rand.nextString($count))"""
      case TypeInformation("VLong", _, _, _, _, _, _, _)        => s"VLong(rand.nextLong())"
      // The random list length is 0 to 9.
      case TypeInformation("List", _, _, _, _, _, _, _)         => s"List.fill(rand.nextInt(10))(${generateRandomParamDefaultValueString(typeInformation.subType, defaultValue)})"
      case TypeInformation("Array", st, n, _, _, _, _, _)       => s"Array.fill($n)(${generateRandomParamDefaultValueString(st, defaultValue)})"
      // Some and None each come up half the time.
      case TypeInformation("Option", st, _, _, _, _, _, _)      => s"(if (rand.nextBoolean()) Some(${generateRandomParamDefaultValueString(st, defaultValue)}) else None)"
      case TypeInformation(name, _, _, _, ev: List[EnumElement], _, _, _) =>
        if (ev.nonEmpty)
          // Only the declared integer values are drawn. Values 1, 5, 9 give
          // Array(1,5,9).apply(rand.nextInt(3)).
          s"""$name(Array(${ev.map(_.value.integerValue.toString).mkString(",")}).apply(rand.nextInt(${ev.size})))"""
        else {
          System.err.println(s"Empty enum elements found: $name")
          System.err.println(s"  ${typeInformation.customTypeRef}")
          s""
        }
      case ti =>
        ti.customTypeRef.map { ct =>
          if (ct.isTimestamp) {
            s"Timestamp.now()" /* if we do not do this, we always have same value for the timestamp everytime we construct the test object */
          } else if (ct.isObjectId) {
            s"new ObjectId()" /* if we do not do this all objectid have same id */
          } else
          // XXX: may not terminate
            s"${ct.name}.randomInstance()"
        }.getOrElse("null")
    }
  }

  private def _outputParamDefaultValue(param: Param): String = {
    // Params without a default still go through the same generator, using NoneParamDefaultValue.
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    s" = ${generateParamDefaultValueString(param.typeInfo, defaultValue)}"
  }

  private def outputParamRandomValue(param: Param): String = {
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    s" = ${generateRandomParamDefaultValueString(param.typeInfo, defaultValue)}"
  }

  /**
   * Plain params come before val params. Generated call sites depend on this positional order.
   */
  private def _outputParams(params: List[Param], paramsWithVal: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (params.map(p => s"${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}") ++
      paramsWithVal.map(p => s"val ${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}")).mkString(",")
  }

  /**
   * Overriding vals come before plain params, which is the reverse of 189.
   */
  private def _outputParamsWithOverride(paramsWithOverride: List[Param], params: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (paramsWithOverride.map(p => s"override val ${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}") ++
      params.map(p => s"${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}")).mkString(",")
  }

  private def _outputParamsWithoutType(params: List[Param], prefix: String = ""): String = {
    params.map(p => s"${prefix}${p.name}").mkString(",")
  }

  private def _constructorFor(param: TypeInformation, subType: Boolean = false, asBasicType: Boolean = false, optFlagIndex: Int = 0)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (if (subType) param.subType else param) match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)    => s"reader.readByte"
      // The same ES option picks the reader method suffix here and the writer object at 256.
      // Decoder and encoder stay in step only if both read it. Byte takes no ES because it is a
      // single byte.
      case TypeInformation("Short", _, _, _, _, _, _, _)   => s"reader.readShort${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Int", _, _, _, _, _, _, _)     => s"reader.readInt${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Long", _, _, _, _, _, _, _)    => s"reader.readLong${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Float", _, _, _, _, _, _, _)   => s"reader.readFloat${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Double", _, _, _, _, _, _, _)  => s"reader.readDouble${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Boolean", st, _, _, _, _, _, _) =>
        // A Boolean is read through its subType and must carry a numeric one. Any non-zero value
        // reads back as true, matching the 1/0 written at 262.
        s"${_constructorFor(st)} != 0"
      case TypeInformation("String", _, count, _, _, _, _, _) => s"new String$count(reader)${if (asBasicType) ".str" else ""}"
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        // enumExpansion = false gives the bare type name, so an enum element yields
        // "ColorListHelper" rather than "Color.ValueListHelper". A String with count 8 yields
        // "String8ListHelper".
        s"${_flatTypeName(subType, enumExpansion = false)}ListHelper.decode(reader)"
      case TypeInformation("Array", subType, count, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ArrayHelper.decode(reader,$count)"
      // Cases match in order. Any type with a List in the fifth field is caught here as an enum,
      // before the Option, VLong and ByteString cases below. Erasure means the List's element type
      // is not checked. The enum is rebuilt by decoding its index type first, then applying the
      // enum by name.
      case TypeInformation(name, _, _, idx, _: List[_], _, _, _) => s"$name(${_constructorFor(idx, false)})"
      // Any other type whose sixth field is non-null is decoded through its own reader
      // constructor. This also comes ahead of Option, VLong and ByteString.
      case TypeInformation(name, _, _, _, _, eb, _, _) if eb != null => s"$name(reader)"
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        // Option presence comes from a bitset read ahead of the fields, not from the stream at
        // this point. Bit optFlagIndex sits in byte optFlagIndex / 8 at position optFlagIndex % 8,
        // so index 10 tests flags(1) with bitFlagForIndex(2). The encoder at 275 writes nothing
        // for None, so these bits are the only record of presence.
        s"if ((flags(${optFlagIndex / 8}) & ${bitFlagForIndex(optFlagIndex % 8)}) != 0) Some(${_constructorFor(subType)}) else None"
      case TypeInformation("VLong", _, _, _, _, _, _, _)     => s"new VLong(reader)${if (asBasicType) ".v" else ""}"
      // The length prefix is a VLong, followed by exactly that many bytes. This mirrors the layout
      // written at 273.
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"reader.readBytes(new VLong(reader).v.toInt)"
      case ti =>
        ti.customTypeRef.map { ct =>
          // Both branches emit the same DispatchDecoder call. Either marker routes decoding
          // through it.
          if (ct.dispatchCases.isDefined)
            s"${ct.name}DispatchDecoder.decode(reader)"
          else if (ct.isDispatchType)
            s"${ct.name}DispatchDecoder.decode(reader)"
          else if (ct.isSpecialExternalType)
            // Special external types decode through a companion Helper object instead of their own
            // constructor.
            s"${ti.typeName}Helper.${ti.typeName}(reader)"
          else
            s"${ti.typeName}(reader)"
        }.getOrElse("")

    }
  }

  private def _maskForType(info: TypeInformation): String = {
    ""
  }

  private def _sizeConversion(info: TypeInformation): String = {
    info match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => "toByte"
      case TypeInformation("Short", _, _, _, _, _, _, _) => "toShort"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => "toInt"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => "toLong"
      case TypeInformation(name, _, _, _, _, _, _, _)    => throw new RuntimeException(s"Not numeral type is used in enum size:$name")
    }
  }

  private def _serializerFor(param: TypeInformation, name: String, nameAdditional: String = "", asBasicType: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => s"byteToByteString($name$nameAdditional)"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.shortToByteString($name$nameAdditional)"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => s"${scalaSourceGeneratorOptions.ES}.intToByteString($name$nameAdditional)"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => s"${scalaSourceGeneratorOptions.ES}.longToByteString($name$nameAdditional)"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.floatToByteString($name$nameAdditional)"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.doubleToByteString($name$nameAdditional)"
      case TypeInformation("Boolean", subType, _, _, _, _, _, _) =>
        _serializerFor(subType, s"if ($name) 1 else 0")
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        if (asBasicType) s"${scalaSourceGeneratorOptions.ES}.longToByteString($name$nameAdditional)"
        else s"$name$nameAdditional.toByteString"
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        if (asBasicType) s"new String$count($name$nameAdditional).toByteString"
        else s"$name$nameAdditional.toByteString"
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ListHelper.encode($name$nameAdditional)"
      case TypeInformation("Array", subType, count, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ArrayHelper.encode($name$nameAdditional,$count)"
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong($name.length).toByteString ++ ${name}"
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        s"($name.map(p => ${_serializerFor(subType, "p")}).getOrElse(ByteString()))"
      // An enum is written as its id, narrowed to the index type and then encoded with that type's
      // serializer. A Short index gives "ES.shortToByteString(x.id.toShort)". A non-integral index
      // type throws at 249 while the code is being generated.
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) => _serializerFor(idx, s"$name$nameAdditional.id.${_sizeConversion(idx)}")
      case _                                                  => s"$name.toByteString"
    }
  }

  private def _documentSerializerFor(param: TypeInformation, name: String, nameAdditional: String = ""): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) =>
        // Byte and Short are widened to Int and Float to Double, because BSON has only int32,
        // int64 and double numerics.
        s""""$name"->$name$nameAdditional.toInt"""
      case TypeInformation("Short", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional.toInt"""
      case TypeInformation("Int", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional"""
      case TypeInformation("Long", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional"""
      case TypeInformation("Float", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional.toDouble"""
      case TypeInformation("Double", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional"""
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional"""
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional.v"""
      case TypeInformation("String", _, _, _, _, _, _, _) =>
        s""""$name"->$name$nameAdditional.str"""
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        s""""$name"->${_documentArrayElementSerializerFor(subType, s"$name$nameAdditional")}"""
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        // Arrays are converted to List for the document value.
        s""""$name"->${_documentArrayElementSerializerFor(subType, s"$name$nameAdditional")}.toList"""
      case TypeInformation(_, _, _, _, _: List[_], _, _, _) =>
        // Enums are stored by numeric id.
        s""""${name}"->$name$nameAdditional.id"""
      case ti if (ti.customTypeRef.exists(_.isObjectId)) =>
        s""""$name"->$name$nameAdditional"""
      case _ =>
        s""""$name"->$name$nameAdditional.toDocument"""
    }
  }

  private def _documentArrayElementSerializerFor(param: TypeInformation, name: String): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) =>
        s"""$name.map(_.toInt)"""
      case TypeInformation("Short", _, _, _, _, _, _, _) =>
        s"""$name.map(_.toInt)"""
      case TypeInformation("Int", _, _, _, _, _, _, _) =>
        s"""$name"""
      case TypeInformation("Long", _, _, _, _, _, _, _) =>
        s"""$name"""
      case TypeInformation("Float", _, _, _, _, _, _, _) =>
        s"""$name.map(_.toDouble)"""
      case TypeInformation("Double", _, _, _, _, _, _, _) =>
        s"""$name"""
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        s"""$name"""
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        s"""$name.map(_.v)"""
      case TypeInformation("String", _, _, _, _, _, _, _) =>
        s"""$name.map(_.str)"""
      case TypeInformation("List", _, _, _, _, _, _, _) =>
        s"""$name.map(_)"""
      case TypeInformation("Array", _, _, _, _, _, _, _) =>
        s"""$name.map(_)"""
      case TypeInformation(_, _, _, _, _: List[_], _, _, _) =>
        s"""$name.map(_.id)"""
      case ti if (ti.customTypeRef.exists(_.isObjectId)) =>
        s"""$name.map(_)"""
      case _ =>
        s"""$name.map(_.toDocument)"""
    }
  }

  private def try_dec(s: String): String = s"Try($s)"

  object CirceJson {
    // first is typeName, second is encoder expr, third is decoder expr
    def encoderFor(typeInformation: TypeInformation, currentPackageName: String, externals: List[ProtocolDefinitions]): Option[(String, String, String)] =
      // Primitives return None because circe already provides their codecs. Only types that need a
      // generated codec produce a tuple.
      typeInformation match {
        case TypeInformation("Byte", _, _, _, _, _, _, _)                  => None
        case TypeInformation("Short", _, _, _, _, _, _, _)                 => None
        case TypeInformation("Int", _, _, _, _, _, _, _)                   => None
        case TypeInformation("Long", _, _, _, _, _, _, _)                  => None
        case TypeInformation("Float", _, _, _, _, _, _, _)                 => None
        case TypeInformation("Double", _, _, _, _, _, _, _)                => None
        case TypeInformation("Boolean", _, _, _, _, _, _, _)               => None
        case TypeInformation("VLong", _, _, _, _, _, _, _)                 =>
          // VLong travels as a plain JSON number through its v field.
          Some(("VLong", "implicit val encodeVLong: Encoder[VLong] = Encoder[Long].contramap(_.v)",
            "implicit val decoderVLong: io.circe.Decoder[VLong] = io.circe.Decoder[Long].map(VLong(_))"))
        case TypeInformation("String", _, count, _, _, _, _, _)            =>
          Some((s"String$count", s"implicit val encodeString$count: Encoder[String$count] = Encoder[String].contramap(_.str)",
            s"implicit val decoderString$count: io.circe.Decoder[String$count] = io.circe.Decoder[String].map(String$count)"))
        case TypeInformation("ByteString", _, _, _, _, _, _, _)            =>
          // ByteString is carried as a base64 string
          Some(("ByteString", "implicit val encodeByteString: Encoder[ByteString] = Encoder[String].contramap(_.toBase64)",
            "implicit val decoderByteString: io.circe.Decoder[ByteString] = io.circe.Decoder[String].map(_.decodeBase64)"))
        case TypeInformation("List", subType, _, _, _, _, _, _)            =>
          // Lists, Arrays (373) and Options (377) use their element's codec.
          encoderFor(subType, currentPackageName, externals)
        case TypeInformation("Array", subType, _, _, _, _, _, _)           =>
          encoderFor(subType, currentPackageName, externals)
        // Enums travel as their Int id and are rebuilt by applying the enum to it.
        case TypeInformation(enumName, _, _, _, _: List[EnumElement], _, _, _) =>
          Some((enumName, s"implicit val encode$enumName: Encoder[$enumName.Value] = Encoder[Int].contramap(_.id)",
            s"implicit val decoder$enumName: io.circe.Decoder[$enumName.Value] = io.circe.Decoder[Int].map($enumName(_))"))
        case TypeInformation("Option", subType, _, _, _, _, _, _) => encoderFor(subType, currentPackageName, externals)
        case ti =>
          if (ti.isPureCustomType) {
            val ct = ti.customTypeRef.get
            encoderForCustomType(currentPackageName, externals, ct)
          } else {
            // Any type that is not primitive, enum, collection, Option or pure custom aborts
            // generation.
            throw new RuntimeException(s"Unknown type case:${ti.typeName}")
          }
      }

    def encoderForCustomType(currentPackageName: String, externals: List[ProtocolDefinitions], ct: CustomType): Option[(String, String, String)] = {
      if (ct.isTimestamp) {
        Some(("Timestamp", "implicit val encodeTimestamp: Encoder[Timestamp] = Encoder[String].contramap(_.toString)",
          "implicit val decoderTimestamp: io.circe.Decoder[Timestamp] = io.circe.Decoder[String].map(Timestamp.parseTimestamp(_))"))
      } else if (ct.isDispatchType) {
        // Dispatch types from another package are referred to by their full package name. They
        // need no generated codec, so both expressions are empty.
        Some(((if (ct.packageName != currentPackageName) ct.packageName + "." else "") + ct.name, "", ""))
      } else if (hasExtraEncDec(ct, externals)) {
        Some(((if (ct.packageName != currentPackageName) ct.packageName + "." else "") + ct.name, "",
          s"implicit val decode${ct.name}: io.circe.Decoder[${ct.name}] = io.circe.Decoder[${ct.name}]"))
      } else {
        None
      }
    }

    /**
     * Returns the circe Json constructor for a dispatch index of this type, for example Long gives
     * fromLong(v). Non-primitive index types give an empty string.
     */
    def dispatchIndexFor(typeInformation: TypeInformation, v: String): String = {
      typeInformation match {
        case TypeInformation("Byte", _, _, _, _, _, _, _)    => s"fromInt($v)"
        case TypeInformation("Short", _, _, _, _, _, _, _)   => s"fromInt($v)"
        case TypeInformation("Int", _, _, _, _, _, _, _)     => s"fromInt($v)"
        case TypeInformation("Long", _, _, _, _, _, _, _)    => s"fromLong($v)"
        case TypeInformation("Float", _, _, _, _, _, _, _)   => s"fromFloatOrString($v)"
        case TypeInformation("Double", _, _, _, _, _, _, _)  => s"fromDoubleOrString($v)"
        case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"fromBoolean($v)"
        case TypeInformation("VLong", _, _, _, _, _, _, _)   => ""
        case TypeInformation("String", _, _, _, _, _, _, _)  => ""
        case TypeInformation("List", _, _, _, _, _, _, _)    => ""
        case TypeInformation("Array", _, _, _, _, _, _, _)   => ""
        case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) => ""
        case ti if ti.isPureCustomType                       => ""
        case x                                               => throw new RuntimeException(s"Unknown type case:${x}")
      }
    }

    /**
     * This is true when at least one parameter type, looked up from the type's own package, yields
     * a codec.
     */
    def hasExtraEncDec(customType: CustomType, externals: List[ProtocolDefinitions]) = {
      // if nested structure has external types, we need to create individual encoders
      customType.allParameterTypeSet.flatMap(p => {
        encoderFor(p, customType.packageName, externals)
      }).nonEmpty
    }

  }

}
