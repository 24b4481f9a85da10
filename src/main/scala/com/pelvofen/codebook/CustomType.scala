/*
 * CustomType describes one type from a codebook definition: its own parameters, an optional parent
 * whose parameters come first, optional dispatch cases, an optional external package reference,
 * record attributes and a protocol role. Most parameter queries walk the parent chain, so a type's
 * full field list is its ancestors' fields followed by its own. Several fields are vars that are
 * filled in after construction: resolveExternalWith copies structure from a resolved definition,
 * and checkCanUseAsRecord turns nested types into records. The companion builds the shared Request
 * and Response base types that setProtocolBase attaches as parents.
 */
package com.pelvofen.codebook

/**
 * The vars types, recordType, recordAttributes, parent, dispatchCases, externalPackageType,
 * isOnlyExternalReference and definitions are overwritten by resolveExternalWith and
 * checkCanUseAsRecord, so values read before resolution can differ from later ones.
 */
case class CustomType(
    name: String,
    var types: List[Param] = List.empty,
    var externalPackageType: Option[ExternalPackageType] = None,
    var isOnlyExternalReference: Boolean = false,
    var recordType: Boolean = false,
    var recordAttributes: RecordAttributes = RecordAttributes(),
    referenceType: Boolean = false,
    var parent: Option[CustomType] = None,
    var dispatchCases: Option[Map[Int, CustomType]] = None,
    isEnumType: Boolean = false,
    codeFragments: Map[String, List[CodeFragment]] = Map.empty,
    annotation: Option[Annotation] = None,
    packageName: String,
    var definitions: Option[ProtocolDefinitions] = None,
    protocolId: Long = 0,
    isInternalProtocol: Boolean = false,
    protocolType: Option[ProtocolType.Value] = None,
    responseType: Option[CustomType] = None,
    errorResponseType: Option[CustomType] = None,
    var resultStatusEnum: Option[TypeInformation] = None,
    var callableStates: List[String] = Nil,
    nextState: Option[String] = None,
    replyableErrors: List[String] = Nil,
    description: Option[String] = None,
    var referenceFrom: List[CustomType] = List.empty,
    templateReference: Option[String] = None,
    templateParameters: List[String] = List.empty,
    resolvedExternal: Boolean = false
) extends HasName
      with HasPackageName {
  // The alias is used by setProtocolBase to return this instance unchanged.
  self =>
  /**
   * For example, packageName "a.b" and name "Foo" give "a.b.Foo".
   */
  def fullName: String = List(packageName, name).mkString(".")

  /**
   * True when this type has its own dispatch cases or its external reference reports itself as a
   * dispatch type.
   */
  def isDispatchType: Boolean = dispatchCases.nonEmpty || externalPackageType
    .exists(_.isDispatchType)
  /**
   * Checks only the direct parent, not grandparents.
   */
  def isDispatchedType: Boolean = parent.exists(_.isDispatchType)
  def isRecord: Boolean =
    // Recursive through the parent chain and every referencing type, so a type counts as a record
    // as soon as any type that references it is one.
    recordType || parent.exists(_.isRecord) || referenceFrom.exists(_.isRecord)
  def isExternal: Boolean = externalPackage.nonEmpty
  // template
  def isTemplateBase: Boolean =
    templateReference.isEmpty && templateParameters.nonEmpty
  def isTemplateInstance: Boolean =
    templateReference.nonEmpty && templateParameters.nonEmpty

  def isAbstract: Boolean = protocolType.exists(
    protocolType =>
      protocolType == ProtocolType.RequestHeader || protocolType == ProtocolType.ResponseHeader
  )

  // value types are structs which are used only as containers in protocols definitions
  def isValueType: Boolean =
    // Types with any protocol role, and dispatch parents or children, are excluded.
    protocolType.isEmpty && !isDispatchType && !isDispatchedType
  /**
   * The built-in types made by the companion all use an empty packageName, so they count as
   * runtime types.
   */
  def isRuntimeType: Boolean = packageName.isEmpty

  def hasExternal: Boolean =
    // Recurses into the custom types referenced by parameters, so an external type nested at any
    // depth makes this true.
    isExternal || types.exists(_.typeInfo.customTypeRef.exists(_.hasExternal))

  def isUnresolvedExternal: Boolean = externalPackageType.exists(_.unresolved)
  override def externalPackage: Option[String] = externalPackageType.map(_.packageName)

  def numberOfOptionParameter: Int =
    allParameters.count(_.typeInfo.isOptionType)
  /**
   * This is the number of bytes needed for one flag bit per optional parameter, rounded up: 0
   * gives 0, 8 gives 1, 9 gives 2.
   */
  def optionFlagSize: Int = (numberOfOptionParameter + 7) / 8
  def allOptionParameters: List[Param] =
    allParameters.filter(_.typeInfo.isOptionType)
  /**
   * This uses only this type's own parameters, while allOptionParameters also includes inherited
   * ones.
   */
  def optionParameters: List[Param] = types.filter(_.isOptionType)
  def withoutOptionParameters: List[Param] = types.filter(!_.isOptionType)

  /**
   * Chunks the list into groups of eight while keeping order: 19 parameters give groups of 8, 8
   * and 3, and an empty list gives Nil.
   */
  private def split8(params: List[Param]): List[List[Param]] = {
    if (params.nonEmpty)
      params.take(8) :: split8(params.drop(8))
    else
      Nil
  }
  def optionParametersGroupedBy8: List[List[Param]] = split8(optionParameters)
  /**
   * The number of groups equals optionFlagSize, one group per flag byte.
   */
  def allOptionParametersGroupedBy8: List[List[Param]] =
    split8(allOptionParameters)

  def hasOptionParameter: Boolean =
    allParameters.exists(_.typeInfo.isOptionType)

  def decodableParameters: List[Param] = types.filter(!_.ignoreAtDecoding)
  def allDecodableParameters: List[Param] =
    allParameters.filter(!_.ignoreAtDecoding)
  def undecodableParameters: List[Param] = types.filter(_.ignoreAtDecoding)
  def allUndecodableParameters: List[Param] =
    allParameters.filter(_.ignoreAtDecoding)
  def hasUndecodableParameter: Boolean = allUndecodableParameters.nonEmpty

  def isObjectId: Boolean = isExternal && name == "ObjectId"
  def isTimestamp: Boolean = isExternal && name == "Timestamp"
  def isSpecialExternalType: Boolean = isObjectId || isTimestamp

  /**
   * This is always false for custom types.
   */
  def hasDefaultValue: Boolean = false
  def hasValidationValue: Boolean = types.exists(_.hasValidationValue)
  def mutableParameters: List[Param] = types.filter(!_.immutable)
  def parentParameters: List[Param] =
    parent.map(_.allParameters).getOrElse(Nil)
  def parentMutableParameters: List[Param] =
    parentParameters.filter(!_.immutable)
  def allParameters: List[Param] =
    // Inherited parameters come first. A dispatch type contributes none of its own parameters,
    // only inherited ones. For example, a parent holding timestamp and own types a and b give
    // timestamp, a, b.
    parentParameters ++ (if (!isDispatchType) types else Nil)
  def allMutableParameters: List[Param] = allParameters.filter(!_.immutable)

  def hasNoParameter: Boolean = allParameters.isEmpty

  def hasDispatchTypeParams: Boolean =
    types.exists(_.isDispatchType) || parent
      .map(_.hasDispatchTypeParams)
      .getOrElse(false)
  def paramCustomTypes: Set[CustomType] =
    (types
      .flatMap(_.typeInfo.customTypeRef)
      .flatMap(_.paramCustomTypes) ++ parent.map(_.paramCustomTypes).getOrElse(
      Nil
    )).toSet

  /**
   * Depth-first: each parameter's type is followed by the types nested inside its referenced
   * custom type, then the parent's types. Duplicates are kept here and removed by
   * allParameterTypeSet.
   */
  private def allParameterTypes: List[TypeInformation] =
    types.flatMap(
      param =>
        param.typeInfo :: param.typeInfo.customTypeRef
          .map(_.allParameterTypes)
          .getOrElse(Nil)
    ) ++ parent
      .map(_.allParameterTypes)
      .getOrElse(Nil)

  def allParameterTypeSet: Set[TypeInformation] = allParameterTypes.toSet
  def allParametersWithOutOption: List[Param] =
    allParameters.filter(!_.isOptionType)
  /**
   * Only this type's own parameters are considered; inherited keys are not included.
   */
  def primaryKey: List[Param] = types.filter(_.isPrimaryKey)

  /**
   * This is true only for parameters declared on this type, not for inherited ones.
   */
  def isSelfParam(param: Param): Boolean = types.contains(param)

  /**
   * Header types are excluded here; they are handled by their own predicates.
   */
  def isProtocolType: Boolean = protocolType match {
    case Some(ProtocolType.Request | ProtocolType.Response |
        ProtocolType.ErrorResponse) =>
      true
    case _ => false
  }

  def isProtocolRequestType: Boolean = protocolType.contains(
    ProtocolType.Request
  )

  def isProtocolRequestHeaderType: Boolean = protocolType.contains(
    ProtocolType.RequestHeader
  )

  def isProtocolResponseType: Boolean = protocolType match {
    case Some(ProtocolType.Response | ProtocolType.ErrorResponse) => true
    case _                                                        => false
  }

  def isProtocolErrorResponseType: Boolean = protocolType.exists(
    protocolType => protocolType == ProtocolType.ErrorResponse
  )

  def isProtocolResponseHeaderType: Boolean = protocolType.contains(
    ProtocolType.ResponseHeader
  )

  def allParametersWithCmdId: List[Param] = {
    // Request headers get cmdId, but response headers do not.
    if (isProtocolType || isProtocolRequestHeaderType) {
      Param.cmdId :: allParameters
    } else allParameters
  }

  def isNextStateExtendable: Boolean =
    isProtocolResponseType && !isProtocolErrorResponseType && nextState.nonEmpty && definitions
      .exists(_.stateEnumType.nonEmpty)

  def allNonProtocolParameters: List[Param] =
    allParameters.filter(!_.isCodebookProtocolParam)
  def allProtocolParameters: List[Param] =
    allParameters.filter(_.isCodebookProtocolParam)
  def allDecodableProtocolParameters: List[Param] = allProtocolParameters.filter(
    !_.ignoreAtDecoding
  )
  def allProtocolParametersWithCmdId: List[Param] =
    // Unlike allParametersWithCmdId, cmdId is always prepended here, whatever the protocol role.
    Param.cmdId :: allParameters.filter(_.isCodebookProtocolParam)

  /**
   * A Response qualifies only when an error response type is set; an ErrorResponse always
   * qualifies.
   */
  def hasErrorResponse: Boolean = protocolType.exists {
    protocolType =>
      (protocolType == ProtocolType.Response && errorResponseType.nonEmpty) || protocolType == ProtocolType.ErrorResponse
  }

  /**
   * intResultStatus selects an int rather than a short resultStatus in the response base, and
   * namePrefix is prepended to the base's name. The base is built fresh on each call, and this
   * type's own hasErrorResponse decides whether the base fields are skipped at decoding.
   */
  def setProtocolBase(
      planeProtocol: Boolean,
      intResultStatus: Boolean = false,
      namePrefix: String = ""
  ): CustomType = {

    def getProtocolBase(`type`: ProtocolType.Value): Option[CustomType] =
      `type` match {
        // Requests and request headers share the Request base; every response-like role gets the
        // Response base.
        case ProtocolType.Request | ProtocolType.RequestHeader =>
          Some(CustomType.requestType)
        case ProtocolType.Response | ProtocolType.ErrorResponse |
            ProtocolType.ResponseHeader =>
          Some(
            CustomType
              .responseType(hasErrorResponse, intResultStatus, namePrefix)
          )
        case _ => None
      }

    // The protocol base becomes the parent. If a parent already exists, the base replaces that
    // parent's own parent, one level up. A new instance is returned and this one is left
    // unchanged, unless planeProtocol, in which case this instance is returned as is.
    if (!planeProtocol) {
      // base is None when protocolType is unset or has no mapped base, and that None is still
      // written into the parent slot.
      val base = protocolType.flatMap(getProtocolBase)
      val newParent =
        if (parent.isEmpty) base
        else parent.map(_.copy(parent = base))
      this.copy(parent = newParent)
    } else self
  }
  /**
   * The error response type is preferred, and the normal response type is the fallback.
   */
  def responseOnError: Option[CustomType] = errorResponseType orElse responseType
  def checkParameterValidation(): List[Param] =
    // Returns the own parameters whose checkValidation() reports false, in declaration order.
    types.flatMap(p => if (!p.checkValidation()) Some(p) else None)

  /**
   * The attribute name is matched without regard to case. With no TABLENAME value, name "user"
   * gives "User".
   */
  def tableNameFor(recordType: String): String =
    recordAttributes
      .get(recordType)
      .flatMap(
        attrs =>
          attrs
            .find(_.name.toUpperCase == "TABLENAME")
            .flatMap(_.value.flatMap(_.stringValue))
      )
      .getOrElse(name.capitalize)

  /**
   * Returns a pair for one record key: nested custom types that can be converted to records
   * automatically, and types that must be declared as records explicitly. Parameters that are not
   * pure custom types are ignored.
   */
  private def checkCanUseAsRecordFor(recordTypeName: String): (
      List[CustomType],
      List[CustomType]
  ) =
    types
      .flatMap(
        param => {
          val tp = param.typeInfo.valueType
          if (tp.isPureCustomType)
            tp.customTypeRef.flatMap {
              ct =>
                // Spanner timestamps and Mongo ObjectIds are accepted as they are for their own
                // record kind.
                if ((recordTypeName == Record.RECORD_SPANNER && ct.isTimestamp) ||
                    (recordTypeName == Record.RECORD_MONGO && ct.isObjectId)) {
                  None
                } else if ((!ct.isSpecialExternalType && ct.isUnresolvedExternal) || ct.isOnlyExternalReference) {
                  // let report that this needs to use as Record with some record attributes
                  Some((Nil, List(ct)))
                } else if (ct.recordAttributes.hasKey(recordTypeName)) {
                  // A type that already has this record key is not reported itself, but its own
                  // parameters are checked recursively.
                  Some(ct.checkCanUseAsRecordFor(recordTypeName))
                } else {
                  Some((List(ct), Nil))
                }
            } else None
        }
      )
      .foldLeft((List.empty[CustomType], List.empty[CustomType]))(
        (a, e) => (a._1 ++ e._1, a._2 ++ e._2)
      )

  def checkCanUseAsRecord(recordKeys: Set[String] = Set.empty): Unit =
    if (isRecord) {
      // The keys are this type's own record keys plus any passed in by a dispatching parent. Each
      // key maps to the two merged lists, and a key with no findings still maps to empty lists.
      val r = (recordAttributes.keys.toSet ++ recordKeys)
        .map(k => (k, checkCanUseAsRecordFor(k)))
        .foldLeft(
          (
              Map.empty[String, List[CustomType]],
              Map.empty[String, List[CustomType]]
          )
        )(
          (a, e) =>
            (
              a._1 + (e._1 -> a._1
                .get(e._1)
                .map(_ ++ e._2._1)
                .getOrElse(e._2._1)),
              a._2 + (e._1 -> a._2
                .get(e._1)
                .map(_ ++ e._2._2)
                .getOrElse(e._2._2))
          )
        )
      if (r._2.nonEmpty) {
        r._2.foreach {
          case (k, v) =>
            // At most one warning is printed per key, naming only the first type, and nothing is
            // printed for empty lists.
            v.headOption.foreach {
              ct =>
                System.err.println(
                  s"[WARN] ${ct.fullName} needs to be declared as Record[$k] type."
                )
            }
        }
      }
      if (r._1.nonEmpty) {
        // nested types which are not records yet are turned into records automatically
        r._1.foreach {
          case (k, v) =>
            v.foreach {
              ct =>
                // Types that already carry the key are skipped. Because non-external types are
                // updated in place, a type met again later under the same key is not warned about
                // twice.
                if (!ct.recordAttributes.hasKey(k)) {
                  System.err.println(
                    s"[WARN] ${ct.fullName} needs to be declared as Record[$k] type. Automatically turn it on."
                  )
                  // For an external type, the resolved definition is changed rather than the
                  // referring type. When no resolved reference exists, nothing changes.
                  ct.externalPackageType match {
                    case Some(ex) =>
                      ex.resolvedReference.foreach { ect =>
                        ect.recordType = true
                        ect.recordAttributes = ect.recordAttributes.addKey(k)
                      }
                    case None =>
                      ct.recordType = true
                      ct.recordAttributes = ct.recordAttributes.addKey(k)
                  }
                }
            }
        }
      }
      // Each dispatch case is checked with this type's record keys, so the cases inherit its
      // record kinds.
      dispatchCases.foreach(
        _.values.foreach(
          a => a.checkCanUseAsRecord(recordAttributes.keys.toSet)
        )
      )
    }

  def resolveExternalWith(
      customType: CustomType,
      isExternalReference: Boolean
  ): Unit =
    // This only acts while the external reference is unresolved. It copies the structure of the
    // given definition and keeps that definition as resolvedReference, which checkCanUseAsRecord
    // later updates. Name, package and protocol fields stay as constructed.
    externalPackageType match {
      case Some(ex) if ex.unresolved =>
        types = customType.types
        recordType = customType.recordType
        recordAttributes = customType.recordAttributes
        parent = customType.parent
        dispatchCases = customType.dispatchCases
        externalPackageType = Some(ex.copy(resolvedReference = Some(customType)))
        isOnlyExternalReference = isExternalReference
        definitions = customType.definitions
      case _ =>
    }

  def resolveParameterExternalPackages(
      externals: List[ProtocolDefinitions]
  ): Unit = {}

  /**
   * Copies each per-parameter description from the type's annotation onto the own parameter of the
   * same name. An existing annotation is kept; a different description only triggers a warning,
   * and names with no matching parameter are ignored.
   */
  def resolveParameterAnnotation(): Unit = {
    annotation.foreach { anno =>
      anno.parameters.foreach { panno =>
        types.find(_.name == panno.name).foreach { param =>
          if (param.annotation.isEmpty) {
            param.annotation = Some(Annotation(panno.description))
          } else if (param.annotation.exists(_.description != panno.description)) {
            System.err.println(
              s"parameter annotation of ${param.name} on $name is conflicted"
            )
          }
        }
      }
    }
  }

  // This runs in the constructor, so every instance, including copies made by setProtocolBase,
  // repeats it.
  resolveParameterAnnotation()

  /**
   * Only name and packageName feed the hash, using the 17/37 multiply-add scheme, so instances
   * that differ only in other fields hash alike.
   */
  override def hashCode(): Int = {
    var result = 17
    result = 37 * result + name.hashCode
    result = 37 * result + packageName.hashCode
    result
  }

}

object CustomType {

  /**
   * Each call builds a new instance with a single long timestamp marked as a protocol parameter.
   */
  def requestType: CustomType = CustomType(
    "Request",
    types = List(
      Param(
        "timestamp",
        TypeInformation.longType,
        Nil,
        isCodebookProtocolParam = true
      )
    ),
    packageName = ""
  )

  /**
   * For example, namePrefix "Game" gives "GameResponse". With hasErrorResponse set, both timestamp
   * and resultStatus are skipped at decoding.
   */
  def responseType(
      hasErrorResponse: Boolean,
      isIntResultStatus: Boolean = false,
      namePrefix: String = ""
  ): CustomType = CustomType(
    s"${namePrefix}Response",
    types = List(
      Param(
        "timestamp",
        TypeInformation.longType,
        Nil,
        ignoreAtDecoding = hasErrorResponse,
        isCodebookProtocolParam = true
      ),
      Param(
        "resultStatus",
        if (!isIntResultStatus) TypeInformation.shortType else TypeInformation.intType,
        Nil,
        ignoreAtDecoding = hasErrorResponse,
        isCodebookProtocolParam = true
      )
    ),
    packageName = ""
  )

  /**
   * The instance holds a single payload parameter of the given type.
   */
  def playerPositionType(payloadType: TypeInformation): CustomType =
    CustomType(
      "PlayerPosition",
      types = List(Param.payload(payloadType)),
      packageName = ""
    )

  /**
   * Same single payload parameter as playerPositionType; only the name differs.
   */
  def playerPositionWithPidType(payloadType: TypeInformation): CustomType =
    CustomType(
      "PlayerPositionWithPid",
      types = List(Param.payload(payloadType)),
      packageName = ""
    )
}
