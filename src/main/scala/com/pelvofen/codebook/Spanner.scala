/*
 * Generates Scala source fragments and Spanner column types from parameter descriptions held in
 * TypeInformation values. flatParameters expands nested custom types into a flat list of leaf
 * parameters and records each one's parent chain and flattened name. decoderFor builds a
 * result-set read expression and pairs it with the column count from columnCountFor.
 * spannerTypeFor and spannerAlterTypeFor give DDL column types. scalaMutationEncoderFor emits
 * mutation setter calls, and extractKeyValue emits interpolated text for key values. Each method
 * dispatches on the type name first, then the enum case, then custom types, and throws on anything
 * it cannot match.
 */
package com.pelvofen.codebook

import scala.annotation.tailrec

object Spanner {
  import NameUtil._

  /**
   * Builds the flat name by appending the capitalized param name to the parent prefix. For
   * example, prefix Some("user") and param "id" give "userId", and None leaves "id". The parent
   * stack is stored on the copy in both cases.
   */
  private def nameWithParent(parentParamName: Option[String], param: Param, parent: List[Param]): Param =
    parentParamName match {
      case Some(parentName) =>
        val newName = parentName + param.name.capitalize
        param.copy(parent = parent, flatName = newName)
      case None => param.copy(parent = parent, flatName = param.name)
    }

  /**
   * The Option case is the only direct self-call, so it is a tail call. Custom types recurse
   * through flatParameters instead, which is not part of the tail recursion.
   */
  @tailrec
  private def flatParameter(param: Param, parentParamName: Option[String], parent: List[Param] = Nil): List[Param] =
    param.typeInfo match {
      // Scalar, string, byte-string and collection types are leaves: each yields exactly one
      // flattened parameter and is not descended into.
      case TypeInformation("Byte", _, _, _, _, _, _, _)       => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Short", _, _, _, _, _, _, _)      => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Int", _, _, _, _, _, _, _)        => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Long", _, _, _, _, _, _, _)       => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Float", _, _, _, _, _, _, _)      => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Double", _, _, _, _, _, _, _)     => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Boolean", _, _, _, _, _, _, _)    => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("VLong", _, _, _, _, _, _, _)      => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("String", _, _, _, _, _, _, _)     => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("List", _, _, _, _, _, _, _)       => List(nameWithParent(parentParamName, param, parent))
      case TypeInformation("Array", _, _, _, _, _, _, _)      => List(nameWithParent(parentParamName, param, parent))
      // A type whose fifth field is an enum element list, or whose sixth field is a bit-field
      // element list, is also kept as a single leaf. It is matched after the named cases, so a
      // name match wins first.
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) | TypeInformation(_, _, _, _, _, _: List[BitFieldElement], _, _) =>
        List(nameWithParent(parentParamName, param, parent))
      // Options are unwrapped before flattening. The original parameter is kept in realBody so the
      // optional wrapper is still reachable from the leaf. The name is unchanged, so the flat name
      // matches the unwrapped one.
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        flatParameter(param.copy(typeInfo = subType, realBody = Some(param)), parentParamName, parent)
      // customTypeRef.get relies on isPureCustomType having guaranteed a reference. External
      // Timestamp stays one leaf, and every other custom type is expanded into its fields.
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case custom if custom.isExternal && custom.name == "Timestamp" =>
            List(nameWithParent(parentParamName, param, parent))
          case ct =>
            // The parameter is pushed onto the parent stack, and its name is chained onto the
            // prefix for its own fields. Each dispatch case adds its case name to that prefix and
            // stores its optionaize result as realBody. Because the infix map binds looser than
            // ++, withoutPrimaryKey is applied to the own fields as well as the dispatch fields.
            flatParameters(ct.types, Some(parentParamName.chainName(param.name)), param :: parent) ++
              ct.dispatchCases
                .map(dcs =>
                  dcs.values.flatMap(dc =>
                    flatParameters(dc.types, Some(parentParamName.chainName(param.name) + dc.name), param :: parent)
                      .map(p => p.copy(realBody = Some(p.optionaize)))
                  )
                )
                .getOrElse(List.empty[Param]) map (_.withoutPrimaryKey)
        }
      // Any type that reaches this point fails the whole flattening with UnknownTypeCase.
      case ti =>
        throw UnknownTypeCase(ti)
    }

  /**
   * Flattens each parameter in order and concatenates the results, so an empty input gives an
   * empty list and the leaf order follows the input order.
   */
  def flatParameters(params: List[Param], parentParamName: Option[String] = None, parent: List[Param] = Nil): List[Param] =
    params.flatMap(p => flatParameter(p, parentParamName, parent))

  /**
   * Builds the read expression for a list column. Byte, Short and Int elements are read as long
   * lists and narrowed. For example, String with count 32 yields
   * getStringListOpt(col).map(_.map(String32(_))). Nested List or Array elements produce an empty
   * string.
   */
  private def listDecoderFor(subType: TypeInformation, resultSet: String, column: String): String =
    subType match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)   => s"$resultSet.getLongListOpt($column).map(_.map(_.toByte))"
      case TypeInformation("Short", _, _, _, _, _, _, _)  => s"$resultSet.getLongListOpt($column).map(_.map(_.toShort))"
      case TypeInformation("Int", _, _, _, _, _, _, _)    => s"$resultSet.getLongListOpt($column).map(_.map(_.toInt))"
      case TypeInformation("Long", _, _, _, _, _, _, _)   => s"$resultSet.getLongListOpt($column)"
      case TypeInformation("Float", _, _, _, _, _, _, _)  => s"$resultSet.getFloatListOpt($column)"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"$resultSet.getDoubleListOpt($column)"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        s"$resultSet.getBooleanListOpt($column)"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => s"$resultSet.getLongListOpt($column).map(_.map(VLong(_)))"
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        s"$resultSet.getStringListOpt($column).map(_.map(String$count(_)))"
      case TypeInformation("List", _, _, _, _, _, _, _)  => ""
      case TypeInformation("Array", _, _, _, _, _, _, _) => ""
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
        s"$resultSet.getLongListOpt($column).map(_.map(e => ${subType.typeName}(e.toInt)))"
      case ti if ti.isPureCustomType =>
        s"$resultSet.getJsonListOpt($column).map(_.flatMap(${subType.typeName}.decodeJson(_)))"
      case ti => throw new RuntimeException(s"Unknown type case:$ti")
    }

  /**
   * Returns the read expression and the number of columns it consumes. For example, an Int param
   * with column "c" and result set "rs" gives ("rs.getLongOpt(c).map(_.toInt)", 1). The count is
   * computed before the match, so an unknown type throws from columnCountFor first.
   */
  def decoderFor(param: Param, column: String, resultSet: String): (String, Int) = {
    val columnCount = columnCountFor(param.typeInfo)
    param.typeInfo match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => (s"$resultSet.getLongOpt($column).map(_.toByte)", columnCount)
      case TypeInformation("Short", _, _, _, _, _, _, _) => (s"$resultSet.getLongOpt($column).map(_.toShort)", columnCount)
      case TypeInformation("Int", _, _, _, _, _, _, _)   => (s"$resultSet.getLongOpt($column).map(_.toInt)", columnCount)
      case TypeInformation("Long", _, _, _, _, _, _, _)  => (s"$resultSet.getLongOpt($column)", columnCount)
      case TypeInformation("Float", _, _, _, _, _, _, _) => (s"$resultSet.getFloatOpt($column)", columnCount)
      case TypeInformation("Double", _, _, _, _, _, _, _) =>
        (s"$resultSet.getDoubleOpt($column)", columnCount)
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        (s"$resultSet.getBooleanOpt($column)", columnCount)
      case TypeInformation("VLong", _, _, _, _, _, _, _) => (s"$resultSet.getLongOpt($column).map(VLong(_))", columnCount)
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        (s"$resultSet.getStringOpt($column).map(String$count(_))", columnCount)
      case TypeInformation("ByteString", _, _, _, _, _, _, _) =>
        (s"$resultSet.getBytesOpt($column).map(barr => ByteString(barr.toByteArray))", columnCount)
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        (listDecoderFor(subType, resultSet, column), columnCount)
      // Byte arrays are read from a single bytes column instead of as a list of numbers. This
      // guard must come before the general Array case.
      case TypeInformation("Array", subType, _, _, _, _, _, _) if subType.isByteType =>
        (s"$resultSet.getBytesOpt($column).map(_.toByteArray)", columnCount)
      // Other arrays reuse the list decoder and convert the optional list with toArray.
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        (s"${listDecoderFor(subType, resultSet, column)}.map(_.toArray)", columnCount)
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
        (s"$resultSet.getLongOpt($column).map(e => ${param.typeInfo.typeName}(e.toInt))", columnCount)
      // Wraps the inner decoder in Some, so the generated expression yields an Option nested
      // inside the outer read result.
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        (s"Some(${decoderFor(param.copy(typeInfo = subType), column, resultSet)._1})", columnCountFor(subType))
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case ct if ct.isExternal && ct.name == "Timestamp" =>
            (s"$resultSet.getTimestampOpt($column)", columnCount)
          // Dispatch types decode through a separate DispatchDecoder object named after the type.
          // Other custom types call their own decodeResultSet with the same result set and column.
          case ct if ct.isDispatchType =>
            (s"${param.typeInfo.typeName}DispatchDecoder.decodeResultSet($resultSet, $column)", columnCount)
          case ct =>
            (s"${param.typeInfo.typeName}.decodeResultSet($resultSet, $column)", columnCount)
        }
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }
  }

  /**
   * Counts how many result-set columns a type occupies. Scalars, strings, collections and enums
   * take one column, Option takes its inner type's count, and custom types are summed by
   * columnCountForCustomType.
   */
  def columnCountFor(typeInformation: TypeInformation): Int =
    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)       => 1
      case TypeInformation("Short", _, _, _, _, _, _, _)      => 1
      case TypeInformation("Int", _, _, _, _, _, _, _)        => 1
      case TypeInformation("Long", _, _, _, _, _, _, _)       => 1
      case TypeInformation("Float", _, _, _, _, _, _, _)      => 1
      case TypeInformation("Double", _, _, _, _, _, _, _)     => 1
      case TypeInformation("Boolean", _, _, _, _, _, _, _)    => 1
      case TypeInformation("VLong", _, _, _, _, _, _, _)      => 1
      case TypeInformation("String", _, _, _, _, _, _, _)     => 1
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => 1
      case TypeInformation("List", _, _, _, _, _, _, _)       => 1
      case TypeInformation("Array", _, _, _, _, _, _, _)      => 1
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) => 1
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        columnCountFor(subType)
      case ti if ti.isPureCustomType =>
        val customType = ti.customTypeRef.get
        columnCountForCustomType(customType)
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }

  /**
   * For example, a type with an Int and a String field and no parent or cases counts 2. Adding a
   * dispatch case with one Long field makes it 3. A dispatched type skips its parent chain and
   * counts only its own fields and nested cases.
   */
  def columnCountForCustomType(customType: CustomType): Int = {
    // columns of the parent chain, the own fields and every dispatch case
    def count(customType: CustomType): Int =
      (if (customType.isDispatchedType) 0 else customType.parent.map(count).getOrElse(0)) + customType.types
        .foldLeft(0)(
          (t, p) => t + columnCountFor(p.typeInfo)
        ) + customType.dispatchCases
        .map(
          dcs =>
            dcs.values.foldLeft(0)(
              (t, st) => t + count(st)
            )
        )
        .getOrElse(0)

    // Special external types occupy a single column regardless of their fields.
    if (customType.isSpecialExternalType) 1 else count(customType)
  }

  /**
   * Maps a parameter to its DDL column type. For example, String with count 64 gives "STRING(64)",
   * Int gives "INT" and Long gives "BIGINT". Collections become Array<...> with the element name
   * taken from spannerAlterSubTypeFor, and non-Timestamp custom types are stored as JSON.
   */
  def spannerTypeFor(param: Param): String =
    param.typeInfo match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => "INT"
      case TypeInformation("Short", _, _, _, _, _, _, _) => "INT"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => "INT"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => "BIGINT"
      case TypeInformation("Float", _, _, _, _, _, _, _) => "FLOAT32"
      case TypeInformation("Double", _, _, _, _, _, _, _) =>
        "FLOAT64"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        "BOOLEAN"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => "BIGINT"
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        s"STRING($count)"
      case TypeInformation("ByteString", _, count, _, _, _, _, _) =>
        s"BYTES($count)"
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        s"Array<${spannerAlterSubTypeFor(subType)}>"
      // Byte arrays map to BYTES with their count instead of an array of integers. This guard must
      // precede the general Array case.
      case TypeInformation("Array", subType, count, _, _, _, _, _) if subType.isByteType =>
        s"BYTES($count)"
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        s"Array<${spannerAlterSubTypeFor(subType)}>"
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) => "INT"
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case ct if ct.isExternal && ct.name == "Timestamp" =>
            "TIMESTAMP"
          case ct =>
              "JSON"
        }
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }

  /**
   * Element type names use the INT64 and BOOL spellings, unlike spannerTypeFor's top-level names.
   * Nested List or Array elements give an empty string, so the enclosing type renders as
   * "Array<>".
   */
  def spannerAlterSubTypeFor(typeInformation: TypeInformation): String =
    typeInformation match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)  => "INT64"
      case TypeInformation("Short", _, _, _, _, _, _, _) => "INT64"
      case TypeInformation("Int", _, _, _, _, _, _, _)   => "INT64"
      case TypeInformation("Long", _, _, _, _, _, _, _)  => "INT64"
      case TypeInformation("Float", _, _, _, _, _, _, _) => "FLOAT32"
      case TypeInformation("Double", _, _, _, _, _, _, _) =>
        "FLOAT64"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        "BOOL"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => "INT64"
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        s"STRING($count)"
      case TypeInformation("List", _, _, _, _, _, _, _) =>
        ""
      case TypeInformation("Array", _, _, _, _, _, _, _) =>
        ""
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) => "INT64"
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case ct if ct.isExternal && ct.name == "Timestamp" =>
            "TIMESTAMP"
          case ct =>
            "JSON"
        }
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }

  /**
   * Returns Some only for non-byte collections and for custom types other than Timestamp, which
   * become Array<...> and JSON. Every other supported type gives None, and unknown types throw.
   */
  def spannerAlterTypeFor(param: Param): Option[String] =
    param.typeInfo match {
      case TypeInformation("Byte", _, _, _, _, _, _, _)       => None
      case TypeInformation("Short", _, _, _, _, _, _, _)      => None
      case TypeInformation("Int", _, _, _, _, _, _, _)        => None
      case TypeInformation("Long", _, _, _, _, _, _, _)       => None
      case TypeInformation("Float", _, _, _, _, _, _, _)      => None
      case TypeInformation("Double", _, _, _, _, _, _, _)     => None
      case TypeInformation("Boolean", _, _, _, _, _, _, _)    => None
      case TypeInformation("VLong", _, _, _, _, _, _, _)      => None
      case TypeInformation("String", _, _, _, _, _, _, _)     => None
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => None
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        Some(s"Array<${spannerAlterSubTypeFor(subType)}>")
      case TypeInformation("Array", subType, _, _, _, _, _, _) if subType.isByteType => None
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        Some(s"Array<${spannerAlterSubTypeFor(subType)}>")
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) => None
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case ct if ct.isExternal && ct.name == "Timestamp" =>
            None
          case ct =>
            Some("JSON")
        }
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }

  /**
   * Gives the element mapping applied before an array setter: narrow integers to Long, VLong to
   * its v field, strings to str, enums to id, and custom types to JSON text. Long, Float, Double,
   * Boolean and Timestamp need no mapping and fall to None.
   */
  private def scalaMutationArrayElementEncoderFor(typeInformation: TypeInformation) = typeInformation match {
    case TypeInformation("Byte", _, _, _, _, _, _, _)  => Some(".map(_.toLong)")
    case TypeInformation("Short", _, _, _, _, _, _, _) => Some(".map(_.toLong)")
    case TypeInformation("Int", _, _, _, _, _, _, _)   => Some(".map(_.toLong)")
    case TypeInformation("VLong", _, _, _, _, _, _, _) => Some(".map(_.v)")
    case TypeInformation("String", _, _, _, _, _, _, _) =>
      Some(".map(_.str)")
    case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
      Some(".map(_.id)")
    case ti if ti.isPureCustomType =>
      ti.customTypeRef.get match {
        case ct if ct.isExternal && ct.name == "Timestamp" =>
          None
        case ct =>
          Some(".map(_.toJsonString)")
      }
    case _ => None
  }

  /**
   * Picks the Mutation array setter for an element type. It matches the value types produced by
   * the element encoder above, for example Int elements, mapped to Long, use toInt64Array.
   */
  private def scalaMutationArrayElementSetterFor(typeInformation: TypeInformation) = typeInformation match {
    case TypeInformation("Byte", _, _, _, _, _, _, _)   => "toInt64Array"
    case TypeInformation("Short", _, _, _, _, _, _, _)  => "toInt64Array"
    case TypeInformation("Int", _, _, _, _, _, _, _)    => "toInt64Array"
    case TypeInformation("Long", _, _, _, _, _, _, _)   => "toInt64Array"
    case TypeInformation("VLong", _, _, _, _, _, _, _)  => "toInt64Array"
    case TypeInformation("Float", _, _, _, _, _, _, _)  => "toFloat32Array"
    case TypeInformation("Double", _, _, _, _, _, _, _) => "toFloat64Array"
    case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
      "toBoolArray"
    case TypeInformation("String", _, _, _, _, _, _, _) =>
      "toStringArray"
    case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
      "toInt64Array"
    case ti if ti.isPureCustomType =>
      ti.customTypeRef.get match {
        case ct if ct.isExternal && ct.name == "Timestamp" =>
          "toTimestampArray"
        case ct =>
          "toJsonArray"
      }
    case ti => throw new RuntimeException(s"Unknown type case:$ti")
  }

  /**
   * Names the element type that each setter above receives after encoding. For example, enums
   * become Long and non-Timestamp custom types become String.
   */
  private def scalaMutationArrayElementAlternertiveTypeFor(typeInformation: TypeInformation) = typeInformation match {
    case TypeInformation("Byte", _, _, _, _, _, _, _)   => "Long"
    case TypeInformation("Short", _, _, _, _, _, _, _)  => "Long"
    case TypeInformation("Int", _, _, _, _, _, _, _)    => "Long"
    case TypeInformation("Long", _, _, _, _, _, _, _)   => "Long"
    case TypeInformation("VLong", _, _, _, _, _, _, _)  => "Long"
    case TypeInformation("Float", _, _, _, _, _, _, _)  => "Float"
    case TypeInformation("Double", _, _, _, _, _, _, _) => "Double"
    case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
      "Boolean"
    case TypeInformation("String", _, _, _, _, _, _, _) =>
      "String"
    case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
      "Long"
    case ti if ti.isPureCustomType =>
      ti.customTypeRef.get match {
        case ct if ct.isExternal && ct.name == "Timestamp" =>
          "Timestamp"
        case ct =>
          "String"
      }
    case ti => throw new RuntimeException(s"Unknown type case:$ti")
  }

  /**
   * When this is true, a List is converted with toArray and an Array is passed through as is. When
   * it is false, as for String and JSON custom elements, the collection is converted to a Java
   * list instead.
   */
  private def scalaMutationArraySetter(typeInformation: TypeInformation) = typeInformation match {
    case TypeInformation("Byte", _, _, _, _, _, _, _) => true
    case TypeInformation("Short", _, _, _, _, _, _, _) => true
    case TypeInformation("Int", _, _, _, _, _, _, _) => true
    case TypeInformation("Long", _, _, _, _, _, _, _) => true
    case TypeInformation("VLong", _, _, _, _, _, _, _) => true
    case TypeInformation("Float", _, _, _, _, _, _, _) => true
    case TypeInformation("Double", _, _, _, _, _, _, _) => true
    case TypeInformation("Boolean", _, _, _, _, _, _, _) =>
      true
    case TypeInformation("String", _, _, _, _, _, _, _) =>
      false
    case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
      true
    case ti if ti.isPureCustomType =>
      ti.customTypeRef.get match {
        case ct if ct.isExternal && ct.name == "Timestamp" =>
          true
        case ct =>
          false
      }
    case _ => true
  }

  def scalaMutationEncoderFor(
      param: Param,
      baseName: String = "",
      insideOption: Boolean = false,
      objectName: String = "",
      nameSuffix: String = ""
    ): String = {
    // The column name is emitted as a quoted literal, with nameSuffix placed after the closing
    // quote. For example, baseName "user" and param "id" give "Userid". capitalize only changes
    // the first character.
    val name = s""""${s"$baseName${param.name}".capitalize}"$nameSuffix"""
    // The value expression is objectName followed directly by the parameter's path, with no
    // separator added.
    val path = s"$objectName${param.path}"

    param.typeInfo match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) | TypeInformation("Short", _, _, _, _, _, _, _) |
          TypeInformation("Int", _, _, _, _, _, _, _) | TypeInformation("Long", _, _, _, _, _, _, _) |
          TypeInformation("Float", _, _, _, _, _, _, _) | TypeInformation("Double", _, _, _, _, _, _, _) |
          TypeInformation("Boolean", _, _, _, _, _, _, _) =>
        // insideOption is set only when this method recurses from the Option case, and then path
        // refers to an Option value.
        if (!insideOption) {s"""set($name).to($path)"""}
        // An absent value is passed as a null box, which Spanner stores as NULL.
        else {s"""set($name).to($path.map(v => ${if (param.typeInfo.isBooleanType) "java.lang.Boolean" else if (param.typeInfo.isFloatType || param.typeInfo.isDoubleType) "java.lang.Double" else "java.lang.Long"}.valueOf(v)).orNull)"""}
      // VLong writes its underlying long from the v field. The optional form boxes it so that None
      // becomes null.
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        if (!insideOption) { s"""set($name).to($path.v)"""}
        else { s"""set($name).to($path.map(v => java.lang.Long.valueOf(v.v)).orNull)"""}
      case TypeInformation("String", _, _, _, _, _, _, _) =>
        // The optional string branch writes null when the value is absent, cast to the parameter's
        // type name.
        if (!insideOption) {s"""set($name).to($path.str)"""}
        else {s"""set($name).to($path.map(_.str).getOrElse(null.asInstanceOf[${param.typeInfo.typeName}]))"""}
      case TypeInformation("ByteString", _, _, _, _, _, _, _) =>
        s"""set($name).to(ByteArray.copyFrom($path.toArray))"""
      // For example, List[Int] at path "o.xs" named "Xs" gives
      // set("Xs").toInt64Array(o.xs.map(_.toLong).toArray). Inside an option, the conversion moves
      // into a map, giving o.xs.map(_.map(_.toLong).toArray).orNull.
      case TypeInformation("List", subType, _, _, _, _, _, _) =>
        if (!insideOption) {
          s"""set($name).${scalaMutationArrayElementSetterFor(subType)}($path${scalaMutationArrayElementEncoderFor(
            subType
          ).getOrElse("")}${if(scalaMutationArraySetter(subType)) {".toArray"} else {".asJava"}})"""
        } else {
          s"""set($name).${scalaMutationArrayElementSetterFor(subType)}($path.map(_${scalaMutationArrayElementEncoderFor(
            subType
          ).getOrElse("")}${if(scalaMutationArraySetter(subType)) {".toArray"} else {".asJava"}}).orNull)"""
        }
      case TypeInformation("Array", subType, _, _, _, _, _, _) if subType.isByteType =>
        s"""set($name).to(ByteArray.copyFrom($path))"""
      // Arrays skip toArray because they already are arrays. Elements that need a Java list are
      // converted through toList.asJava.
      case TypeInformation("Array", subType, _, _, _, _, _, _) =>
        if (!insideOption) {
          s"""set($name).${scalaMutationArrayElementSetterFor(subType)}($path${scalaMutationArrayElementEncoderFor(
            subType
          ).getOrElse("")}${if(scalaMutationArraySetter(subType)) {""} else {".toList.asJava"}})"""
        } else {
          s"""set($name).${scalaMutationArrayElementSetterFor(subType)}($path.map(_${scalaMutationArrayElementEncoderFor(
            subType
          ).getOrElse("")}${if(scalaMutationArraySetter(subType)) {""} else {".toList.asJava"}}).orNull)"""
        }
      // Enums are written by their id field. The optional form writes a null cast to Int when the
      // value is absent.
      case TypeInformation(_, _, _, _, _: List[EnumElement], _, _, _) =>
        if (!insideOption) {
          s"""set($name).to($path.id)"""
        } else {
          s"""set($name).to($path.map(_.id).getOrElse(null.asInstanceOf[Int]))"""
        }

      // Recurses on the unwrapped type with insideOption set. The name, prefix and suffix are
      // passed unchanged, so the column name is the same as for the bare type.
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        scalaMutationEncoderFor(
          param.copy(typeInfo = subType),
          baseName,
          insideOption = true,
          objectName,
          nameSuffix
        )
      // Timestamp is passed to set directly. Every other custom type delegates to the type's own
      // setToMutation, with null standing in for an absent optional value.
      case ti if ti.isPureCustomType =>
        ti.customTypeRef.get match {
          case ct if ct.isExternal && ct.name == "Timestamp" =>
            if (!insideOption) {s"""set($name).to($path)"""}
            else {
              s"""set($name).to($path.getOrElse(null.asInstanceOf[Timestamp]))"""
            }
          case ct =>
            if (!insideOption) {s"""setTo(${ct.name}.setToMutation($name, $path))"""}
            else {s"""setTo(${ct.name}.setToMutation($name, $path.getOrElse(null.asInstanceOf[${ct.name}])))"""}
        }
      case ti =>
        throw new RuntimeException(s"Unknown type case:$ti")
    }
  }

  /**
   * Escapes only double quotes, so that a fragment can be nested inside the triple-quoted
   * interpolations built below.
   */
  private def escapeString(s: String, escape: Boolean) =
    if (escape) s.replace("\"", "\\\"") else s
  /**
   * Emits an interpolation fragment that renders a value as key text. For example, "id" gives
   * "$id", while "o.id" gives "${o.id}" because a dotted path needs braces. Strings and custom
   * types are wrapped in literal quotes.
   */
  def extractKeyValue(
      objectName: String,
      typeInformation: TypeInformation,
      escape: Boolean = true,
      innerArray: Boolean = false
    ): String = typeInformation match {
    case TypeInformation("Byte", _, _, _, _, _, _, _) | TypeInformation("Short", _, _, _, _, _, _, _) |
        TypeInformation("Int", _, _, _, _, _, _, _) | TypeInformation("Long", _, _, _, _, _, _, _) |
        TypeInformation("Float", _, _, _, _, _, _, _) | TypeInformation("Double", _, _, _, _, _, _, _) |
        TypeInformation("Boolean", _, _, _, _, _, _, _) =>
      if (objectName.contains(".")) {
        s"$${$objectName}"
      } else {
        s"$$$objectName"
      }

    case TypeInformation("VLong", _, _, _, _, _, _, _) => s"$${$objectName.v}"
    case TypeInformation("String", _, _, _, _, _, _, _) =>
      s""""$${$objectName.str}""""
    // Each element is rendered by a recursive call on the element name "e" inside a nested
    // interpolated string. The results are joined as "[a,b]".
    case TypeInformation("List" | "Array", _, _, _, _, _, _, _) =>
      s"$${$objectName.map(e => s\"\"\"${escapeString(extractKeyValue("e", typeInformation.subType, escape, innerArray = true), escape)}\"\"\").mkString(\"[\", \",\", \"]\")}"
    case TypeInformation(_, _, _, _, enumElements: List[EnumElement], _, _, _) =>
      s"$${$objectName.id}"
    // An absent optional renders as the literal text null. A present value is rendered by
    // recursing on the inner type with the name "v".
    case TypeInformation("Option", subType, _, _, _, _, _, _) =>
      s"$${$objectName.map(v => s\"\"\"${escapeString(extractKeyValue("v", subType, escape, innerArray = false), escape)}\"\"\").getOrElse(\"null\")}"
    case ti if ti.isPureCustomType => s""""$${$objectName.toJsonString}""""
    case ti =>
      // Unlike the other fallbacks, the message reports only the type name rather than the whole
      // TypeInformation.
      throw new RuntimeException(s"Unknown type case:${typeInformation.typeName}")
  }
}
