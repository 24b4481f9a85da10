package com.pelvofen.codebook

import java.io.Writer

import com.pelvofen.codebook.ListWriter._
import scala.annotation.tailrec

final class ScalaSourceGenerator extends SourceGenerator {

  /**
   * Builds the decoding expression for one document field. isBson means param is a BSON value;
   * otherwise it is an Option that must be unwrapped. insideOption makes the result an Option.
   * toArray is a collection suffix such as ".toList". decoder is (constructor, returnsPlainValue).
   */
  private def generateDocumentSerializer(isBson: Boolean, insideOption : Boolean, param:String,
                                         getter : String, toArray: Option[String] = None,
                                         decoder: Option[(String,Boolean)] = None
                                        ) : String = {
    // Outside an Option, the outer map over a non-BSON param has to be unwrapped again with
    // ".get".
    val g = if (!insideOption) ".get" else ""
    // For an optional BSON field the value is wrapped in Option, so the wildcard cases below can
    // treat both sources alike.
    val p = if (isBson && insideOption) s"Option(${param})" else param
    // Decoders flagged false return a wrapper, so ".get" is appended to reach the value.
    val tg = decoder.map(d => if(d._2) "" else ".get").getOrElse("")
    (isBson, insideOption, toArray, decoder) match {
      case (true,  false, None, None) => try_dec(s"${param}.${getter}")
      case (false, false, None, None) => try_dec(s"${param}.map(_.${getter}).get")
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
      case (true,  false, None, Some((ct,false))) => s"${ct}(${param}.${getter})"
      case (false, false, None, Some((ct,false))) => try_dec(s"${ct}(${param}${g}.${getter})${tg}")
      // A failed decode of an optional field yields None through toOption instead of throwing.
      case (_, true,      None, Some((ct,false))) => try_dec(s"${p}.flatMap(p => ${ct}(p.${getter}).toOption)")
      case (true,  false, Some(t), Some((ct,false))) => try_dec(s"${param}.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t}")
      case (false, false, Some(t), Some((ct,false))) => try_dec(s"${param}.map(_.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t})${g}")
      case (_, true,      Some(t), Some((ct,false))) => try_dec(s"${p}.map(_.asArray.asScala.map(p => ${ct}(p.${getter})${tg})${t})")
      // Every combination is matched above; this case only keeps the match total.
      case (b,o,a,t) => throw new RuntimeException(s"Unknown document decoder type(${b}, ${o}, ${a}, ${t})")
    }
  }

  /**
   * Collections and Option only set flags and recurse into the element type. The leaf case emits
   * the expression.
   */
  @tailrec
  private def _documentDeserializerFor(param: TypeInformation, name: String, isBsonDocument : Boolean = true, insideOption : Boolean = false, toArray: Option[String] = None): String = {
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt32().getValue.toByte", toArray, None)
      case TypeInformation("Short", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt32().getValue.toShort", toArray, None)
      case TypeInformation("Int", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt32().getValue", toArray, None)
      case TypeInformation("Long", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt64().getValue", toArray, None)
      case TypeInformation("Float", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asDouble().getValue.toFloat", toArray, None)
      case TypeInformation("Double", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asDouble().getValue", toArray, None)
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asBoolean().getValue", toArray, None)
      case TypeInformation("VLong", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt64().getValue", toArray, Some(("VLong",true)))
      // The decoder name carries the length, so a String with count 32 is decoded by String32.
      case t@TypeInformation("String", _, _, _, _, _, _, _) => generateDocumentSerializer(isBsonDocument, insideOption, name, "asString().getValue", toArray, Some(("String"+t.count,true)))
      case TypeInformation("List", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, insideOption, Some(".toList"))
      case TypeInformation("Array", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, insideOption, Some(".toArray"))
      // The enum check comes before the Option case, and enums are decoded from an Int32 through
      // their enum object.
      case TypeInformation(_, _, _, _, enumElements, _, _, _) if enumElements != null => generateDocumentSerializer(isBsonDocument, insideOption, name, "asInt32().getValue", toArray, Some((param.typeName,true)))
      case TypeInformation("Option", subType, _, _, _, _, _, _) => _documentDeserializerFor(subType, name, isBsonDocument, true, toArray)
      case t =>
        t.customTypeRef.map { ct =>
          if(ct.isDispatchType) {
            // Dispatch types decode through the generated dispatch decoder, whose result needs
            // unwrapping (flag false).
            generateDocumentSerializer(isBsonDocument, insideOption, name, "asDocument", toArray, Some((s"${ct.name}DispatchDecoder.decode",false)))
          } else if(ct.isObjectId) {
            generateDocumentSerializer(isBsonDocument, insideOption, name, "asObjectId().getValue", toArray, None)
          } else {
            generateDocumentSerializer(isBsonDocument, insideOption, name, "asDocument", toArray, Some((t.typeName,false)))
          }
        }.getOrElse("")
    }
  }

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
      // An enum is encoded as its numeric id, masked to its index type and then encoded as that
      // type.
      case t@TypeInformation(_, _, _, _, enumElements, _, _, _) if enumElements != null => _jsonEncoderFor(t.indexType, s"(${name}.id ${_maskForType(t.indexType)})", false)
      case t => s"${name}.toJValue"
    }
  }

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
      // This fallback needs the implicit formats, which is why the generated helpers declare
      // DefaultFormats.
      case _ => s"${jv}.extract[${info.typeName}]"
    }
  }

  /**
   * idx is the bit index in the option flags, and it advances only for option params that are
   * actually decoded. For params (a:Int, b:Option, c:Option), b gets index 0 and c gets index 1.
   */
  private def _constructors(hasOption:Boolean, params:List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) : List[String] = {
    var idx = 0
    // These params are not read here. When option flags exist, protocol params were already read
    // into vals of the same name before the flags.
    params.map { p => if(p.ignoreAtDecoding || (hasOption && p.isCodebookProtocolParam)) {
      p.name
    } else {
      val r = _constructorFor(p.typeInfo, optFlagIndex = idx)
      if (p.isOptionType) idx += 1
      r
    } }
  }

  private def _paramSerialize(params: List[Param], nameAdditional: String = "", asBasicType: Boolean = false)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    params.map { p => _serializerFor(p.typeInfo, p.name, nameAdditional, asBasicType) }

  private def _paramJsonSerialize(params: List[Param])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    params.map { p => s"JField(" + '\"' + s"${p.name}" + '\"' + s",${_jsonEncoderFor(p.typeInfo, p.name)})" }

  private def parametersToString(params:List[Param]): String = {
    params.map { param =>
      param.typeInfo match {
        case TypeInformation("List", param_type, _, _, _, _, _, _) =>
          "${" + param.name + ".map(_.toString).mkString(" + '\"' + s"List[${param_type.typeName}](" + '\"' + ", " + '\"' + "," + '\"' + ", " + '\"' + ")" + '\"' + ") }"
        case TypeInformation("Array", param_type, _, _, _, _, _, _) =>
          "${" + param.name + ".map(_.toString).mkString(" + '\"' + s"Array[${param_type.typeName}](" + '\"' + ", " + '\"' + ", " + '\"' + ", " + '\"' + ")" + '\"' + ") }"
        // Names starting with an underscore are written in the braced form, others as $name.
        case _ => if (param.name.startsWith("_")) "${"+param.name+"}" else "$" + param.name
       }
    }.mkString(", ")
  }

  /**
   * One helper object is emitted per distinct List type. The wire form is a VLong count followed
   * by the elements.
   */
  private def _outputListDecoders(writer: Writer, params:Set[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit = writer.write(
    params.filter("List" == _.typeName).map { p =>
        val subType = p.subType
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
          val javaType = _flatTypeName(p.subType, inACollection = true)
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

  private def _outputArrayDecoders(writer: Writer, params:Set[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): Unit =
    writer.write(
    params.filter("Array" == _.typeName).map { p =>
        val subType = p.subType
        val planeType = _scalaType(subType)
        val javaType = _flatTypeName(p.subType, inACollection = true)
        s"""
           |/**
           |  * ${_flatTypeName(subType,false)} array serializing/deserializing class
           |  */
           |object ${_flatTypeName(subType,false)}ArrayHelper {
           |  def decode(reader:ByteStringReader,count:Int):Array[${javaType}] = {
           |    val length = if (count < 0) {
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

  private def _outputEnumTypes(writer: Writer, enumTypes:Set[TypeInformation]): Unit = {
    // forall is true when there is no custom type ref, so only enums marked external are skipped.
    enumTypes.filter(_.customTypeRef.forall(!_.isExternal)).foreach(e=>{
      _outputEnumType(writer, e)
    })
  }

  /**
   * Arrays compare by reference with ==, so sameElements is used instead. Options are equal when
   * both are empty or both hold equal contents, compared recursively so that Option[Array] also
   * compares by elements.
   */
  private def _createComparisonFor(info: TypeInformation, name: String, name2: String, other:String="other."): String = info match {
    case TypeInformation("Array", _, _, _, _, _, _, _) =>
      s"${name}.sameElements(${other}${name2})"
    case TypeInformation("Option", subType, _, _, _, _, _, _) =>
      s"((${name}.isEmpty && ${other}${name2}.isEmpty) || ${name}.exists(a => ${other}${name2}.exists(b => ${_createComparisonFor(subType,"a","b","")})))"
    case _ =>
      s"${name} == ${other}${name2}"
  }

  private def _customTypeExtends(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    customType.parent.map { _ => List(
      customType.parent.map { p => s"${p.name}(${_outputParamsWithoutType(p.allParameters)})" },
      (if (customType.isNextStateExtendable) Some(s"NextState[${customType.definitions.flatMap(_.stateEnumType.map(_.typeName)).getOrElse("")}.Value]") else None)
    ).flatten.mkString("extends "," with ","")
    }.getOrElse("extends ByteStringSerializable")
  }

  /**
   * A dispatch base declares no constructor params. Its key field becomes an abstract def that
   * each case overrides.
   */
  private def _suppressParamIfDispatch(customType: CustomType): List[Param] = customType.dispatchCases.map {_ => Nil}.getOrElse(customType.types)

  private def _customTypeParameters(customType: CustomType, isFinal: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): String = {
    val parentParameters = customType.parentParameters
    (if (isFinal) _outputParamsWithOverride(parentParameters, _suppressParamIfDispatch(customType)) else _outputParams(parentParameters, _suppressParamIfDispatch(customType)))
  }

  /**
   * A final type becomes a case class. In a plain protocol, non-dispatch bases stay concrete; all
   * other bases are abstract.
   */
  private def _customTypeModifier(customType: CustomType, isFinal: Boolean)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions) : String =
    if (isFinal) {
      "case"
    } else if (scalaSourceGeneratorOptions.isPlainProtocol && !customType.isDispatchType) {
      ""
    } else {
      "abstract"
    }

  private def generateCustomTypeDispatcher(customType: CustomType): List[String] = {
    customType.dispatchCases match {
      case Some(_) =>
        // The first param of a dispatch type is its dispatch key.
        val param = customType.types.head
        List(s"\tdef ${param.name}:${param.typeInfo.typeName}")
      case None =>
        customType.parent.flatMap { parent =>
          parent.dispatchCases.map { cases =>
            val param = parent.types.head
            // A child returns the key its parent's cases map to it, and generation throws if the
            // child is not listed there.
            List(s"override def ${param.name}:${param.typeInfo.typeName} = " + cases.find(_._2.name == customType.name).map(_._1).getOrElse(throw new RuntimeException("")))
          }
        }.getOrElse(Nil)
    }
  }

  private def _customTypeTitle(customType: CustomType): String =
    customType.description.getOrElse(s"${customType.name}${if (customType.dispatchCases.isEmpty) "" else " Dispatcher Base"} class")

  /**
   * With types this gives "timestamp:Long, resultStatus:Short, ". The trailing ", " lets it sit
   * directly before the reader param.
   */
  private def responseDecodingParams(customType: CustomType, withType:Boolean) = if (customType.hasErrorResponse) "timestamp" + (if(withType) ":Long" else "") + ", resultStatus" + (if(withType) ":Short" else "") + ", " else ""

  private def generateCustomTypeConstructor(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] = {
    // Dispatch types are abstract bases, so they get no apply.
    if (customType.isDispatchType) Nil else
      // The reads happen in this order: protocol params, then the option flag bytes, then the
      // remaining fields. This order must match the order _constructors expects.
      s"\tdef apply(${responseDecodingParams(customType, true)}reader:ByteStringReader):${customType.name} = {" ::
      (if (customType.hasOptionParameter) customType.allDecodableProtocolParameters.map { p => s"\t\tval ${p.name} = ${_constructorFor(p.typeInfo)}"} else Nil) ++
      (List(
        if (customType.hasOptionParameter) s"\t\tval flags = reader.readBytes(${customType.optionFlagSize})" else "",
        s"\t\tnew ${customType.name}(${_constructors(customType.hasOptionParameter, customType.allParameters).mkString(",")})",
        "\t}")
      )
  }

  private def generateCustomTypeRandomConstructor(customType: CustomType)(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions): List[String] =
    List(s"\tdef randomInstance():${customType.name} = {") ++
    (if(customType.isDispatchType) {
        // The random index is matched against the dispatch keys as case literals, and the chosen
        // case builds its own random instance.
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

}
