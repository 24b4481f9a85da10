package com.pelvofen.codebook

import java.io.Writer

import ListWriter._

import scala.annotation.tailrec

class CppSourceGenerator extends SourceGenerator {

  private def _outputAlternativeParams(params: List[Param],
                                       paramsWithVal: List[Param],
                                       onReturn: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    (params ++ paramsWithVal).map(p => s"${_alternativeType(p.typeInfo, realType = false, onReturn)._2} ${p.name}").mkString(",")

  /**
   * With `refObj` each param becomes a getter call on it, e.g. a,b with Some("other") gives
   * `other.A(),other.B()`; without it the bare names are used.
   */
  private def _outputParamsWithoutType(params: List[Param], refObj: Option[String] = None) = {
    params.map(p => s"${refObj.map(_ + ".").getOrElse("")}${if (refObj.isDefined) s"${p.name.capitalize}()" else p.name}").mkString(",")
  }

  /**
   * Suffix that selects the reader's Option-returning variant.
   */
  private def _opt(useOpt: Boolean) = if (useOpt) "Opt" else ""

  private def _constructorFor(param: TypeInformation,
                              subType: Boolean = false,
                              tmpParamName: String = "e",
                              useOpt: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    (if (subType) param.subType else param) match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"reader.ReadByte${_opt(useOpt)}()"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"reader.ReadShort${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"reader.ReadInt${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"reader.ReadLong${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"reader.ReadFloat${cppSourceGeneratorOptions.ES}()"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"reader.ReadDouble${cppSourceGeneratorOptions.ES}()"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"reader.ReadBooleanByte${_opt(useOpt)}()"
      case TypeInformation("String", _, count, _, _, _, _, _) => s"String$count(reader)"
      case p@TypeInformation("List", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader, $count)"
      case p@TypeInformation("Array", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader,$count)"
      // Cases are tried in order, so this one only sees types not caught above. The value is read
      // as its index type and then cast to the type's own name.
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) =>
        s"(${_scalaType(param)})${_constructorFor(idx)}"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => s"VLong::Decode(reader)"
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong::Decode(reader).Map<ByteString>([&] (const VLong &v) { reader.ReadBytes(v.V()); })"
      case e if cppSourceGeneratorOptions.ueSettings.useBlueprint =>
        // This yields two statements separated by `;`. It depends on being placed after
        // `tmpParamName = `, as `_paramSetters` does: `_foo = NewObject<T>();_foo->Set(reader) ;`.
        s"NewObject<${typeName(e)}>();$tmpParamName->Set(reader)"
      case e =>
        // Dispatch types are built on the heap and held in a `CBPtr` instead of by value.
        if (param.isDispatchType)
          s"CBPtr<${e.typeName}>(new ${typeName(e, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))}(reader))"
        else
          s"${typeName(e, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))}(reader)"
    }

  private def _optConstructorFor(param: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => "reader.ReadByteOpt()"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"reader.ReadShort${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"reader.ReadInt${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"reader.ReadLong${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"reader.ReadFloat${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"reader.ReadDouble${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => "reader.ReadBooleanByteOpt()"
      case TypeInformation("String", _, count, _, _, _, _, _) => s"${CppStyleDecorator.fpfx}String$count::Decode(reader)"
      case p@TypeInformation("List", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader, $count)"
      case p@TypeInformation("Array", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader,$count)"
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) =>
        s"(${_scalaType(param)})${_constructorFor(idx)}"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => s"VLong::Decode${if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) "Int64" else ""}(reader)"
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong::Decode(reader).Map<ByteString>([&] (const VLong &v) { reader.ReadBytes(v.V()); })"
      // Custom types with dispatch cases decode through their `DispatchDecoder`. A type with no
      // `customTypeRef` yields an empty expression.
      case e => e.customTypeRef.map(_.dispatchCases match {
        case Some(_) => s"${typeName(param, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))}DispatchDecoder::Decode(reader)"
        case _ => s"${typeName(param, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))}::Decode(reader)"
      }).getOrElse("")
    }

  private def _maskForType(info: TypeInformation): String = ""

  /**
   * Both recursive calls (index types and Option) are in tail position; any new recursion here
   * must stay a tail call or the annotation fails to compile.
   */
  @tailrec
  private def _serializerFor(param: TypeInformation, name: String, f: Boolean = true)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"ByteStringHelper::ByteToByteString($name)"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"ByteStringHelper::${cppSourceGeneratorOptions.ES}::ShortToByteString($name)"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"ByteStringHelper::${cppSourceGeneratorOptions.ES}::IntToByteString($name)"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"ByteStringHelper::${cppSourceGeneratorOptions.ES}::LongToByteString($name)"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"ByteStringHelper::${cppSourceGeneratorOptions.ES}::FloatToByteString($name)"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"ByteStringHelper::${cppSourceGeneratorOptions.ES}::DoubleToByteString($name)"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"ByteStringHelper::BooleanToByteString($name)"
      case p@TypeInformation("List", _, count, _, _, _, _, _) =>
        s"${decoderName(p)}::Encode($name, $count)"
      case p@TypeInformation("Array", _, count, _, _, _, _, _) =>
        s"${decoderName(p)}::Encode($name,$count)"
      // The value is cast to its index type and serialized as that type; `_maskForType` is always
      // empty, so the emitted text is e.g. `(uint8_t)(x )`.
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) =>
        val s = s"(${_scalaType(idx)})($name ${_maskForType(idx)})"
        _serializerFor(idx, s, f = false)
      // A ByteString is written as a VLong length followed by the raw bytes, the layout the
      // ByteString decode cases read back.
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"(VLong((long)$name.Length()).ToByteString() + $name)"
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        // The Option is unwrapped without a presence check; `_paramSerialize` wraps optional
        // params in an `if` so only present values reach this.
        if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) _serializerFor(subType, s"$name.GetValue()", f = true)
        else _serializerFor(subType, s"$name.value()", f = true)
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))
          s"${CppStyleDecorator.fpfx}String$count($name).ToByteString()"
        else
          s"$name.ToByteString()"
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))
          s"VLong($name).ToByteString()"
        else
          s"$name.ToByteString()"
      case e =>
        (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings) && UnrealEngine.isBlueprintUsableType(e)) || !e.isValueType match {
          case true => s"$name->ToByteString()"
          case false => s"$name.ToByteString()"
        }
    }

  private def _paramSerialize(customType: CustomType, params: List[Param])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    params
      .map(p => (p, _serializerFor(p.typeInfo, CppStyleDecorator.ParamDecorator(p).readName(customType))))
      .map { case (p, s) =>
        // Absent optional params append nothing at all.
        if (p.isOptionType)
          s"if (${CppStyleDecorator.ParamDecorator(p).readName(customType)}) bytes.Append($s);"
        else
          s"bytes.Append($s);"
      }

  /**
   * Without `isExpression` the entries are constructor initializers, e.g. `_x ( other.X() )`; with
   * it they are assignments, e.g. `_x = other.X()`.
   */
  private def _paramsCopies(params: List[Param], obj: String = "", useMethod: Boolean = false, isExpression: Boolean = false) = {
    if (!isExpression)
      params.map(p => s"_${p.name} ( $obj${if (!useMethod) p.name else s"${p.name.capitalize}()"} )")
    else
      params.map(p => s"_${p.name} = $obj${if (!useMethod) p.name else s"${p.name.capitalize}()"}")
  }

  /**
   * Integer index types are always read with the Opt variants so a short buffer yields None
   * instead of a value; other index types use their own `Decode`.
   */
  private def _indexDecoder(param: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"reader.ReadByteOpt()"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"reader.ReadShort${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"reader.ReadInt${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"reader.ReadLong${cppSourceGeneratorOptions.ES}Opt()"
      case e => s"${e.typeName}::Decode(reader)"
    }

  private def _paramSetters(params: List[Param])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    params.map(p => s"\t\t\t_${p.name} = ${_constructorFor(p.typeInfo, tmpParamName = s"_${p.name}")} ;").mkString("\n")

  private def _outputListDecoders(writer: Writer, bodyWriter: Writer, params: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    import cppSourceGeneratorOptions._
    // Only List types get a class here; the header receives declarations and `bodyWriter` the
    // definitions.
    writer.write(params.filter(_.typeName == "List").map(p => {
      val subType = p.subType
      val planeType = _scalaType(subType, realType = false)
      val className = decoderName(p)
      s"""
           |/**
           |  * ${_flatTypeName(subType)} list serializing/deserializing class
           |  */
           |class $apiCategoryName$className {
           |public:
           |	static Option<${_listT}<$planeType> > Decode(ByteStringReader &reader,int limit);
           |	static ByteString Encode(const ${_listT}<$planeType> &list,int limit);
           |};
           |
         """.stripMargin
    }).mkString("\n"))

    // Decode reads the count, then caps it at `limit` only when `limit > 0`; zero or negative
    // means no cap. With limit 10 and a stored count of 25 only 10 elements are read. One failed
    // element makes the whole list None. Encode writes the capped count as the prefix.
    bodyWriter.write(params.filter(_.typeName == "List").map(p => {
      val subType = p.subType
      val lt = _listT
      val planeType = _scalaType(subType, realType = false)
      val className = decoderName(p)
      // A VLong index is written through a VLong wrapper, any other index by casting the count to
      // the index type.
      val indexIsVLong = p.indexType.typeName == "VLong"
      val idxCode = if (indexIsVLong) s"VLong((long)count)" else s"(${_scalaType(p.indexType)})count"
      s"""
           |  /**
           |    * ${_flatTypeName(subType)} list serializing/deserializing class
           |    */
           |Option<$lt<$planeType> > $className::Decode(ByteStringReader &reader,int limit) {
           |  return ${_indexDecoder(p.indexType)}.FlatMap<$lt<$planeType> >([&reader, limit] (${_scalaType(p.indexType, vLongAsVLong = true)} idx) -> Option<$lt<$planeType> > {
           |  int count = static_cast<int>(idx${if (indexIsVLong) ".V()" else ""});
           |  if (limit > 0 && count > limit) count = limit;
           |  ${_listT}<$planeType> list;
           |  for (int i = 0;i < count;i++) {
           |    Option<$planeType> e = ${_optConstructorFor(subType)};
           |    if (e.IsEmpty()) return Option<$lt<$planeType> >::None;
           |    list.${if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) "Add(e.Get())" else "push_back(e.Get())"};
           |  }
           |  return list;
           |  });
           |}
           |ByteString $className::Encode(const $lt<$planeType> &list,int limit) {
           |  int count = list.${if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) "Num()" else "size()"};
           |  if (limit > 0 && count > limit) count = limit;
           |  auto bytes = ${_serializerFor(p.indexType, idxCode, f = false)};
           |  ${if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) "for (int i = 0;i < count;i++)" else "for (auto e : list)"} {
           |    bytes += ${_serializerFor(subType, if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) "list[i]" else "e",
        f = false)};
           |  }
           |  return bytes;
           |}
         """.stripMargin
    }).mkString("\n"))
  }

  private def _outputArrayDecoders(writer: Writer, bodyWriter: Writer, params: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    import cppSourceGeneratorOptions._
    writer.write(params.filter(_.typeName == "Array").map(p => {
      val subType = p.subType
      val planeType = _scalaType(subType, realType = false)
      val className = decoderName(p)
      s"""
           |/**
           |  * ${_flatTypeName(subType)} array serializing/deserializing class
           |  */
           |class $apiCategoryName$className {
           |public:
           |	static Option<${_arrayT}<$planeType> > Decode(ByteStringReader &reader,int count);
           |	static ByteString Encode(const ${_arrayT}<$planeType> &arr,int count);
           |};
         """.stripMargin
    }).mkString("\n"))

    // A positive `count` means a fixed length with no prefix. A negative `count` means at most
    // `-count` elements behind a VLong length prefix: with count -8 a prefix of 5 reads 5 and a
    // prefix of 12 reads 8. Encode mirrors this and throws when a fixed-length array is shorter
    // than `count`.
    bodyWriter.write(params.filter(_.typeName == "Array").map(p => {
      val subType = p.subType
      val planeType = _scalaType(subType, realType = false)
      val className = decoderName(p)
      val at = _arrayT
      s"""
           |/**
           |  * ${_flatTypeName(subType)} array serializing/deserializing class
           |  */
           |Option<$at<$planeType> > $className::Decode(ByteStringReader &reader,int count) {
           |	$at<$planeType> arr;
           |	${ifUE(s"arr.AddUninitialized(count);")}
           |	if (count < 0) {
           |		count = -count;
           |		auto vl = VLong::Decode(reader);
           |		if (!vl) return None;
           |		int length = static_cast<int>(vl.Get().V());
           |		if (length < count) count = length;
           |	}
           |	for (int i = 0;i < count;i++) {
           |		Option<$planeType> e = ${_optConstructorFor(subType)};
           |		if (e.IsEmpty()) return Option<$at<$planeType> >::None;
           |		${ifUE(s"arr[i] = e.Get();", "arr.push_back(e.Get());")}
           |	}
           |	return Option<$at<$planeType> > (arr);
           |}
           |ByteString $className::Encode(const $at<$planeType> &arr,int count) {
           |	ByteString bytes;
           |	if (count < 0) {
           |		count = -count;
           |		int length = arr.${ifUE(s"Num()", "size()")};
           |		if (length < count) count = length;
           |		bytes.Append(VLong(count).ToByteString());
           |	} else {
           |		CBThrowIf (arr.${ifUE(s"Num()", "size()")} < count, RuntimeException, "Array size too short");
           |	}
           |	for (int i = 0;i < count;i++) {
           |		bytes.Append(${_serializerFor(subType, s"arr[i]", f = false)});
           |	}
           |	return bytes;
           |}
         """.stripMargin
    }).mkString("\n"))
  }

  /**
   * UENUM output is only used for byte-indexed enums, matching the `uint8` base emitted for them.
   */
  private def isValidUEEnumType(enumIndexType: TypeInformation): Boolean = enumIndexType.isByteType

  /**
   * Values are narrowed to the index width, so 300 under a Byte index is emitted as 44. An index
   * type that is not an integer type throws.
   */
  private def _castToEnumValueType(enumType: TypeInformation, e: EnumElement): String = enumType match {
    case TypeInformation("Byte", _, _, _, _, _, _, _) =>
      s"${e.value.toByte}"
    case TypeInformation("Short", _, _, _, _, _, _, _) =>
      s"${e.value.toShort}"
    case TypeInformation("Int", _, _, _, _, _, _, _) =>
      s"${e.value.toInt}"
    case TypeInformation("Long", _, _, _, _, _, _, _) =>
      s"${e.value.toLong}"
    case _ =>
      throw new RuntimeException("Unknown enum type")
  }

  private def _outputEnumType(writer: Writer, enumType: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    val enumName = enumType.typeName
    val uef: Boolean = ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings) && isValidUEEnumType(enumType.indexType)
    writer.write(List(
      "/**",
      s"  * Enumeration of $enumName",
      "  */"
    ) ++ (if (uef) Seq(
      "UENUM(BlueprintType)") else Seq()) ++ Seq(
      s"enum class ${
        typeName(enumType, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))
      } : ${if (uef) s"uint8" else _scalaType(enumType.indexType)} {") ++ Seq(
      enumType.enumElements
        .map(e => e.annotation.map(_.formattedDescription.map("\t/// " + _).mkString("", "\n", "\n")).getOrElse("") + s"\t${
          e.name
        } = ${_castToEnumValueType(enumType.indexType, e)}")
        .mkString(",\n"),
      "};"
    ))
  }

  private def _outputEnumTypes(writer: Writer, enumTypes: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    // External enums are skipped; enums with no `customTypeRef` are still output.
    enumTypes.filter(_.customTypeRef.forall(c => !c.isExternal)).foreach(_outputEnumType(writer, _))

  /**
   * `override ` is only emitted for `timestamp` under a request parent and for
   * `timestamp`/`resultStatus` under a response parent, never in plain-protocol mode.
   */
  private def _isOverride_?(name: String, parent: Option[CustomType], plainProtocol: Boolean): String = {
    if (!plainProtocol)
      parent.map(pct =>
        if (pct.isProtocolRequestType) {
          if (name == "timestamp") "override " else ""
        } else if (pct.isProtocolResponseType) {
          if (name == "timestamp" || name == "resultStatus") "override " else ""
        } else ""
      ).getOrElse("")
    else ""
  }

  private def _paramsAndProperties(customType: CustomType,
                                   annotation: Option[Annotation],
                                   parent: Option[CustomType] = None,
                                   publicState: PublicState)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    // Outside UE, fields are private `_name` members with public `Name()` getters. Under UE,
    // params become public capitalized properties and immutable params are left out.
    if (!ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) {
      val params = customType.types
      publicState.toPrivate ++
        params.map(p => (("|\t" +
          (if (cppSourceGeneratorOptions.ueSettings.useBlueprint && cppSourceGeneratorOptions.ueSettings.useUnrealEngine)
            "" else "") +
          s"""
           |	${_scalaType(p.typeInfo, realType = false)} _${p.name};""").stripMargin)) ++
        publicState.toPublic ++
        params
          .flatMap(p => {
            val t = _alternativeType(p.typeInfo, onReturn = true)
            // When the 3rd or 4th flag of the alternative type is set and blueprints are on, the
            // plain getter gets no UFUNCTION. A separate `Name_BP()` getter returning the
            // alternative type is emitted instead.
            val pre: List[String] = if (t._4 || t._3 || !cppSourceGeneratorOptions.ueSettings.useBlueprint) {
              List()
            } else {
              List(s"""\t\tUFUNCTION(BlueprintCallable, Category="${cppSourceGeneratorOptions.apiCategoryNameBP}")\n""")
            }
            // The parameter's own description takes priority over the enclosing type's
            // per-parameter description.
            val docs = p.annotation.map(_.description).orElse(annotation.flatMap(_.getParameterDescription(p)))
              .map(_.split("\n").map("\t\t/// " + _).toList).getOrElse(List())
            pre ++ docs ++ List(
              s"\t${_isOverride_?(p.name, parent, cppSourceGeneratorOptions.isPlainProtocol)}${t._1} ${p.name.capitalize}() const {",
              s"\t\treturn _${p.name};",
              s"\t}"
            ) ++ (if ((t._4 || t._3) && cppSourceGeneratorOptions.ueSettings.useBlueprint) {
              List(
                s"\tUFUNCTION(BlueprintCallable, Category=\"${cppSourceGeneratorOptions.apiCategoryNameBP}\")",
                s"\t${_isOverride_?(p.name, parent, cppSourceGeneratorOptions.isPlainProtocol)}${t._2} ${p.name.capitalize}_BP() const {",
                s"""\t\t${t._5(s"_${p.name}")};""",
                s"\t}"
              )
            } else List())
          })
    } else {
      publicState.toPublic ++ customType.types.filter(!_.immutable).flatMap(p =>
        (if (UnrealEngine.isBlueprintUsableType(p.typeInfo))
          List(s"\tUPROPERTY(${if (cppSourceGeneratorOptions.ueSettings.useBlueprint)
            (if (p.isCodebookProtocolParam) "VisibleAnywhere, BlueprintReadOnly" else "EditAnywhere, BlueprintReadWrite") else ""})")
        else
          List(s"\t// Blueprint un-usable type property")
          ) ++ List(
          s"""\t${_scalaType(p.typeInfo)} ${p.name.capitalize};""",
          ""
        ))
    }

  private def _outputCustomTypePreviousDeclaration(writer: Writer, customType: CustomType, isFinal: Boolean)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    if (!customType.isExternal) {
      writer.write(
        s"""
          |class ${typeName(customType)};
          |""".stripMargin)
    }

  private def _outputCustomTypePreviousDeclarations(writer: Writer, customTypes: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    customTypes.foreach(_outputCustomTypePreviousDeclaration(writer, _, isFinal = true))

  private def _selfParameter(customType: CustomType) =
    // Dispatch types have no fields of their own to initialize.
    if (customType.isDispatchType)
      List()
    else
      customType.types

  private def _customTypeParentConstructor(customType: CustomType) = {
    // The parent constructor is only called explicitly when the parent has mutable params, and it
    // is fed from `other`'s getters.
    if (customType.parentMutableParameters.nonEmpty)
      customType.parent
        .map(p => List(s"${p.name}(${
          _outputParamsWithoutType(customType.parentParameters, Some("other"))
        })"))
        .getOrElse(List())
    else
      List()
  }

  private def generateCustomTypeCopyConstructor(className: String, customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    if (!ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings) && !customType.isDispatchType) {
      // A type with no fields gets no copy constructor here, leaving C++'s implicit one.
      if (customType.types.isEmpty) List()
      else
        List(
          s"	/**",
          s"	 *  Copy constructor",
          s"	 */",
          s"	$className(const $className &other)"
        ) ++ generateConstructorParameterList(_customTypeParentConstructor(customType) ++ _paramsCopies(customType.types, "other.", useMethod = true)) ++ List(
          "	{}"
        )
    } else List()

  private def _customTypeExtends(customType: CustomType, plainProtocol: Boolean)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) = {
    // Under UE a type without a parent derives from `UObject` and `FCbrEncodableObject`, giving `:
    // public UObject, public FCbrEncodableObject`. A type with a parent derives only from it.
    if (!ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) {
      customType.parent.map(p => s" : public ${typeName(p)}").getOrElse("")
    } else {
      (if (customType.parent.nonEmpty)
        customType.parent.map(p => List(typeName(p))).getOrElse(List())
      else
        List("UObject", "FCbrEncodableObject")).mkString(": public ", ", public ", "")
    }
  }

  private def _outputDispatcher(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): List[String] =
    List(customType.dispatchCases match {
      case Some(_) =>
        // In a dispatch base the first param is the discriminator; its getter throws unless a
        // subclass overrides it. This fails if the type has no params.
        val param = customType.types.head
        s"	virtual ${_scalaType(param.typeInfo)} ${param.name.capitalize}() const { throw RuntimeException(" + "\"Pure Virtual Function Call\"); }"
      case None =>
        customType.parent.flatMap(parent => parent.dispatchCases.map(cases => {
          val param = parent.types.head
          // Each subclass returns the case key whose type name matches its own; a subclass missing
          // from the parent's cases throws at generation time.
          s"	virtual ${_scalaType(param.typeInfo)} ${param.name.capitalize}() const override { return ${cases.find(_._2.name == customType.name).map(_._1).getOrElse(throw new RuntimeException(""))}; }"
        })).getOrElse("")
    })

  private def generateCustomTypeBPPrefix()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): List[String] =
    if (ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings))
      List(s"UCLASS(${if (cppSourceGeneratorOptions.ueSettings.useBlueprint) s"BlueprintType" else ""})")
    else
      List()

  private def generateCustomTypeBPGenBody(needBPProperty: Boolean): List[String] =
    if (needBPProperty)
      List(s"	GENERATED_BODY()")
    else
      List()

  /**
   * The first initializer gets the `: ` prefix and the rest follow on their own lines.
   */
  private def generateConstructorParameterList(params: List[String]): List[String] = {
    if (params.nonEmpty)
      List(params.mkString("	  : ", ",\n\t\t", ""))
    else
      List()
  }

  private def generateCustomTypeDefaultConstructor(className: String, customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) = {
    if (!ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings)) {
      List(
        s"""	$className(${_outputParams(customType.allMutableParameters, List(), onReturn = true).mkString(", ")})""") ++ generateConstructorParameterList(
        (if (customType.parentMutableParameters.nonEmpty)
          List(customType.parent.map(p => s"${p.name}(${_outputParamsWithoutType(customType.parentParameters)})").getOrElse(List()).toString)
        else
          List()) ++ _paramsCopies(_selfParameter(customType))
      ) ++ List("		{}")
    } else List(s"	static $className *Create(${_outputParams(customType.allMutableParameters, List(), onReturn = true).mkString(", ")});")
  }

  private def generateCustomTypeParamDefs(customType: CustomType, publicState: PublicState)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    // Dispatch types get no fields or getters; their discriminator getter comes from
    // `_outputDispatcher`.
    if (!customType.isDispatchType) _paramsAndProperties(customType, customType.annotation, customType.parent, publicState) else List()
}
