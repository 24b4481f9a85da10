/*
 * Turns parsed protocol definitions into C# source text. generateSource builds one namespace
 * holding constants, enums, bit-field classes, custom types, protocol headers, protocol classes
 * and a command-name lookup. generateDecoder builds a decoder class that switches on the command
 * id. _csType, _value, _read and _write are string builders that recurse on subType, and _class,
 * _customType, _encode and _decode assemble their output into class bodies. The file-writing
 * generateSource first merges the options of definitions by package name. When withProtocolCode is
 * set, it then writes a source file for each definition and, unless noneProtocol is set, a decoder
 * file.
 */
package com.pelvofen.codebook

import java.io.{File, FileWriter}

// Writes the C# protocol code (constants, enums, bit fields, types, protocol headers, protocols, command names and
// the decoder) for a set of definitions. The generated code expects this runtime in namespace Codebook.Runtime:
//   ByteReader  ReadByte(), Read{Short,Int,Long,Float,Double}{LE,BE}(), ReadVLong(), ReadBytes(n), ReadString(limit),
//               ReadList(count, Func<T>) and ReadArray(count, Func<T>) reading count elements
//   ByteWriter  WriteByte(sbyte), Write{Short,Int,Long,Float,Double}{LE,BE}(v), WriteVLong(long), WriteBytes(byte[]),
//               WriteString(s, limit)
//   BitReader(ByteReader) with long ReadBits(n); BitWriter(ByteWriter) with WriteBits(long, n) and Flush()
//   IEncodable  void Encode(ByteWriter writer)
//   Request, Response  abstract IEncodable bases with Timestamp (long), and for Response ResultStatus (short), an
//               abstract short CmdId, a parameterless constructor and one taking those fields in that order
//   Json        string Encode(object), T Decode<T>(string)
final class CsharpSourceGenerator extends SourceGenerator {
  import ListWriter.ListWriter

  override def languageName: String = "csharp"

  /**
   * Marks C# value types: enums and the names that _csType maps to sbyte through bool. An Option
   * of one of these becomes Nullable (T?), and _write unwraps it with .Value.
   */
  private def _isStruct(t: TypeInformation): Boolean =
    t.isEnumType || List("Byte", "Short", "Int", "Long", "Float", "Double", "Boolean", "VLong").contains(t.typeName)

  /**
   * Maps a definition type to its C# spelling, recursing into element types. For example,
   * List[Option[Int]] becomes List<int?> and Array[String] becomes string[]. Custom, enum and
   * bit-field names pass through unchanged.
   */
  private def _csType(t: TypeInformation): String = t.typeName match {
    case "Byte"          => "sbyte"
    case "Short"         => "short"
    case "Int"           => "int"
    case "Long" | "VLong" => "long"
    case "Float"         => "float"
    case "Double"        => "double"
    case "Boolean"       => "bool"
    case "String"        => "string"
    case "ByteString"    => "byte[]"
    case "List"          => s"List<${_csType(t.subType)}>"
    case "Array"         => s"${_csType(t.subType)}[]"
    // None is null, so only value types need Nullable.
    case "Option"        => _csType(t.subType) + (if (_isStruct(t.subType)) "?" else "")
    case name            => name
  }

  /**
   * Builds the initializer for a property or constant from a default value, using the accessor
   * that matches the type. The L and f suffixes give the literal the right C# type, so a Long
   * default of 5 becomes 5L.
   */
  private def _value(t: TypeInformation, dv: ParamDefaultValue): String = t.typeName match {
    case "Byte"           => dv.byteValue.toString
    case "Short"          => dv.shortValue.toString
    case "Int"            => dv.intValue.toString
    case "Long" | "VLong" => s"${dv.longValue}L"
    case "Float"          => s"${dv.floatValue}f"
    case "Double"         => dv.doubleValue.toString
    case "Boolean"        => dv.booleanValue.toString
    case "String"         => "\"" + dv.stringValue + "\""
    case "ByteString"     => "new byte[0]"
    case "List"           => s"new ${_csType(t)}()"
    case "Array"          =>
      // A fixed array gets its count of elements, from the array default or else the element default.
      val n = t.count.integerValue
      val st = t.subType
      // The array default is read through the accessor for the element's category. Any other
      // element type gives Nil, and each of the n slots then repeats dv formatted as an element.
      // For example, Array[Int] with count 3, whose longArrayValue yields 1, 2, 3, gives new int[]
      // {1, 2, 3}.
      val values: Seq[ParamDefaultValue] = st.typeName match {
        case "Float" | "Double" => dv.doubleArrayValue(n).toSeq.map(DoubleParamDefaultValue)
        case "Boolean"          => dv.booleanArrayValue(n).toSeq.map(BooleanParamDefaultValue)
        case "String"           => dv.stringArrayValue(n).toSeq.map(StringParamDefaultValue)
        case _ if st.isFixedSizeNumber || st.isVLongType => dv.longArrayValue(n).toSeq.map(LongParamDefaultValue)
        case _                  => Nil
      }
      s"new ${_csType(t)} ${(if (values.nonEmpty) values else Seq.fill(n)(dv)).map(_value(st, _)).mkString("{", ", ", "}")}"
    case "Option"         => "null"
    // An enum default names the element that enumElementValue picks. An enum with no elements
    // falls back to default(T).
    case name if t.isEnumType =>
      if (t.enumElements.nonEmpty) s"$name.${dv.enumElementValue(t.enumElements).name}" else s"default($name)"
    // Dispatch bases are generated abstract, so they cannot be constructed and start as null.
    // Every other custom type uses its parameterless constructor.
    case name             => if (t.customTypeRef.exists(_.isDispatchType)) "null" else s"new $name()"
  }

  /**
   * An expression reading a value of type t; an Option tests its bit (flag) in the flag bytes read before the fields.
   */
  private def _read(t: TypeInformation, flag: Int = 0)(implicit o: CsharpSourceGeneratorOptions): String = t.typeName match {
    case "Byte"        => "reader.ReadByte()"
    // o.ES is the endian suffix appended to the runtime method name, giving for example ReadIntLE.
    case "Short" | "Int" | "Long" | "Float" | "Double" => s"reader.Read${t.typeName}${o.ES}()"
    // A Boolean is stored as its subType number and reads as true when that number is non-zero.
    case "Boolean"     => s"(${_read(t.subType)} != 0)"
    case "String"      => s"reader.ReadString(${t.count})"
    case "VLong"       => "reader.ReadVLong()"
    // A byte string is a VLong length followed by that many bytes, mirroring _write.
    case "ByteString"  => "reader.ReadBytes((int)reader.ReadVLong())"
    case "List"        => s"reader.ReadList(reader.ReadVLong(), () => ${_read(t.subType)})"
    // An Array with a positive count is fixed-size and reads exactly count elements with no
    // prefix. Otherwise a VLong count comes first, matching the two Array cases of _write.
    case "Array"       => s"reader.ReadArray(${if (t.count.integerValue > 0) t.count else "reader.ReadVLong()"}, () => ${_read(t.subType)})"
    // flag is the option's index: the byte is flag / 8 and the mask is 0x80 >> flag % 8. For
    // example, flag 9 tests flags[1] & 0x40. The value is cast to the Option's C# type so that a
    // value type becomes Nullable beside null.
    case "Option"      => s"(flags[${flag / 8}] & 0x${"%02X".format(0x80 >> flag % 8)}) != 0 ? (${_csType(t)})${_read(t.subType)} : null"
    // An enum is read as its index type, then cast to the enum.
    case name if t.isEnumType => s"($name)${_read(t.indexType)}"
    // Remaining names are custom types and bit fields, each generated with a static
    // Decode(ByteReader).
    case name          => s"$name.Decode(reader)"
  }

  /**
   * A statement writing v of type t; depth names the loop variables of nested collections.
   */
  private def _write(t: TypeInformation, v: String, depth: Int = 0)(implicit o: CsharpSourceGeneratorOptions): String = t.typeName match {
    case "Byte"        => s"writer.WriteByte($v);"
    case "Short" | "Int" | "Long" | "Float" | "Double" => s"writer.Write${t.typeName}${o.ES}($v);"
    // Writes 1 or 0 cast to the storage subType, the inverse of the != 0 test in _read.
    case "Boolean"     => _write(t.subType, s"(${_csType(t.subType)})($v ? 1 : 0)")
    case "String"      => s"writer.WriteString($v, ${t.count});"
    case "VLong"       => s"writer.WriteVLong($v);"
    case "ByteString"  => s"writer.WriteVLong($v.Length); writer.WriteBytes($v);"
    // depth keeps loop variable names distinct under nesting: a List of Lists uses e0 outside and
    // e1 inside.
    case "List"        => s"writer.WriteVLong($v.Count); foreach (var e$depth in $v) { ${_write(t.subType, s"e$depth", depth + 1)} }"
    // A fixed array writes indices 0 to count - 1 with no length prefix, as _read expects for a
    // positive count.
    case "Array" if t.count.integerValue > 0 =>
      s"for (var i$depth = 0; i$depth < ${t.count}; i$depth++) { ${_write(t.subType, s"$v[i$depth]", depth + 1)} }"
    case "Array"       => s"writer.WriteVLong($v.Length); foreach (var e$depth in $v) { ${_write(t.subType, s"e$depth", depth + 1)} }"
    // Nothing is written for None: the flag bytes tell the reader which options follow.
    case "Option"      => s"if ($v != null) { ${_write(t.subType, if (_isStruct(t.subType)) s"$v.Value" else v, depth)} }"
    // An enum is cast to its index type and written as that.
    case _ if t.isEnumType => _write(t.indexType, s"(${_csType(t.indexType)})$v")
    case _             => s"$v.Encode(writer);"
  }

  /**
   * Gives the target of a constructor assignment: the backing field _name in previous-style
   * properties, otherwise the auto-property this.Name.
   */
  private def _member(p: Param)(implicit o: CsharpSourceGeneratorOptions): String =
    if (o.usePreviousStyleProperty) s"_${p.name}" else s"this.${p.name.capitalize}"

  /**
   * Each parameter becomes a capitalized public property, initialized from its default or from
   * NoneParamDefaultValue when it has none. Immutable parameters get no setter.
   */
  private def _property(p: Param)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    val t = _csType(p.typeInfo)
    val init = s" = ${_value(p.typeInfo, p.defaultValue.getOrElse(NoneParamDefaultValue))};"
    // Unity's inspector serializes fields, so the (backing) field carries SerializeField.
    if (o.usePreviousStyleProperty)
      List(s"${if (o.useUnityInspection) "[SerializeField] " else ""}private $t _${p.name}$init",
        s"public $t ${p.name.capitalize} { get { return _${p.name}; }${if (p.immutable) "" else s" set { _${p.name} = value; }"} }")
    else
      // The field: target puts SerializeField on the compiler-generated backing field of the
      // auto-property.
      List(s"${if (o.useUnityInspection) "[field: SerializeField] " else ""}public $t ${p.name.capitalize} { get;${if (p.immutable) "" else " set;"} }$init")
  }

  /**
   * Always emits a parameterless constructor. When there are parameters, it also emits one that
   * takes the parent's parameters first, then the type's own. The parent's are forwarded to
   * base(...), and only the type's own are assigned here.
   */
  private def _constructors(ct: CustomType, own: List[Param])(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    val all = ct.parentParameters ++ own
    s"public ${ct.name}() {}" :: (if (all.isEmpty) Nil else
      s"public ${ct.name}(${all.map(p => s"${_csType(p.typeInfo)} ${p.name}").mkString(", ")})" +
        (if (ct.parentParameters.nonEmpty) s" : base(${ct.parentParameters.map(_.name).mkString(", ")})" else "") ::
        "{" :: own.map(p => s"\t${_member(p)} = ${p.name};") ++ List("}"))
  }

  /**
   * Dispatch bases and protocol headers are abstract; every class derives from its parent (the runtime Request or
   * Response base for protocols unless plain) or else implements IEncodable.
   */
  private def _class(ct: CustomType, members: List[String])(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    // A type with dispatch cases is made abstract and emits no field properties. Its key is
    // declared instead by _dispatchKeys.
    val isAbstract = ct.isAbstract || ct.dispatchCases.nonEmpty
    val own = if (ct.dispatchCases.nonEmpty) Nil else ct.types
    // A runtime parent is named through Codebook.Runtime. A type with no parent implements
    // IEncodable directly.
    val base = ct.parent.map(p => if (p.isRuntimeType) s"Codebook.Runtime.${p.name}" else p.name).getOrElse("IEncodable")
    (if (o.useUnityInspection) List("[System.Serializable]") else Nil) ++
      List(s"public ${if (isAbstract) "abstract " else ""}class ${ct.name} : $base", "{") ++
      (own.flatMap(_property) ++ _constructors(ct, own) ++ members ++
        (if (o.withJsonSerializer && !isAbstract)
          List("public string ToJson() => Json.Encode(this);", s"public static ${ct.name} FromJson(string json) => Json.Decode<${ct.name}>(json);")
        else Nil) ++
        ct.codeFragments.getOrElse(languageName, Nil).map(_.codeBlock)).map("\t" + _) ++
      List("}", "")
  }

  /**
   * A dispatch base declares its first parameter, the key, as an abstract read-only property. A
   * case type overrides that property with the key mapped to its name. For example, case 1 =>
   * Circle with kind : Byte gives Kind => (sbyte)1.
   */
  private def _dispatchKeys(ct: CustomType): List[String] =
    ct.dispatchCases.toList.map { _ =>
      val k = ct.types.head
      s"public abstract ${_csType(k.typeInfo)} ${k.name.capitalize} { get; }"
    } ++ ct.parent.flatMap(p => p.dispatchCases.map { cases =>
      val k = p.types.head
      s"public override ${_csType(k.typeInfo)} ${k.name.capitalize} => (${_csType(k.typeInfo)})${cases.find(_._2.name == ct.name).map(_._1).getOrElse(throw new RuntimeException(""))};"
    }).toList

  /**
   * Protocol types write their command id and protocol parameters, then the option flag bytes, then the fields;
   * dispatched types let their base write the dispatch key first.
   */
  private def _encode(ct: CustomType)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    val body =
      (if (ct.parent.exists(_.dispatchCases.nonEmpty)) List("base.Encode(writer);") else Nil) ++ (
        if (ct.dispatchCases.nonEmpty) List(_write(ct.types.head.typeInfo, ct.types.head.name.capitalize))
        else (if (ct.isProtocolType) ct.allProtocolParametersWithCmdId else Nil).map(p => _write(p.typeInfo, p.name.capitalize)) ++
          ct.allOptionParametersGroupedBy8.map { group =>
            // Each non-null option sets bit 0x80 >> i in its group's byte, so the third option of
            // a group sets 0x20. _read derives the same byte and mask from the option's index, so
            // both sides rely on one option order.
            s"writer.WriteByte((sbyte)(${group.zipWithIndex.map { case (p, i) => s"(${p.name.capitalize} != null ? 0x${"%02X".format(0x80 >> i)} : 0)" }.mkString(" | ")}));"
          } ++ ct.allNonProtocolParameters.map(p => _write(p.typeInfo, p.name.capitalize)))
    // Any type with a parent overrides Encode. A dispatch base declares it virtual so that case
    // types can chain to it, and other types implement IEncodable plainly.
    s"public ${if (ct.parent.nonEmpty) "override " else if (ct.dispatchCases.nonEmpty) "virtual " else ""}void Encode(ByteWriter writer)" ::
      "{" :: body.map("\t" + _) ++ List("}")
  }

  /**
   * A dispatch base reads the key and decodes the matching case. Parameters the decoder reads ahead (timestamp and
   * result status of responses with an error response) are passed in.
   */
  private def _decode(ct: CustomType)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    // A case type's static Decode would hide the one on its dispatch base, so it is marked new.
    val hides = if (ct.parent.exists(_.dispatchCases.nonEmpty)) "new " else ""
    ct.dispatchCases.map { cases =>
      val k = ct.types.head
      // Cases are emitted sorted by key, each forwarding to its class's Decode. An unknown key
      // throws InvalidDataException.
      List(s"public static $hides${ct.name} Decode(ByteReader reader)", "{", s"\tswitch (${_read(k.typeInfo)})", "\t{") ++
        cases.toList.sortBy(_._1).map { case (n, c) => s"\t\tcase (${_csType(k.typeInfo)})$n: return ${c.name}.Decode(reader);" } ++
        List(s"""\t\tdefault: throw new System.IO.InvalidDataException("${ct.name}: unknown dispatch key");""", "\t}", "}")
    }.getOrElse {
      // Undecodable parameters become leading arguments, such as the timestamp and result status
      // that generateDecoder has already read.
      val passed = ct.allUndecodableParameters.map(p => s"${_csType(p.typeInfo)} ${p.name}, ")
      // Decodable protocol parameters go into locals first, then the flag bytes are read. Each
      // remaining parameter is read inline as a constructor argument. C# evaluates arguments left
      // to right, so the reads happen in allParameters order. indexOf is -1 for non-options, and
      // _read ignores flag for those.
      List(s"public static $hides${ct.name} Decode(${passed.mkString}ByteReader reader)", "{") ++
        ct.allDecodableProtocolParameters.map(p => s"\tvar ${p.name} = ${_read(p.typeInfo)};") ++
        (if (ct.hasOptionParameter) List(s"\tvar flags = reader.ReadBytes(${ct.optionFlagSize});") else Nil) ++
        List(s"\treturn new ${ct.name}(${ct.allParameters.map { p =>
          if (p.isCodebookProtocolParam) p.name else _read(p.typeInfo, ct.allOptionParameters.indexOf(p))
        }.mkString(", ")});", "}")
    }
  }

  /**
   * Combines dispatch keys, the CmdId property for protocols and the Encode and Decode methods.
   * CmdId is an override unless the protocol is plain, because then there is no runtime base.
   */
  private def _customType(ct: CustomType)(implicit o: CsharpSourceGeneratorOptions): List[String] =
    _class(ct, _dispatchKeys(ct) ++
      (if (ct.isProtocolType) List(s"public ${if (o.isPlainProtocol) "" else "override "}short CmdId => ${ct.protocolId.toShort};") else Nil) ++
      _encode(ct) ++ _decode(ct))

  /**
   * Each element takes the smallest integer type holding its bits.
   */
  private def _bitFieldType(bf: TypeInformation, packageName: String)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    // For example, widths of 1, 12 and 40 bits become Byte, Short and Long parameters.
    val params = bf.bitFieldElement.map(e => Param(e.name,
      if (e.bits <= 8) TypeInformation.byteType else if (e.bits <= 16) TypeInformation.shortType
      else if (e.bits <= 32) TypeInformation.intType else TypeInformation.longType))
    val bits = bf.bitFieldElement.map(_.bits)
    // The bit field goes through _class as a synthetic CustomType so that it gets the same
    // properties and constructors. Encode packs the elements in declaration order through
    // BitWriter and ends with Flush. Decode reads the same widths in the same order and casts each
    // value back to its element type.
    _class(CustomType(bf.typeName, types = params, packageName = packageName),
      List("public void Encode(ByteWriter writer)", "{", "\tvar bits = new BitWriter(writer);") ++
        params.zip(bits).map { case (p, n) => s"\tbits.WriteBits(${p.name.capitalize}, $n);" } ++
        List("\tbits.Flush();", "}", s"public static ${bf.typeName} Decode(ByteReader reader)", "{", "\tvar bits = new BitReader(reader);",
          s"\treturn new ${bf.typeName}(${params.zip(bits).map { case (p, n) => s"(${_csType(p.typeInfo)})bits.ReadBits($n)" }.mkString(", ")});", "}"))
  }

  /**
   * A static class is emitted only when constants exist. Each constant's type follows the kind of
   * its value, and any other value kind is typed as Int.
   */
  private def _constants(name: String, constants: Map[String, ConstantValue]): List[String] =
    if (constants.isEmpty) Nil
    else List(s"public static class $name", "{") ++ constants.values.toList.map { c =>
      val t = c.value match {
        case _: StringParamDefaultValue  => TypeInformation.stringType(0)
        case _: BooleanParamDefaultValue => TypeInformation.booleanType()
        case _: DoubleParamDefaultValue  => TypeInformation.doubleType
        case v: LongArrayParamDefaultValue    => TypeInformation("Array", TypeInformation.longType, v.arr.length, null, null, null, None, None)
        case v: DoubleArrayParamDefaultValue  => TypeInformation("Array", TypeInformation.doubleType, v.arr.length, null, null, null, None, None)
        case v: BooleanArrayParamDefaultValue => TypeInformation("Array", TypeInformation.booleanType(), v.arr.length, null, null, null, None, None)
        case v: StringArrayParamDefaultValue  => TypeInformation("Array", TypeInformation.stringType(0), v.arr.length, null, null, null, None, None)
        case _                           => TypeInformation.intType
      }
      // C# arrays cannot be const, so array constants become static readonly.
      s"\tpublic ${if (t.isArrayType) "static readonly" else "const"} ${_csType(t)} ${c.name} = ${_value(t, c.value)};"
    } ++ List("}", "")

  /**
   * Returns the lines of one C# file: a header comment recording the options, then the using
   * directives, then the namespace. Every non-blank body line is indented by one tab.
   */
  def generateSource(definitions: ProtocolDefinitions)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    val apiBaseName = definitions.apiBaseName.getOrElse("")
    // Packages named by custom types or enums become deduplicated using directives.
    val externalPackages = (definitions.customTypes.values.flatMap(_.externalPackage) ++
      definitions.enumTypes.flatMap(_.customTypeRef.flatMap(_.externalPackage))).toList.distinct
    val protocols = definitions.protocols.filter(!_.disabled)
    // Body order is constants, then enums, then bit fields. Next come non-external custom types in
    // customTypeOrder, then protocol headers, then each enabled protocol's request, response and
    // error response. Last comes a command-id-to-name switch, unless noneProtocol is set.
    val body =
      _constants(s"${apiBaseName}ApiConstants", definitions.constants) ++
        definitions.enumTypes.filter(_.customTypeRef.forall(!_.isExternal)).toList.flatMap { e =>
          List(s"public enum ${e.typeName} : ${_csType(e.indexType)}", "{") ++
            e.enumElements.map(el => s"\t${el.name} = ${_value(e.indexType, IntegerLiteralParamDefaultValue(el.value))},") ++ List("}", "")
        } ++
        definitions.bitFieldTypes.toList.flatMap(_bitFieldType(_, definitions.packageName)) ++
        definitions.customTypeOrder.flatMap(definitions.customTypes.get).filter(!_.isExternal).flatMap(_customType) ++
        definitions.protocolHeader.values.toList.flatMap(h => _class(h.headerType.setProtocolBase(o.isPlainProtocol),
          if (o.isPlainProtocol) List("public abstract void Encode(ByteWriter writer);") else Nil)) ++
        protocols.flatMap(p => (p.requestType ++ p.responseType ++ p.response2Type).flatMap(t => _customType(t.setProtocolBase(o.isPlainProtocol)))) ++
        (if (definitions.noneProtocol) Nil else List(s"public static class ${apiBaseName}ProtocolNames", "{",
          s"\tpublic static string Get(int cid) => cid switch { ${protocols.map(p => s"""${p.cmdId.toShort} => "${p.name}", """).mkString}_ => null };", "}"))
    s"""|/**
        |  * Generated by Codebook
        |  *
        |  * This file was auto generated.
        |  * Should not modify this file directly.
        |  *
        |  * Plain Protocol : ${o.isPlainProtocol}
        |  * Json Serializer: ${o.withJsonSerializer}
        |  * Endian         : ${o.ES}
        |  *
        |  * Language specific extras
        |  *
        |  * UseUnityInspection       : ${o.useUnityInspection}
        |  * UsePreviousStyleProperty : ${o.usePreviousStyleProperty}
        |  */""".stripMargin ::
      List("using System.Collections.Generic;", "using Codebook.Runtime;") ++
      (if (o.useUnityInspection) List("using UnityEngine;") else Nil) ++ externalPackages.map(p => s"using $p;") ++
      List("", s"namespace ${definitions.packageName}", "{") ++ body.map(l => if (l.isEmpty) l else "\t" + l) ++ List("}")
  }

  /**
   * Reads the command id, then for a protocol with an error response the timestamp and result status, which pick
   * the error response when non-zero.
   */
  def generateDecoder(definitions: ProtocolDefinitions)(implicit o: CsharpSourceGeneratorOptions): List[String] = {
    val protocols = definitions.protocols.filter(!_.disabled)
    // Each method reads the command id as a short in the configured endianness and returns null
    // for an unknown id.
    def decoding(suffix: String, base: String, cases: List[String]) =
      List(s"\tpublic $base Decode$suffix(ByteReader reader)", "\t{", s"\t\tswitch (reader.ReadShort${o.ES}())", "\t\t{") ++
        cases ++ List("\t\t\tdefault: return null;", "\t\t}", "\t}")
    // Plain protocols have no runtime Request or Response bases, so the methods return IEncodable.
    def base(name: String) = if (o.isPlainProtocol) "IEncodable" else s"Codebook.Runtime.$name"
    List("using Codebook.Runtime;", "", s"namespace ${definitions.packageName}", "{") ++ (
      List(s"public sealed class ${definitions.decoderBaseName.getOrElse("")}ProtocolDecoder", "{") ++
      decoding("Request", base("Request"), protocols.filter(_.hasRequest).map(p => s"\t\t\tcase ${p.cmdId.toShort}: return ${p.name}Request.Decode(reader);")) ++
      decoding("Response", base("Response"), protocols.filter(_.hasResponse).flatMap { p =>
        // Only non-plain protocols with an error response read the timestamp and result status
        // here. Because these values are already consumed, they are passed into Decode, and a
        // non-zero status such as 3 selects the ErrorResponse.
        if (p.hasResponse2 && !o.isPlainProtocol)
          List(s"\t\t\tcase ${p.cmdId.toShort}:", "\t\t\t{", s"\t\t\t\tvar timestamp = reader.ReadLong${o.ES}();",
            s"\t\t\t\tvar resultStatus = reader.ReadShort${o.ES}();",
            s"\t\t\t\tif (resultStatus != 0) return ${p.name}ErrorResponse.Decode(timestamp, resultStatus, reader);",
            s"\t\t\t\treturn ${p.name}Response.Decode(timestamp, resultStatus, reader);", "\t\t\t}")
        else List(s"\t\t\tcase ${p.cmdId.toShort}: return ${p.name}Response.Decode(reader);")
      }) ++ List("}")).map("\t" + _) ++ List("}")
  }

  /**
   * Overwrites dst with the lines and returns it, so the caller can collect the written files.
   */
  private def _writeFile(dst: File, lines: List[String]): File = {
    val writer = new FileWriter(dst.getAbsolutePath)
    writer.write(lines)
    writer.close()
    dst
  }

  override def generateSource(targetBaseDir: File, definitions: List[ProtocolDefinitions], referenceDefinitions: List[ProtocolDefinitions], documentBaseDir: Option[File], opts: GeneratorOptions): Set[File] = {
    var options = Map.empty[String, CsharpSourceGeneratorOptions]
    definitions foreach { p =>
      val copts = CsharpSourceGeneratorOptions(p)
      // Definitions sharing a package are generated with their merged options.
      options = options + (p.packageName -> options.get(p.packageName).map(_.merge(copts)).getOrElse(copts))
    }

    if (opts.withProtocolCode) {
      (definitions flatMap { p =>
        // The package becomes nested directories, so com.example.chat becomes com/example/chat.
        val dir = new File(targetBaseDir, p.packageName.split('.').mkString("/"))
        dir.mkdirs()
        // Every definition of a package uses that package's merged options.
        implicit val copts: CsharpSourceGeneratorOptions = options(p.packageName)
        // The source file is named by ApiBaseName, falling back to Protocols.cs. The decoder file
        // is prefixed by decoderBaseName.
        _writeFile(new File(dir, s"${p.apiBaseName.getOrElse("Protocols")}.cs"), generateSource(p)) ::
          (if (p.noneProtocol) Nil else List(_writeFile(new File(dir, s"${p.decoderBaseName.getOrElse("")}ProtocolDecoder.cs"), generateDecoder(p))))
      }).toSet
    } else {
      Set.empty
    }
  }
}
