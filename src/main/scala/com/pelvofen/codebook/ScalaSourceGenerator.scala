/*
 * Turns parsed protocol definitions into Scala source text and writes it to files. The public
 * generateSource(targetBaseDir, ...) merges options per package, then writes a protocol file and a
 * ProtocolDecoder file for each definitions set, plus server handler and test-client files when
 * asked. The Writer-based generateSource fills the protocol file in a fixed order: header,
 * package, imports, constants, StringN classes, list and array helpers, enums, bit fields, custom
 * types, dispatch decoders, protocol headers, protocols, and a command-name table. Most private
 * methods are string builders that pattern-match on TypeInformation, and the binary pairs
 * _serializerFor and _constructorFor must agree on layout, endianness (the ES option) and
 * option-flag bits. The options travel as an implicit ScalaSourceGeneratorOptions.
 */
package com.pelvofen.codebook

import java.io.{File, FileWriter, Writer}

import com.pelvofen.codebook.Record.RECORD_SPANNER
import NameUtil._
import scala.annotation.tailrec

// Writes the generated Scala sources (headers, constants, bit fields, protocols, decoders, command tables,
// server and client code) and generates the files for a set of definitions.

final class ScalaSourceGenerator extends SourceGenerator {
  import ListWriter.ListWriter

  /**
   * Also the key used to pick this language's code fragments out of customType.codeFragments, so
   * only fragments registered under "scala" get copied into generated classes.
   */
  override def languageName: String = "scala"

  /**
   * Shared by the protocol file, the API handler traits, ServerPort, UserServiceActor and the test
   * client, so every generated file starts with the same package line and a blank line.
   */
  private def _outputPackage(writer: Writer, packageName: String): Unit = {
    writer.write(s"package $packageName\n\n")
  }

  /**
   * These aliases are what _J relies on: once useJavaTypeInCollection is set, generated element
   * types read JavaInt, JavaLong and so on, and they only compile because of this import block.
   * Spanner records pull it in as well, for asJava and ArrayList.
   */
  private def _altJavaTypes: List[String] = List(
    "import java.lang.{Boolean=>JavaBoolean,Byte => JavaByte,Short => JavaShort,Integer => JavaInt,Long => JavaLong,Float => JavaFloat,Double => JavaDouble}",
    "import java.util.{ArrayList,List=>JavaList}",
    "import scala.jdk.CollectionConverters._")

  /**
   * Chooses the root package for ByteString and actor imports in generated code. With usePekko
   * set, "import akka.util.ByteString" becomes "import org.apache.pekko.util.ByteString".
   */
  private def akkaOrPekko(scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) = if (scalaSourceGeneratorOptions.usePekko) "org.apache.pekko" else "akka"

  /**
   * Collects every import line into one list and joins it with newlines. Each group is added only
   * when an option or a record kind found in the definitions calls for it, so a file with no
   * MongoDB, Spanner or circe records imports none of those libraries.
   */
  private def _outputImports(writer: Writer, definitions: ProtocolDefinitions)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    // Record kinds are checked once up front, because the Mongo and Spanner flags each gate more
    // than one import group further down.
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
          "import com.google.cloud.ByteArray") else Nil) ++
        (if (Record.checkUseCirceRecord(definitions)) List(
          "import io.circe._",
          "import io.circe.generic.auto._",
          "import io.circe.syntax._",
          "import io.circe.parser._",
          "import io.circe.Json._") else Nil) ++
        (if (useSpannerRecord) List(
          "import codebook.runtime.spanner_extension._",
          "import codebook.runtime.spanner_extension.TimestampHelper._",
          "import codebook.runtime.spanner_extension.MutationHelper._",
          "import codebook.runtime.util.NameUtil._",
          "import codebook.runtime.util.ByteStringHelper._",
          "import scala.util.Using",
          "import scala.concurrent.{ExecutionContext, Future}") else Nil) ++
        List("", "import scala.util.{Try, Success, Failure, Random}", "")).mkString("\n"))
  }

  /**
   * Groups imported names by package, so each external package gets a single import line. A
   * dispatch type brings its DispatchDecoder along. For example, dispatch type A and plain type B
   * from package p end up as "import p.{ A,ADispatchDecoder,B }".
   */
  private def _outputExternalImports(writer: Writer, customTypes: Iterable[CustomType], enumTypes: Iterable[TypeInformation]): Unit = {
    var packages = Map[String, List[String]]()
    // Each pair is (external package descriptor, type name). Custom types with no external package
    // add nothing.
    for (p <- customTypes.flatMap(t => t.externalPackageType.map(p => (p, t.name)))) {
      packages.get(p._1.packageName) match {
        // Dispatch types also import their DispatchDecoder, since decoding calls it by that name.
        case Some(l) => packages += (p._1.packageName -> ((if (p._1.isDispatchType) List(p._2, p._2 + "DispatchDecoder") else List(p._2)) ++ l))
        case None    => packages += (p._1.packageName -> (if (p._1.isDispatchType) List(p._2, p._2 + "DispatchDecoder") else List(p._2)))
      }
    }
    // Enums tied to an external custom type go through the same map under their own type name, so
    // they share one import line with the other names from that package.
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
    // A package with a single name gets a plain import. Otherwise the names are sorted and placed
    // in braces, which keeps their order stable even though the map's package order is not.
    for (e <- packages) {
      if (e._2.length == 1) {
        writer.write(s"import ${e._1}.${e._2.head}\n")
      } else {
        writer.write(s"import ${e._1}.{ ${e._2.sorted.mkString(",")} }\n")
      }
    }
    // Written even when the map is empty, so the next section always starts after a blank line.
    writer.write("\n")
  }

  /**
   * Uses the defaults of _flatTypeName: enums as Name.Value and primitives outside a collection,
   * so Java boxing never applies here.
   */
  private def _scalaType(info: TypeInformation)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    _flatTypeName(info)
  }

  private def _J(name: String, inACollection: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    // The Java prefix matches the aliases imported in the file header, for example Int inside a
    // List becomes JavaInt. Outside collections the Scala primitive is kept.
    if (scalaSourceGeneratorOptions.useJavaTypeInCollection && inACollection) "Java" + name else name
  }

  /**
   * Maps a type description to its Scala type text. A String with count n becomes the generated
   * class String<n>, for example String32. Lists and Arrays pass inACollection to their element,
   * so Java boxing applies only inside collections, while Option does not. Setting enumExpansion
   * to false yields the bare enum object name, and helper objects are named with it. Example:
   * List[Int] with useJavaList and useJavaTypeInCollection gives "JavaList[JavaInt]".
   */
  private def _flatTypeName(info: TypeInformation, enumExpansion: Boolean = true, inACollection: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = info match {
    case TypeInformation("Byte", _, _, _, _, _, _, _)                           => _J("Byte", inACollection)
    case TypeInformation("Short", _, _, _, _, _, _, _)                          => _J("Short", inACollection)
    case TypeInformation("Int", _, _, _, _, _, _, _)                            => _J("Int", inACollection)
    case TypeInformation("Long", _, _, _, _, _, _, _)                           => _J("Long", inACollection)
    case TypeInformation("Float", _, _, _, _, _, _, _)                          => _J("Float", inACollection)
    case TypeInformation("Double", _, _, _, _, _, _, _)                         => _J("Double", inACollection)
    case TypeInformation("Boolean", _, _, _, _, _, _, _)                        => _J("Boolean", inACollection)
    case TypeInformation("String", _, _, _, _, _, _, _)                         => s"String${info.count}"
    // The List prefix and the element boxing are controlled separately: useJavaList gives
    // JavaList[Int], and adding useJavaTypeInCollection gives JavaList[JavaInt].
    case TypeInformation("List", subType, _, _, _, _, _, _)                     => (if (scalaSourceGeneratorOptions.useJavaList) "Java" else "") + s"List[${_flatTypeName(subType, inACollection = true)}]"
    // The declared count is kept only as a trailing comment in the type, because a Scala Array
    // type has no length. ArrayHelper.encode and decode receive the count separately.
    case TypeInformation("Array", subType, count, _, _, _, _, _)                => s"Array[${_flatTypeName(subType, inACollection = true)}]/* $count */"
    case TypeInformation("Option", subType, _, _, _, _, _, _)                   => s"Option[${_flatTypeName(subType)}]"
    // A List in the fifth field marks an enum. With expansion the type is Color.Value, and without
    // it the name is Color, as used in ColorListHelper.
    case TypeInformation(name, _, _, _, _: List[EnumElement], _, _, _)          => if (enumExpansion) s"$name.Value" else s"$name"
    // Everything else, such as custom types, VLong and ByteString, is used by its declared name as
    // it stands.
    case _                                                                      => info.typeName
  }

  /**
   * Produces the source text of a constructor parameter's default. Numeric literals get the suffix
   * their type needs ("5L", "1.5f"). Strings are wrapped in their StringN class, Lists start
   * empty, Options start as None, and Arrays hold n copies of the element default, so Array[Int]
   * with count 3 gives "Array.fill(3)(<int default>)". A custom type with no customTypeRef gets
   * "null".
   */
  private def generateParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)          => defaultValue.byteValue.toString
      case TypeInformation("Short", _, _, _, _, _, _, _)         => defaultValue.shortValue.toString
      case TypeInformation("Int", _, _, _, _, _, _, _)           => defaultValue.intValue.toString
      case TypeInformation("Long", _, _, _, _, _, _, _)          => s"${defaultValue.longValue}L"
      case TypeInformation("Float", _, _, _, _, _, _, _)         => s"${defaultValue.floatValue}f"
      case TypeInformation("Double", _, _, _, _, _, _, _)        => defaultValue.doubleValue.toString
      case TypeInformation("Boolean", _, _, _, _, _, _, _)       => defaultValue.booleanValue.toString
      case TypeInformation("String", _, count, _, _, _, _, _)    => s"""String$count("${defaultValue.stringValue}")"""
      case TypeInformation("VLong", _, _, _, _, _, _, _)         => s"VLong(${defaultValue.longValue}L)"
      case TypeInformation("List", st, _, _, _, _, _, _)         => if (scalaSourceGeneratorOptions.useJavaList) s"new ArrayList[${_flatTypeName(st, inACollection = true)}]()" else "Nil"
      case TypeInformation("Array", st, n, _, _, _, _, _)        => s"Array.fill($n)(${generateParamDefaultValueString(st, defaultValue)})"
      case TypeInformation("Option", _, _, _, _, _, _, _)        => s"None"
      // The default enum value is the element that defaultValue resolves to among the declared
      // elements, written as Name.Element.
      case TypeInformation(name, _, _, _, ev: List[EnumElement], _, _, _)  =>
        if (ev.nonEmpty) s"$name.${defaultValue.enumElementValue(ev).name}"
        else {
          // An enum with no elements is reported on stderr and gets an empty string rather than an
          // exception, so generation carries on.
          System.err.println(s"Empty enum elements found: $name")
          System.err.println(s"  ${typeInformation.customTypeRef}")
          s""
        }
      // A dispatch base uses Name.default, which generateDispatchDefault writes into the
      // companion. Timestamps use the current time. Any other record uses its no-argument
      // constructor, which exists because every generated parameter has a default.
      case ti =>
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

  /**
   * Builds the value expressions for randomInstance. The generated code has "rand" in scope (a new
   * Random). Byte and Short draw over their full unsigned range and then narrow, so every bit
   * pattern can occur. Strings have exactly count characters, Lists have 0 to 9 elements, and an
   * Option is Some about half the time.
   */
  private def generateRandomParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)         => "rand.nextInt(256).toByte"
      case TypeInformation("Short", _, _, _, _, _, _, _)        => "rand.nextInt(65536).toShort"
      case TypeInformation("Int", _, _, _, _, _, _, _)          => "rand.nextInt()"
      case TypeInformation("Long", _, _, _, _, _, _, _)         => "rand.nextLong()"
      case TypeInformation("Float", _, _, _, _, _, _, _)        => "rand.nextFloat()"
      case TypeInformation("Double", _, _, _, _, _, _, _)       => "rand.nextDouble()"
      case TypeInformation("Boolean", _, _, _, _, _, _, _)      => "rand.nextBoolean()"
      case TypeInformation("String", _, count, _, _, _, _, _)   => s"""String$count(rand.nextString($count))"""
      case TypeInformation("VLong", _, _, _, _, _, _, _)        => s"VLong(rand.nextLong())"
      // The element generator recurses on subType. With useJavaList the Scala list is converted
      // through asJava, which the CollectionConverters import in the header supplies.
      case TypeInformation("List", _, _, _, _, _, _, _)         => s"List.fill(rand.nextInt(10))(${generateRandomParamDefaultValueString(typeInformation.subType, defaultValue)})" + (if (scalaSourceGeneratorOptions.useJavaList) ".asJava" else "")
      case TypeInformation("Array", st, n, _, _, _, _, _)       => s"Array.fill($n)(${generateRandomParamDefaultValueString(st, defaultValue)})"
      case TypeInformation("Option", st, _, _, _, _, _, _)      => s"(if (rand.nextBoolean()) Some(${generateRandomParamDefaultValueString(st, defaultValue)}) else None)"
      case TypeInformation(name, _, _, _, ev: List[EnumElement], _, _, _) =>
        if (ev.nonEmpty)
          // Draws one of the declared raw values, not an index, and passes it to the Enumeration
          // apply. For elements valued 1, 5 and 9 the result is
          // "Name(Array(1,5,9).apply(rand.nextInt(3)))".
          s"""$name(Array(${ev.map(_.value.integerValue.toString).mkString(",")}).apply(rand.nextInt(${ev.size})))"""
        else {
          System.err.println(s"Empty enum elements found: $name")
          System.err.println(s"  ${typeInformation.customTypeRef}")
          s""
        }
      // Custom types that are neither Timestamp nor ObjectId recurse into their own
      // randomInstance. A missing customTypeRef gives "null".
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

  /**
   * Every parameter gets a default, NoneParamDefaultValue when none is declared. That is what
   * makes "new Name()" in default values and "Try(new Name())" in the BSON decoders valid in the
   * generated code.
   */
  private def _outputParamDefaultValue(param: Param)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    s" = ${generateParamDefaultValueString(param.typeInfo, defaultValue)}"
  }

  /**
   * The same as _outputParamDefaultValue, but with a random value expression. Used for named
   * arguments inside randomInstance.
   */
  private def outputParamRandomValue(param: Param)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    s" = ${generateRandomParamDefaultValueString(param.typeInfo, defaultValue)}"
  }

  /**
   * Plain parameters come first and val parameters second, joined by commas with no spaces. For
   * instance a plain a:Int and a val b:Int give "a:Int = …,val b:Int = …". Non-final classes use
   * this so that parent parameters stay constructor arguments while their own become fields.
   */
  private def _outputParams(params: List[Param], paramsWithVal: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (params.map(p => s"${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}") ++
      paramsWithVal.map(p => s"val ${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}")).mkString(",")
  }

  /**
   * Overriding vals come before plain params, which is the reverse of _outputParams.
   */
  private def _outputParamsWithOverride(paramsWithOverride: List[Param], params: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (paramsWithOverride.map(p => s"override val ${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}") ++
      params.map(p => s"${p.name}:${_scalaType(p.typeInfo)}${_outputParamDefaultValue(p)}")).mkString(",")
  }

  /**
   * Used to forward arguments by name, for example to a parent constructor or to "new
   * Response(...)". With prefix "x." the names a and b become "x.a,x.b".
   */
  private def _outputParamsWithoutType(params: List[Param], prefix: String = ""): String = {
    params.map(p => s"${prefix}${p.name}").mkString(",")
  }

  /**
   * Returns an expression that decodes one value from a ByteStringReader named "reader" in the
   * generated scope. For Options it also reads a "flags" byte array already in scope. With subType
   * set, it decodes the element type, which the list and array helpers need. With asBasicType set,
   * it unwraps StringN to .str and VLong to .v.
   */
  private def _constructorFor(param: TypeInformation, subType: Boolean = false, asBasicType: Boolean = false, optFlagIndex: Int = 0)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    (if (subType) param.subType else param) match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)    => s"reader.readByte"
      // The same ES option picks the reader method suffix here and the writer object in
      // _serializerFor. Decoder and encoder stay in step only if both read it. Byte takes no ES
      // because it is a single byte.
      case TypeInformation("Short", _, _, _, _, _, _, _)   => s"reader.readShort${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Int", _, _, _, _, _, _, _)     => s"reader.readInt${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Long", _, _, _, _, _, _, _)    => s"reader.readLong${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Float", _, _, _, _, _, _, _)   => s"reader.readFloat${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Double", _, _, _, _, _, _, _)  => s"reader.readDouble${scalaSourceGeneratorOptions.ES}"
      case TypeInformation("Boolean", st, _, _, _, _, _, _) =>
        // A Boolean is read through its subType and must carry a numeric one. Any non-zero value
        // reads back as true, matching the 1/0 written by _serializerFor.
        s"${_constructorFor(st)} != 0"
      // The String<n> constructor taking a reader applies the length limit n while decoding, as
      // the StringN class from _outputStringN shows.
      case TypeInformation("String", _, count, _, _, _, _, _) => s"new String$count(reader)${if (asBasicType) ".str" else ""}"
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        // Lists and Arrays delegate to the helper objects written by _outputListDecoders and
        // _outputArrayDecoders, named by the unexpanded element type, so these names must match
        // the helper naming exactly.
        s"${_flatTypeName(subType, enumExpansion = false)}ListHelper.decode(reader)"
      case TypeInformation("Array", subType, count, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ArrayHelper.decode(reader,$count)"
      // An enum reads its index type and passes the number to the Enumeration apply. With a Short
      // index this gives "Color(reader.readShort<ES>)".
      case TypeInformation(name, _, _, idx, _: List[_], _, _, _) => s"$name(${_constructorFor(idx, false)})"
      // A non-null sixth field selects the companion apply(reader) of the named type instead of
      // any primitive reader.
      case TypeInformation(name, _, _, _, _, eb, _, _) if eb != null => s"$name(reader)"
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        // Option presence comes from a bitset read ahead of the fields, not from the stream at
        // this point. Bit optFlagIndex sits in byte optFlagIndex / 8 at position optFlagIndex % 8,
        // so index 10 tests flags(1) with bitFlagForIndex(2). The encoder in _serializerFor writes
        // nothing for None, so these bits are the only record of presence.
        s"if ((flags(${optFlagIndex / 8}) & ${bitFlagForIndex(optFlagIndex % 8)}) != 0) Some(${_constructorFor(subType)}) else None"
      case TypeInformation("VLong", _, _, _, _, _, _, _)     => s"new VLong(reader)${if (asBasicType) ".v" else ""}"
      // The length prefix is a VLong, followed by exactly that many bytes. This mirrors the layout
      // written by _serializerFor.
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"reader.readBytes(new VLong(reader).v.toInt)"
      // Custom types follow customTypeRef. Dispatch bases go through their DispatchDecoder, which
      // reads the discriminator first. Special external types go through a Name + "Helper" object.
      // Other records use the companion apply(reader) from generateCustomTypeConstructor. A
      // missing reference gives an empty string.
      case ti =>
        ti.customTypeRef.map { ct =>
          if (ct.dispatchCases.isDefined)
            s"${ct.name}DispatchDecoder.decode(reader)"
          else if (ct.isDispatchType)
            s"${ct.name}DispatchDecoder.decode(reader)"
          else if (ct.isSpecialExternalType)
            s"${ti.typeName}Helper.${ti.typeName}(reader)"
          else
            s"${ti.typeName}(reader)"
        }.getOrElse("")

    }
  }

  /**
   * Returns an empty string for every type, so the mask slot in the enum case of _jsonEncoderFor
   * adds nothing to the generated expression.
   */
  private def _maskForType(info: TypeInformation): String = {
    ""
  }

  /**
   * The narrowing method for an enum index type. It converts Enumeration.id (an Int) to the width
   * the index type is serialized with, so the enum id is written at that width.
   */
  private def _sizeConversion(info: TypeInformation): String = {
    info match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => "toByte"
      case TypeInformation("Short", _, _, _, _, _, _, _) => "toShort"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => "toInt"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => "toLong"
      case TypeInformation(name, _, _, _, _, _, _, _)    => throw new RuntimeException(s"Not numeral type is used in enum size:$name")
    }
  }

  /**
   * Returns an expression that builds the ByteString for the value name + nameAdditional. Callers
   * join these expressions with " ++ ". Each primitive must mirror its counterpart in
   * _constructorFor, using the same ES-dependent encoder and the same width.
   */
  private def _serializerFor(param: TypeInformation, name: String, nameAdditional: String = "", asBasicType: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => s"byteToByteString($name$nameAdditional)"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.shortToByteString($name$nameAdditional)"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => s"${scalaSourceGeneratorOptions.ES}.intToByteString($name$nameAdditional)"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => s"${scalaSourceGeneratorOptions.ES}.longToByteString($name$nameAdditional)"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.floatToByteString($name$nameAdditional)"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"${scalaSourceGeneratorOptions.ES}.doubleToByteString($name$nameAdditional)"
      // A Boolean is written with its subType's encoder applied to 1 or 0, so its width on the
      // wire is the width of that subType, and the read side tests "!= 0". nameAdditional is not
      // passed through here.
      case TypeInformation("Boolean", subType, _, _, _, _, _, _) =>
        _serializerFor(subType, s"if ($name) 1 else 0")
      // With asBasicType the value is a plain Long written at fixed width, not as a VLong.
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        if (asBasicType) s"${scalaSourceGeneratorOptions.ES}.longToByteString($name$nameAdditional)"
        else s"$name$nameAdditional.toByteString"
      // With asBasicType the value is a raw String. It is wrapped in String<count> first, so the
      // count limit and the String<count> encoding apply.
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        if (asBasicType) s"new String$count($name$nameAdditional).toByteString"
        else s"$name$nameAdditional.toByteString"
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ListHelper.encode($name$nameAdditional)"
      case TypeInformation("Array", subType, count, _, _, _, _, _) =>
        s"${_flatTypeName(subType, enumExpansion = false)}ArrayHelper.encode($name$nameAdditional,$count)"
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong($name.length).toByteString ++ ${name}"
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        // Some(v) is encoded with the element serializer under the lambda name "p". Whether the
        // value is present is carried only by the flag bits.
        s"($name.map(p => ${_serializerFor(subType, "p")}).getOrElse(ByteString()))"
      // An enum is written as its id, narrowed to the index type and then encoded with that type's
      // serializer. A Short index gives "ES.shortToByteString(x.id.toShort)". A non-integral index
      // type throws in _sizeConversion while the code is being generated.
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) => _serializerFor(idx, s"$name$nameAdditional.id.${_sizeConversion(idx)}")
      // Records and VLongs encode themselves through toByteString.
      case _                                                  => s"$name.toByteString"
    }
  }

  /**
   * Produces a "key"->value pair for a MongoDB Document. Narrow numbers are widened to what BSON
   * stores: Byte and Short go to Int and Float goes to Double, and _documentDeserializerFor reads
   * them back with asInt32 or asDouble and narrows them again. The key is always the plain name,
   * while the value reads name + nameAdditional, so with ".get" an Option x gives "x"->x.get.
   */
  private def _documentSerializerFor(param: TypeInformation, name: String, nameAdditional: String = ""): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) =>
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
        // Collection contents are converted element by element. An Array becomes a List as well,
        // since the document builder is fed Scala collections here.
        s""""$name"->${_documentArrayElementSerializerFor(subType, s"$name$nameAdditional")}"""
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        s""""$name"->${_documentArrayElementSerializerFor(subType, s"$name$nameAdditional")}.toList"""
      // An enum is stored as its numeric id, and _documentDeserializerFor reads it back with
      // asInt32 and the Enumeration apply.
      case TypeInformation(_, _, _, _, _: List[_], _, _, _) =>
        s""""${name}"->$name$nameAdditional.id"""
      // An ObjectId is stored as is, so it stays a native BSON ObjectId rather than a nested
      // document.
      case ti if (ti.customTypeRef.exists(_.isObjectId)) =>
        s""""$name"->$name$nameAdditional"""
      case _ =>
        s""""$name"->$name$nameAdditional.toDocument"""
    }
  }

  /**
   * The element-level version of _documentSerializerFor. It maps over a collection and recurses
   * for nested collections, so List[Array[Short]] gives "xs.map(e => e.map(_.toInt).toList)".
   */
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
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        s"""$name.map(e => ${_documentArrayElementSerializerFor(subType, "e")})"""
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        s"""$name.map(e => ${_documentArrayElementSerializerFor(subType, "e")}.toList)"""
      case TypeInformation(_, _, _, _, _: List[_], _, _, _) =>
        s"""$name.map(_.id)"""
      case ti if (ti.customTypeRef.exists(_.isObjectId)) =>
        s"""$name"""
      case _ =>
        s"""$name.map(_.toDocument)"""
    }
  }

  /**
   * Every field decoder yields a Try, so the for-comprehensions in the generated BSON apply
   * methods stop at the first field that fails.
   */
  private def try_dec(s: String): String = s"Try($s)"

  /**
   * Works out which circe codec definitions a type needs beyond circe's own. encoderFor returns
   * (type name, encoder definition, decoder definition), or None for primitives circe already
   * handles. Collections and Options use their element's answer.
   */
  object CirceJson {
    // first is typeName, second is encoder expr, third is decoder expr
    def encoderFor(typeInformation: TypeInformation, currentPackageName: String, externals: List[ProtocolDefinitions]): Option[(String, String, String)] =
      typeInformation match {
        case TypeInformation("Byte", _, _, _, _, _, _, _)                  => None
        case TypeInformation("Short", _, _, _, _, _, _, _)                 => None
        case TypeInformation("Int", _, _, _, _, _, _, _)                   => None
        case TypeInformation("Long", _, _, _, _, _, _, _)                  => None
        case TypeInformation("Float", _, _, _, _, _, _, _)                 => None
        case TypeInformation("Double", _, _, _, _, _, _, _)                => None
        case TypeInformation("Boolean", _, _, _, _, _, _, _)               => None
        case TypeInformation("VLong", _, _, _, _, _, _, _)                 =>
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
          // Lists, Arrays and Options use their element's codec.
          encoderFor(subType, currentPackageName, externals)
        case TypeInformation("Array", subType, _, _, _, _, _, _)           =>
          encoderFor(subType, currentPackageName, externals)
        // Enums travel in JSON as their numeric id, so a JSON value 2 decodes to Name(2).
        case TypeInformation(enumName, _, _, _, _: List[EnumElement], _, _, _) =>
          Some((enumName, s"implicit val encode$enumName: Encoder[$enumName.Value] = Encoder[Int].contramap(_.id)",
            s"implicit val decoder$enumName: io.circe.Decoder[$enumName.Value] = io.circe.Decoder[Int].map($enumName(_))"))
        case TypeInformation("Option", subType, _, _, _, _, _, _) => encoderFor(subType, currentPackageName, externals)
        // Any other type must be a pure custom type. Anything else throws while the code is being
        // generated.
        case ti =>
          if (ti.isPureCustomType) {
            val ct = ti.customTypeRef.get
            encoderForCustomType(currentPackageName, externals, ct)
          } else {
            throw new RuntimeException(s"Unknown type case:${ti.typeName}")
          }
      }

    /**
     * Timestamps get string codecs. A dispatch base, or a record whose nested types need extra
     * codecs, yields a tuple with an empty encoder. generateCirceEncoderDecoder turns that empty
     * encoder into "import <type>.JsonEncDec._" rather than an inline codec. The type is prefixed
     * with its package when that differs from currentPackageName.
     */
    def encoderForCustomType(currentPackageName: String, externals: List[ProtocolDefinitions], ct: CustomType): Option[(String, String, String)] = {
      if (ct.isTimestamp) {
        Some(("Timestamp", "implicit val encodeTimestamp: Encoder[Timestamp] = Encoder[String].contramap(_.toString)",
          "implicit val decoderTimestamp: io.circe.Decoder[Timestamp] = io.circe.Decoder[String].map(Timestamp.parseTimestamp(_))"))
      } else if (ct.isDispatchType) {
        Some(((if (ct.packageName != currentPackageName) ct.packageName + "." else "") + ct.name, "", ""))
      } else if (hasExtraEncDec(ct, externals)) {
        Some(((if (ct.packageName != currentPackageName) ct.packageName + "." else "") + ct.name, "",
          s"implicit val decode${ct.name}: io.circe.Decoder[${ct.name}] = io.circe.Decoder[${ct.name}]"))
      } else {
        None
      }
    }

    /**
     * Builds the circe Json value for a dispatch discriminator, using constructors brought in by
     * "import io.circe.Json._" in the header. A Short field "kind" gives "fromInt(x.kind)". Other
     * known type kinds give an empty string, and unknown ones throw while the code is being
     * generated.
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
     * True when any parameter type anywhere inside the type, per allParameterTypeSet, needs a
     * codec from encoderFor. Through encoderForCustomType this recurses into nested records, so
     * one VLong deep inside makes every enclosing record report true.
     */
    def hasExtraEncDec(customType: CustomType, externals: List[ProtocolDefinitions]) = {
      // if nested structure has external types, we need to create individual encoders
      customType.allParameterTypeSet.flatMap(p => {
        encoderFor(p, customType.packageName, externals)
      }).nonEmpty
    }

  }



  /**
   * Builds a Try-valued expression for one field. With isBson, param is a BsonValue that may be
   * null. Otherwise it is the Option[BsonValue] from a Scala Document, hence the map and .get
   * forms. toArray is a ".toList" or ".toArray" suffix for collections. decoder names a
   * constructor and says whether it returns a plain value (true) or a Try (false). For an Int
   * field n from a BsonDocument the result is Try(doc.get("n").asInt32().getValue).
   */
  private def generateDocumentDeserializer(isBson: Boolean, insideOption : Boolean, param:String,
                                         getter : String, toArray: Option[String] = None,
                                         decoder: Option[(String,Boolean)] = None
                                        ) : String = {
    // g unwraps the Option of a Scala Document field that is not optional, and p wraps a
    // possibly-null BsonValue in Option for optional BSON fields.
    val g = if (!insideOption) ".get" else ""
    val p = if (isBson && insideOption) s"Option(${param})" else param
    // tg appends .get after a constructor that returns a Try, so the surrounding map sees the
    // plain value. With no decoder it is empty.
    val tg = decoder.map(d => if(d._2) "" else ".get").getOrElse("")
    (isBson, insideOption, toArray, decoder) match {
      case (true,  false, None, None) => try_dec(s"${param}.${getter}")
      case (false, false, None, None) => try_dec(s"${param}.map(_.${getter}).get")
      // For an optional BSON field, a missing key comes back as null and becomes None through
      // Option(...). This matches toMongoDocument, which leaves absent options out of the
      // document.
      case (true,  true,  None, None) => try_dec(s"Option(${param}).map(_.${getter})")
      case (false, true,  None, None) => try_dec(s"${param}.map(p => p.${getter})")
      case (true,  false, Some(t), None) => try_dec(s"${param}.asArray.asScala.map(_.${getter})${t}")
      case (false, false, Some(t), None) => try_dec(s"${param}.map(_.asArray.asScala.map(_.${getter})${t})${g}")
      case (true,  true,  Some(t), None) => try_dec(s"Option(${param}).map(_.asArray.asScala.map(_.${getter})${t})")
      case (false, true,  Some(t), None) => try_dec(s"${param}.map(_.asArray.asScala.map(_.${getter})${t})")
      case (true,  false, None, Some((ct,true))) => try_dec(s"${ct}(${param}.${getter})")
      case (false, false, None, Some((ct,true))) => try_dec(s"${ct}(${param}.get.${getter})")
      case (true,  true,  None, Some((ct,true))) => try_dec(s"Option(${param}).map(p => ${ct}(p.${getter}))")
      case (false, true,  None, Some((ct,true))) => try_dec(s"${param}.map(p => ${ct}(p.${getter}))")
      case (true,  false, Some(t), Some((ct,true))) => try_dec(s"${param}.asArray.asScala.map(p => ${ct}(p.${getter}))${t}")
      case (false, false, Some(t), Some((ct,true))) => try_dec(s"${param}.map(_.asArray.asScala.map(p => ${ct}(p.${getter}))${t})${g}")
      case (_, true,      Some(t), Some((ct,true))) => try_dec(s"${p}.map(_.asArray.asScala.map(p => ${ct}(p.${getter}))${t})")
      // Not wrapped in Try, because the nested apply(BsonDocument) already returns a Try.
      case (true,  false, None, Some((ct,false))) => s"${ct}(${param}.${getter})"
      case (false, false, None, Some((ct,false))) => try_dec(s"${ct}(${param}${g}.${getter})${tg}")
      // A nested optional record that fails to decode becomes None through toOption, rather than
      // failing the whole record.
      case (_, true,      None, Some((ct,false))) => try_dec(s"${p}.flatMap(p => ${ct}(p.${getter}).toOption)")
      case (true,  false, Some(t), Some((ct,false))) => try_dec(s"${param}.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t}")
      case (false, false, Some(t), Some((ct,false))) => try_dec(s"${param}.map(_.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t})${g}")
      case (_, true,      Some(t), Some((ct,false))) => try_dec(s"${p}.map(_.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t})")
      // Any remaining combination of flags throws while the code is being generated.
      case (b,o,a,t) => throw new RuntimeException(s"Unknown document decoder type(${b}, ${o}, ${a}, ${t})")
    }
  }

  @tailrec
  private def _documentDeserializerFor(param: TypeInformation, name: String, isBsonDocument : Boolean = true, insideOption : Boolean = false, toArray: Option[String] = None): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt32().getValue.toByte", toArray, None)
      case TypeInformation("Short", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt32().getValue.toShort", toArray, None)
      case TypeInformation("Int", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt32().getValue", toArray, None)
      case TypeInformation("Long", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt64().getValue", toArray, None)
      case TypeInformation("Float", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asDouble().getValue.toFloat", toArray, None)
      case TypeInformation("Double", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asDouble().getValue", toArray, None)
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asBoolean().getValue", toArray, None)
      case TypeInformation("VLong", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt64().getValue", toArray, Some(("VLong",true)))
      case t@TypeInformation("String", _, _, _, _, _, _, _) => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asString().getValue", toArray, Some(("String"+t.count,true)))
      case TypeInformation("List", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, insideOption, Some(".toList"))
      case TypeInformation("Array", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, insideOption, Some(".toArray"))
      // An enum is read as an int32 and passed to the Enumeration apply, mirroring the id written
      // by _documentSerializerFor.
      case TypeInformation(_, _, _, _, enumElements, _, _, _) if enumElements != null => generateDocumentDeserializer(isBsonDocument, insideOption, name, "asInt32().getValue", toArray, Some((param.typeName,true)))
      case TypeInformation("Option", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, true, toArray)
      // A dispatch base decodes its sub-document through its DispatchDecoder, and an ObjectId is
      // read raw. Any other record uses the companion apply on the sub-document, which returns a
      // Try, hence the false flag.
      case t =>
        t.customTypeRef.map { ct =>
          if(ct.isDispatchType) {
            generateDocumentDeserializer(isBsonDocument, insideOption, name, "asDocument", toArray, Some((s"${ct.name}DispatchDecoder.decode",false)))
          } else if(ct.isObjectId) {
            generateDocumentDeserializer(isBsonDocument, insideOption, name, "asObjectId().getValue", toArray, None)
          } else {
            generateDocumentDeserializer(isBsonDocument, insideOption, name, "asDocument", toArray, Some((t.typeName,false)))
          }
        }.getOrElse("")
    }
  }

  /**
   * Produces lift-json JValue expressions. Integral numbers become JInt through BigInt, Lists and
   * Arrays go through their helper's jsonEncode, and other records call their toJValue. The
   * self-call for enums is the only recursion and sits in tail position.
   */
  @tailrec
  private def _jsonEncoderFor(param: TypeInformation, name: String, f: Boolean = true)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"JInt(BigInt(${name}.toInt))"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"JInt(BigInt(${name}.toInt))"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"JInt(BigInt(${name}))"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"JInt(BigInt(${name}))"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"JFloat(${name})"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"JDouble(${name})"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"JBool(${name})"
      case TypeInformation("String", _, _, _, _, _, _, _) => s"JString(${name}.str)"
      case TypeInformation("List", subType, _, _, _, _, _, _) => s"JArray(${_flatTypeName(subType)}ListHelper.jsonEncode(${name}))"
      case t@TypeInformation("Array", subType, _, _, _, _, _, _) => s"JArray(${_flatTypeName(subType)}ArrayHelper.jsonEncode(${name},${t.count}))"
      // An enum is encoded as its numeric id, using the encoder of its index type.
      case t@TypeInformation(_, _, _, _, enumElements, _, _, _) if enumElements != null => _jsonEncoderFor(t.indexType, s"(${name}.id ${_maskForType(t.indexType)})", false)
      case t => s"${name}.toJValue"
    }
  }

  /**
   * Decodes one element from a JValue named jv inside the helpers' fromJValue. VLong, StringN and
   * enum elements are rebuilt through their constructors. Anything else falls back to extract,
   * which uses the implicit DefaultFormats each helper declares.
   */
  private def _individualJsonDecoderFor(info: TypeInformation, jv: String): String = {
    info match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"${jv}.getByte"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"${jv}.getShort"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"${jv}.getInt"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"${jv}.getLong"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"${jv}.getFloat"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"${jv}.getDouble"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"${jv}.getBoolean"
      case t@TypeInformation("VLong", _, _, _, _, _, _, _) => s"VLong(${jv}.getLong)"
      case t@TypeInformation("String", _, _, _, _, _, _, _) => s"String${t.count}.fromJValue(${jv})"
      case t@TypeInformation(_, _, _, _, enumElements, _, _, _) if enumElements != null => s"${t.typeName}(${jv}.getInt)"
      case _ => s"${jv}.extract[${info.typeName}]"
    }
  }

  /**
   * Builds the constructor arguments in parameter order. A parameter skipped at decoding, or a
   * protocol parameter already read into a local val by the caller (when options exist), is passed
   * by name. idx counts only Option parameters, so the nth Option tests flag bit n. With (a:Int,
   * b:Option, c:Option), b tests bit 0 (0x80 of flags(0)) and c tests bit 1 (0x40).
   */
  private def _constructors(hasOption:Boolean, params:List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) : List[String] = {
    var idx = 0
    params.map { p => if(p.ignoreAtDecoding || (hasOption && p.isCodebookProtocolParam)) {
      p.name
    } else {
      val r = _constructorFor(p.typeInfo, optFlagIndex = idx)
      // Option parameters skipped at decoding do not advance idx. The bit numbering must match
      // allOptionParametersGroupedBy8 on the encoding side, where each group of eight fills one
      // byte starting at 0x80.
      if (p.isOptionType) idx += 1
      r
    } }
  }

  /**
   * One encoding expression per parameter. The caller joins them with ++ in parameter order, which
   * is the order the decoder reads them.
   */
  private def _paramSerialize(params: List[Param], nameAdditional: String = "", asBasicType: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    params.map { p => _serializerFor(p.typeInfo, p.name, nameAdditional, asBasicType) }

  /**
   * Builds lift-json JField pairs, one per parameter, named by the parameter and encoded by
   * _jsonEncoderFor.
   */
  private def _paramJsonSerialize(params: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    params.map { p => s"JField(" + '\"' + s"${p.name}" + '\"' + s",${_jsonEncoderFor(p.typeInfo, p.name)})" }

  /**
   * Builds the body of the s-interpolated toString. Plain parameters appear as $name, and a name
   * beginning with an underscore uses the braced form. A List xs of Int renders as
   * "${xs.map(_.toString).mkString("List[Int](", ",", ")") }", so the value 1,2 prints as
   * List[Int](1,2). Arrays use ", " between elements.
   */
  private def parametersToString(params:List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    params.map { param =>
      param.typeInfo match {
        case TypeInformation("List", param_type, _, _, _, _, _, _) =>
          "${" + param.name + (if (scalaSourceGeneratorOptions.useJavaList) ".asScala" else "") + ".map(_.toString).mkString(" + '\"' + s"List[${param_type.typeName}](" + '\"' + ", " + '\"' + "," + '\"' + ", " + '\"' + ")" + '\"' + ") }"
        case TypeInformation("Array", param_type, _, _, _, _, _, _) =>
          "${" + param.name + ".map(_.toString).mkString(" + '\"' + s"Array[${param_type.typeName}](" + '\"' + ", " + '\"' + ", " + '\"' + ", " + '\"' + ")" + '\"' + ") }"
        case _ => if (param.name.startsWith("_")) "${"+param.name+"}" else "$" + param.name
       }
    }.mkString(", ")
  }

  /**
   * Writes one ListHelper object per distinct List type. The wire layout is a VLong count followed
   * by the elements, and a null list is encoded as count 0. The object is named after the
   * unexpanded element type, for example ColorListHelper or String32ListHelper, because
   * _constructorFor and _serializerFor call it by that name.
   */
  private def _outputListDecoders(writer: Writer, params:Set[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = writer.write(
    params.filter("List" == _.typeName).map { p =>
        val subType = p.subType
        // The boxed element type used in signatures, for example JavaInt when
        // useJavaTypeInCollection is set. It also decides whether the JSON helpers work on boxed
        // elements.
        val javaType = _flatTypeName(p.subType, inACollection = true)
        if(scalaSourceGeneratorOptions.useJavaList) { // Decoders for Java List
          s"""
           |/**
           |  * ${_flatTypeName(subType,false)} list serializing/deserializing class
           |  */
           |object ${_flatTypeName(subType,false)}ListHelper {
           |  def decode(reader:ByteStringReader):JavaList[${_flatTypeName(p.subType, inACollection = true)}] = {
           |    val count = VLong(reader).v.toInt
           |    val list = new ArrayList[${javaType}]
           |    (0 until count).foreach(_ => list.add(${_constructorFor(p, subType = true)}))
           |    list
           |  }
           |  def encode(list:JavaList[${javaType}]):ByteString = {
           |    if (list == null) {
           |      VLong(0).toByteString
           |    } else {
           |      val count = list.size
           |      var bytes = VLong(count.toLong).toByteString
           |      (0 until count).foreach(i=>bytes ++= ${_serializerFor(subType, "list.get(i)")})
           |      bytes
           |    }
           |  }
           |  ${if(scalaSourceGeneratorOptions.withJsonSerializer) {s"""|  implicit val formats = DefaultFormats
             |  def jsonEncode(list:JavaList[${javaType}]):List[JValue] = {
             |    list.asScala.map(e=>${_jsonEncoderFor(subType, "e", false)}).toList
             |  }
             |  def fromJValue(arr:JArray):JavaList[${javaType}] = {
             |    val list = new ArrayList[${javaType}]
             |    arr.arr.foreach(e=>list.add(${_individualJsonDecoderFor(subType, "e")}))
             |    list
             |  }""".stripMargin} else ""}
           |}
         |""".stripMargin
        } else { // Decoders for Scala List
          // The Scala variant decodes by mapping over 0 until count and folds the encoded elements
          // onto the count prefix. The explicit map type arguments are added only when elements
          // are boxed Java types.
          s"""
           |/**
           |  * ${_flatTypeName(subType,false)} list serializing/deserializing class
           |  */
           |object ${_flatTypeName(subType,false)}ListHelper {
           |  def decode(reader:ByteStringReader):List[${javaType}] = {
           |    val count = VLong(reader).v.toInt
           |    (0 until count).map${if(scalaSourceGeneratorOptions.useJavaTypeInCollection) s"[${javaType},Traversable[${javaType}]]" else ""}(_ => ${_constructorFor(p, subType = true)}).toList
           |  }
           |  def encode(list:List[${_flatTypeName(p.subType, inACollection = true)}]):ByteString = {
           |    if (list == null) {
           |      VLong(0).toByteString
           |    } else {
           |      val count = list.length
           |      list.foldLeft(VLong(count.toLong).toByteString)((b,e) => b ++ ${_serializerFor(subType, "e")})
           |    }
           |  }
           |  ${if(scalaSourceGeneratorOptions.withJsonSerializer) {s"""|  implicit val formats = DefaultFormats
             |  def jsonEncode(list:List[${javaType}]):List[JValue] =
             |    list.map(e=>${_jsonEncoderFor(subType, "e", false)})
             |  def fromJValue(arr:JArray):List[${javaType}] =
             |    arr.arr.map${if(scalaSourceGeneratorOptions.useJavaTypeInCollection) s"[${javaType},List[${javaType}]]" else ""}(e=>${_individualJsonDecoderFor(subType, "e")})""".stripMargin} else ""}
           |}
         |""".stripMargin
        }

    }.mkString("\n")
  )

  /**
   * Writes one ArrayHelper per Array type. The count decides the layout. A positive count is a
   * fixed length with no prefix, and a longer array is cut while a shorter one throws. Zero writes
   * a VLong length prefix of any size. A negative count writes a prefix capped at -count, so count
   * -4 with 6 elements writes 4 and the first 4 elements, and decoding takes min(prefix, 4).
   */
  private def _outputArrayDecoders(writer: Writer, params:Set[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit =
    writer.write(
    params.filter("Array" == _.typeName).map { p =>
        val subType = p.subType
        // The unboxed element type. It is used only in the JSON helpers when elements are not
        // boxed.
        val planeType = _scalaType(subType)
        val javaType = _flatTypeName(p.subType, inACollection = true)
        s"""
           |/**
           |  * ${_flatTypeName(subType,false)} array serializing/deserializing class
           |  */
           |object ${_flatTypeName(subType,false)}ArrayHelper {
           |  def decode(reader:ByteStringReader,count:Int):Array[${javaType}] = {
           |    val length = if (count <= 0) {
           |      val l = VLong(reader).v.toInt
           |      if (count == 0) l else math.min(l, -count)
           |    } else {
           |      count
           |    }
           |    (0 until length).map${if(scalaSourceGeneratorOptions.useJavaTypeInCollection) s"[${javaType},Traversable[${javaType}]]" else ""}(_ => ${_constructorFor(p, subType = true)}).toArray
           |  }
           |  def encode(arr:Array[${_flatTypeName(p.subType, inACollection = true)}],count:Int):ByteString = {
           |    val (bytes:ByteString, length:Int) = if (count > 0) {
           |      (ByteString(), count)
           |    } else {
           |      val length = if (count == 0) arr.length else math.min(arr.length, -count.toLong)
           |      (VLong(length).toByteString, length.toInt)
           |    }
           |    (arr.length match {
           |      case _ if count == 0 =>
           |        arr
           |      case l if l == length =>
           |        arr
           |      case l if l > length =>
           |        arr.slice(0,length)
           |      case _ =>
           |        throw new RuntimeException("Array size too short")
           |    }).foldLeft(bytes)((b,e) => b ++ ${_serializerFor(subType, "e")})
           |  }
           |  ${if(scalaSourceGeneratorOptions.withJsonSerializer) {
                  if(scalaSourceGeneratorOptions.useJavaTypeInCollection) {
                    s"""|  implicit val formats = DefaultFormats
                        |  def jsonEncode(arr:Array[${javaType}]):Array[JValue] =
                        |    arr.map(e=>${_jsonEncoderFor(subType, "e", false)}).toArray
                        |  def fromJValue(arr:JArray):Array[${javaType}] =
                        |    arr.arr.map[${javaType},Iterable[${javaType}]](e=>${_individualJsonDecoderFor(subType, "e")}).toArray""".stripMargin
                  } else {
                    s"""|  implicit val formats = DefaultFormats
                        |  def jsonEncode(arr:Array[${planeType}]):Array[JValue] =
                        |    arr.map(e=>${_jsonEncoderFor(subType, "e", false)}).toArray
                        |  def fromJValue(arr:JArray):Array[${planeType}] =
                        |    arr.arr.map(e=>${_individualJsonDecoderFor(subType, "e")}).toArray""".stripMargin}
                } else ""}
           |}
           |""".stripMargin

    }.mkString("\n")
  )

  /**
   * Writes a Scala Enumeration with a type alias, one Value(raw value) per element, and an
   * implicit conversion to the index type. Color with a Short index and element Red = 1 gives "val
   * Red = Value(1)" and "implicit def toShort(v :Color):Short = v.id.toShort". Writing a List
   * through writer.write relies on the imported ListWriter conversion.
   */
  private def _outputEnumType(writer: Writer, enumType: TypeInformation): Unit = {
    val enumName = enumType.typeName
    val indexType = enumType.indexType.typeName
    writer.write(List("/**",
      s"  * An enumeration of ${enumName}",
      "  */",
      s"object ${enumName} extends Enumeration {",
      s"\ttype ${enumName} = Value",
      s"\t${enumType.enumElements.map(e => s"val ${e.name} = Value(${e.value})").mkString("\n  ")}",
      s"\timplicit def to${indexType}(v :${enumName}):${indexType} = v.id.to${indexType}",
      "}",
      ""
    ))
  }

  /**
   * Enums tied to an external custom type are skipped, since _outputExternalImports imports them.
   * Enums with no customTypeRef are written, because forall is true on None.
   */
  private def _outputEnumTypes(writer: Writer, enumTypes:Set[TypeInformation]): Unit = {
    enumTypes.filter(_.customTypeRef.forall(!_.isExternal)).foreach(e=>{
      _outputEnumType(writer, e)
    })
  }

  /**
   * Array fields compare with sameElements, because == on a Scala Array compares references.
   * Options recurse with "a" and "b" and no prefix, so Option[Array[Int]] v gives "((v.isEmpty &&
   * other.v.isEmpty) || v.exists(a => other.v.exists(b => a.sameElements(b))))".
   */
  private def _createComparisonFor(info: TypeInformation, name: String, name2: String, other:String="other."): String = info match {
    case TypeInformation("Array", _, _, _, _, _, _, _) =>
      s"${name}.sameElements(${other}${name2})"
    case TypeInformation("Option", subType, _, _, _, _, _, _) =>
      s"((${name}.isEmpty && ${other}${name2}.isEmpty) || ${name}.exists(a => ${other}${name2}.exists(b => ${_createComparisonFor(subType,"a","b","")})))"
    case _ =>
      s"${name} == ${other}${name2}"
  }

  /**
   * With no parent a type extends ByteStringSerializable. With a parent it extends Parent(parent
   * argument names), plus "with NextState[<state enum>.Value]" when the type can extend the next
   * state, for example "extends Base(a,b) with NextState[S.Value]". NextState is added only when a
   * parent exists.
   */
  private def _customTypeExtends(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    customType.parent.map { _ => List(
      customType.parent.map { p => s"${p.name}(${_outputParamsWithoutType(p.allParameters)})" },
      (if (customType.isNextStateExtendable) Some(s"NextState[${customType.definitions.flatMap(_.stateEnumType.map(_.typeName)).getOrElse("")}.Value]") else None)
    ).flatten.mkString("extends "," with ","")
    }.getOrElse("extends ByteStringSerializable")
  }

  /**
   * A dispatch base gets no constructor parameters. Its discriminator instead becomes an abstract
   * def from generateCustomTypeDispatcher, which each subtype overrides with its case key.
   */
  private def _suppressParamIfDispatch(customType: CustomType): List[Param] = customType.dispatchCases.map {_ => Nil}.getOrElse(customType.types)

  /**
   * A final class is a case class, so its own parameters are already vals and the parent ones
   * become override vals. A non-final class takes parent values as plain arguments and declares
   * its own as vals.
   */
  private def _customTypeParameters(customType: CustomType, isFinal: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    val parentParameters = customType.parentParameters
    (if (isFinal) _outputParamsWithOverride(parentParameters, _suppressParamIfDispatch(customType)) else _outputParams(parentParameters, _suppressParamIfDispatch(customType)))
  }

  /**
   * Final types become case classes. In a plain protocol, non-dispatch intermediate types have no
   * modifier so they can be instantiated. Everything else is abstract.
   */
  private def _customTypeModifier(customType: CustomType, isFinal: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) : String =
    if (isFinal) {
      "case"
    } else if (scalaSourceGeneratorOptions.isPlainProtocol && !customType.isDispatchType) {
      ""
    } else {
      "abstract"
    }

  /**
   * A dispatch base declares its first parameter as an abstract def. A subtype of a dispatch base
   * overrides it with the key whose case names this subtype. For base Shape with kind:Short and
   * case 1 -> Circle, Circle gets "override def kind:Short = 1". A subtype missing from the
   * parent's cases throws while the code is being generated.
   */
  private def generateCustomTypeDispatcher(customType: CustomType): List[String] = {
    customType.dispatchCases match {
      case Some(_) =>
        val param = customType.types.head
        List(s"\tdef ${param.name}:${param.typeInfo.typeName}")
      case None =>
        customType.parent.flatMap { parent =>
          parent.dispatchCases.map { cases =>
            val param = parent.types.head
            List(s"override def ${param.name}:${param.typeInfo.typeName} = " + cases.find(_._2.name == customType.name).map(_._1).getOrElse(throw new RuntimeException("")))
          }
        }.getOrElse(Nil)
    }
  }

  /**
   * The declared description wins. Otherwise the title is "<Name> class", with " Dispatcher Base"
   * added for dispatch bases.
   */
  private def _customTypeTitle(customType: CustomType): String =
    customType.description.getOrElse(s"${customType.name}${if (customType.dispatchCases.isEmpty) "" else " Dispatcher Base"} class")

  /**
   * Types with an error response take timestamp and resultStatus before the reader. The response
   * decoder reads both from the stream to choose between the error type and the normal type, then
   * hands them in here. With types: "timestamp:Long, resultStatus:Short, ".
   */
  private def responseDecodingParams(customType: CustomType, withType:Boolean) = if (customType.hasErrorResponse) "timestamp" + (if(withType) ":Long" else "") + ", resultStatus" + (if(withType) ":Short" else "") + ", " else ""

  /**
   * Writes the companion apply(reader) for non-dispatch types. When Option parameters exist, the
   * decodable protocol parameters are read first into local vals, then optionFlagSize flag bytes,
   * and then the constructor arguments, which Scala evaluates left to right. This matches the
   * encoder, which writes the flags before the non-protocol parameters.
   */
  private def generateCustomTypeConstructor(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] = {
    if (customType.isDispatchType) Nil else
      s"\tdef apply(${responseDecodingParams(customType, true)}reader:ByteStringReader):${customType.name} = {" ::
      (if (customType.hasOptionParameter) customType.allDecodableProtocolParameters.map { p => s"\t\tval ${p.name} = ${_constructorFor(p.typeInfo)}"} else Nil) ++
      (List(
        if (customType.hasOptionParameter) s"\t\tval flags = reader.readBytes(${customType.optionFlagSize})" else "",
        s"\t\tnew ${customType.name}(${_constructors(customType.hasOptionParameter, customType.allParameters).mkString(",")})",
        "\t}")
      )
  }

  /**
   * For a dispatch base the generated code draws nextInt over the number of cases, narrows it to
   * Short and matches it against the case keys. Otherwise it builds the type with named arguments
   * from random values of its own parameters.
   */
  private def generateCustomTypeRandomConstructor(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    List(s"\tdef randomInstance():${customType.name} = {") ++
    (if(customType.isDispatchType) {
        List(s"\t\t(new Random).nextInt(${customType.dispatchCases.get.size}).toShort match {") ++
          customType.dispatchCases.get.map {
            case (k,v) => s"\t\t\tcase ${k} => ${v.name}.randomInstance()"
          } ++ List("\t\t}")
    } else List(
      "\t\tval rand = new Random",
      s"\t\t${customType.name}(",
      s"${customType.types.map(p=>s"\t\t\t${p.name}${outputParamRandomValue(p)}").mkString(",\n")}",
      "\t\t)"
    )) ++ List("\t}")



  /**
   * A circe record whose nested types need extra codecs imports its own JsonEncDec, plus the
   * JsonEncDec of each directly used record that needs one. That import is qualified by the
   * external package when one is set. distinct removes repeats when several parameters share a
   * record type.
   */
  private def generateCustomTypeCirceImplicitImport(customType:CustomType,externals:List[ProtocolDefinitions]):List[String] = {
    if (Record.isCirceRecord(customType) && CirceJson.hasExtraEncDec(customType,externals)) {
      s"\timport ${customType.name}.JsonEncDec._" :: customType.types.filter(!_.isSpecialExternalType).flatMap(_.typeInfo.customTypeRef.flatMap(ct =>
        if(CirceJson.hasExtraEncDec(ct,externals))
          Some(s"\timport ${ct.externalPackage.map(pkg => s"$pkg.").getOrElse("")}${ct.name}.JsonEncDec._")
        else None
      )).distinct
    }
    else Nil
  }
  /**
   * Mongo records import ObjectIdHelper in both the class and the companion, since both may handle
   * ObjectId values.
   */
  private def _recordHelper(customType:CustomType):List[String] = {
    if(Record.isMongoRecord(customType))
      "	import codebook.runtime.mongodb_extension.ObjectIdHelper._" :: Nil
    else Nil
  }
  /**
   * The table name comes from the record's Spanner table setting. The generated getBy statements
   * and the insertSql and updateSql methods refer to it.
   */
  private def generateSpannerTableName(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType)) {
      val tableName = customType.tableNameFor(RECORD_SPANNER)
      s"""	def spannerTableName:String = "$tableName"""" :: Nil
    }
    else Nil
  }
  /**
   * Spanner records' companions and dispatch decoders get this import. _outputDispatchDecoder
   * keeps only its first line.
   */
  private def generateSpannerHelperImport(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType)) {
      """	import codebook.runtime.spanner_extension.ResultSetHelper._
""" :: Nil
    }
    else Nil
  }
  /**
   * Qualifies the parameter by the object name the companion's validate method receives. Parameter
   * age on object user is validated through "user.age".
   */
  private def parameterValidatorFor(objName:String,param:Param):Option[String] = {
    val paramName = param.name
    val paramFullName = s"$objName.$paramName"
    val typeInformation = param.typeInfo
    val defaultValue = param.defaultValue
    val hasValidationValue = param.hasValidationValue
    validatorFor(paramName,paramFullName,typeInformation,defaultValue,hasValidationValue)
  }
  /**
   * Builds a validation expression only when there is something to check. A numeric type needs a
   * range in its default value, which gives for example IntParameterRange("age", 0, 120,
   * user.age).validate. Lists and Arrays flatMap the element check over "v", and Options map over
   * "p" and give Nil when empty. A custom type delegates to Name.validate when it carries
   * validation values.
   */
  private def validatorFor(paramName:String,paramFullName:String,typeInformation:TypeInformation,defaultValue:Option[ParamDefaultValue],hasValidationValue:Boolean):Option[String] =
    typeInformation match {
      case TypeInformation("Byte",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.byteRange
        } yield s"""ByteParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("Short",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.shortRange
        } yield s"""ShortParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("Int",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.intRange
        } yield s"""IntParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("Long",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.longRange
        } yield s"""LongParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("Float",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.floatRange
        } yield s"""FloatParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("Double",_,_,_,_,_,_,_) =>
        for {
          v <- defaultValue
          r <- v.doubleRange
        } yield s"""DoubleParameterRange("$paramName", ${r.min}, ${r.max}, $paramFullName).validate"""
      case TypeInformation("List",sub,_,_,_,_,_,_) =>
        validatorFor(paramName,"v",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.flatMap(v => $v)""")
      case TypeInformation("Array",sub,_,_,_,_,_,_) =>
        validatorFor(paramName,"v",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.toList.flatMap(v => $v)""")
      case TypeInformation("Option",sub,_,_,_,_,_,_) =>
        validatorFor(paramName,"p",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.map(p => $v).getOrElse(Nil)""")
      case TypeInformation(name,_,_,_,_,_,_,_) if typeInformation.isPureCustomType =>
        if(hasValidationValue)
          Some(s"""$name.validate($paramFullName)""")
        else
          None
      case _ => None
    }

  /**
   * Writes the companion validate(obj), which lists one result list per checked parameter and
   * flattens them. The argument name is the type name uncapitalized, so User takes "user",
   * matching the qualifier used by parameterValidatorFor.
   */
  private def generateCustomTypeParameterValidator(customType:CustomType):List[String] = {
    if(customType.hasValidationValue) {
      val objName = customType.name.uncapitalize
        s"	def validate($objName:${customType.name}):List[ParameterRange] = " ::
        "		List(" ::
        customType.types.filter(_.hasValidationValue).flatMap(parameterValidatorFor(objName,_)).map("			" + _ + ",") :::
        "		).flatten" :: Nil
    }
    else Nil
  }

  /**
   * Encodes every own parameter as a JSON field of the same name through its implicit circe
   * encoder.
   */
  private def generateCirceCustomTypeEncoder(customType:CustomType):List[String] = {
      s"implicit val encoder${customType.name}: Encoder[${customType.name}] = Encoder.instance(" ::
      s"	x=>" ::
      s"		Json.obj(" ::
      customType.types.map(p => s"""			"${p.name}" -> x.${p.name}.asJson,""") :::
      s"		))" :: Nil
  }
  /**
   * Reads every own field with downField(name).as[type] in a for-comprehension, so the first
   * missing or mistyped field fails the whole decode.
   */
  private def generateCirceCustomTypeDecoder(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
      s"implicit val decoder${customType.name}: io.circe.Decoder[${customType.name}] = (c: HCursor) =>" ::
      s"	for {" ::
      customType.types.map(p => s"""		${p.name} <- c.downField("${p.name}").as[${_scalaType(p.typeInfo)}]""") :::
      s"	} yield ${customType.name}(${customType.types.map(_.name).mkString(" ,")})" :: Nil
  }
  /**
   * Spanner and circe records get a JsonEncDec object only when a direct parameter needs a codec.
   * Tuples from all nested types that have an empty encoder turn into imports of the referenced
   * type's JsonEncDec. Tuples with encoder text supply both lines inside the object, followed by
   * the record's own encoder and decoder and "import JsonEncDec._".
   */
  private def generateCirceEncoderDecoder(customType:CustomType,externals:List[ProtocolDefinitions],spannerParams:List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(Record.isSpannerRecord(customType) || Record.isCirceRecord(customType)) {
      // Resolve extra import
      val dset = customType.allParameterTypeSet.flatMap { p => CirceJson.encoderFor(p, customType.packageName, externals) }
      val pset = customType.types.flatMap { p => CirceJson.encoderFor(p.typeInfo, customType.packageName, externals) }.toSet
      if(pset.nonEmpty)
        (
          dset.flatMap { p => if(p._2.isEmpty) Some(s"import ${p._1}.JsonEncDec._") else None }.mkString("	","\n	","\n\n") +
            (pset.flatMap { p => if(p._2.nonEmpty) p._2 :: p._3:: Nil else Nil }.toList ++
            generateCirceCustomTypeEncoder(customType) ++
            generateCirceCustomTypeDecoder(customType)
            ).mkString("	object JsonEncDec {\n		","\n		","\n	}\n	import JsonEncDec._\n\n")
          ) ::
          Nil
      else
        Nil
    }
    else Nil
  }

  /**
   * Flag bits are numbered from the most significant bit: index 0 is 0x80 and index 7 is 0x01.
   * Callers pass index % 8 or a position within a group of eight. Anything outside 0 to 7 throws.
   */
  private def bitFlagForIndex(idx:Int):String = {
    idx match {
      case 0 => "0x80"
      case 1 => "0x40"
      case 2 => "0x20"
      case 3 => "0x10"
      case 4 => "0x08"
      case 5 => "0x04"
      case 6 => "0x02"
      case 7 => "0x01"
      case _ => throw new IndexOutOfBoundsException
    }
  }
  /**
   * Each group of up to eight Option parameters becomes one byte that starts at 0 and has a bit
   * set for every present value. With group (a, b), a = Some and b = None, the byte is 0x80. The
   * bytes form one ByteString in group order, which the decoder reads as flags(0), flags(1) and so
   * on.
   */
  private def generateOptionFlags(params:List[List[Param]]):String = {
    if(params.nonEmpty) {
      params.map { group =>
        var idx = 0
        group.map { p =>
          val r = s".when(${p.name}.nonEmpty).ifTrue(_ | ${bitFlagForIndex(idx)})"
          idx += 1
          r
        }.mkString("			(0","\n			",").toByte")
      }.mkString("ByteString(Array(\n",",\n","))")
    }
    else
      ""
  }
  /**
   * Writes toByteString. A type with a parent overrides it and prefixes super.toByteString. With
   * Option parameters, the flag bytes come first, then every non-protocol parameter. Otherwise
   * only the type's own parameters follow the parent's bytes. A type with no parameters either
   * inherits the parent's encoder or, at the root, returns an empty ByteString.
   */
  private def generateCustomTypeByteStringEncoder(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] = {
    import StringListChainer._

    if(customType.types.nonEmpty) {
      if(customType.hasOptionParameter)
      customType.parent.map(x => "	override ").getOrElse("	") + "def toByteString:ByteString = " + customType.parent.map(x => "super.toByteString ++").getOrElse("") ::
        // Option parameters must be placed at the front
        (
          Nil
            .appendIf(customType.hasOptionParameter, generateOptionFlags(customType.allOptionParametersGroupedBy8)) ++
          _paramSerialize(customType.allNonProtocolParameters)
          ).mkString("		"," ++\n		","\n") ::
        Nil
      else
      customType.parent.map(x => "	override ").getOrElse("	") + "def toByteString:ByteString = " + customType.parent.map(x => "super.toByteString ++").getOrElse("") + "\n"+
        _paramSerialize(customType.types).mkString("		"," ++\n		","\n") ::
        Nil
    }
    else if(customType.parent.nonEmpty)
      Nil
    else
      "	" + "override def toByteString:ByteString = ByteString.empty" :: Nil
  }

  /**
   * Only final types get lift-json output, through Extraction.decompose of the whole object.
   */
  private def generateCustomTypeJsonSerializer(isFinal:Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(isFinal && scalaSourceGeneratorOptions.withJsonSerializer)
      "	implicit val formats = DefaultFormats" ::
      "	def toJValue = Extraction.decompose(this)" ::
      "" :: Nil
    else
      Nil
  }
  /**
   * Every companion gets fromJValue when JSON output is on, extracting the full type with
   * DefaultFormats.
   */
  private def generateCustomTypeJsonDeserializer(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(scalaSourceGeneratorOptions.withJsonSerializer)
      "implicit val formats = DefaultFormats" ::
      s"	def fromJValue(obj:JObject) =" ::
      s"		obj.extract[${customType.name}]" ::
      "" :: Nil
    else
      Nil
  }
  /**
   * Needs a circe Encoder in scope, hence the JsonEncDec imports. A plain record gets a concrete
   * method, a dispatch base only declares it, and a dispatched subtype overrides it.
   */
  private def generateToJsonString(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType) || Record.isCirceRecord(customType)) {
      if(!customType.isDispatchType && !customType.isDispatchedType)
        "	def toJsonString:String = this.asJson.noSpaces.toString" :: Nil
      else if(customType.isDispatchType)
        "	def toJsonString:String" :: Nil
      else
        "	override def toJsonString:String = this.asJson.noSpaces.toString" :: Nil
    }
    else
      Nil
  }
  /**
   * Any parse or decoding error becomes None, so callers cannot tell which field failed.
   */
  private def generateFromJsonString(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType) || Record.isCirceRecord(customType)) {
      s"	def decodeJson(json:String):Option[${customType.name}] =" ::
      s"		decode[${customType.name}](json) match {" ::
      s"			case Right(r) => Some(r)" ::
      s"			case Left(_) => None" ::
      s"		}" ::
      s"" :: Nil
    }
    else
      Nil
  }
  private def toMongoDocument(customType:CustomType):List[String]= {
    if(Record.isMongoRecord(customType)) {
      (s"""|\t${customType.parent.map(x => "override ").getOrElse("")}def toDocument:Document = (${customType.parent.map(x => "super.toDocument ++ ").getOrElse("")}Document(
        ${customType.withoutOptionParameters.map(p => _documentSerializerFor(p.typeInfo,p.name)).mkString(", ")}
      ))
      |""".stripMargin :: Nil) ++
      customType.optionParameters.map { p =>
        // For x:Option[Int] the line reads ".when(x.nonEmpty).ifTrue(_ ++ Document("x"->x.get))".
        // The subType is used, so the value is serialized as the unwrapped element.
        s"""\t\t.when(${p.name}.nonEmpty).ifTrue(_ ++ Document(""" + _documentSerializerFor(p.typeInfo.subType,p.name,".get") + "))"
      }
    }
    else
      Nil
  }
  /**
   * Defines an overloaded == that compares every own field and calls super.== first when a parent
   * exists. The equals override emitted right after delegates to it once the runtime class is
   * checked.
   */
  private def generateCustomTypeCompareEqual(customType:CustomType):List[String] = {
    if(customType.types.nonEmpty)
      s"""|  def ==(other:${customType.name}):Boolean =
          |    ${if(customType.parent.isEmpty) "" else "super.==(other) &&"} ${customType.types.map(p => _createComparisonFor(p.typeInfo,p.name,p.name)).mkString(" && ")}""".stripMargin ::
        Nil
    else
      Nil
  }
  /**
   * Only final types get toString, printed as Name(field values) through the interpolation built
   * by parametersToString over all parameters, the parent's included.
   */
  private def generateCustomTypeToString(customType:CustomType,isFinal:Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(isFinal) {
      s"	override def toString:String =" ::
      s"""		s"${customType.name}(${parametersToString(customType.allParameters)})"""" ::
      """""" :: Nil
    }
    else
      Nil
  }
  /**
   * Writes two apply overloads for Mongo records that are not dispatch bases, one for BsonDocument
   * and one for the driver's Scala Document, both returning Try. Each field's Try feeds a
   * for-comprehension, so the first failing field becomes the Failure. A type with no fields
   * returns Try(new Name()).
   */
  private def generateDecodeFromBSON(customType:CustomType):List[String] = {
    if(!customType.isDispatchType && Record.isMongoRecord(customType)) {
      (s"""
      |  def apply(doc:BsonDocument):Try[${customType.name}] =
      |""" + {
        if(customType.types.nonEmpty)
          (s"""
        |    for {
        |""" +
          customType.types.map(p => s"      ${p.name} <- " + _documentDeserializerFor(p.typeInfo, "doc.get(\"" + p.name + "\")")).mkString("\n") +
          s"""
        |    } yield {
        |      new ${customType.name}(${customType.types.map(_.name).mkString(", ")})
        |    }
      |""").stripMargin
        else
          s"""
        |    Try(new ${customType.name}())
      |""".stripMargin
      } + s"""
      |  def apply(doc:Document):Try[${customType.name}] =
      |""" + {
        if (customType.types.nonEmpty)
          (s"""
      |    for {
      |""" +
          customType.types.map(p => s"      ${p.name} <- " + _documentDeserializerFor(p.typeInfo, "doc.get(\"" + p.name + "\")", false)).mkString("\n") +
          s"""
      |    } yield {
      |      new ${customType.name}(${customType.types.map(_.name).mkString(", ")})
      |    }
      |""").stripMargin
        else
          s"""
      |    Try(new ${customType.name}())
      |""".stripMargin
      } + """
      |""").stripMargin ::
      Nil
    }
    else
      Nil
  }
  /**
   * Writes decodeResultSet, which reads fields from consecutive columns starting at columnOffset.
   * idx advances by the column count that Spanner.decoderFor reports, so if a takes 1 column and
   * nested b takes 3, then b starts at columnOffset + 1 and the next field at columnOffset + 4.
   * Any field decoding to None makes the whole result None.
   */
  private def generateCustomTypeResultSetDecoder(customType:CustomType,externals:List[ProtocolDefinitions]):List[String] = {
    if(!customType.isDispatchType && Record.isSpannerRecord(customType)) {
      if(customType.types.nonEmpty) {
        var idx = 0
        s"	def decodeResultSet(resultSet: ResultSet, columnOffset:Int = 0):Option[${customType.name}] =" ::
        s"		for {" ::
          customType.types.map { p =>
            s"			${p.name} <- " + {
              val (dec, n) = Spanner.decoderFor(p, s"columnOffset + $idx", "resultSet")
              idx += n
              dec
            }
          } :::
        s"		} yield {" ::
        s"			${customType.name}(${customType.types.map(_.name).mkString(", ")})" ::
        s"		}" ::
        s"" :: Nil
      }
      else {
        s"	def decodeResultSet(resultSet: ResultSet, columnOffset:Int = 0):Option[${customType.name}] = Some(${customType.name}())" :: Nil
      }
    }
    else
      Nil
  }
  /**
   * One column-name constant per flattened parameter, with the first letter capitalized as the
   * column name. user_id gives val user_id:String = "User_id".
   */
  private def generateCustomTypeSpannerColumnNames(params:List[Param]):String = {
    params.map { p => s"""val ${p.flatName}:String = "${p.flatName.capitalize}"""" }.mkString("	","\n	","\n")
  }
  /**
   * Generates code that yields a List of (column name, SQL literal) pairs. The name is parentName,
   * plus the object name when fromParent is true, plus the capitalized column name, and the whole
   * string is capitalized again. Age 42 with no parent gives ("Age", "42"). With innerArray set,
   * only the raw value text is returned, to be embedded inside an ARRAY literal.
   */
  private def generateCustomTypeSpannerColumnValueGetter(columnName:String, paramName:String, typeInformation: TypeInformation, innerArray:Boolean = false, stringEscape:Boolean = true, objectName:Option[String] = None):String = {
    val objectNameCode = objectName.map(on => s"""(if (fromParent) "$on" else "") +""").getOrElse("")
    def toList(s:String) =
      if(!innerArray)
        s"""List((parentName.getOrElse("") + $objectNameCode"${columnName.capitalize}").capitalize -> s\"\"\"$s\"\"\")"""
      else
        s
    // Wraps the value in triple quotes in the SQL text, so a string containing single or double
    // quotes still forms one literal.
    def str(s:String) = if(stringEscape) s"""\\"\\"\\"$s\\"\\"\\"""" else s
    def jsonStr(s:String) = if(stringEscape) s"JSON '$s'" else s
    // NULL for every column of an absent optional value
    def dispatchNull(optSubType:TypeInformation) = {
      optSubType.customTypeRef match {
        case Some(ct) if(optSubType.isPureCustomType && !ct.isSpecialExternalType) =>
          s"""val pn=parentName.getOrElse("") + "$objectNameCode${columnName.capitalize}";""" +
            s"""${ct.externalPackageType.map(_.packageName + ".").getOrElse("")}${ct.name}Columns.allColumns.map(cn => pn + cn -> "NULL")"""
        case _ => toList("NULL")
      }
    }

    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Short", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Int", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Long", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Float", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Double", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => toList("${"+ paramName + "}")
      case TypeInformation("VLong", _, _, _, _, _, _, _) => toList("${" + paramName + ".v}")
      case TypeInformation("String", _, _, _, _, _, _, _) => toList(str("${" + paramName + ".str}"))
      case TypeInformation("Array", _, _, _, _, _, _, _) =>
        // Element literals are built with innerArray set and joined into ARRAY<T>[a,b,c], where T
        // comes from Spanner.spannerAlterSubTypeFor. An Int list holding 1 and 2 gives
        // ARRAY<T>[1,2].
        toList("${" + paramName + ".map(e => s\"" + generateCustomTypeSpannerColumnValueGetter(columnName,"e",typeInformation.subType,innerArray = true,stringEscape = true,objectName) + "\").mkString(\"ARRAY<" + Spanner.spannerAlterSubTypeFor(typeInformation.subType) + ">[\",\",\",\"]\")}")
      case TypeInformation("List", _, _, _, _, _, _, _) =>
        toList("${" + paramName + ".map(e => s\"" + generateCustomTypeSpannerColumnValueGetter(columnName,"e",typeInformation.subType,innerArray = true,stringEscape = true,objectName) + "\").mkString(\"ARRAY<" + Spanner.spannerAlterSubTypeFor(typeInformation.subType) + ">[\",\",\",\"]\")}")
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
        toList("${"+ paramName + ".id}")
      case TypeInformation("Option", sub, _, _, _, _, _, _) =>
        // Some(v) renders v's own columns. None renders NULL through dispatchNull, so the set of
        // column names is the same either way.
        s"""$paramName.map(v => ${generateCustomTypeSpannerColumnValueGetter(columnName, "v", sub, stringEscape = true, objectName = objectName)}).getOrElse{${dispatchNull(sub)}}"""
      // A special external type is quoted as text. A record inside an array becomes a JSON literal
      // from toJsonString. Any other nested record supplies its own columns under an extended
      // parentName, and a dispatched subtype is called with fromParent = false so that its name is
      // not added twice.
      case _ if typeInformation.isPureCustomType =>
        if (typeInformation.customTypeRef.exists(_.isSpecialExternalType))
          toList("\"$" + paramName + "\"")
        else if (innerArray)
          toList(jsonStr("${" + paramName + ".toJsonString}"))
        else
          s"""$paramName.columnNamesAndValues(parentName = Some(parentName.getOrElse("") + $objectNameCode"${columnName.capitalize}")${if (typeInformation.customTypeRef.exists(_.isDispatchedType)) ", fromParent = false" else ""})"""
      case _ =>
        throw new RuntimeException("Unknown type case:" + typeInformation.typeName)
    }
  }
  /**
   * A plain record's columnNamesAndValues keeps only the columns switched on in the <Name>Columns
   * selection, and its default selects all of them. A dispatch base returns an empty list, and a
   * dispatched subtype builds its list from the parent's fields and then its own.
   */
  private def generateCustomTypeSpannerColumnNameAndValueList(customType:CustomType,params:List[Param]):List[String] = {
    if(Record.isSpannerRecord(customType)) {
      if (!customType.isDispatchType && !customType.isDispatchedType) {
        s"""	def columnNamesAndValues(columns:${customType.name}Columns = ${customType.name}Columns.all, parentName:Option[String] = None):List[(String,String)] = """ ::
        s"""		(List.empty[(String,String)]""" ::
          customType.types.map(p =>
            s"""			.when(columns.${p.name}).ifTrue(_ ++ """ +
              generateCustomTypeSpannerColumnValueGetter(p.name, p.name, p.typeInfo) +
              s""")""") :::
          s"""		)""" :: Nil
      }
      else {
        "	" + (if(customType.isDispatchedType) "override " else "") + s"def columnNamesAndValues(parentName:Option[String] = None, fromParent:Boolean = true):List[(String,String)] = " ::
        (if(customType.isDispatchType) {
          s"""		(List.empty[(String,String)])""" :: Nil
        }
        else {
          (s"""		List.empty[(String,String)]""" ::
            customType.parent.map { parent =>
              parent.types.map { p =>
                  // Parent fields appear only when fromParent is true, while the subtype's own
                  // fields are always added, prefixed with its name only when fromParent is true.
                  s"""			.when(fromParent).ifTrue(_ ++ """ +
                    generateCustomTypeSpannerColumnValueGetter(p.name, p.name, p.typeInfo) +
                    s""")"""
                  } ++
                customType.types.map { p =>
                  // Own fields pass the subtype name as objectName, so when fromParent is true a
                  // field x of subtype Circle becomes column CircleX.
                  s"""			.++(""" +
                    generateCustomTypeSpannerColumnValueGetter(p.name, p.name, p.typeInfo,objectName = Some(customType.name)) +
                    s""") /* ${customType.name} */"""
                }
            }.getOrElse(Nil)).mkString("\n") ::
          Nil
        })
      }
    }
    else
      Nil
  }
  /**
   * The full list of capitalized flattened column names. dispatchNull uses it to write NULL into
   * every column of an absent nested record.
   */
  private def generateCustomTypeSpannerAllColumnNames(params:List[Param]):String = {
    s"	val allColumns:List[String] = List(${params.map("\"" + _.flatName.capitalize + "\"").mkString(", ")})"
  }
  /**
   * One Boolean flag per own parameter selects columns. except clears the flags set in other, so
   * all.except(primaryKey) selects every non-key column, which is how updateSql separates SET
   * columns from WHERE columns.
   */
  private def generateCustomTypeSpannerColumns(customType:CustomType,spannerParams:List[Param]):String = {
    s"case class ${customType.name}Columns(${customType.types.map(p => s"${p.name}:Boolean").mkString(", ")}) {" ::
    s"	def except(other:${customType.name}Columns):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"${p.name} & !other.${p.name}").mkString(", ")})" ::
    s"}" :: Nil mkString "\n"
  }
  /**
   * Selects every column. It is the default selection for mutation, write, insertSql and
   * columnNamesAndValues.
   */
  private def generateCustomTypeSpannerColumnsAll(customType:CustomType,spannerParams:List[Param]):String = {
    s"	def all:${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"true").mkString(", ")})"
  }
  /**
   * Named flags default to false, so with_(id=true) selects only id. It underlies primaryKey and
   * the indexN selectors.
   */
  private def generateCustomTypeSpannerColumnsWith(customType:CustomType,spannerParams:List[Param]):String = {
    s"	def with_(${customType.types.map(p => s"${p.name}:Boolean = false").mkString(", ")}):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"${p.name}").mkString(", ")})"
  }
  /**
   * Inverts the named flags, so without(name=true) selects every column except name.
   */
  private def generateCustomTypeSpannerColumnsWithout(customType:CustomType,spannerParams:List[Param]):String = {
    s"	def without(${customType.types.map(p => s"${p.name}:Boolean = false").mkString(", ")}):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"!${p.name}").mkString(", ")})"
  }
  /**
   * primaryKey selects the primary-key columns and is written only when the type has any. index0
   * to index9 are each written when at least one column belongs to that index, whether unique,
   * plain or descending. Index numbers from 10 up get no selector.
   */
  private def generateCustomTypeSpannerColumnsKeys(customType:CustomType,spannerParams:List[Param]):String = {
    val pk = customType.types.filter(_.isPrimaryKey)
    (
      (if(pk.nonEmpty)
        s"	def primaryKey:${customType.name}Columns = with_(${pk.map(p => s"${p.name}=true").mkString(", ")})" :: "" :: Nil
      else
        Nil) ++
      (0 until 10).flatMap { i =>
        val idx = customType.types.filter(p => p.isUniqueIndex(i) || p.isIndex(i) || p.isDescendingIndex(i))
        if (idx.nonEmpty)
          s"	def index$i:${customType.name}Columns = with_(${idx.map(p => s"${p.name}=true").mkString(", ")})" :: "" :: Nil
        else Nil
      }
    ).mkString("\n")
  }

	/**
	  * rendering Spanner Mutation instances for the custom type
	  */
	private def generateCustomTypeSpannerMutation(customType:CustomType, spannerParams:List[Param]):List[String] = {
		// Plain Spanner records only. Each column whose flag is set in the selection is bound
		// through Spanner.scalaMutationEncoderFor, on a builder that defaults to
		// MutationHelper.Insert over all columns.
		if (Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			s"""	def mutation(builder:String => Mutation.WriteBuilder = MutationHelper.Insert, columns:${customType.name}Columns = ${customType.name}Columns.all):Mutation =""" ::
				s"""		builder("${customType.tableNameFor(RECORD_SPANNER)}")""" :: customType.types.map { p =>
					s"""			.when(columns.${p.name}).ifTrue(_.${Spanner.scalaMutationEncoderFor(p, "")})"""
				}.toList ::: List(
					"""		.build()""",
					""
				)
		} else Nil
	}

	private def generateCustomTypeSpannerWriter(customType:CustomType):List[String] = {
		// Runs the blocking dbClient.write of the single mutation inside a Future on the given
		// ExecutionContext. Success maps to true, and a write error becomes a failed Future.
		if ( Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			List(
				s"""	def write(dbClient:DatabaseClient, writeBuilder:String => Mutation.WriteBuilder = MutationHelper.Insert, columns:${customType.name}Columns = ${customType.name}Columns.all)(implicit ec:ExecutionContext):Future[Boolean] =""",
				"""		Future {""",
				"""			dbClient.write(""",
				"""				List(mutation(writeBuilder, columns)).asJava)""",
				"""		}.map(_ => true)""",
				""
			)
		} else Nil
	}

	/**
	 * One case per dispatch key, casting the value to its subtype and encoding it with that
	 * subtype's encoder. The cases sit inside the discriminator match of the dispatch JsonEncDec.
	 */
	private def generateCustomTypeDispatchJsonEncCase(customType:CustomType):String = {
		for {
			subs <- customType.dispatchCases
		} yield {
			subs.map { case (k,v) =>
				s"            case ${k} => x.asInstanceOf[${v.name}].asJson"
			}.mkString("\n")
		}
	}.getOrElse("")

	/**
	 * Chooses the subtype decoder by discriminator key. The generated match ends with a failing
	 * decoder for unknown keys.
	 */
	private def generateCustomTypeDispatchJsonDecCase(customType:CustomType):String = {
		for {
			subs <- customType.dispatchCases
		} yield {
			subs.map { case (k,v) =>
				s"        case ${k} => io.circe.Decoder[${v.name}]"
			}.mkString("\n")
		}
	}.getOrElse("")

	/**
	 * Imported wherever the generated code builds values with .when(cond).ifTrue(f) chains: option
	 * flag bytes and Spanner column and mutation builders.
	 */
	private def generateOptionDecodeHelperImport(customType:CustomType):List[String] = {
		if (customType.hasOptionParameter || Record.isSpannerRecord(customType)) {
			"\timport codebook.runtime.util.BooleanChainer._\n" :: Nil
		} else Nil
	}

	/**
	 * The command id is narrowed to Short, the same narrowing the decoder and the ProtocolNames
	 * table apply, so all three match on the same number.
	 */
	private def generateProtocolId(customType:CustomType):List[String] = {
		if (customType.isProtocolType) {
			s"""	override def cmdId:Short = ${customType.protocolId.toShort}""" :: Nil
		} else Nil
	}

	/**
	 * Applies only to request header types marked internal.
	 */
	private def generateInternalProtocol(customType:CustomType):List[String] = {
		if (customType.isProtocolRequestHeaderType && customType.isInternalProtocol) {
			"""	override def isInternal: Boolean = true""" :: Nil
		} else Nil
	}

	// set the default value of the 'resultStatus' parameter to the enum element of the given name
	private def setResultStatusDefaultValue(name:String, params:List[Param], enumElements:List[EnumElement]):List[Param] = {
		// When no element has the given name, the default becomes None, leaving resultStatus with
		// NoneParamDefaultValue.
		params.map { p =>
			if (p.name == "resultStatus") {
				val defaultValue = enumElements.find(_.name == name).map { e =>
					IntegerLiteralParamDefaultValue(e.value)
				}
				p.copy(defaultValue = defaultValue)
			} else p
		}
	}

	/**
	 * Renames resultStatus to the qualified element, for example Status.NotFound.
	 * _outputParamsWithoutType then passes that element as a constructor argument instead of a
	 * variable. With no status enum the parameters are returned unchanged.
	 */
	private def replaceParameter(params:List[Param], statusEnum:Option[TypeInformation], enumName:String):List[Param] = {
		statusEnum.map { e =>
			params.map { p =>
				if (p.name == "resultStatus") {
					p.copy(name = s"${e.typeName}.${enumName}")
				} else p
			}
		}.getOrElse(params)
	}

	/**
	 * Writes make<prefix>ErrorResponse. Its signature leaves out the first standard response
	 * parameter, and the constructor call passes every standard parameter by name, so the omitted
	 * one comes from the enclosing request. resultStatus defaults to the enum element called
	 * errorName.
	 */
	private def generateErrorResponse(errorResponseType:CustomType, errorName:String, errorResponsePrefix:String, resultStatusEnum:Option[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		List(
			s"""	def make${errorResponsePrefix}ErrorResponse(${_outputParams(setResultStatusDefaultValue(errorName, CustomType.responseType(false).types.drop(1) ++ errorResponseType.allParameters, resultStatusEnum.map(_.enumElements).getOrElse(Nil)), Nil)}):${errorResponseType.name} = """,
			s"""		new ${errorResponseType.name}(${_outputParamsWithoutType(CustomType.responseType(false).types ++ errorResponseType.allParameters)})"""
		)
	}

	/**
	 * One builder per replyable error. The Error suffix is added unless the name already ends with
	 * it, so "NotFound" gives makeNotFoundErrorResponse and "AuthError" gives
	 * makeAuthErrorResponse. The first two standard parameters are left out of the signature, and
	 * resultStatus is fixed to that enum element through replaceParameter.
	 */
	private def generateErrorResultStatusResponse(errorResponseType:CustomType, errorName:String, resultStatusEnum:Option[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		List(
			s"""	def make${errorName}${if (errorName.endsWith("Error")) "" else "Error"}Response(${_outputParams(CustomType.responseType(false).types.drop(2) ++ errorResponseType.allParameters, Nil)}):${errorResponseType.name} = """,
			s"""		new ${errorResponseType.name}(${_outputParamsWithoutType(replaceParameter(CustomType.responseType(false).types, resultStatusEnum, errorName) ++ errorResponseType.allParameters)})"""
		)
	}

	/**
	 * Request types only. makeResponse is written when a response type exists, and the general
	 * failure builder prefers the error response type, falling back to the normal response type.
	 * Each replyable error then gets its own builder, using the same preference.
	 */
	private def generateResponse(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		if (customType.isProtocolRequestType) {
			customType.responseType.map { rct =>
				List(
					s"""	def makeResponse(${_outputParams(CustomType.responseType(false).types.drop(1) ++ rct.allParameters, Nil)}):${rct.name} = """,
					s"""		new ${rct.name}(${_outputParamsWithoutType(CustomType.responseType(false).types ++ rct.allParameters)})""")
			}.getOrElse(Nil) ++ (customType.errorResponseType match {
				case Some(rct) =>
					generateErrorResponse(rct, "Failure", "", customType.resultStatusEnum)
				case None =>
					customType.responseType match {
						case Some(rct) =>
							generateErrorResponse(rct, "Failure", "", customType.resultStatusEnum)
						case None =>
							Nil
					}
			}) ++ customType.replyableErrors.flatMap { error =>
				(customType.errorResponseType match {
					case Some(rct) =>
						generateErrorResultStatusResponse(rct, error, customType.resultStatusEnum)
					case None =>
						customType.responseType match {
							case Some(rct) =>
								generateErrorResultStatusResponse(rct, error, customType.resultStatusEnum)
							case None =>
								Nil
						}
				})
			}
		} else Nil
	}

	/**
	 * Writes a getBy method for the primary key, if any, and one for each secondary index numbered
	 * 0 to 9 that has members.
	 */
	private def generateCustomTypeSpannerGetter(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		if (Record.isSpannerRecord(customType)) {
			(for {
				pks <- {
					val pks = customType.types.filter(_.isPrimaryKey)
					if (pks.nonEmpty) {
						Some(pks)
					} else None
				}
			} yield {
				generateCustomTypeSpannerIndexGetter(customType, pks)
			}).getOrElse(Nil) ++ (0 until 10).map { i =>
				(for {
					idxs <- {
						val idxs = customType.types.filter(p => p.isUniqueIndex(i) || p.isIndex(i) || p.isDescendingIndex(i))
						if (idxs.nonEmpty) {
							Some(idxs)
						} else None
					}
				} yield {
					generateCustomTypeSpannerIndexGetter(customType, idxs)
				}).getOrElse(Nil)
			}.toList.flatten
		} else Nil
	}

	/**
	 * getBy<Sfx>Statement selects rows whose key is IN the given values. A composite key compares
	 * tuples, as in (Id,Name) IN ((..),(..)), and its keys parameter is a List of tuples, for
	 * example getByIdAndName(keys:List[(Int, String32)]). getBy runs that statement in a
	 * single-use read-only transaction, closes the result through Using, and drops rows whose
	 * decodeResultSet gives None.
	 */
	private def generateCustomTypeSpannerIndexGetter(customType:CustomType, idxs:List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		// wraps the expression into an interpolated triple-quoted literal of the generated code
		def str(s:String):String = "s\"\"\"" + s + "\"\"\""
		val sfx = idxs.map(_.name.capitalize).mkString("And")
		List(
			s"""	def getBy${sfx}Statement(keys:List[${if (idxs.length == 1) _scalaType(idxs(0).typeInfo) else idxs.map(pk => _scalaType(pk.typeInfo)).mkString("(", ", ", ")")}]):Statement =""",
			s"""				Statement.of(s"SELECT * FROM $${${customType.name}.spannerTableName} WHERE ${if (idxs.length == 1) idxs.head.name.capitalize else idxs.map(_.name.capitalize).mkString("(", ",", ")")} IN $${keys.map(k =>${if (idxs.length == 1) str(Spanner.extractKeyValue("k", idxs(0).typeInfo)) else str((1 to idxs.size).map(i => Spanner.extractKeyValue(s"k._${i}", idxs(i-1).typeInfo)).mkString("(", ",", ")"))}).mkString("(",",",")")}")""",
			s"""	def getBy${sfx}(dbClient:DatabaseClient, keys:List[${if (idxs.length == 1) _scalaType(idxs(0).typeInfo) else idxs.map(pk => _scalaType(pk.typeInfo)).mkString("(", ", ", ")")}]):Future[List[${customType.name}]] =""",
			"""		Future.fromTry {""",
			"""			Using(dbClient.singleUseReadOnlyTransaction().executeQuery(""",
			s"""				getBy${sfx}Statement(keys)""",
			"""			)) {""",
			"""			res =>""",
			s"""				res.iterator.flatMap(""",
			s"""					r => ${customType.name}.decodeResultSet(r)""",
			"""				).toList""",
			"""			}""",
			"""		}""",
			""
		)
	}

	/**
	  * rendering methods for building Spanner INSERT/UPDATE statements
	  */
	private def generateCustomTypeSpannerWriteStatement(customType:CustomType):List[String] = {
		// insertSql lists the selected columns and their literal values. updateSql sets the
		// selected columns minus the key columns and matches each key column with "=" joined by
		// AND. Its keys default to the primary key only when the type has one, and must be passed
		// otherwise. Text passed as additional is appended at the end of the statement.
		if ( Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			val hasPk = customType.types.exists(_.isPrimaryKey)
			List(
				s"""	def insertSql(query:String = "INSERT", columns:${customType.name}Columns = ${customType.name}Columns.all, additional:String = ""):String = {""",
				"""		val cvs = columnNamesAndValues(columns = columns)""",
				"\t\ts\"\"\"$query INTO ${" + customType.name + ".spannerTableName} (${cvs.map(_._1).mkString(\",\")}) VALUES (${cvs.map(_._2).mkString(\",\")}) $additional\"\"\"",
				"""	}""",
				"",
				s"""	def updateSql(query:String = "UPDATE", keys:${customType.name}Columns ${if (hasPk) s"= ${customType.name}Columns.primaryKey" else ""}, columns:${customType.name}Columns = ${customType.name}Columns.all, additional:String = ""):String = {""",
				"""		val kvs = columnNamesAndValues(columns = keys)""",
				"""		val cvs = columnNamesAndValues(columns = columns.except(keys))""",
				"\t\ts\"\"\"$query ${" + customType.name + ".spannerTableName} SET ${cvs.map(cv=>s\"${cv._1}=${cv._2}\").mkString(\", \")} WHERE ${kvs.map(kv=>s\"${kv._1}=${kv._2}\").mkString(\" AND \")} $additional\"\"\"",
				"""	}""",
				""
			)
		} else Nil
	}

	/**
	  * rendering Circe Encoder/Decoder for Dispatch Type
	  */
	private def generateCustomTypeDispatchJsonEncDec(customType:CustomType):List[String] = {
		// For Spanner dispatch bases, the encoder writes the discriminator field and deep-merges
		// the subtype's JSON into it, so kind 2 gives {"kind":2, ...subtype fields}. The decoder
		// reads the discriminator first and then chooses the matching subtype decoder.
		if (customType.isDispatchType && Record.isSpannerRecord(customType)) {
			val thisType = customType.name
			customType.types.headOption.map { param =>
				s"""|  object JsonEncDec {
				|    implicit val encode${thisType}: Encoder[${thisType}] = Encoder.instance {
				|      x =>
				|        val r = obj(
				|          "${param.name}"->${CirceJson.dispatchIndexFor(param.typeInfo, s"x.${param.name}")}
				|        )
				|        r.deepMerge {
				|          x.${param.name} match {
				|${generateCustomTypeDispatchJsonEncCase(customType)}
				|          }
				|        }
				|    }
				|    implicit val decode${thisType}: io.circe.Decoder[${thisType}] = for {
				|      ${param.name} <- io.circe.Decoder[${param.typeInfo.typeName}].prepare(_.downField("${param.name}"))
				|      v <- ${param.name} match {
				|${generateCustomTypeDispatchJsonDecCase(customType)}
				|        case _ => io.circe.Decoder.failedWithMessage("Unknown sub-class")
				|      }
				|    } yield v
				|  }
				|  import JsonEncDec._
				|""".stripMargin :: Nil
			}.getOrElse(Nil)
		} else Nil
	}

	/**
	 * Code fragments are copied verbatim in their declared order, joined with newlines.
	 */
	private def generateCustomTypeCodeFragment(customType:CustomType):List[String] = {
		customType.codeFragments.get(languageName) match {
			case None => Nil
			case Some(fragments) =>
				fragments.map(_.codeBlock).mkString("\n") :: Nil
		}
	}

	/**
	 * Binds this record's fields into an existing builder under names prefixed with baseName, so a
	 * record nested in another record's mutation lands in the parent's flattened columns. A
	 * dispatch base also matches on its discriminator and recurses into the subtype with the
	 * subtype's name added to the prefix. A null record leaves the builder untouched.
	 */
	private def generateCustomTypeSetToMutation(customType:CustomType, spannerParams:List[Param]):List[String] = {
		if (Record.isSpannerRecord(customType)) {
			val name = customType.name.uncapitalize
			List(
				s"""	def setToMutation(baseName:String, ${name}:${customType.name})(writeBuilder:Mutation.WriteBuilder):Mutation.WriteBuilder = """,
				s"""		if (${name} != null) {""",
				s"""			writeBuilder"""
			) ::: customType.types.map { p =>
				s"""				.${Spanner.scalaMutationEncoderFor(p, objectName = s"${name}.", nameSuffix = """.addPrefix(baseName)""")}"""
			} ::: customType.dispatchCases.map { dc =>
				s"""			${name}.${customType.types.head.name} match {""" :: (for {
					(k,v) <- dc
				} yield {
					s"""				case ${k} => ${v.name}.setToMutation("${v.name}".addPrefix(baseName),${name}.asInstanceOf[${v.name}])(writeBuilder)"""
				}).toList ::: List(
					"""				case _ => writeBuilder""",
					"""			}"""
				)
			}.getOrElse(Nil) ::: List(
				"""		} else {""",
				"""			writeBuilder""",
				"""		}"""
			)
		} else Nil
	}

	/**
	 * Reports how many flattened columns the record spans. The dispatch ResultSet decoder adds
	 * such counts up to locate each subtype's columns.
	 */
	private def generateCustomTypeNumColumns(customType:CustomType):List[String] = {
		if (Record.isSpannerRecord(customType)) {
			List(
				s"""	def numColumns:Int = ${Spanner.columnCountForCustomType(customType)}"""
			)
		} else Nil
	}

	/**
	 * Builds the declared error response from the request's own timestamp plus the given status,
	 * so the reply can be matched to its request.
	 */
	private def generateCustomTypeErrorResponse(customType:CustomType):List[String] = {
		if (customType.protocolType.exists(_ == ProtocolType.Request)
			&& customType.responseOnError.nonEmpty) {
			List(
				"	// Create default error response of this request",
				"	override def errorResponse(resultStatus: Short):Response =",
				s"""		${customType.responseOnError.get.name}(timestamp = timestamp, resultStatus = resultStatus)"""
			)
		} else Nil
	}

	/**
	 * When no next state is declared, the generated line names an empty element of the state enum.
	 */
	private def generateNextState(customType:CustomType):List[String] = {
		if (customType.isNextStateExtendable) {
			val stEnum = customType.definitions.flatMap(_.stateEnumType.map(_.typeName)).getOrElse("")
			s"""	override def nextState:Option[${stEnum}.Value] = Some(${stEnum}.${customType.nextState.getOrElse("")})""" :: Nil
		} else Nil
	}

	/**
	 * Forwards to the companion validate(this). It is an override when a parent exists.
	 */
	private def generateCustomTypeParamValidations(customType: CustomType):List[String] = {
		if (customType.hasValidationValue) {
			s"""	${customType.parent.map(_ => "override ").getOrElse("")}def validateParameterRanges:List[ParameterRange] = ${customType.name}.validate(this)""" :: Nil
		} else Nil
	}

	/**
	 * The default is an instance of the first case in the map's iteration order, or null when
	 * there are no cases. generateParamDefaultValueString uses Name.default for parameters of
	 * dispatch types.
	 */
	private def generateDispatchDefault(customType: CustomType):List[String] = {
		if (customType.isDispatchType) {
			s"""	def default:${customType.name} = ${customType.dispatchCases.flatMap(_.headOption.map(v => s"new ${v._2.name}()")).getOrElse("null")}""" :: Nil
		} else Nil
	}

	/**
	 * Written only for request types, and only when the definitions declare a state enum.
	 */
	private def generateCallableStates(customType:CustomType, stateEnumType:Option[TypeInformation]):List[String] = {
		if (customType.isProtocolRequestType) {
			stateEnumType.map { st =>
				s"""	def callableStates:List[${st.typeName}.Value] =""" ::
					s"""		List(${customType.callableStates.map(e => s"${st.typeName}.${e}").mkString(", ")})""" ::
					Nil
			}.getOrElse(Nil)
		} else Nil
	}

	/**
	 * Lists the state enum elements not named in callableStates. When callableStates is empty the
	 * list is empty too, not every state. Option(...) covers a state type whose element list is
	 * null.
	 */
	private def generateUncallableStates(customType:CustomType, stateEnumType:Option[TypeInformation]):List[String] = {
		if (customType.isProtocolRequestType) {
			stateEnumType.flatMap(st => Option(st.enumElements).map { elements =>
				s"""	def uncallableStates:List[${st.typeName}.Value] =""" ::
					(if (customType.callableStates.nonEmpty) {
						val uncallable = elements.filter(e => !(customType.callableStates.contains(e.name)))
						s"""		List(${uncallable.map(e => s"${st.typeName}.${e.name}").mkString(", ")})""" :: Nil
					} else {
						"		List()" :: Nil
					})
			}).getOrElse(Nil)
		} else Nil
	}

	/**
	 * Writes one non-external custom type: the class with its members, then the companion (for
	 * final types, dispatch bases and request types), then a Spanner Columns companion. Plain
	 * Spanner records get the full selector case class and object. Dispatch bases get only names
	 * and allColumns, and dispatched subtypes get none.
	 */
	private def _outputCustomType(writer:java.io.Writer, customType:CustomType, isFinal:Boolean, stateEnumType:Option[TypeInformation] = None, externals:List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
		if (!customType.isExternal) {
			val thisType = customType.name
			// The flattened parameters, so nested records contribute their inner columns. These
			// feed the column-name constants and allColumns.
			val spannerParams = Spanner.flatParameters(customType.types)
			// writer.write on a List goes through the imported ListWriter conversion. Member order
			// in the class follows this concatenation, and the equals override written here relies
			// on the == overload from generateCustomTypeCompareEqual.
			writer.write(
				List(
					s"""|/**
				|  * ${_customTypeTitle(customType)}
				|  */
				|${_customTypeModifier(customType, isFinal)} class ${thisType}(${_customTypeParameters(customType, isFinal)}) ${_customTypeExtends(customType)}{
				|""".stripMargin
				) ::: generateCustomTypeCirceImplicitImport(customType, externals) :::
					generateOptionDecodeHelperImport(customType) :::
					generateProtocolId(customType) :::
					generateInternalProtocol(customType) :::
					generateResponse(customType) :::
					generateCustomTypeErrorResponse(customType) :::
					generateCustomTypeParamValidations(customType) :::
					generateNextState(customType) :::
					_recordHelper(customType) :::
					generateCustomTypeDispatcher(customType) :::
					generateCustomTypeByteStringEncoder(customType) :::
					generateCustomTypeJsonSerializer(isFinal) :::
					toMongoDocument(customType) :::
					generateCustomTypeCompareEqual(customType) ::: List(
					s"""
          |  override def equals(other:Any):Boolean =
          |    other.isInstanceOf[${thisType}] && this == other.asInstanceOf[${thisType}]
          |""".stripMargin
				) ::: generateToJsonString(customType) ::: generateCustomTypeToString(customType, isFinal) :::
					generateCustomTypeCodeFragment(customType) :::
					generateCustomTypeSpannerMutation(customType, spannerParams) ::: generateCustomTypeSpannerWriter(customType) ::: generateCustomTypeSpannerColumnNameAndValueList(customType, spannerParams) ::: generateCustomTypeSpannerWriteStatement(customType) :::
					List(
						"}\n"
					)
			)

			// Abstract intermediate types get no companion, so they have no apply(reader) or
			// randomInstance.
			if (isFinal || customType.isDispatchType || customType.isProtocolRequestType) {
				writer.write(
					List(
						s"""object ${customType.name} {\n"""
					) ::: generateSpannerHelperImport(customType) :::
						generateCustomTypeConstructor(customType) :::
						generateCustomTypeRandomConstructor(customType) :::
						generateCustomTypeParameterValidator(customType) :::
						generateCirceEncoderDecoder(customType, externals, spannerParams) :::
						_recordHelper(customType) :::
						generateSpannerTableName(customType) :::
						generateCustomTypeJsonDeserializer(customType) :::
						generateDecodeFromBSON(customType) :::
						generateCustomTypeResultSetDecoder(customType, externals) :::
						generateCustomTypeSpannerGetter(customType) :::
						generateCustomTypeDispatchJsonEncDec(customType) :::
						generateFromJsonString(customType) :::
						generateCustomTypeSetToMutation(customType, spannerParams) :::
						generateCustomTypeNumColumns(customType) :::
						generateDispatchDefault(customType) :::
						generateCallableStates(customType, stateEnumType) :::
						generateUncallableStates(customType, stateEnumType) :::
						List(
							"}\n"
						)
				)
			}
			// Dispatched subtypes have their columns written through the base type, so they get no
			// Columns object of their own.
			if (Record.isSpannerRecord(customType) && !customType.isDispatchedType) {
				if (!customType.isDispatchType) {
					writer.write(
						s"""
          |${generateCustomTypeSpannerColumns(customType, spannerParams)}
          |
          |object ${customType.name}Columns {
          |	 import codebook.runtime.util.BooleanChainer._
          |
          |${generateCustomTypeSpannerColumnNames(spannerParams)}
          |
          |${generateCustomTypeSpannerAllColumnNames(spannerParams)}
          |${generateCustomTypeSpannerColumnsAll(customType, spannerParams)}
          |${generateCustomTypeSpannerColumnsWith(customType, spannerParams)}
          |${generateCustomTypeSpannerColumnsWithout(customType, spannerParams)}
          |${generateCustomTypeSpannerColumnsKeys(customType, spannerParams)}
          |}
          |
          |""".stripMargin
					)
				} else {
					// A dispatch base gets only column names and allColumns, without a selector
					// case class, since its columnNamesAndValues takes no column selection.
					writer.write(
						List(
							s"""object ${customType.name}Columns {""",
							"""	import codebook.runtime.util.BooleanChainer._""",
							"",
							generateCustomTypeSpannerColumnNames(spannerParams),
							"",
							generateCustomTypeSpannerAllColumnNames(spannerParams),
							"}"
						)
					)
				}
			}
		}
	}

	/**
	 * The discriminator has already been read when a case runs. The base class's toByteString
	 * writes it first, because the base's parameter list still holds it. A nested dispatch base
	 * hands the stream to its own DispatchDecoder, and a leaf reads the rest through its
	 * apply(reader).
	 */
	private def generateDispatchByteStringDecoder(cases:Map[Int, CustomType]):String = cases.map {
		case (k,v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(reader)"""
			} else {
				s"""      case ${k} => ${v.name}(reader)"""
			}
	}.mkString("\n")

	/**
	 * The BSON counterpart of generateDispatchByteStringDecoder. Both nested bases and leaves
	 * return Try, which fits the flatMap in the generated decode.
	 */
	private def generateDispatchBsonDecoder(cases:Map[Int, CustomType]):String = {
		cases.map { case (k, v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(doc)"""
			} else {
				s"""      case ${k} => ${v.name}(doc)"""
			}
		}.mkString("\n")
	}

	/**
	 * Written the same way for the driver's Scala Document. Overload resolution in the generated
	 * code chooses the matching apply.
	 */
	private def generateDispatchDocumentDecoder(cases:Map[Int, CustomType]):String = {
		cases.map { case (k, v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(doc)"""
			} else {
				s"""      case ${k} => ${v.name}(doc)"""
			}
		}.mkString("\n")
	}

	/**
	 * Column layout of a dispatch base: the discriminator sits at columnOffset, and each subtype's
	 * columns follow side by side in the map's iteration order. offset starts at 1 and grows by
	 * each subtype's column count. So with subtypes A (3 columns) then B (2 columns), A is read at
	 * columnOffset + 1 and B at columnOffset + 4.
	 */
	private def generateDispatchResultSetCaseDecoder(cases:Map[Int, CustomType]):String = {
		var offset:Int = 1;
		cases.map { case (k,v) =>
			val r = if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decodeResultSet(resultSet, columnOffset + ${offset})"""
			} else {
				s"""      case ${k} => ${v.name}.decodeResultSet(resultSet, columnOffset + ${offset})"""
			}
			offset+=Spanner.columnCountForCustomType(v)
			r
		}.mkString("\n")
	}

	/**
	 * The discriminator is read as an optional long, so a NULL discriminator gives None, while a
	 * value with no case throws at run time.
	 */
	private def generateDispatchResultSetDecoder(customType:CustomType,cases:Map[Int, CustomType]):String = {
		if (Record.isSpannerRecord(customType)) {
			s"""
         |  def decodeResultSet(resultSet:ResultSet, columnOffset:Int = 0):Option[${customType.name}] = {
         |    resultSet.getLongOpt(columnOffset).flatMap {
         |${generateDispatchResultSetCaseDecoder(cases)}
         |      case e => throw new RuntimeException(s"${customType.name}DispatchDecoder:Unknown Dispatch ID:$$e")
         |    }
         |  }
         |""".stripMargin
		} else ""
	}

	/**
	 * Types with dispatch cases get a <Name>DispatchDecoder object. Its binary decode reads the
	 * discriminator with that field's own reader and then dispatches, throwing on unknown ids. In
	 * the generated interpolation "$$e" becomes "$e", so the message shows the id. Mongo bases
	 * also get BsonDocument and Document overloads that return a Failure for unknown ids.
	 */
	private def _outputDispatchDecoder(writer: java.io.Writer, customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
		customType.dispatchCases.foreach { cases =>
			writer.write(
				(s"""|/**
              |  * ${customType.name} Dispatch Decoder
              |  */
              |object ${customType.name}DispatchDecoder {
              |${generateSpannerHelperImport(customType).headOption.getOrElse("")}
             |  def decode(reader:ByteStringReader):${customType.name} = {
             |    val n = ${_constructorFor(customType.types.head.typeInfo)}
             |    n match {
             |${generateDispatchByteStringDecoder(cases)}
             |      case e => throw new RuntimeException(s"${customType.name}DispatchDecoder:Unknown Dispatch ID:$$e")
             |    }
             |  }
             |""" +
					(if (Record.isMongoRecord(customType)) {
						s"""|  def decode(doc:BsonDocument):Try[${customType.name}] = {
                    |    ${_documentDeserializerFor(customType.types.head.typeInfo, "doc.get(\"" + customType.types.head.name + "\")")}.flatMap {
                    |${generateDispatchBsonDecoder(cases)}
                    |      case e => Failure(new RuntimeException(s"${customType.name}DispatchDecoder:Unknown Dispatch ID:$$e"))
                    |    }
                    |  }
                    |  def decode(doc:Document):Try[${customType.name}] = {
                    |    ${_documentDeserializerFor(customType.types.head.typeInfo, "doc.get(\"" + customType.types.head.name + "\")", isBsonDocument = false)}.flatMap {
                    |${generateDispatchDocumentDecoder(cases)}
                    |      case e => Failure(new RuntimeException(s"${customType.name}DispatchDecoder:Unknown Dispatch ID:$$e"))
                    |    }
                    |  }
                    |""".stripMargin
					} else {
						""
					}) +
					s"""
             |${generateDispatchResultSetDecoder(customType, cases)}
             |}
             |""").stripMargin
			)
		}
	}


  // External types are skipped, since their decoders come in through _outputExternalImports.
  private def _outputDispatchDecoders(writer: Writer, customTypes: Iterable[CustomType])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    customTypes foreach { ct =>
      if (!ct.isExternal) {
        _outputDispatchDecoder(writer, ct)
      }
    }
  }

  // The isFinal argument is true exactly when the type has no dispatch cases, because forall on
  // None is true and any Some gives false, so dispatch bases are never written as case classes.
  private def _outputCustomTypes(writer: Writer, customTypes: Iterable[CustomType], externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = {
    customTypes foreach {ct =>
      _outputCustomType(writer, ct,
        ct.dispatchCases.forall(x => false),
        externals = externals)
    }
  }

  // Headers are never final. setProtocolBase marks them according to the plain-protocol option
  // before they are written.
  private def _outputProtocolHeaders(writer: Writer, headers: Iterable[ProtocolHeader], externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    headers foreach {h =>
      _outputCustomType(writer, h.headerType.setProtocolBase(scalaSourceGeneratorOptions.isPlainProtocol), false,
        externals = externals)
    }
  }

  // Writes the limited-length string class String<limit>, whose reader constructor decodes with
  // that limit. The companion, including fromJValue, is written only as comment lines, so
  // String<limit> gets only the case-class apply.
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

  // Every constant is written as an Int through intValue, inside one object named after the API
  // base name. Nothing is written when there are no constants.
  private def _outputConstants(writer: Writer, objectName:String, constants:Map[String,ConstantValue]):Unit = {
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

  // One class per distinct string length used in the definitions, so String32 exists only if some
  // field uses it.
  private def _outputStringNs(writer:Writer, ns:Set[Int])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    ns foreach {_outputStringN(writer, _)}
  }

  // Request, response and second response are all written as final case classes with the state
  // enum, so request types also get callableStates and uncallableStates.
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

  // Disabled protocols are left out here, and also from the decoder cases, the name table and the
  // handlers, so no generated code refers to them.
  private def _outputProtocols(writer:Writer, definitions:ProtocolDefinitions, externals: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
    definitions.protocols filter (!_.disabled) foreach {p =>
      _outputProtocol(writer, p, definitions.stateEnumType, externals)
    }
  }

  // Picks the smallest type that holds the bit count: up to 8 is Byte, up to 16 Short, up to 32
  // Int, up to 64 Long, and more becomes Array[Byte]. A 12-bit element is a Short.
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
   * declared constructor parameter type. From 33 to 64 bits no cast is appended.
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

  // Elements are written in declaration order, the same order _bitFieldParamsDecorders reads them.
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

  // Each read is narrowed to its declared type, so readBits(12) becomes readBits(12).toShort.
  private def _bitFieldParamsDecorders(params:List[BitFieldElement]):String = {
    (params map {p =>
      s"bitReader.readBits(${p.bits})${_bitFieldParamTypeCast(p)}"
    }).mkString(",")
  }

  // Writes a bit-field case class and its companion. Elements flags:3 and level:12 become fields
  // flags:Byte and level:Short. toByteString calls writeBits(flags,3) and then writeBits(level,12)
  // inside ByteStringBitsWriter. apply(reader) reads readBits(3).toByte and readBits(12).toShort
  // through a ByteStringBitsReader.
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

  // Maps a command id to its protocol name for every enabled protocol and returns None for unknown
  // ids. Definitions marked noneProtocol get no table.
  private def _outputCmdIdToCommandNameTable(writer:Writer, definitions:ProtocolDefinitions):Unit = {
    if (!definitions.noneProtocol) {
      writer.write(
        s"""|
         |object ${definitions.apiBaseName.getOrElse("")}ProtocolNames {
         |  def apply(cid:Int):Option[String] = cid match {
         |""".stripMargin)
      definitions.protocols filter (!_.disabled) foreach { p =>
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

  // "Game.cb" becomes "Game.scala". A name without the .cb suffix just gets ".scala" appended, so
  // "Game" also becomes "Game.scala".
  private def _dstFileName(srcFileName:String):String = {
    if (srcFileName.endsWith(".cb")) {
      srcFileName.substring(0, srcFileName.length - 3) + ".scala"
    } else {
      srcFileName + ".scala"
    }
  }

  // Writes the whole protocol file in a fixed section order. The header records the options used,
  // so a reader can tell how the file was produced.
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

    _outputPackage(writer, definitions.packageName)
    _outputImports(writer, definitions)
    // External imports cover both custom types and enums, so names from another package resolve in
    // every later section.
    _outputExternalImports(writer, definitions.customTypes.values,definitions.enumTypes)

    _outputConstants(writer, s"${definitions.apiBaseName.getOrElse("")}ApiConstants", definitions.constants)
    _outputStringNs(writer, definitions.usedStringLength)

    // List and array helpers are written for every collection type the definitions use, before the
    // types that call them.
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

  // Definitions that share a package share one merged option set, so options declared in one file
  // affect every file in that package. Each definitions set is written with every other set plus
  // the reference definitions as externals. Server code needs a state enum for each protocol that
  // is not plain and throws otherwise. Returns every file written.
  override def generateSource(targetBaseDir:File, definitions: List[ProtocolDefinitions], referenceDefinitions: List[ProtocolDefinitions], documentBaseDir:Option[File], opts:GeneratorOptions): Set[File] = {
    var options = Map.empty[String, ScalaSourceGeneratorOptions]
    definitions foreach {p =>
      val sopts = ScalaSourceGeneratorOptions(p)
      // The first definitions for a package seeds its options, and each later one is merged into
      // them.
      options = options + (p.packageName -> options.get(p.packageName).map(_.merge(sopts)).getOrElse(sopts))
    }

    var r: Set[File] = if (opts.withProtocolCode) {
      (definitions flatMap {p =>
        val dir = new File(targetBaseDir, p.packageName.split('.').mkString("/"))
        dir.mkdirs()
        // The file is named after apiBaseName, defaulting to "Protocols", so two definitions in
        // one package without an apiBaseName would write the same Protocols.scala.
        val dst = new File(dir, _dstFileName(p.apiBaseName.getOrElse("Protocols")))
        val of = new FileWriter(dst.getAbsolutePath)
        val sopts = options(p.packageName)
        generateSource(of, p, definitions.filter(_ != p) ++ referenceDefinitions)(sopts)
        of.close()

        // The decoder file for this set is generated with only the set itself, so its decode cases
        // cover only its own protocols.
        List(dst) ++ (if (opts.withProtocolCode) List(generateDecoder(targetBaseDir, p, List(p))(sopts)) else Nil)
      }).toSet
    } else {
      Set.empty
    }

    if (opts.withServerCode || opts.withServerApiHandlerSkeletonCode) {
      definitions foreach {p =>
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

  // A request case builds the type directly from the rest of the stream. cmdId 5 with name Login
  // and suffix "Request" gives "case 5 => Some(pkg.LoginRequest(reader))".
  private def _generateDecodingCaseForProtocol(packageName: String, proto: Protocol, suffix: String): String = {
    s"""|      case ${proto.cmdId.toShort} =>
       |        Some(${packageName}.${proto.name}${suffix}(reader))
       |""".stripMargin
  }

  // When a protocol has a second response type, the timestamp (Long) and resultStatus (Short) are
  // read up front. A non-zero status decodes <Name>Error<suffix>, for example LoginErrorResponse
  // for status 3. Zero decodes the normal type. Both receive the two values ahead of the reader.
  private def _generateDecodingCaseForProtocolResponse(packageName: String, proto: Protocol, suffix: String)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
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

  // Requests get a case when the protocol has a request. A response without a second response type
  // gets a plain case, and one with it gets the status-branching case. Every other combination
  // contributes an empty string.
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

  // Writes <decoderBaseName>ProtocolDecoder.scala. decodeRequest and decodeResponse read a Short
  // command id in the ES byte order and dispatch on it, returning None for unknown ids. The
  // request and response serializer classes override identifier only when the RequestProtocolID or
  // ResponseProtocolID language option carries an integer.
  def generateDecoder(targetBaseDir:File, protocolDefinitions:ProtocolDefinitions, definitions: List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):File = {
    val pkg = protocolDefinitions.packageName
    val dir = new File(targetBaseDir, pkg.split('.').mkString("/"))
    dir.mkdirs()

    val baseName = protocolDefinitions.decoderBaseName.getOrElse("")
    val dst = new File(dir, s"${baseName}ProtocolDecoder.scala")

    val writer = new FileWriter(dst.getAbsolutePath)

    // The option is found by name, and a missing option or one without an integer value leaves the
    // identifier unset.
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
          s"\toverride def identifier:Int = ${id}"
        }.getOrElse("")}
         |  val decoder = new ${baseName}ProtocolDecoder
         |}
         |
         |final class ${baseName}ResponseSerializer extends AkkaResponseSerializer {
         |${resid.map{id =>
          s"\toverride def identifier:Int = ${id}"
        }.getOrElse("")}
         |  val decoder = new ${baseName}ProtocolDecoder
         |}
         |""".stripMargin)

    writer.close()

    dst
  }

  // The distinct categories of enabled protocols. None stands for uncategorized protocols and
  // becomes the empty category name.
  private def categories(definitions:ProtocolDefinitions):Set[Option[Category]] = {
    (definitions.protocols filter (!_.disabled) map (_.category)).toSet
  }

  // Lowercases only the first character, so "GetUser" becomes "getUser".
  private def funcName(name:String):String = name.head.toLower + name.tail

  // Turns the annotation description into a doc comment, one line per description line, dropping
  // lines that start with "|". With no annotation the result is an empty string.
  private def _apiHandlerComment(protocol:Protocol):String = {
    protocol.annotation.map {anno =>
      s"""|  /**
         |    * ${anno.description.split("\n").filter(!_.startsWith("|")).mkString("\n    * ")}
         |    */""".stripMargin
     }.getOrElse("")
  }

  // Each enabled request protocol gets an @ApiHandler method taking the request and the FSM data.
  // Its default body replies with an empty response carrying the data, as a starting point to be
  // filled in.
  private def _apiHandlers(protocols:List[Protocol])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = (protocols filter {p => !p.disabled && p.hasRequest} flatMap {p =>
    List(
      s"${_apiHandlerComment(p)}",
      s"\t@ApiHandler",
      s"\tdef ${funcName(p.name)}(req:${p.name}Request,data:${scalaSourceGeneratorOptions.fsmDataTypeName}):FutureApiResult =",
      s"\t\treq.makeResponse().withData(data).makeFutureResult()",
      s""
    )}
  )

  // Writes one <Category>ApiHandler.scala trait per category, limited to serverApiHandlerCategory
  // when that is set (forall on None keeps all). Uncategorized protocols go to ApiHandler.scala.
  // With withServerCode it also writes ServerPort.scala and UserServiceActor.scala. The actor
  // mixes in the handler trait of every category, filtered or not, and starts in the first state
  // enum element with Uninitialized data.
  def generateServerCode(targetBaseDir:File, definition:ProtocolDefinitions, opts:GeneratorOptions, enumType: TypeInformation)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Set[File] = {
    val dir = new File(targetBaseDir, definition.packageName.split('.').mkString("/"))
    dir.mkdirs()
    var handlers = categories(definition) flatMap {category =>
      val categoryName = category.map(_.name).getOrElse("")
      if (opts.serverApiHandlerCategory.forall(x => x == categoryName)) {
        val dst2 = new File(dir, s"${categoryName}ApiHandler.scala")
        val writer2 = new FileWriter(dst2.getAbsolutePath)
        _outputPackage(writer2, definition.packageName)
        val categorizedProtocols = definition.protocols filter(!_.disabled) filter(_.category == category)
        // The caller checks stateEnumType before calling, so get finds a value here.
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
      val dst = new File(dir, s"ServerPort.scala")
      val writer = new FileWriter(dst.getAbsolutePath)
      _outputPackage(writer, definition.packageName)
      writer.write(
        s"""
           |import ${akkaOrPekko(scalaSourceGeneratorOptions)}.actor.{ActorRef, Props}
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
            |import ${akkaOrPekko(scalaSourceGeneratorOptions)}.actor.ActorRef
            |import codebook.runtime.server.UserServiceActorBase
            |import ${definition.packageName}._
            |
            |sealed trait Data
            |private case object Uninitialized extends Data
            |
            |class UserServiceActor(val socket:ActorRef) extends UserServiceActorBase[${enumType.typeName}.Value,Data]
            |${categories(definition).map(category => s"  with ${category.map(_.name).getOrElse("")}ApiHandler").mkString("\n")}
            |{
            |  private val _decoder = new ${definition.decoderBaseName.getOrElse("")}ProtocolDecoder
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

  // Builds one (column name -> value) pair as text: b capitalized, then o, then c capitalized,
  // with parentName in front and the whole capitalized again. b = "user", o = "_", c = "id" with
  // no parent gives "User_Id". With innerArray set, only the raw value is returned.
  private def toList4(o:String, b:String, c:String, s:String, innerArray:Boolean):String = if (!innerArray) {
    s"""(parentName.getOrElse("") + "${b.capitalize + o + c.capitalize}").capitalize -> s\"\"\"$s\"\"\""""
  } else {
    s
  }

  // One object per enabled request protocol without a custom command header. Its apply takes the
  // command parameters with their defaults and sends a new <Name>Request, with timestamp as the
  // first argument.
  def clientApiCode(definitions: ProtocolDefinitions)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = definitions.protocols filter (!_.disabled) flatMap {p =>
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

  // Writes <apiBaseName>TestClient.scala, a test client that decodes with this package's
  // ProtocolDecoder and offers one send object per request protocol.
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
       |import ${definitions.packageName}.${definitions.decoderBaseName.getOrElse("")}ProtocolDecoder
       |
       |import javax.net.ssl.SSLContext
       |
       |class $clientName(val hostname:String,val port:Int, override val sslContext:Option[SSLContext] = None) extends codebook.runtime.testkit.TestClient[Response] {
       |  val decoder = new ${definitions.decoderBaseName.getOrElse("")}ProtocolDecoder
       |${clientApiCode(definitions).mkString("\n")}
       |}
       |""".stripMargin)

    writer.close()

    Set(dst)
  }
}
