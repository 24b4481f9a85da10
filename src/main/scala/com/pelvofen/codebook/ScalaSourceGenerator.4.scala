package com.pelvofen.codebook

import ListWriter._
import NameUtil._

final class ScalaSourceGenerator extends SourceGenerator {
	/**
	  * rendering Spanner Mutation instances for the custom type
	  */
	private def generateCustomTypeSpannerMutation(customType:CustomType, spannerParams:List[Param]):List[String] = {
		if (Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			val contents =
				s"""	def mutation(builder:String => Mutation.WriteBuilder = MutationHelper.Insert, columns:${customType.name}Columns = ${customType.name}Columns.all):Mutation =""" ::
				s"""		builder("${customType.name.capitalize}")""" :: customType.types.map { p =>
					s"""			.when(columns.${p.name}).ifTrue(_.${Spanner.scalaMutationEncoderFor(p, "")})"""
				}.toList ::: List(
					"""		.build()""",
					""
				)
			contents
		} else Nil
	}

	private def generateCustomTypeSpannerWriter(customType:CustomType):List[String] = {
		if ( Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			val contents = List(
				s"""	def write(dbClient:DatabaseClient, writeBuilder:String => Mutation.WriteBuilder = MutationHelper.Insert, columns:${customType.name}Columns = ${customType.name}Columns.all)(implicit ec:ExecutionContext):Future[Boolean] =""",
				"""		Future {""",
				"""			dbClient.write(""",
				"""				List(mutation(writeBuilder, columns)).asJava)""",
				"""		}.map(_ => true)""",
				""
			)
			contents
		} else Nil
	}

	private def generateCustomTypeDispatchJsonEncCase(customType:CustomType):String = {
		for {
			subs <- customType.dispatchCases
		} yield {
			subs.map { case (k,v) =>
				s"            case ${k} => x.asInstanceOf[${v.name}].asJson"
			}.mkString("\n")
		}
	}.getOrElse("")

	private def generateCustomTypeDispatchJsonDecCase(customType:CustomType):String = {
		for {
			subs <- customType.dispatchCases
		} yield {
			subs.map { case (k,v) =>
				s"        case ${k} => io.circe.Decoder[${v.name}]"
			}.mkString("\n")
		}
	}.getOrElse("")

	private def generateOptionDecodeHelperImport(customType:CustomType):List[String] = {
		if (customType.hasOptionParameter || Record.isSpannerRecord(customType)) {
			"\timport codebook.runtime.util.BooleanChainer._\n" :: Nil
		} else Nil
	}

	private def generateProtocolId(customType:CustomType):List[String] = {
		if (customType.isProtocolType) {
			s"""	override def cmdId:Short = ${customType.protocolId.toShort}""" :: Nil
		} else Nil
	}

	private def generateInternalProtocol(customType:CustomType):List[String] = {
		if (customType.isProtocolRequestHeaderType) {
			"""	override def isInternal: Boolean = true""" :: Nil
		} else Nil
	}

	// set the default value of the 'resultStatus' parameter to the enum element of the given name
	private def setResultStatusDefaultValue(name:String, params:List[Param], enumElements:List[EnumElement]):List[Param] = {
		params.map { p =>
			if (p.name == "resultStatus") {
				val defaultValue = enumElements.find(_.name == name).map { e =>
					IntegerLiteralParamDefaultValue(e.value)
				}
				p.copy(defaultValue = defaultValue)
			} else p
		}
	}

	private def replaceParameter(params:List[Param], statusEnum:Option[TypeInformation], enumName:String):List[Param] = {
		statusEnum.map { e =>
			params.map { p =>
				if (p.name == "resultStatus") {
					p.copy(name = s"${e.typeName}.${enumName}")
				} else p
			}
		}.getOrElse(params)
	}

	private def generateErrorResponse(errorResponseType:CustomType, errorName:String, errorResponsePrefix:String, resultStatusEnum:Option[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		List(
			s"""	def make${errorResponsePrefix}ErrorResponse(${_outputParams(setResultStatusDefaultValue(errorName, CustomType.responseType(false).types.drop(1) ++ errorResponseType.allParameters, resultStatusEnum.map(_.enumElements).getOrElse(Nil)), Nil)}):${errorResponseType.name} = """,
			s"""		new ${errorResponseType.name}(${_outputParamsWithoutType(CustomType.responseType(false).types ++ errorResponseType.allParameters)})"""
		)
	}

	private def generateErrorResultStatusResponse(errorResponseType:CustomType, errorName:String, resultStatusEnum:Option[TypeInformation])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):List[String] = {
		List(
			s"""	def make${errorName}${if (errorName.endsWith("Error")) "" else "Error"}Response(${_outputParams(CustomType.responseType(false).types.drop(2) ++ errorResponseType.allParameters, Nil)}):${errorResponseType.name} = """,
			s"""		new ${errorResponseType.name}(${_outputParamsWithoutType(replaceParameter(CustomType.responseType(false).types, resultStatusEnum, errorName) ++ errorResponseType.allParameters)})"""
		)
	}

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
		if ( Record.isSpannerRecord(customType) && (!customType.isDispatchType) && (!customType.isDispatchedType)) {
			val hasPk = customType.types.exists(_.isPrimaryKey)
			val contents = List(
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
			contents
		} else Nil
	}

	/**
	  * rendering Circe Encoder/Decoder for Dispatch Type
	  */
	private def generateCustomTypeDispatchJsonEncDec(customType:CustomType):List[String] = {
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

	private def generateCustomTypeCodeFragment(customType:CustomType):List[String] = {
		customType.codeFragments.get(languageName) match {
			case None => Nil
			case Some(fragments) =>
				fragments.map(_.codeBlock).mkString("\n") :: Nil
		}
	}

	private def generateCustomTypeSetToMutation(customType:CustomType, spannerParams:List[Param]):List[String] = {
		if (Record.isSpannerRecord(customType)) {
			val name = customType.name.uncapitalize
			val contents = List(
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
			contents
		} else Nil
	}

	private def generateCustomTypeNumColumns(customType:CustomType):List[String] = {
		if (Record.isSpannerRecord(customType)) {
			List(
				s"""	def numColumns:Int = ${Spanner.columnCountForCustomType(customType)}"""
			)
		} else Nil
	}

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

	private def generateNextState(customType:CustomType):List[String] = {
		if (customType.isNextStateExtendable) {
			val stEnum = customType.definitions.flatMap(_.stateEnumType.map(_.typeName)).getOrElse("")
			s"""	override def nextState:Option[${stEnum}.Value] = Some(${stEnum}.${customType.nextState.getOrElse("")})""" :: Nil
		} else Nil
	}

	private def generateCustomTypeParamValidations(customType: CustomType):List[String] = {
		if (customType.hasValidationValue) {
			s"""	${customType.parent.map(_ => "override ").getOrElse("")}def validateParameterRanges:List[ParameterRange] = ${customType.name}.validate(this)""" :: Nil
		} else Nil
	}

	private def generateDispatchDefault(customType: CustomType):List[String] = {
		if (customType.isDispatchType) {
			s"""	def default:${customType.name} = ${customType.dispatchCases.flatMap(_.headOption.map(v => s"new ${v._2.name}()")).getOrElse("null")}""" :: Nil
		} else Nil
	}

	private def generateCallableStates(customType:CustomType, stateEnumType:Option[TypeInformation]):List[String] = {
		if (customType.isProtocolRequestType) {
			stateEnumType.map { st =>
				s"""	def callableStates:List[${st.typeName}.Value] =""" ::
					s"""		List(${customType.callableStates.map(e => s"${st.typeName}.${e}").mkString(", ")})""" ::
					Nil
			}.getOrElse(Nil)
		} else Nil
	}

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

	private def _outputCustomType(writer:java.io.Writer, customType:CustomType, isFinal:Boolean, stateEnumType:Option[TypeInformation] = None, externals:List[ProtocolDefinitions])(implicit scalaSourceGeneratorOptions: ScalaSourceGeneratorOptions):Unit = {
		if (!customType.isExternal) {
			val resolvedCustomType = customType
			val thisType = customType.name
			val spannerParams = Spanner.flatParameters(resolvedCustomType.types)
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
			if (Record.isSpannerRecord(customType) && !customType.isDispatchedType) {
				if (!customType.isDispatchType) {
					writer.write(
						s"""
          |${generateCustomTypeSpannerColumns(resolvedCustomType, spannerParams)}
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

	private def generateDispatchByteStringDecoder(cases:Map[Int, CustomType]):String = cases.map {
		case (k,v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(reader)"""
			} else {
				s"""      case ${k} => ${v.name}(reader)"""
			}
	}.mkString("\n")

	private def generateDispatchBsonDecoder(cases:Map[Int, CustomType]):String = {
		cases.map { case (k, v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(doc)"""
			} else {
				s"""      case ${k} => ${v.name}(doc)"""
			}
		}.mkString("\n")
	}

	private def generateDispatchDocumentDecoder(cases:Map[Int, CustomType]):String = {
		cases.map { case (k, v) =>
			if (v.dispatchCases.isDefined) {
				s"""      case ${k} => ${v.name}DispatchDecoder.decode(doc)"""
			} else {
				s"""      case ${k} => ${v.name}(doc)"""
			}
		}.mkString("\n")
	}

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
}
