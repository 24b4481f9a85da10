/*
 * Holds the parsed definitions of one protocol package, and validateStates links them to other
 * parsed packages and checks how states are used. validateStates rebuilds stateSets from local and
 * imported sets, then copies enum elements and custom type details from the externals and records
 * which packages supplied them. It then checks records, resolves an external state enum, expands
 * each protocol's state list and checks error and state names. The vars here are reassigned during
 * this pass, and the shared TypeInformation and CustomType objects are changed in place.
 */
package com.pelvofen.codebook

case class ProtocolDefinitions(packageName: String, constants: Map[String, ConstantValue],
                               listTypes: Set[TypeInformation], arrayTypes: Set[TypeInformation],
                               enumTypes: Set[TypeInformation], resultStatus: Map[Int, EnumElement],
                               resultStatusEnumType: Option[TypeInformation], bitFieldTypes: Set[TypeInformation],
                               customTypes: Map[String, CustomType], var customTypeOrder: List[String],
                               namedTypes: Map[String, Either[CustomType, TypeInformation]], usedStringLength: Set[Int],
                               protocolHeader: Map[String, ProtocolHeader], protocols: List[Protocol],
                               var stateEnumType: Option[TypeInformation], var stateSets: Map[String, StateSet], usedStates: List[IDUsed],
                               apiBaseName: Option[String], decoderBaseName: Option[String], isPlainProtocol: Boolean,
                               isBigEndian: Boolean, withJsonSerializer: Boolean, rtProtocolEnabled: Boolean,
                               rtProtocolDirectionTransportType: Option[TypeInformation], rtProtocolPayload: Option[TypeInformation],
                               languageSpecificOptions: Map[String, Set[LanguageOption]],
                               var isOnlyReference: Boolean = false, var resolvedExternalPackages: Set[String] = Set.empty) {

  def noneProtocol: Boolean = protocols.isEmpty

  def decoderPackageName: String = packageName

  /**
   * True when any custom type, or any protocol's request, response or response2 type, has an
   * option parameter.
   */
  def hasOptionalParameter: Boolean = customTypes.values.exists(_.hasOptionParameter) ||
    protocols.exists(p => p.requestType.exists(_.hasOptionParameter) ||
      p.responseType.exists(_.hasOptionParameter) ||
      p.response2Type.exists(_.hasOptionParameter))

  private def findExternalPackageDef(packageName: String, externals: List[ProtocolDefinitions]): Option[ProtocolDefinitions] = externals.find(_.packageName == packageName)

  private def resolveExternalStateEnum(externals: List[ProtocolDefinitions]): Option[TypeInformation] = {
    // Only a state enum that refers to an external custom type is looked up. The result is None
    // when that package is not among the externals, has no state enum, or its state enum's name
    // differs from the referenced name.
    if (stateEnumType.exists(_.customTypeRef.exists(_.isExternal))) {
      stateEnumType.flatMap { se =>
        se.customTypeRef.flatMap { ct =>
          ct.externalPackage.flatMap { ep =>
            findExternalPackageDef(ep, externals).flatMap { defs =>
              defs.stateEnumType.map { ese =>
                // The kept copy carries the local customTypeRef. The inner Option is why the chain
                // ends in flatten.
                if (ese.typeName == ct.name) Some(ese.copy(customTypeRef = Some(ct))) else None
              }
            }
          }
        }
      }.flatten
    } else None
  }

  private def resolveExternalEnumElements(externals: List[ProtocolDefinitions]): Set[String] = {
    // Each external enum whose package has an enum with the same type name gets that enum's
    // indexType and enumElements copied into it in place. Its package name is then added to the
    // result.
    enumTypes.filter(_.isExternal).flatMap { et =>
      et.customTypeRef.flatMap { ct =>
        ct.externalPackage.flatMap { ep =>
          findExternalPackageDef(ep, externals).flatMap { defs =>
            defs.enumTypes.find(_.typeName == et.typeName).map { ese =>
              et.indexType = ese.indexType
              et.enumElements = ese.enumElements
              ep
            }
          }
        }
      }
    }
  }

  private def resolveExternalCustomTypes(externals: List[ProtocolDefinitions]): Set[String] = {
    // Special external types, non-external types and types that already have a resolvedReference
    // add no package name. Only a non-external definition is accepted, so a type that is itself
    // imported elsewhere is not followed further.
    customTypes.values.filter(!_.isSpecialExternalType).filter(_.isExternal).flatMap { ct =>
      ct.externalPackageType match {
        case Some(tpe) =>
          val packageName = tpe.packageName
          if (tpe.resolvedReference.isEmpty) {
            findExternalPackageDef(packageName, externals).flatMap { defs =>
              defs.customTypes.get(ct.name).flatMap { res =>
                if (!res.isExternal) {
                  // The defining package's isOnlyReference flag is passed on along with the
                  // definition.
                  ct.resolveExternalWith(res, defs.isOnlyReference)
                  Some(packageName)
                } else None
              }
            }
          } else None
        case _ => None
      }
    }.toSet
  }

  /** Validates reply-able errors and assigns result status enum for requests work.
    */
  private def validateReplyableErrors(): Unit = {
    // Only names of resultStatus elements are allowed as protocol errors. The first unknown one
    // throws with that protocol's position.
    val errors = resultStatus.values.map(_.name).toSet
    protocols.foreach { proto =>
      proto.errors.foreach { err =>
        if (!errors.contains(err)) {
          throw UnknownIdentifierException(IDUsed(err, proto.parsePosition))
        }
      }
      proto.requestType.foreach(_.resultStatusEnum = resultStatusEnumType)
    }
  }

  /** Validates that all custom types can be used as records. */
  private def checkRecordCustomTypes(): Unit = customTypes.values.foreach(_.checkCanUseAsRecord())

  /** Resolves external references and validates the use of states (undefined or duplicated).
    *
    * @param externals All the parsed externals to resolve from
    * @return True if all is ok
    */
  def validateStates(externals: List[ProtocolDefinitions]): Boolean = {
    // State sets are merged first; checkRecordCustomTypes runs only after external custom types
    // have been filled in.
    resolveExternalStateSets(externals)
    val fromPackages = resolveExternalEnumElements(externals) ++ resolveExternalCustomTypes(externals)
    resolvedExternalPackages = fromPackages
    checkRecordCustomTypes()
    // A local or absent state enum passes at once. An external one must resolve, and then it
    // replaces stateEnumType. If it does not, UnknownExternalReference is thrown, and the .get
    // calls rely on this branch being reached only with all options present.
    if (!stateEnumType.exists(_.customTypeRef.exists(_.isExternal)) //
      || resolveExternalStateEnum(externals).exists {est =>
      stateEnumType = Some(est)
      true
    }) {
      resolveStateSet()
      validateReplyableErrors()
      stateEnumType.foreach(est => usedStates.foreach { st =>
        // Without a state enum, usedStates are not checked.
        est.enumElements.find(_.name == st.name).orElse(throw UnknownIdentifierException(st))
      })
      true
    } else throw UnknownExternalReference(stateEnumType.get.customTypeRef.get.externalPackage.get, stateEnumType.get.typeName, packageName)
  }

  private def resolveStateSet(): Unit = {
    stateEnumType.foreach { stateEnum =>
      // Exclusion sets are resolved against the state enum; with no state enum they stay
      // unresolved.
      stateSets = stateSets.map {
        case (k, v) if v.isExclusion => k -> v.resolveExclusion(stateEnum)
        case kv => kv
      }
    }

    protocols.foreach { p =>
      // A name starting with "#" is replaced by that set's states. For example, with #S = {A, B},
      // the list ["#S", "A"] becomes A, B, A, and distinct turns it into [A, B].
      def expand(states: List[String]) = states.flatMap { st =>
        if (st.startsWith("#")) stateSets.get(st) match {
          case Some(set) => set.sets.toList
          case None => throw UndefinedStateSetUse(st, p.name, p.parsePosition)
        } else List(st)
      }.distinct
      p.state = expand(p.state)
      // Excluded states ("!S") leave the listed states, or every state when none is listed.
      if (p.exStates.nonEmpty)
        // Example: with no listed states, exStates ["B"] and enum elements A, B, C, the protocol
        // ends with [A, C].
        p.state = (if (p.state.nonEmpty) p.state else stateEnumType.toList.flatMap(_.enumElements.map(_.name))).filterNot(expand(p.exStates).contains)
      p.requestType.foreach(_.callableStates = p.state)
    }
  }

  private def resolveExternalStateSets(externals: List[ProtocolDefinitions]): Unit = {
    // The new map catches a name that is defined both locally and by an import. It throws with the
    // position of the set added first.
    var sss = Map[String, StateSet]()

    def addStateSet(stateSet: StateSet): Unit = {
      sss.get(stateSet.name) match {
        case Some(sso) => throw DuplicatedStateSet(sso.name, sso.parsePosition)
        case None => sss += (stateSet.name -> stateSet)
      }
    }

    stateSets.foreach {
      // A wildcard import takes every set of that package, and a named import takes only ss.name.
      // A missing package is reported as "StateSet." plus the set's name.
      case (_, ss) if ss.isExternal => externals.find(_.packageName == ss.externalPackageName.get) match {
        case Some(exdef) if ss.isWildcard =>
          exdef.stateSets.foreach {
            case (_, sset) => addStateSet(sset)
          }
        case Some(exdef) => exdef.stateSets.get(ss.name) match {
          case Some(stateSet) => addStateSet(stateSet)
          case None => throw UnknownExternalReference(ss.externalPackageName.get, ss.name, packageName)
        }
        case None => throw UnknownExternalReference(ss.externalPackageName.get, "StateSet." + ss.name, packageName)
      }
      case (_, ss) => addStateSet(ss)
    }
    // Entries are now keyed by each set's own name, not by the original keys.
    stateSets = sss
  }

  override def toString: String = "ProtocolDefinitions(" + packageName + ")"
}
