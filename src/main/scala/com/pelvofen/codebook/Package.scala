/*
 * Collects one package's declarations as a parser reports them, then resolves them into a single
 * ProtocolDefinitions. Each add method checks for duplicate names and records the declaration in
 * mutable fields, taking any pending description from the shared annotation buffer and then
 * clearing it. Forward references stay as bare type names or pending IntegerLiteral symbols until
 * definitions runs. That step resolves constants, enums, result statuses, fixed-size lists,
 * parameter types, a dependency order and protocol headers, then links every produced type back to
 * the result. checkValidation confirms that used names and states exist and fills in default
 * protocol states, and the companion object keeps one Package per name plus the one currently
 * being filled.
 */
package com.pelvofen.codebook

import scala.annotation.tailrec
import scala.collection.JavaConverters._

class Package(packageName: String) {

  /**
   * Top-level custom types in declaration order; dispatch case types are held back and appended
   * only when their dispatch type ends.
   */
  private var _customTypes = List[CustomType]()
  /**
   * Filled by resolveCustomTypesParams so that each name comes after every name it depends on.
   */
  private var _customTypeOrder = List[String]()
  private var _protocolHeaders = List[ProtocolHeader]()
  private var _protocols = List[Protocol]()
  private var _plainProtocol = false
  private var _bigEndian = false
  private var _jsonSerializer = false
  private var _apiBaseName = Option.empty[String]
  private var _decoderBaseName = Option.empty[String]
  private var _rtProtocol = false
  /**
   * Stays None when the option is given as Float16, the same as when it is never set.
   */
  private var _rtProtocolDirection = Option.empty[TypeInformation]
  private var _rtProtocolPayload = Option.empty[String]

  private var _usedStringLength = Set[IntegerLiteral]()
  private var _listTypes = Set[TypeInformation]()
  /**
   * Prepended, so the newest declaration is first.
   */
  private var _ambiguousListTypes = List[TypeDef]()
  private var _arrayTypes = Set[TypeInformation]()
  private var _enumTypes = Set[TypeInformation]()
  private var _bitFieldTypes = Set[TypeInformation]()
  /**
   * Maps each enabled protocol's command id to where it was first declared, so a later reuse can
   * report both positions.
   */
  private var _cmdIds = Map[Int, ParsePosition]()
  /**
   * Built-in result codes keyed by numeric value; elements of enums declared as result statuses
   * are merged in by processResultStateEnums and must not reuse these values or names.
   */
  private var _resultStatus = Map[Int, EnumElement](
    0 -> EnumElement("Success", 0, isDefault = false, annotation = Some(new Annotation(description = "The api execution success"))),
    -1 -> EnumElement("Failure", -1, isDefault = false, annotation = Some(new Annotation(description = "The api execution failed"))),
    -5 -> EnumElement("InvalidRequest", -5, isDefault = false, annotation = Some(new Annotation(description = "The api execution failed with unappropriate parameters"))),
    -6 -> EnumElement("InvalidParameterRange", -6, isDefault = false, annotation = Some(new Annotation(description = "The request contains invalid range parameter"))),
    -9 -> EnumElement("InvalidUserId", -9, isDefault = false, annotation = Some(new Annotation(description = ""))),
    -10 -> EnumElement("RetryLater", -10, isDefault = false, annotation = Some(new Annotation(description = "The api currently unavailable"))),
    -11 -> EnumElement("Timeout", -11, isDefault = false, annotation = Some(new Annotation(description = "The api execution timeout"))),
    -99 -> EnumElement("InvalidState", -99, isDefault = false, annotation = Some(new Annotation(description = "The api was called in unspecified state")))
  )
  /**
   * Prepended as declared, so processResultStateEnums reverses it to merge in declaration order.
   */
  private var _resultStatusEnums = List[TypeDef]()
  /**
   * Every declared type name: Left for custom types, Right for enum and bit-field types; serves
   * parameter resolution, use checks and duplicate detection.
   */
  private var _namedTypes = Map[String, Either[CustomType, TypeInformation]]()
  /**
   * Stack of referenced type names, newest first; use pushes and unuse pops only a matching top
   * entry.
   */
  private var _usedCustomTypes = List[IDUsed]()
  /**
   * Every state name referenced by protocols, next states and state sets; checkStates verifies
   * them against the state enum.
   */
  private var _usedStates = List[IDUsed]()
  /**
   * The single enum declared as the state type; a second one throws MultipleStateEnumException.
   */
  private var _state = Option.empty[TypeInformation]
  private var _stateSets = Map[String, StateSet]()

  private var _category = Option.empty[Category]
  private var _categoryIds = Map[Int, Category]()

  private var _languageSpecificOptions = Map[String, Set[LanguageOption]]()

  private val _annotationBuffer: AnnotationBuffer = new AnnotationBuffer

  /**
   * Parallel stacks for nested dispatch declarations: the head of each belongs to the innermost
   * open dispatch type.
   */
  private var _dispatchType = List[CustomType]()
  private var _dispatchCases = List[Map[Int, CustomType]]()

  /**
   * While true, new custom types are kept out of _customTypes until endDispatchType adds them with
   * their dispatch parent.
   */
  private def isInsideDispatch = _dispatchType.nonEmpty

  private var _constants = Map.empty[String, ConstantValue]
  /**
   * At most one pending literal per symbol name, so resolving it once updates every place that
   * holds it.
   */
  private var _unresolvedConstant = Set.empty[IntegerLiteral]
  private var _templateBases = Map[String, CustomType]()

  /**
   * Builds a parameterless reference type carrying only a name and this package, used to tag List,
   * Array, Option and enum types.
   */
  private def packageRef(name:String):Option[CustomType] = Some(new CustomType(name, types = Nil, packageName = packageName))
  /**
   * Rewrites a parameter type against the registered names. Container types recurse into their
   * element type and get a package reference; basic types pass through; a Right entry replaces the
   * source with the registered enum or bit-field type; a Left entry sets customTypeRef on the
   * source in place. Unknown names are only reported on stdout and returned unchanged.
   */
  private def _resolveParameterReference(srcType: TypeInformation, owner: String): TypeInformation = {
    srcType match {
      case TypeInformation("List", sub, _, _, _, _, _, _) =>
        srcType.copy(subType = _resolveParameterReference(sub, owner), customTypeRef = packageRef("List"))
      case TypeInformation("Array", sub, _, _, _, _, _, _) =>
        srcType.copy(subType = _resolveParameterReference(sub, owner), customTypeRef = packageRef("Array"))
      case TypeInformation("Option", sub, _, _, _, _, _, _) =>
        srcType.copy(subType = _resolveParameterReference(sub, owner), customTypeRef = packageRef("Option"))
      // Checked after the three container cases, so for example List[Foo] still reaches the
      // recursion that resolves Foo.
      case x if x.isBasicType => srcType
      case _ =>
        _namedTypes.get(srcType.typeName).map {
          case Right(tp) => tp
          case Left(ct) =>
            // Mutated in place, so every holder of this same TypeInformation instance sees the
            // resolved reference.
            srcType.customTypeRef = Some(ct)
            srcType
        }.getOrElse {
          // Resolution continues; the unresolved parameter is later shown by
          // checkCustomTypesValidation with its empty reference.
          println(s"Unresolved parameter reference in $owner:${srcType.typeName}")
          srcType
        }
    }
  }

  /**
   * Returns copies of the params; the TypeInformation inside may be the original instance mutated
   * by the step above.
   */
  private def _resolveParameterReferences(srcParams: List[Param], owner: String): List[Param] = {
    srcParams.map { p =>
      p.copy(typeInfo = _resolveParameterReference(p.typeInfo, owner))
    }
  }

  private def _resolveHelperTypes(types: Set[TypeInformation], owner: String): Set[TypeInformation] = {
    types.map(x => _resolveParameterReference(x, owner))
  }

  @tailrec
  private def _dependantClassName(info: TypeInformation): List[String] = {
    info match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Short", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Int", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Long", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Float", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Double", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("String", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("List", t, _, _, _, _, _, _) => _dependantClassName(t)
      case TypeInformation("Array", t, _, _, _, _, _, _) => _dependantClassName(t)
      case TypeInformation("Option", t, _, _, _, _, _, _) => _dependantClassName(t)
      // A non-null element list marks an enum type, whatever its name; the next line does the same
      // for bit fields.
      case TypeInformation(_, _, _, _, enums, _, _, _) if enums != null => List.empty
      case TypeInformation(_, _, _, _, _, bits, _, _) if bits != null => List.empty
      case TypeInformation("VLong", _, _, _, _, _, _, _) => List.empty
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => List.empty
      case _ => List(info.typeName)
    }
  }

  /**
   * Dependencies are every parameter's custom type plus the parent, so a dispatch case is ordered
   * after its dispatch type.
   */
  private def _getDependencyList(ct: CustomType): List[String] = {
    ct.types.flatMap { p =>
      _dependantClassName(p.typeInfo)
    } ++ ct.parent.map(p => List(p.name)).getOrElse(List.empty)
  }

  /**
   * Mutates the given type and, recursively, every dispatch case type it owns, then returns the
   * same instance.
   */
  private def resolveCustomTypeParams(customType: CustomType): CustomType = {
    customType.types = _resolveParameterReferences(customType.types, customType.name)
    customType.dispatchCases = customType.dispatchCases.map(resolveDispatchCasesParams)
    customType
  }

  private def resolveDispatchCasesParams(cases: Map[Int, CustomType]): Map[Int, CustomType] = {
    cases.map(e => e._1 -> resolveCustomTypeParams(e._2))
  }

  /**
   * Reports parameters that CustomType.checkParameterValidation flags, printing each with its
   * reference; it never throws.
   */
  private def checkCustomTypesValidation(customTypes: List[CustomType]): Unit = {
    customTypes.foreach { ct =>
      val badparams = ct.checkParameterValidation()
      if (badparams.nonEmpty) {
        println(s"${ct.name}:")
        badparams.foreach { bp =>
          println(s"\t${bp.name} => ${bp.typeInfo.customTypeRef}")
        }
      }
    }
  }

  /**
   * Resolves all custom-type parameters, then computes _customTypeOrder by repeatedly emitting the
   * types whose remaining dependencies are empty.
   */
  private def resolveCustomTypesParams(): Unit = {
    _customTypes = _customTypes.map(resolveCustomTypeParams)

    checkCustomTypesValidation(_customTypes)

    // resolve dependencies
    if (_customTypes.nonEmpty) {
      // Each entry is a type name and the names it still waits for.
      var deps: List[(String, List[String])] = _customTypes.map(ct => ct.name -> _getDependencyList(ct))

      var order: List[String] = List()
      do {
        val n = deps.length
        // Example: A needs B and B needs nothing. Round one emits B and strips B from A's list;
        // round two emits A, leaving nothing.
        order = order ++ deps.filter(_._2.isEmpty).map(_._1)
        deps = deps.filter(_._2.nonEmpty).map(e => e._1 -> e._2.filter(!order.contains(_)))

        // A round that emits nothing means the remaining entries wait on names never emitted, such
        // as a cycle or a name outside _customTypes, and they are reported together.
        if (deps.length == n) throw CycleDependencies(deps.map(_._1))
      } while (deps.nonEmpty)

      _customTypeOrder = order
    }
    checkCustomTypesValidation(_customTypes)
  }

  /**
   * Resolves the parameters of each header and its paired response header, and turns a header's
   * external package name into an external type descriptor.
   */
  private def _resolveProtocolHeaderParams(): Unit = {
    _protocolHeaders = _protocolHeaders.map { h =>
      h.copy(
        headerType = h.headerType.copy(types = _resolveParameterReferences(h.headerType.types, h.headerType.name),
          externalPackageType = h.headerType.externalPackage.map { pkg => ExternalPackageType(pkg, isDispatchType = false) }),
        responseType = h.responseType.map { rt =>
          // The response header is mutated in place; it is the same instance later registered as
          // its own ProtocolHeader by addProtocolHeader.
          rt.types = _resolveParameterReferences(rt.types, rt.name)
          rt
        })
    }
  }

  /**
   * Resolves the raw parameter lists kept on each protocol; the generated request and response
   * types are handled separately in resolveProtocolTypes.
   */
  private def _resolveProtocolParams(): Unit = {
    _protocols = _protocols.map { p =>
      p.copy(cmdParams = _resolveParameterReferences(p.cmdParams, p.name),
        resParams = _resolveParameterReferences(p.resParams, p.name),
        resParams2 = _resolveParameterReferences(p.resParams2, p.name))
    }
  }

  /**
   * Looks up a header by name and requires its direction to match: request types need request
   * headers, response types need response headers. It throws for a missing name, so any value it
   * returns is a Some.
   */
  private def resolveProtocolHeaderType(name: String, protocolType: ProtocolType.Value,
                                        protocolHeaderMap: Map[String, ProtocolHeader], parsePosition: ParsePosition): Option[ProtocolHeader] = {
    protocolHeaderMap.get(name).map { hdr =>
      if (hdr.isRequest != (protocolType == ProtocolType.Request)) {
        throw new RuntimeException(s"$parsePosition Unmatched protocol header type used : '$name'")
      }
      hdr
    }.orElse {
      throw new RuntimeException(s"$parsePosition Protocol header type '$name' not found")
    }
  }

  /**
   * Resolves a generated protocol type's parameters and replaces its name-only parent. Requests
   * take the resolved request header; responses resolve their own declared parent, which must be a
   * response header, and fall back to the response header paired with the request header.
   */
  private def resolveProtocolType(protocolCustomType: Option[CustomType], headerType: Option[CustomType],
                                  protocolType: ProtocolType.Value, protocolHeaderMap: Map[String, ProtocolHeader], parsePosition: ParsePosition): Option[CustomType] = {
    protocolCustomType.map { p =>
      p.types = _resolveParameterReferences(p.types, p.name)

      if (protocolType == ProtocolType.Request) {
        p.parent = headerType
      } else {
        p.parent = p.parent.flatMap { hdr =>
          resolveProtocolHeaderType(hdr.name, protocolType, protocolHeaderMap, parsePosition).map(_.headerType)
        }.orElse {
          headerType
        }
      }
      p
    }
  }

  /**
   * Must run after _resolveProtocolHeaderParams so the header types it attaches already have
   * resolved parameters.
   */
  private def resolveProtocolTypes(protocolHeaderMap: Map[String, ProtocolHeader]): Unit = {
    _protocols = _protocols.map { p =>
      // The request type's parent is still the name-only placeholder from addProtocol, so only its
      // name is used here.
      val reqHdr = p.requestType.flatMap(_.parent.flatMap(parent => resolveProtocolHeaderType(parent.name, ProtocolType.Request, protocolHeaderMap, p.parsePosition)))
      // The response header paired with the request header is the fallback parent for both
      // response types.
      val resHdr = reqHdr.flatMap(_.responseType)
      p.copy(
        requestType = resolveProtocolType(p.requestType, reqHdr.map(_.headerType),
          ProtocolType.Request, protocolHeaderMap, p.parsePosition),
        responseType = resolveProtocolType(p.responseType, resHdr,
          ProtocolType.Response, protocolHeaderMap, p.parsePosition),
        response2Type = resolveProtocolType(p.response2Type, resHdr,
          ProtocolType.Response, protocolHeaderMap, p.parsePosition)
      )
    }
  }

  /**
   * Replaces every pending symbol with its constant's integer value in place; a name still
   * undefined at this point throws UnknownIdentifierException.
   */
  private def resolveIntegerLiteralSymbols(): Unit = {
    _unresolvedConstant.foreach { li =>
      li.value match {
        case Right(sym) =>
          _constants.get(sym) match {
            case Some(v) => li.value = Left(v.value.intValue)
            // Literals created without a position are reported with a fresh default ParsePosition.
            case None => throw UnknownIdentifierException(IDUsed(sym, li.parsePosition.getOrElse(new ParsePosition)))
          }
        case Left(_) =>
        // already resolved
      }
    }
  }

  /**
   * Normalizes each enum's elements and rejects duplicates; runs after constant resolution so
   * element values defined by constants are numbers.
   */
  private def processEnumTypes(): Unit = {
    _enumTypes.foreach { et: TypeInformation =>
      et.normalizeEnumElements()
      et.checkEnumElementDuplication()
    }
  }

  /**
   * Merges each declared result-status enum element into _resultStatus. A reused numeric value
   * throws RuntimeException; a new value under a taken name throws DuplicatedEnumElements.
   * Example: an element named Busy with value -20 is added, while one valued -11 clashes with
   * Timeout.
   */
  private def processResultStateEnums(): Unit = {
    // Reversed because addEnumType prepends, so elements are merged in declaration order.
    _resultStatusEnums.reverse.foreach { etDef =>
      etDef.typeInformation.enumElements.foreach { e =>
        _resultStatus.get(e.value.integerValue) match {
          case None =>
            if (!_resultStatus.values.exists(_.name == e.name)) {
              _resultStatus = _resultStatus + (e.value.integerValue -> e)
            } else {
              throw DuplicatedEnumElements(List(e))
            }
          case Some(other) =>
            throw new RuntimeException(s"Duplicated result state value ${e.name} <=> ${other.name}")
        }
      }
    }
  }

  /**
   * For list declarations whose element name is not a custom type, reinterprets that name as a
   * constant giving a fixed count. Example: element name N with constant N = 4 gives count 4, the
   * element type taken from the index slot and VLong as the index type. Neither a type nor a
   * constant throws.
   */
  private def resolveAmbiguousListTypes():Unit = {
    _ambiguousListTypes.foreach { lt =>
      if (!_customTypes.exists(_.name equals lt.typeInformation.subType.typeName)) {
        _constants.get(lt.typeInformation.subType.typeName) match {
          case Some(cv) =>
            lt.typeInformation.subType = lt.typeInformation.indexType
            lt.typeInformation.indexType = TypeInformation.vLongType
            lt.typeInformation.count = IntegerLiteral(cv.value.intValue)
          case None => throw UnknownIdentifierException(IDUsed(lt.typeInformation.subType.typeName, lt.parsePosition))

        }
      }
    }
  }

  private def checkEnumValueRange(): Unit = {
    _enumTypes.foreach { x => x.checkEnumElementRange() }
  }

  /**
   * Runs the whole resolution in a fixed order: constants before enums so element values are
   * numeric, enums before result statuses, fixed-size lists before parameter resolution, headers
   * before protocol types, and finally back-links every produced type to the result.
   */
  private def _createProtocolDefinitions(): ProtocolDefinitions = {
    // resolve unresolved constants
    resolveIntegerLiteralSymbols()

    // compile enums
    processEnumTypes()

    // Built only when the package declares protocols; otherwise no result-status enum exists and
    // user result-status declarations are not merged.
    val resultStatusEnum:Option[TypeInformation] =
    if (_protocols.nonEmpty) {
      processResultStateEnums()

      // Named from the ApiBaseName option, for example "Chat" gives ChatApiResultStatus, or plain
      // ApiResultStatus when unset.
      val resultStatusType = CustomType(
        name = _apiBaseName.getOrElse("") + "ApiResultStatus", isEnumType = true,
        annotation = Some(new Annotation(description = _apiBaseName.getOrElse("") + " API result status codes")),
        packageName = packageName)

      // Elements are sorted ascending by value, so -99 InvalidState comes first and 0 Success
      // last; the index type is Short.
      val resultStatus = TypeInformation(typeName = resultStatusType.name,
        subType = null, count = 0, indexType = TypeInformation.shortType,
        enumElements = _resultStatus.values.toList.sortWith((a, b) => a.value < b.value),
        bitFieldElement = Nil,
        customTypeRef = Some(resultStatusType),
        annotation = resultStatusType.annotation)

      // Added to _enumTypes so the range check below and the output include it.
      _enumTypes = _enumTypes + resultStatus
      Some(resultStatus)
    } else None

    // Runs after the result-status enum is built, so its values are range-checked against the
    // Short index type too.
    checkEnumValueRange()

    // resolve static-length array
    resolveAmbiguousListTypes()

    // resolve typed parameters
    resolveCustomTypesParams()

    // Header parameters are resolved before protocol types attach those headers as parents.
    _resolveProtocolHeaderParams()
    _resolveProtocolParams()

    // Keyed by header type name; a response header registered separately is reachable by its own
    // name.
    val protocolHeaderMap: Map[String, ProtocolHeader] = _protocolHeaders.map(t => t.headerType.name -> t).toMap
    // resolve protocol header type
    resolveProtocolTypes(protocolHeaderMap)

    // The owner label appears only in unresolved-reference messages, since these types have no
    // single declaring type.
    _listTypes = _resolveHelperTypes(_listTypes.toList.toSet, "Some List")
    _arrayTypes = _resolveHelperTypes(_arrayTypes.toList.toSet, "Some Array")

    val defs = new ProtocolDefinitions(packageName = packageName,
      constants = _constants,
      listTypes = _listTypes,
      arrayTypes = _arrayTypes,
      enumTypes = _enumTypes,
      resultStatus = _resultStatus,
      resultStatusEnumType = resultStatusEnum,
      bitFieldTypes = _bitFieldTypes,
      customTypes = _customTypes.map { t => t.name -> t }.toMap,
      customTypeOrder = _customTypeOrder,
      namedTypes = _namedTypes,
      usedStringLength = _usedStringLength.toList.map(_.integerValue).toSet,
      protocolHeader = protocolHeaderMap,
      protocols = _protocols,
      stateEnumType = _state,
      stateSets = _stateSets,
      usedStates = _usedStates,
      apiBaseName = _apiBaseName,
      decoderBaseName = _decoderBaseName,
      isPlainProtocol = _plainProtocol,
      isBigEndian = _bigEndian,
      withJsonSerializer = _jsonSerializer,
      rtProtocolEnabled = _rtProtocol,
      rtProtocolDirectionTransportType = _rtProtocolDirection,
      // The payload option holds a type name, resolved here like a parameter type.
      rtProtocolPayload = _rtProtocolPayload.map(n => _resolveParameterReference(TypeInformation(n, null, 0, null, null, null, None, None), "RtProtocolPayload")),
      languageSpecificOptions = _languageSpecificOptions)

    // Each custom type gets a reference to the whole definition set, letting it look up other
    // types after resolution.
    defs.customTypes.values.foreach { ct =>
      ct.definitions = Some(defs)
    }

    defs.enumTypes.foreach { et =>
      et.customTypeRef.foreach { ct =>
        ct.definitions = Some(defs)
      }
    }

    defs.protocolHeader.values.foreach { hdr =>
      hdr.headerType.definitions = Some(defs)
      hdr.responseType.foreach { ct =>
        ct.definitions = Some(defs)
      }
    }

    defs.protocols.foreach { proto:Protocol =>
      proto.requestType.foreach { ct =>
        ct.definitions = Some(defs)
      }
      proto.responseType.foreach { ct =>
        ct.definitions = Some(defs)
      }
      proto.response2Type.foreach { ct =>
        ct.definitions = Some(defs)
      }
    }

    defs
  }

  /**
   * True only when no custom, header, protocol, enum or bit-field declaration was added;
   * constants, options and state sets alone do not count.
   */
  def isEmpty: Boolean = _customTypes.isEmpty && _protocolHeaders.isEmpty && _protocols.isEmpty &&
    _enumTypes.isEmpty && _bitFieldTypes.isEmpty

  /**
   * Called for every package when parsing restarts, so a category or pending annotation never
   * carries over.
   */
  def begin(): Unit = {
    _category = None
    clearAnnotations()
  }

  /**
   * Applies only when protocols exist. Referencing a state without a state enum throws; for a
   * state enum defined in this package, each referenced name must be one of its elements. An
   * external state enum's names are not checked. Returns true unless it throws.
   */
  private def checkStates(): Boolean = {
    // check states
    if (_protocols.nonEmpty) {
      if (_usedStates.nonEmpty && _state.isEmpty) {
        throw new StateEnumNotDefinedException
      }

      if (_state.exists(_.customTypeRef.exists(!_.isExternal))) {
        _state.foreach { stateType =>
          _usedStates.foreach { st =>
            stateType.enumElements.find(_.name == st.name).orElse {
              throw UnknownIdentifierException(st)
            }
          }
        }
      }
    }
    true
  }

  /**
   * Picks the state enum element marked default, else its first element, as a one-item list, or an
   * empty list without a state enum. Protocols whose state is null, which includes disabled ones
   * and those with no state list, take it, and each request type's callable states are set to the
   * protocol's states.
   */
  private def _setProtocolDefaultState():Unit = {
    val defSt:List[String] = _state.flatMap { sts =>
      sts.enumElements.find(_.isDefault).orElse(sts.enumElements.headOption)
    }.map { e => List(e.name) }.getOrElse(List.empty[String])

    _protocols = _protocols.map { p =>
      val rp = if (p.state != null) p else p.copy(state = defSt)
      rp.requestType.foreach { rt =>
        rt.callableStates = rp.state
      }
      rp
    }
  }

  /**
   * Checks that every used type name was declared, then the states, then fills default states; it
   * throws on the first failure and otherwise returns true.
   */
  def checkValidation(): Boolean = {
    _usedCustomTypes.foreach { uc =>
      _namedTypes.getOrElse(uc.name, throw UnknownIdentifierException(uc))
    }
    checkStates()

    _setProtocolDefaultState()
    true
  }

  /**
   * Also clears the annotation buffer, so a description written before this declaration does not
   * attach to the next one.
   */
  def setDecoderBaseName(decoderBaseName: String):Unit = {
    _decoderBaseName = Option(decoderBaseName)

    clearAnnotations()
  }

  /**
   * Throws SymbolAlreadyUse on the first repeated name, for example a, b, a fails at the second a;
   * a null list is accepted.
   */
  private def _checkParamNameDuplication(params: List[Param], parsePosition: ParsePosition): Unit = {
    if (params != null) {
      var key = Set[String]()
      params.map(_.name).foreach { n =>
        if (key.contains(n)) {
          throw SymbolAlreadyUse(IDUsed(n, parsePosition))
        }
        key = key + n
      }
    }
  }

  /**
   * A name may be declared again only when both the existing and the new declaration are external
   * and of the same kind, custom type or not; then the existing entry is returned. Any other reuse
   * throws with a default position.
   */
  private def checkNamedTypeDuplication(name: String, isExternal: Boolean, isCustomType: Boolean): Option[Either[CustomType, TypeInformation]] = {
    _namedTypes.get(name).map { nt =>
      val external = nt match {
        case Left(ct) => ct.isExternal
        case Right(ti) => ti.isExternal
      }
      if (!external || !isExternal || nt.isLeft != isCustomType) {
        throw SymbolAlreadyUse(IDUsed(name, new ParsePosition))
      }
      nt
    }
  }

  /**
   * Registers a request or response header and, optionally, a paired response header that becomes
   * the response type of the first. Both names must be new among headers, and parameter names must
   * be unique within each.
   */
  def addProtocolHeader(name: String, params: java.util.List[Param], isRequest: Boolean, isInternal: Boolean,
                        responseHeaderName: Option[String], responseParams: java.util.List[Param], parsePosition: ParsePosition): Boolean = {

    // The paired response header shares the internal flag and is always typed as a response
    // header.
    val resHeader = responseHeaderName.map { resName =>
      CustomType(name = resName,
        types = responseParams.asScala.toList,
        packageName = packageName,
        isInternalProtocol = isInternal,
        protocolType = Option(ProtocolType.ResponseHeader))
    }

    // Only the main header records the pairing; the paired header is later added on its own with
    // isRequest false.
    val header = ProtocolHeader(CustomType(
      name = name,
      types = params.asScala.toList,
      packageName = packageName,
      isInternalProtocol = isInternal,
      protocolType = Option(if (isRequest) ProtocolType.RequestHeader else ProtocolType.ResponseHeader))
      , isRequest = isRequest, responseType = resHeader
    )

    // check validation
    _protocolHeaders.find(_.headerType.name == name).foreach { _ =>
      throw SymbolAlreadyUse(IDUsed(name, parsePosition))
    }

    resHeader.foreach { resh =>
      _protocolHeaders.find(_.headerType.name == resh.name).foreach { _ =>
        throw SymbolAlreadyUse(IDUsed(resh.name, parsePosition))
      }
    }

    try {
      _checkParamNameDuplication(header.headerType.types, parsePosition)

      resHeader.foreach {
        resHeader =>
          _checkParamNameDuplication(resHeader.types, parsePosition)
      }
    } catch {
      // The position and header name are printed to locate the failing declaration before the
      // exception continues.
      case e: NullPointerException =>
        println(s"$parsePosition NullPointerException on $name")
        throw e
    }

    // update status
    _protocolHeaders ++= List(header)
    resHeader.foreach { resh =>
      // Registered as a separate header so responses can name it directly as their parent.
      _protocolHeaders ++= List(ProtocolHeader(headerType = resh, isRequest = false))
    }

    clearAnnotations()
    true
  }

  /**
   * Creates and registers a custom type. Code fragments are grouped by target language keeping
   * their order, the parent is the innermost open dispatch type, and a re-declared external type
   * returns the existing instance instead of the new one.
   */
  def addCustomType(name: String, params: java.util.List[Param], external: String, isRecord: Boolean, recordAttributes: RecordAttributes,
                    isDispatch: Boolean,  fragments: java.util.List[CodeFragment], templateReference: String, templateParameters: java.util.List[String], isReference: Boolean, parsePosition: ParsePosition): CustomType = {

    var fragmentsMap = Map[String, List[CodeFragment]]()
    // Example: fragments for scala, java, scala give two entries, the scala one holding both scala
    // fragments in order.
    fragments.asScala.foreach { f =>
      fragmentsMap.get(f.targetLanguage) match {
        case Some(fs) => fragmentsMap = fragmentsMap + (f.targetLanguage -> (fs ++ List(f)))
        case None => fragmentsMap = fragmentsMap + (f.targetLanguage -> List(f))
      }
    }

    // Read before the buffer is cleared below, so the type keeps the description written just
    // before it.
    val annotation = getCurrentAnnotation
    val customType = CustomType(name = name, types = params.asScala.toList,
      externalPackageType = Option(external).map { pkg => ExternalPackageType(pkg, isDispatchType = isDispatch) }, recordType = isRecord,
      recordAttributes = Option(recordAttributes).getOrElse(new RecordAttributes()), referenceType = isReference,
      parent = _dispatchType.headOption, dispatchCases = None, codeFragments = fragmentsMap,
      annotation = annotation, packageName = packageName,
      templateReference = Option(templateReference),
      templateParameters = Option(templateParameters).map(_.asScala.toList).getOrElse(Nil))

    // Only custom types and new names pass; a name held by an enum or bit field throws.
    checkNamedTypeDuplication(name, customType.isExternal,isCustomType = true) match {
      case Some(Left(ct)) =>
        ct
      case Some(Right(_)) =>
        throw SymbolAlreadyUse(IDUsed(name, parsePosition))
      case None =>
        _checkParamNameDuplication(customType.types, parsePosition)

        // update status
        clearAnnotations()

        // Dispatch case types are added by endDispatchType with their parent set, so adding them
        // here would list them twice.
        if (!isInsideDispatch) {
          _customTypes ++= List(customType)
        }
        // Registered immediately even inside a dispatch, so later declarations can refer to a case
        // type by name.
        _namedTypes = _namedTypes + (name -> Left(customType))

        customType
    }
  }

  /**
   * Opens a dispatch scope; scopes nest, and each must be closed by endDispatchType in reverse
   * order.
   */
  def beginDispatchType(customType: CustomType): Unit = {
    _dispatchType = customType :: _dispatchType
    _dispatchCases = Map[Int, CustomType]() :: _dispatchCases
  }

  /**
   * Requires an open dispatch scope; a case number already used in the innermost scope throws
   * DuplicatedDispatchCase.
   */
  def addDispatchCase(n: Int, dispatchCaseType: CustomType, parsePosition: ParsePosition): Unit = {
    _dispatchCases.head.get(n) match {
      case Some(_) => throw DuplicatedDispatchCase(n, parsePosition)
      case None => _dispatchCases = (_dispatchCases.head + (n -> dispatchCaseType)) :: _dispatchCases.tail
    }
  }

  /**
   * Requires an open scope. Attaches the collected cases to the innermost dispatch type, appends
   * them to _customTypes with that type as parent, and pops both stacks.
   */
  def endDispatchType(): Unit = {
    val tp = _dispatchType.head
    tp.dispatchCases = Some(_dispatchCases.head)
    _customTypes ++= _dispatchCases.head.values.map { ct =>
      // Overwrites any parent set when the case type was created, so the case always points to the
      // dispatch type it was registered under.
      ct.parent = Some(tp)
      _namedTypes = _namedTypes + (ct.name -> Left(ct))
      ct
    }

    _dispatchType = _dispatchType.tail
    _dispatchCases = _dispatchCases.tail
  }

  /**
   * Converts a Java list, treating null as an empty list.
   */
  private def p(ps: java.util.List[Param]): List[Param] = {
    Option(ps).map(_.asScala.toList).getOrElse(List())
  }

  /**
   * Registers one command. Enabled commands must have a new id and name and unique parameter
   * names; disabled ones skip all checks, do not reserve the id, and keep no parameters. Request,
   * response and error-response types are generated as cmdName plus Request, Response and
   * ErrorResponse, for example LoginRequest.
   */
  def addProtocol(cmdName: String, cmdId: Int,
                  hasRequest: Boolean, cmdHeaderType: String, params: java.util.List[Param],
                  states: java.util.List[String], exStates: java.util.List[String],
                  hasResponse: Boolean, resHeaderType: String, resParams: java.util.List[Param],
                  hasResponse2: Boolean, resHeaderType2: String, resParams2: java.util.List[Param],
                  nextState: Option[String], errors: List[String], disabled: Boolean, disableComment: String, parsePosition: ParsePosition): Unit = {

    // check validation
    if (!disabled) {
      // The id check runs before the name check, so a command repeating both reports the
      // duplicated id.
      _cmdIds.get(cmdId).foreach {
        prev =>
          throw new CommandIdDuplicated(cmdId, prev, parsePosition)
      }

      _protocols.find(_.name == cmdName).foreach { _ =>
        throw SymbolAlreadyUse(IDUsed(cmdName, parsePosition))
      }

      if (params != null) _checkParamNameDuplication(params.asScala.toList, parsePosition)
      if (resParams != null) _checkParamNameDuplication(resParams.asScala.toList, parsePosition)
      if (resParams2 != null) _checkParamNameDuplication(resParams2.asScala.toList, parsePosition)
    }

    // Null when disabled or when no state list is given, which lets _setProtocolDefaultState fill
    // in the default later; excluded states default to an empty list instead.
    val statesS: List[String] =
      if(!disabled && states != null) {
      val sl = states.asScala.toList
      sl.foreach { state =>
        if(!state.startsWith("#")) // names starting with '#' are not recorded as used states
          _usedStates ++= List(IDUsed(state, parsePosition))
      }
      sl
    } else null

    val statesEx: List[String] =
      if(!disabled && exStates != null) {
        val sl = exStates.asScala.toList
        sl.foreach { state =>
          if(!state.startsWith("#")) // names starting with '#' are not recorded as used states
            _usedStates ++= List(IDUsed(state, parsePosition))
        }
        sl
      } else List()

    if (!disabled) {
      // The next state is recorded even when it starts with '#', unlike the state lists above.
      nextState.foreach { state =>
        _usedStates ++= List(IDUsed(state, parsePosition))
      }

      // Only enabled commands reserve their id, so a disabled command may share an id with an
      // enabled one.
      _cmdIds = _cmdIds + (cmdId -> parsePosition)
    }

    // update status
    val annotation = getCurrentAnnotation

    // The error response takes the annotation's secondResponse section, while the normal response
    // takes its first response section.
    val errResType: Option[CustomType] = if (hasResponse2) {
      // Header parents here are name-only placeholders; resolveProtocolTypes replaces them with
      // the declared header types.
      Some(CustomType(name = cmdName + "ErrorResponse", types = p(if (!disabled) resParams2 else null),
        parent = Option(resHeaderType2).map { pn =>
          CustomType(name = pn, packageName = packageName)
        },
        annotation = annotation.flatMap(_.secondResponse),
        packageName = packageName, protocolId = cmdId,
        protocolType = Some(ProtocolType.ErrorResponse),
        description = Some(cmdName + " ErrorResponse class")))

    } else None

    // The response type carries the error response and the next state, so code generated from
    // either type can reach both.
    val resType =
      if (hasResponse) {
        Some(CustomType(name = cmdName + "Response",
          types = p(if (disabled) null else resParams),
          parent = Option(resHeaderType).map {
            pn => CustomType(name = pn, packageName = packageName)
          },
          packageName = packageName,
          protocolId = cmdId,
          annotation = annotation.flatMap(_.responses.headOption),
          protocolType = Some(ProtocolType.Response),
          nextState = nextState,
          errorResponseType = errResType,
          description = Some(cmdName + " Response class")))
      } else None

    // The request type is also given the response types, so each generated request knows what may
    // answer it; category is whatever setCategory set last.
    val protocol = Protocol(
      name = cmdName,
      cmdId = cmdId,
      cmdHeaderType = Option(cmdHeaderType),
      cmdParams = p(if (disabled) null else params),
      requestType =
        if (hasRequest)
          Some(CustomType(name = cmdName + "Request", types = p(if (disabled) null else params),
            parent = Option(cmdHeaderType).map {
              pn => CustomType(name = pn, packageName = packageName)
            },
            protocolId = cmdId, packageName = packageName,
            protocolType = Some(ProtocolType.Request),
            responseType = resType,
            errorResponseType = errResType,
            callableStates = statesS,
            replyableErrors = errors,
            description = Some(cmdName + " Request class")))
        else None,
      state = statesS,
      exStates = statesEx,
      isNotification = false,
      resHeaderType = Option(resHeaderType), resParams = p(if (disabled) null else resParams),
      responseType = resType,
      resHeaderType2 = Option(resHeaderType2), resParams2 = p(if (disabled) null else resParams2),
      response2Type = errResType,
      nextState = nextState, errors = errors, category = _category,
      packageName = packageName,
      annotation = annotation,
      disabled = disabled, disableComment = Option(disableComment),
      parsePosition = parsePosition)

    _protocols ++= List(protocol)

    clearAnnotations()
  }

  def addFixedStringSize(size: IntegerLiteral):Unit = {
    _usedStringLength = _usedStringLength + size
  }

  /**
   * Tagged with the List package reference up front; its element type is resolved later with the
   * other helper types.
   */
  def addListType(listType: TypeInformation): Unit = {
    listType.customTypeRef = packageRef("List")
    _listTypes = _listTypes + listType
  }

  def addAmbiguousListType(listType: TypeDef): Unit = {
    _ambiguousListTypes = listType :: _ambiguousListTypes
  }

  /**
   * Stores a copy tagged as Array, with the aliases as bit-field elements or null when none are
   * given.
   */
  def addArrayType(arrayType: TypeInformation, aliases: java.util.List[BitFieldElement], parsePosition: ParsePosition): Unit = {
    _arrayTypes = _arrayTypes + arrayType.copy(bitFieldElement = Option(aliases).map { a => a.asScala.toList }.orNull,
      customTypeRef = packageRef("Array"))
  }

  /**
   * Registers an enum with Short as the default index type; a non-null external package marks it
   * external. It may also become the single state enum or a result-status source.
   */
  def addEnumType(name: String, sz: TypeInformation, elements: java.util.List[EnumElement], isStateType: Boolean, isResultStatus: Boolean, external: String, parsePosition: ParsePosition): Unit = {
    val el: List[EnumElement] =
      if (elements == null) List() else elements.asScala.toList

    val externalRef = if (external != null)
      packageRef(name).map(_.copy(externalPackageType = Some(ExternalPackageType(external, isDispatchType = false))))
    else packageRef(name)

    // The annotation is captured here because the buffer is cleared just below, before the
    // duplicate check can throw.
    val enumType = TypeInformation(name, subType = null, count = 0,
      indexType = if (sz != null) sz else TypeInformation.shortType,
      enumElements = el, bitFieldElement = null,
      customTypeRef = externalRef.map(_.copy(isEnumType = true)),
      annotation = getCurrentAnnotation)

    clearAnnotations()

    // check validation
    checkNamedTypeDuplication(name, externalRef.exists(_.isExternal), isCustomType = false) match {
      case Some(Left(_)) =>
        throw SymbolAlreadyUse(IDUsed(name, parsePosition))
      // Reached only when both declarations are external; the first enum is kept, the new one is
      // dropped, and a non-enum holder of the name throws.
      case Some(Right(ti)) =>
        if (!ti.isEnumType) {
          throw SymbolAlreadyUse(IDUsed(name, parsePosition))
        }
      case None =>
        // update status
        _enumTypes = _enumTypes + enumType
        _namedTypes = _namedTypes + (enumType.typeName -> Right(enumType))

        // The state and result-status roles are recorded only for newly registered enums.
        if (isStateType) {
          _state.foreach { st =>
            throw MultipleStateEnumException(st.typeName, name)
          }
          _state = Some(enumType)
        }

        // Prepended, hence the reverse in processResultStateEnums.
        if (isResultStatus) {
          _resultStatusEnums = TypeDef(enumType, parsePosition) :: _resultStatusEnums
        }
    }
  }

  /**
   * Registers a bit-field type whose count holds the given size; every element width must be
   * between 1 and 64 bits.
   */
  def addBitFieldType(name: String, size: Int, bitFieldElements: java.util.List[BitFieldElement], parsePosition: ParsePosition): Unit = {
    val bitsType = TypeInformation(typeName = name, subType = null, count = size, indexType = null, enumElements = null,
      bitFieldElement = bitFieldElements.asScala.toList, customTypeRef = None, annotation = None)

    // check validation
    checkNamedTypeDuplication(name, isExternal = false, isCustomType = false) match {
      case Some(Left(_)) =>
        throw SymbolAlreadyUse(IDUsed(name, parsePosition))
      case Some(Right(ti)) =>
        if (ti.bitFieldElement != null) {
          throw SymbolAlreadyUse(IDUsed(name, parsePosition))
        }
      case None =>

        // check element validation
        bitFieldElements.asScala.foreach { bfe =>
          // Example: widths 1, 7 and 64 pass, while 0 or 65 throw InvalidBitFieldSize.
          if (bfe.bits <= 0 || bfe.bits > 64) {
            throw InvalidBitFieldSize(parsePosition)
          }
        }

        // update status
        _bitFieldTypes = _bitFieldTypes + bitsType
        _namedTypes = _namedTypes + (name -> Right(bitsType))

        clearAnnotations()
    }
  }

  /**
   * Flag options (PlainProtocol, BigEndian, JsonSerializer, RtProtocolEnabled) must come without a
   * value; ApiBaseName, DecoderBaseName, RtProtocolPayload and RtProtocolDirectionTransportType
   * require one; any other label throws UnknownOption.
   */
  def setOption(label: String, value: String, parsePosition: ParsePosition): Unit = {
    label match {
      case "PlainProtocol" =>
        if (value != null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }
        _plainProtocol = true
      case "BigEndian" =>
        if (value != null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }
        _bigEndian = true
      case "JsonSerializer" =>
        if (value != null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }
        _jsonSerializer = true
      case "ApiBaseName" =>
        if (value == null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }

        _apiBaseName = Some(value)
      case "DecoderPackage" =>
        // Accepted but ignored apart from the warning; no state changes.
        System.err.println("[WARN] DecoderPackage is deprecated. Its value will be always same as Package.")
      case "DecoderBaseName" =>
        if (value == null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }

        _decoderBaseName = Some(value)
      case "RtProtocolEnabled" => {
        if (value != null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }
        _rtProtocol = true
      }
      // Maps the value to a numeric transport type; Float16 resets it to None and an unlisted name
      // throws.
      case "RtProtocolDirectionTransportType" => {
        if (value != null) {
          _rtProtocolDirection = value match {
            case "Byte" => Some(TypeInformation.byteType)
            case "Short" => Some(TypeInformation.shortType)
            case "Int" => Some(TypeInformation.intType)
            case "Long" => Some(TypeInformation.longType)
            case "Float" => Some(TypeInformation.floatType)
            case "Float16" => None
            case "Double" => Some(TypeInformation.doubleType)
            case _ =>
              throw InvalidOptionValue(label, value, parsePosition)
          }
        } else {
          throw InvalidOptionValue(label, value, parsePosition)
        }
      }
      case "RtProtocolPayload" => {
        if (value == null) {
          throw InvalidOptionValue(label, value, parsePosition)
        }
        _rtProtocolPayload = Some(value)
      }
      case _ =>
        throw UnknownOption(label, value, parsePosition)
    }
  }

  /**
   * Every protocol added afterwards takes this category until begin resets it; a repeated id
   * replaces the earlier category in _categoryIds.
   */
  def setCategory(category: String, categoryId: Int, line: Int, pos: Int): Unit = {
    val cat = Category(category, categoryId, getCurrentAnnotation, line, pos)
    _category = Some(cat)
    _categoryIds = _categoryIds + (categoryId -> cat)
  }

  /**
   * Options accumulate per language in a set, so an identical name and value pair is kept once.
   */
  def setLanguageSpecificOption(language: String, optionParam: OptionParam): Unit = {
    _languageSpecificOptions.get(language) match {
      case Some(options) =>
        _languageSpecificOptions += (language -> (options + LanguageOption(optionParam.name, optionParam.value)))
      case None =>
        _languageSpecificOptions += (language -> Set(LanguageOption(optionParam.name, optionParam.value)))
    }
  }

  def beginAnnotation():Unit = {
    _annotationBuffer.begin()
  }

  def beginParameterAnnotation(paramName: String): Unit = {
    _annotationBuffer.beginParameterAnnotation(paramName)
  }

  /**
   * Splits a qualified error name at dots: ApiResultStatus.Timeout gives Some(ApiResultStatus) and
   * Timeout, a bare Timeout gives None and Timeout, and a.b.c keeps only a and b.
   */
  def beginErrorAnnotation(valueName: String): Unit = {
    val r = valueName.split("\\.")
    val (enumName, elementName) = if (r.length > 1) {
      (Some(r(0)), r(1))
    } else {
      (None, valueName)
    }

    _annotationBuffer.beginErrorAnnotation(enumName, elementName)
  }

  def beginRequestAnnotation(): Unit = {
    _annotationBuffer.beginRequestAnnotation()
  }

  def beginResponseAnnotation(): Unit = {
    _annotationBuffer.beginResponseAnnotation()
  }

  def endAnnotation(): Unit = {
    _annotationBuffer.end()
  }

  def mergeRequestAnnotationToResponse(): Unit = {
    _annotationBuffer.mergeRequestAnnotationToResponse()
  }

  def addDescription(description: String): Unit = {
    _annotationBuffer.addDescription(description)
  }

  def pushAnnotation(): Unit = {
    _annotationBuffer.push()
  }

  def popAnnotation(): Unit = {
    _annotationBuffer.pop()
  }

  def setDefaultResultStatus(f: Boolean):Unit = {
    _annotationBuffer.setDefaultResultStatus(f)
  }

  def clearAnnotations():Unit = {
    _annotationBuffer.clear()
  }

  def getCurrentAnnotation():Option[Annotation] = {
    _annotationBuffer.currentAnnotation
  }

  /**
   * Records a type reference for checkValidation, which throws for any name not declared by then.
   */
  def use(name: String, parsePosition: ParsePosition): Unit = {
    _usedCustomTypes = IDUsed(name, parsePosition) :: _usedCustomTypes
  }

  /**
   * Removes the reference only when it is the newest one; for example use A, use B, unuse A leaves
   * both recorded.
   */
  def unuse(name: String): Unit = {
    _usedCustomTypes match {
      case top :: tail =>
        if (top.name == name) {
          _usedCustomTypes = tail
        }
      case _ =>
    }
  }

  /**
   * Runs the whole resolution again on each access, over state earlier runs already mutated;
   * merged result-status values are then already present, so a package declaring result-status
   * enums throws on a second access.
   */
  def definitions: ProtocolDefinitions = _createProtocolDefinitions()

  /**
   * Attaches the current pending annotation to the parameter and marks it unmodified; the buffer
   * is not cleared here.
   */
  def createParam(name: String, typeInfo: TypeInformation, attributes: List[OptionParam], defaultValue: ParamDefaultValue, immutable:Boolean): Param = {
    Param.apply(
      name = name,
      typeInfo = typeInfo, attributes = attributes, defaultValue = Option(defaultValue),
      modifiedStatus = ModifiedStatus.NotModified,
      modifyComment = None, modifyFrom = None, annotation = getCurrentAnnotation,
      immutable = immutable)
  }

  def createEnumElement(name: String, value: IntegerLiteral, isDefault: Boolean, parsePosition: ParsePosition): EnumElement = {
    EnumElement(name = name, value = value, isDefault = isDefault, annotation = getCurrentAnnotation, parsePosition = Some(parsePosition))
  }

  /**
   * Constants must be declared once; the value is kept as given and turned into an integer only
   * when used.
   */
  def registerConstant(name: String, value: ParamDefaultValue, parsePosition: ParsePosition): Unit = {
    if (_constants.contains(name)) {
      throw new SymbolAlreadyUse(IDUsed(name, parsePosition))
    }

    _constants = _constants + (name -> ConstantValue(name, value, getCurrentAnnotation, parsePosition))
  }

  /**
   * Returns a fresh literal for a known constant. Otherwise it returns the single pending literal
   * for that name, creating it on first use, so one later resolution updates every place it was
   * handed to.
   */
  def getConstant(name: String, parsePosition: ParsePosition): IntegerLiteral = {
    _constants.get(name).map { cs =>
      IntegerLiteral(cs.value.intValue)
    }.getOrElse {
      _unresolvedConstant.find(_.value equals Right(name)).getOrElse {
        val t = IntegerLiteral(name, Some(parsePosition))
        _unresolvedConstant = _unresolvedConstant + t
        t
      }
    }
  }

  /**
   * Registers a named state set and records its states as used. A null state list stores an empty
   * set with the external package name; a repeated name throws. The name "*" is instead keyed by
   * package, such as other.*, and may be repeated.
   */
  def addStateSet(name: String, states: java.util.List[String], externalPackageName: String, isExclusion: Boolean,
                  parsePosition: ParsePosition): Unit = {
    if (name != "*") {
      _stateSets.get(name) match {
        case None =>
          if (states != null) {
            val set = states.asScala.toSet
            _stateSets = _stateSets + (name -> StateSet(name, set, None, isExclusion, parsePosition))
            set.foreach { state =>
              _usedStates ++= List(IDUsed(state, parsePosition))
            }
          } else {
            _stateSets = _stateSets + (name -> StateSet(name, Set.empty, Option(externalPackageName), isExclusion, parsePosition))
          }
        case Some(_) =>
          throw new DuplicatedStateSet(name, parsePosition)
      }
    } else {
      // Keyed as the external package name plus ".*", so each package has at most one wildcard
      // entry and a later one replaces the earlier.
      _stateSets = _stateSets + (externalPackageName+"."+name -> StateSet(name, Set.empty, Option(externalPackageName), isExclusion, parsePosition))
    }
  }
}

/**
 * Registry of packages by name and the name currently selected by the parser.
 */
object Package {
  private var _packages: Map[String, Package] = Map.empty
  private var _packageName: Option[String] = None

  def initialize(): Unit = {
    _packages = Map.empty
    _packageName = None
  }

  /**
   * Keeps all packages but clears the selection, so use must run before current.
   */
  def begin(): Unit = {
    _packageName = None
    _packages.values.foreach { pkg =>
      pkg.begin()
    }
  }

  /**
   * Returns the selected package, creating and registering it on first access; with no selection
   * it throws.
   */
  def current: Package = {
    _packageName.map { packageName =>
      _packages.getOrElse(packageName, {
        val pkg = new Package(packageName)
        _packages = _packages + (packageName -> pkg)
        pkg
      })
    }.getOrElse(throw new RuntimeException("Internal compiler error, empty package name used."))
  }

  /**
   * Only selects the name; the package itself is created lazily by current.
   */
  def use(packageName: String):Unit = {
    _packageName = Some(packageName)
  }

  def packages:Map[String, Package] = _packages
}
