package com.pelvofen.codebook

import com.pelvofen.codebook.Record.RECORD_SPANNER

final class ScalaSourceGenerator extends SourceGenerator {

  private def generateCustomTypeCirceImplicitImport(customType:CustomType,externals:List[ProtocolDefinitions]):List[String] = {
    if (Record.isCirceRecord(customType) && CirceJson.hasExtraEncDec(customType,externals)) {
      // The type's own JsonEncDec import comes first. Then one import is added per referenced type
      // that has extra encoders, qualified by its external package. distinct removes repeats when
      // several fields share a type.
      s"\timport ${customType.name}.JsonEncDec._" :: customType.types.filter(!_.isSpecialExternalType).flatMap(_.typeInfo.customTypeRef.flatMap(ct =>
        if(CirceJson.hasExtraEncDec(ct,externals))
          Some(s"\timport ${ct.externalPackage.map(pkg => s"$pkg.").getOrElse("")}${ct.name}.JsonEncDec._")
        else None
      )).distinct
    }
    else Nil
  }
  private def _recordHelper(customType:CustomType):List[String] = {
    if(Record.isMongoRecord(customType))
      "	import codebook.runtime.mongodb_extension.ObjectIdHelper._" :: Nil
    else Nil
  }
  private def generateSpannerTableName(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType)) {
      val tableName = customType.tableNameFor(RECORD_SPANNER)
      s"""	def spannerTableName:String = "$tableName"""" :: Nil
    }
    else Nil
  }
  private def generateSpannerHelperImport(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType)) {
      """	import codebook.runtime.spanner_extension.ResultSetHelper._
""" :: Nil
    }
    else Nil
  }
  private def parameterValidatorFor(objName:String,param:Param):Option[String] = {
    val paramName = param.name
    val paramFullName = s"$objName.$paramName"
    val typeInformation = param.typeInfo
    val defaultValue = param.defaultValue
    val hasValidationValue = param.hasValidationValue
    validatorFor(paramName,paramFullName,typeInformation,defaultValue,hasValidationValue)
  }
  private def validatorFor(paramName:String,paramFullName:String,typeInformation:TypeInformation,defaultValue:Option[ParamDefaultValue],hasValidationValue:Boolean):Option[String] =
    typeInformation match {
      case TypeInformation("Byte",_,_,_,_,_,_,_) =>
        // No default value or no byte range means the field gets no validator and is left out of
        // validate.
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
      // The container's range is reused for every element, and the element is addressed through
      // the lambda variable. For an Int list x.a with range 0..10 this gives x.a.flatMap(v =>
      // IntParameterRange("a", 0, 10, v).validate).
      case TypeInformation("List",sub,_,_,_,_,_,_) =>
        validatorFor(paramName,"v",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.flatMap(v => $v)""")
      case TypeInformation("Array",sub,_,_,_,_,_,_) =>
        validatorFor(paramName,"v",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.toList.flatMap(v => $v)""")
      case TypeInformation("Option",sub,_,_,_,_,_,_) =>
        // An absent option contributes no range errors. For Option[Int] x.a this is x.a.map(p =>
        // IntParameterRange(...p).validate).getOrElse(Nil).
        validatorFor(paramName,"p",sub,defaultValue,hasValidationValue).map(v => s"""$paramFullName.map(p => $v).getOrElse(Nil)""")
      case TypeInformation(name,_,_,_,_,_,_,_) if typeInformation.isPureCustomType =>
        if(hasValidationValue)
          Some(s"""$name.validate($paramFullName)""")
        else
          None
      case _ => None
    }

  private def generateCustomTypeParameterValidator(customType:CustomType):List[String] = {
    import NameUtil._
    if(customType.hasValidationValue) {
      val objName = customType.name.uncapitalize
        // Every entry in the generated list must itself be a List so that .flatten yields one
        // List[ParameterRange]. The trailing comma on the last entry relies on the closing paren
        // sitting on its own line.
        s"	def validate($objName:${customType.name}):List[ParameterRange] = " ::
        "		List(" ::
        customType.types.filter(_.hasValidationValue).flatMap(parameterValidatorFor(objName,_)).map("			" + _ + ",") :::
        "		).flatten" :: Nil
    }
    else Nil
  }

  private def generateCirceCustomTypeEncoder(customType:CustomType):List[String] = {
      s"implicit val encoder${customType.name}: Encoder[${customType.name}] = Encoder.instance(" ::
      s"	x=>" ::
      s"		Json.obj(" ::
      customType.types.map(p => s"""			"${p.name}" -> x.${p.name}.asJson,""") :::
      s"		))" :: Nil
  }
  private def generateCirceCustomTypeDecoder(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
      s"implicit val decoder${customType.name}: io.circe.Decoder[${customType.name}] = (c: HCursor) =>" ::
      s"	for {" ::
      customType.types.map(p => s"""		${p.name} <- c.downField("${p.name}").as[${_scalaType(p.typeInfo)}]""") :::
      s"	} yield ${customType.name}(${customType.types.map(_.name).mkString(" ,")})" :: Nil
  }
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
   * Index 0 maps to the most significant bit, so the first optional field of a group sets 0x80 and
   * the eighth sets 0x01. Any index past 7 throws, which is why callers must pass groups of at
   * most eight.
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
   * Each group of up to eight optional params becomes one byte. For options a and b it yields
   * (0.when(a.nonEmpty).ifTrue(_ | 0x80).when(b.nonEmpty).ifTrue(_ | 0x40)).toByte. An empty list
   * yields "" rather than an empty ByteString.
   */
  private def generateOptionFlags(params:List[List[Param]]):String = {
    if(params.nonEmpty) {
      params.map { group =>
        // The index restarts at 0 for every group, so the ninth option is bit 0x80 of the second
        // byte.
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
  private def generateCustomTypeByteStringEncoder(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] = {
    import StringListChainer._

    if(customType.types.nonEmpty) {
      if(customType.hasOptionParameter)
      // The flag bytes are emitted before any field bytes, so a reader learns which options are
      // present before it decodes them. With a parent, the parent's bytes come first through
      // super.toByteString.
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

  private def generateCustomTypeJsonSerializer(isFinal:Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(isFinal && scalaSourceGeneratorOptions.withJsonSerializer)
      "	implicit val formats = DefaultFormats" ::
      "	def toJValue = Extraction.decompose(this)" ::
      "" :: Nil
    else
      Nil
  }
  private def generateCustomTypeJsonDeserializer(customType:CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
    if(scalaSourceGeneratorOptions.withJsonSerializer)
      "implicit val formats = DefaultFormats" ::
      s"	def fromJValue(obj:JObject) =" ::
      s"		obj.extract[${customType.name}]" ::
      "" :: Nil
    else
      Nil
  }
  private def generateToJsonString(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType) || Record.isCirceRecord(customType)) {
      // A dispatch type only declares toJsonString, its dispatched subtypes override it, and
      // standalone records define it directly.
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
  private def generateFromJsonString(customType:CustomType):List[String] = {
    if(Record.isSpannerRecord(customType) || Record.isCirceRecord(customType)) {
      // Any decode failure is discarded and reported as None.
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
        // Options are appended only when present, and the sub type is serialised from the .get
        // value.
        s"""\t\t.when(${p.name}.nonEmpty).ifTrue(_ ++ Document(""" + _documentSerializerFor(p.typeInfo.subType,p.name,".get") + "))"
      }
    }
    else
      Nil
  }
  private def generateCustomTypeCompareEqual(customType:CustomType):List[String] = {
    if(customType.types.nonEmpty)
      s"""|  def ==(other:${customType.name}):Boolean =
          |    ${if(customType.parent.isEmpty) "" else "super.==(other) &&"} ${customType.types.map(p => _createComparisonFor(p.typeInfo,p.name,p.name)).mkString(" && ")}""".stripMargin ::
        Nil
    else
      Nil
  }
  private def generateCustomTypeToString(customType:CustomType,isFinal:Boolean):List[String] = {
    if(isFinal) {
      s"	override def toString:String =" ::
      s"""		s"${customType.name}(${parametersToString(customType.allParameters)})"""" ::
      """""" :: Nil
    }
    else
      Nil
  }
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
  private def generateCustomTypeResultSetDecoder(customType:CustomType,externals:List[ProtocolDefinitions]):List[String] = {
    if(!customType.isDispatchType && Record.isSpannerRecord(customType)) {
      if(customType.types.nonEmpty) {
        var idx = 0
        s"	def decodeResultSet(resultSet: ResultSet, columnOffset:Int = 0):Option[${customType.name}] =" ::
        s"		for {" ::
          customType.types.map { p =>
            s"			${p.name} <- " + {
              // Spanner.decoderFor reports how many columns the field consumed, and idx advances
              // by that count. If the first field spans 3 columns, the second reads from
              // columnOffset + 3. This relies on map visiting fields in declaration order.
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
        // With no fields, nothing is read and the offset is ignored.
        s"	def decodeResultSet(resultSet: ResultSet, columnOffset:Int = 0):Option[${customType.name}] = Some(${customType.name}())" :: Nil
      }
    }
    else
      Nil
  }
  private def generateCustomTypeSpannerColumnNames(params:List[Param]):String = {
    // For flatName userId this yields val userId:String = "UserId".
    params.map { p => s"""val ${p.flatName}:String = "${p.flatName.capitalize}"""" }.mkString("	","\n	","\n")
  }
  private def generateCustomTypeSpannerColumnValueGetter(columnName:String, paramName:String, typeInformation: TypeInformation, innerArray:Boolean = false, stringEscape:Boolean = true, objectName:Option[String] = None):String = {
    // The enclosing object's name becomes part of the column prefix only when the generated code
    // is called with fromParent true.
    val objectNameCode = objectName.map(on => s"""(if (fromParent) "$on" else "") +""").getOrElse("")
    def toList(s:String) =
      if(!innerArray)
        // The column name is the parent prefix plus the capitalised field name, capitalised again
        // as a whole. Inside arrays the bare value is returned so it can be joined into
        // ARRAY<...>[...].
        s"""List((parentName.getOrElse("") + $objectNameCode"${columnName.capitalize}").capitalize -> s\"\"\"$s\"\"\")"""
      else
        s
    // The triple quotes are escaped because this text ends up inside another generated
    // interpolated string.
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
        toList("${" + paramName + ".map(e => s\"" + generateCustomTypeSpannerColumnValueGetter(columnName,"e",typeInformation.subType,innerArray = true,stringEscape = true,objectName) + "\").mkString(\"ARRAY<" + Spanner.spannerAlterSubTypeFor(typeInformation.subType) + ">[\",\",\",\"]\")}")
      case TypeInformation("List", _, _, _, _, _, _, _) =>
        toList("${" + paramName + ".map(e => s\"" + generateCustomTypeSpannerColumnValueGetter(columnName,"e",typeInformation.subType,innerArray = true,stringEscape = true,objectName) + "\").mkString(\"ARRAY<" + Spanner.spannerAlterSubTypeFor(typeInformation.subType) + ">[\",\",\",\"]\")}")
      // Case order matters here. This case precedes Option and custom types, so a type whose fifth
      // field is a List is written as its .id. The element type is not checked at runtime because
      // of erasure.
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
        toList("${"+ paramName + ".id}")
      case TypeInformation("Option", sub, _, _, _, _, _, _) =>
        s"""$paramName.map(v => ${generateCustomTypeSpannerColumnValueGetter(columnName, "v", sub, stringEscape = true, objectName = objectName)}).getOrElse{${dispatchNull(sub)}}"""
      case _ if typeInformation.isPureCustomType =>
        if (typeInformation.customTypeRef.exists(_.isSpecialExternalType))
          toList("\"$" + paramName + "\"")
        else if (innerArray)
          toList(jsonStr("${" + paramName + ".toJsonString}"))
        else
          // Nested custom types contribute their own column list under an extended parent prefix.
          // Dispatched types are told fromParent = false so their type name is not added again.
          s"""$paramName.columnNamesAndValues(parentName = Some(parentName.getOrElse("") + $objectNameCode"${columnName.capitalize}")${if (typeInformation.customTypeRef.exists(_.isDispatchedType)) ", fromParent = false" else ""})"""
      case _ =>
        // An unsupported type fails code generation rather than producing uncompilable output.
        throw new RuntimeException("Unknown type case:" + typeInformation.typeName)
    }
  }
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
          // A dispatch type contributes no columns of its own.
          s"""		(List.empty[(String,String)])""" :: Nil
        }
        else {
          (s"""		List.empty[(String,String)]""" ::
            customType.parent.map { parent =>
              parent.types.map { p =>
                  // Parent fields appear only when fromParent is true, while the subtype's own
                  // fields are always added with its name as prefix.
                  s"""			.when(fromParent).ifTrue(_ ++ """ +
                    generateCustomTypeSpannerColumnValueGetter(p.name, p.name, p.typeInfo) +
                    s""")"""
                  } ++
                customType.types.map { p =>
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
  private def generateCustomTypeSpannerAllColumnNames(params:List[Param]):String = {
    s"	val allColumns:List[String] = List(${params.map("\"" + _.flatName.capitalize + "\"").mkString(", ")})"
  }
  private def generateCustomTypeSpannerColumns(customType:CustomType,spannerParams:List[Param]):String = {
    s"case class ${customType.name}Columns(${customType.types.map(p => s"${p.name}:Boolean").mkString(", ")}) {" ::
    s"	def except(other:${customType.name}Columns):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"${p.name} & !other.${p.name}").mkString(", ")})" ::
    s"}" :: Nil mkString "\n"
  }
  private def generateCustomTypeSpannerColumnsAll(customType:CustomType,spannerParams:List[Param]):String = {
    s"	def all:${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"true").mkString(", ")})"
  }
  private def generateCustomTypeSpannerColumnsWith(customType:CustomType,spannerParams:List[Param]):String = {
    s"	def with_(${customType.types.map(p => s"${p.name}:Boolean = false").mkString(", ")}):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"${p.name}").mkString(", ")})"
  }
  private def generateCustomTypeSpannerColumnsWithout(customType:CustomType,spannerParams:List[Param]):String = {
    // All flags default to false and are negated, so without(a = true) selects every column except
    // a.
    s"	def without(${customType.types.map(p => s"${p.name}:Boolean = false").mkString(", ")}):${customType.name}Columns = ${customType.name}Columns(${customType.types.map(p => s"!${p.name}").mkString(", ")})"
  }
  private def generateCustomTypeSpannerColumnsKeys(customType:CustomType,spannerParams:List[Param]):String = {
    val pk = customType.types.filter(_.isPrimaryKey)
    (
      (if(pk.nonEmpty)
        s"	def primaryKey:${customType.name}Columns = with_(${pk.map(p => s"${p.name}=true").mkString(", ")})" :: "" :: Nil
      else
        Nil) ++
      (0 to 10).flatMap { i =>
        val idx = customType.types.find(_.isIndex(i))
        if (idx.nonEmpty)
          s"	def index$i:${customType.name}Columns = with_(${idx.map(p => s"${p.name}=true").mkString(", ")})" :: "" :: Nil
        else Nil
      }
    ).mkString("\n")
  }
}
