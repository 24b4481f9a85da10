/*
 * Decides whether types and protocols are Blueprint-usable: built-in names map to fixed answers,
 * lists and arrays recurse to their element type, and custom types depend on enum index type and,
 * if external, their package's options.
 */
package com.pelvofen.codebook

object UnrealEngine {
  /**
   * Enums qualify only with a byte-sized index type.
   */
  def isValidUEEnumType(enumIndexType: TypeInformation): Boolean =
    enumIndexType.isByteType

  @scala.annotation.tailrec
  def isBlueprintUsableType(info: TypeInformation): Boolean = {

    info.typeName match {
      case "Byte" => false
      case "Short" => false
      case "Int" => true
      case "Long" => true
      case "Float" => true
      case "Double" => true
      case "Boolean" => true
      case "String" => true
      // Tail call: List[Int] becomes a check of Int, giving true.
      case "List" => isBlueprintUsableType(info.subType)
      case "Array" => isBlueprintUsableType(info.subType)
      case "VLong" => true
      case "Option" => false
      case "ByteString" => false
      case _ =>
        // No custom type reference means an unknown type, so false.
        info.customTypeRef.exists { ct =>
          if (ct.isExternal) {
            if (ct.isSpecialExternalType) {
              false
            } else {
              // external types are usable only when their own package targets Unreal Engine
              ct.definitions.exists { defs =>
                if (CppSourceGeneratorOptions(defs).ueSettings.useUnrealEngine) {
                  if (ct.isEnumType) {
                    isValidUEEnumType(info.indexType)
                  } else {
                    true
                  }
                } else {
                  false
                }
              }
            }
          } else {
            if (ct.isEnumType) {
              isValidUEEnumType(info.indexType)
            } else {
              true
            }
          }
        }
    }
  }

  implicit class ProtocolUEHelper(protocol: Protocol) {
    def isBlueprintCallable: Boolean =
      // No request type gives false; a request with no such parameters gives true.
      protocol.requestType.exists(_.allNonProtocolParameters.forall { param =>
        isBlueprintUsableType(param.typeInfo)
      })
  }
}
