package com.pelvofen.codebook

import java.io.Writer

import ListWriter._

class CppSourceGenerator extends SourceGenerator {
  override def languageName = "cpp"

  /**
   * Lets a UESettings stand wherever a Boolean is expected, as in `if(ues)` or `ifUE`. It reads
   * only useUnrealEngine, so the Blueprint flag is ignored in those tests.
   */
  implicit private def ueSettingsToBoolean(ues: UESettings): Boolean = ues.useUnrealEngine
  /**
   * The reverse conversion always sets useBlueprint to false.
   */
  implicit private def booleanToUESettings(f: Boolean): UESettings = UESettings(useUnrealEngine = f, useBlueprint = false)
  private def ifUE(msg: String, or: String = "")(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) msg else or

  // tracks the current C++ access section while emitting class members
  private case class PublicState(private var isPublic: Boolean = false) {
    def toPublic: List[String] = if (!isPublic) {
      isPublic = true
      List("public:")
    } else Nil

    def toPrivate: List[String] = if (isPublic) {
      isPublic = false
      List("private:")
    } else Nil
  }

  object CppStyleDecorator {
    implicit class ParamDecorator(param: Param) {
      /**
       * UE style exposes the capitalized name, with "()" only for immutable params. Outside UE, a
       * mutable param of the type itself reads the backing field "_name" directly. Every other
       * param goes through a getter, e.g. "count" -> "Count()".
       */
      def readName(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
        if (cppSourceGeneratorOptions.ueSettings)
          param.name.capitalize + (if (param.immutable) "()" else "")
        else if (!param.immutable && customType.isSelfParam(param))
          "_" + param.name
        else
          param.name.capitalize + "()"
      }

      /**
       * Only mutable params have a writable "_name" field; immutable ones yield None.
       */
      def writeName: Option[String] = if (param.immutable) None else Some("_" + param.name)
    }

    implicit class ProtocolDefinitionHelper(protocolDefinitions: ProtocolDefinitions) {
      /**
       * With no apiBaseName this is just "Protocol".
       */
      def protocolName: String = protocolDefinitions.apiBaseName.getOrElse("") + "Protocol"
      def apiName: String = protocolDefinitions.apiBaseName.getOrElse("") + "Api"
      def moduleName: String = protocolName
    }

    /**
     * For apiBaseName "Game" in UE mode this gives "FGame"; outside UE it is empty.
     */
    implicit def fpfx(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
      if (cppSourceGeneratorOptions.ueSettings) "F" + cppSourceGeneratorOptions.apiBaseName.getOrElse("") else ""

    implicit def fcbpfx(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
      if (cppSourceGeneratorOptions.ueSettings) "FCbr" else ""
  }

  object CppSourceGeneratorHelper {
    implicit class CustomTypeHelper(customType: CustomType) {
      /**
       * forall is true for a type with no members, so an empty type counts as Blueprint callable.
       */
      def isBlueprintCallable: Boolean = customType.types.forall(p => UnrealEngine.isBlueprintUsableType(p.typeInfo))
    }
  }

  private def _arrayT()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) "TArray" else "std::vector"
  private def _listT()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = if (cppSourceGeneratorOptions.ueSettings) "TArray" else "std::list"
  private def _stringT(realStringName: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) "FString" else realStringName
  private def optionalTypeOf(s: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) s"TOptional<$s>" else s"std::optional<$s>"
  private def optionalNone(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = if(cppSourceGeneratorOptions.ueSettings) "NullOpt" else "std::nullopt"

  private def _outputImports(writer: Writer, hasOptionType: Boolean, useUnrealEngine: Boolean)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) {
    writer.write(s"""
         |#pragma once
         |
         |#include <CodebookRuntime.h>
         |${if(hasOptionType) "#include <optional>" else ""}
         |
         |using namespace CodebookRuntime;
         |
         |""".stripMargin)
  }

  private def packageNameToNameSpace(packageName: String) : String = {
    // "a.b.c" -> "a::b::c".
    packageName.split('.').mkString("::")
  }

  private def _externalPackageName(allDefinitions: Iterable[ProtocolDefinitions], packageName: String) : String = {
    // A package generated in this run is included by its quoted typedef file name. Any other
    // package falls back to a bare macro-style name, e.g. "foo.bar" -> FOO_BAR_H, so the include
    // expects a macro of that name.
    allDefinitions.find(p =>
      p.packageName.contains(packageName)
    ).map(p =>
      "\"" + typedefFileNameFor(p) + "\""
    ).getOrElse(
      packageName.split('.').map(_.toUpperCase).mkString("_") + "_H"
    )
  }

  private def _csharpPackageName( packageName: String) : String = {
    packageName.split('.').mkString("::")
  }

  private def flatPackageName( packageName: String) : String = {
    packageName.split('.').map(_.capitalize).mkString("")
  }

  private def _outputExternalCustomTypePreviousDeclarations(writer: Writer, customTypes: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // Declarations are grouped per package by prepending, and the `reverse` at output restores
    // input order within each package. The order of package blocks follows Map iteration, not
    // input order.
    var pkgEnums = Map.empty[String, List[String]]
    for(et <- customTypes) {
      if (et.isExternal) {
        et.externalPackageType.foreach(ex => {
          val s = s"""class ${et.name};"""
          val list = pkgEnums.get(ex.packageName) match {
            case None => List(s)
            case Some(enums) => s :: enums
          }
          pkgEnums = pkgEnums + (ex.packageName -> list)
        })
      }
    }

    for (e <- pkgEnums)
      e match {
        case (ex, enums) =>
          writer.write(decorateNamespace(ex, enums.reverse))
      }
  }

  private def _outputEnumTypePreviousDeclarations(writer: Writer, enums: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    var pkgEnums = Map.empty[String, List[String]]
    for(et <- enums) {
      if (et.isEnumType && et.isExternal) {
        et.customTypeRef.foreach(ct =>
          ct.externalPackageType.foreach(ex => {
            // Enums without an index type get no forward declaration, since the declaration needs
            // the underlying type.
            if (et.indexType != null) {
              val s = s"""enum class ${ct.name} : ${_scalaType(et.indexType)};"""
              val list = pkgEnums.get(ex.packageName) match {
                case None => List(s)
                case Some(enums) => s :: enums
              }
              pkgEnums = pkgEnums + (ex.packageName -> list)
            }
          }))
      }
    }

    for (e <- pkgEnums) {
      e match {
        case (ex, enums) =>
          writer.write(decorateNamespace(ex, enums.reverse))
      }
    }
  }

  private def _outputExternalImports(writer: Writer
                             , allDefinitions: Iterable[ProtocolDefinitions]
                             , customTypes: Iterable[CustomType]
                             , enumTypes: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) {
    // toSet removes duplicates, so each external header is included once even when many types
    // share a package.
    val ce = customTypes.flatMap(ct => ct.externalPackage.map(ep => _externalPackageName(allDefinitions, ep))).toSet
    val ee = enumTypes.flatMap(et => et.customTypeRef.flatMap(ct => ct.externalPackage.map(e => _externalPackageName(allDefinitions, e))))
    (ce ++ ee) foreach ((i : String) => if(i != "") writer.write(s"#include $i\n"))
    writer.write("\n")

    // Includes are written before the forward declarations, and the custom class declarations
    // before the enum declarations.
    _outputExternalCustomTypePreviousDeclarations(writer, customTypes)
    _outputEnumTypePreviousDeclarations(writer, enumTypes)

    writer.write("\n")
  }

  /**
   * UE with Blueprint gives "U" unless forceClass, then "F". UE without Blueprint always gives
   * "U". Non-UE always gives "".
   */
  private def _ueClassPrefixFor(forceClass: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = {
    val ue_settings = cppSourceGeneratorOptions.ueSettings
    if(ue_settings.useUnrealEngine && ue_settings.useBlueprint && !forceClass) {
      "U"
    }
    else if(ue_settings.useUnrealEngine && !ue_settings.useBlueprint)
      "U"
    else if(ue_settings.useUnrealEngine && forceClass)
      "F"
    else
      ""
  }

  private def typeNameBody(typeInformation: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = cppSourceGeneratorOptions.classNamePrefix + typeInformation.typeName
  private def typeNameBody(customType: HasName with HasPackageName)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = cppSourceGeneratorOptions.classNamePrefix + customType.name
  /**
   * forceClass has no effect here; the name comes from the custom type when there is one.
   */
  private def typeName(typeInformation: TypeInformation, forceClass: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    typeInformation.customTypeRef.map(ct => typeName(ct)).getOrElse(
      typeInformation.typeName
    )
  }

  private def typeName(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    // Runtime types keep their bare name, with no namespace or UE prefix.
    if(customType.isRuntimeType) {
      customType.name
    } else {
      customType.externalPackageType match {
        case Some(ept) =>
          // An external type is named in the style of the package that defines it. If that package
          // has no known definitions, it gets the namespaced non-UE form.
          cppSourceGeneratorOptions.otherDefinitions.find(_.packageName == ept.packageName) match {
            case Some(pdef) =>
              typeNameOf(customType, ueSettingsToBoolean(CppSourceGeneratorOptions(pdef).ueSettings), Some(pdef))
            case None =>
              typeNameOf(customType, isUEStyle = false, None)
          }
        case None =>
          typeNameOf(customType, ueSettingsToBoolean(cppSourceGeneratorOptions.ueSettings), None)
      }
    }
  }

  private def protocolTypeName(protocol: Protocol)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = _ueClassPrefixFor() + typeNameBody(protocol)
  private def decorateNamespace(names: List[String], stringToDecorate: List[String], depth: Int = 0) : List[String] = names match {
    case head :: tail =>
      List(s"namespace $head {") ++ decorateNamespace(tail, stringToDecorate, depth+1) ++ List(s"} /* $head */")
    case Nil => stringToDecorate.map( s=> "\t" + s)
  }

  private def decorateNamespace(packageName: String, stringToDecorate: List[String]) : List[String] = {
    val names : List[String] = packageName.split('.').toList
    decorateNamespace(names, stringToDecorate)
  }

  private def typeNameOf(customType: CustomType, isUEStyle: Boolean, externalProtocolDefinitions: Option[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    if(isUEStyle) {
      val api_base = externalProtocolDefinitions.flatMap(_.apiBaseName)
        .orElse(cppSourceGeneratorOptions.apiBaseName)

      // Enums get "E", others "U", then the capitalized api base and name, e.g. base "game", name
      // "player" -> "UGamePlayer".
      s"""${if(customType.isEnumType) "E" else "U"}${api_base.map(_.capitalize).getOrElse("")}${customType.name.capitalize}"""
    } else {
      // Non-UE: external package "x.y" -> "x::y::Name".
      customType.externalPackage.map(_.split('.').mkString("","::","::")).getOrElse("") + customType.name
    }
  }

  private def ptrTypeName(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    val name = typeName(customType)
    if(!cppSourceGeneratorOptions.ueSettings)
      s"""CBPtr<$name>"""
    else
      s"""$name *"""
  }

  /**
   * With forceClass, UE+Blueprint yields "F" and plain UE yields "U". For example, a List of
   * String with count 16 becomes <prefix>String16ListHelper.
   */
  private def decoderName(typeInformation: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = _ueClassPrefixFor(true) + cppSourceGeneratorOptions.classNamePrefix + _flatTypeName(typeInformation.subType) + typeInformation.typeName + "Helper"

  private def _outputNamespaceIn(writer: Writer, packageName: String) {
    writer.write(packageName.split('.').map(n => s"namespace $n {").mkString("", "\n", "\n\n"))
  }

  private def _outputNamespaceOut(writer: Writer, packageName: String) {
    writer.write(packageName.split('.').map(n => s"} /* $n */").mkString("\n", "\n", ""))
  }

  private def _sharedPtr(ues: UESettings, tp: String) = if(ues) s"TSharedPtr<${tp},ESPMode::ThreadSafe>" else s"std::shared_ptr<$tp>"
  private def _castSharedPtr(ues: UESettings) = if(ues) "StaticCastSharedPtr" else "std::static_pointer_cast"
  private def _funcPtr = "std::function"
  private def _checkValidFuncPtr(v: String) = s"$v != nullptr"

  /**
   * Return types are emitted as const references to avoid copying.
   */
  private def returnMod( onReturn: Boolean, s: String) = if(onReturn) s"const $s &" else s

  /**
   * Strings map to a sized runtime type "String<count>". For Array, the count appears only in a
   * trailing C++ comment and does not fix the size. Under UE, VLong becomes int64 unless
   * vLongAsVLong is set.
   */
  private def _scalaType(info: TypeInformation, realType: Boolean = true, onReturn: Boolean = false, vLongAsVLong: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = info.typeName match {
    case "Byte" => ifUE("int8", "int8_t")
    case "Short" => ifUE("int16", "int16_t")
    case "Int"  => ifUE("int32", "int32_t")
    case "Long" => ifUE("int64", "int64_t")
    case "Float" => "float"
    case "Double" => "double"
    case "Boolean" => "bool"
    case "String" => returnMod( onReturn, _stringT(s"String${info.count}"))
    case "List" => returnMod( onReturn, s"${_listT()}<${_scalaType(info.subType, false)}>")
    case "Array" => returnMod( onReturn, s"${_arrayT()}<${_scalaType(info.subType, false)}> /* ${info.count} */")
    case "VLong" => if(vLongAsVLong) returnMod( onReturn, "VLong") else ifUE("int64", returnMod( onReturn, "VLong"))
    case "ByteString" => "ByteString"
    case "Option" => returnMod( onReturn, optionalTypeOf(_scalaType(info.subType, false)))
    case _ => info.customTypeRef match {
      case Some(ct) =>
        val s = typeName(ct)

        // Under UE, Blueprint-usable types are passed as raw pointers, except enums, which go by
        // value. Other reference types are wrapped in CBPtr, and value types go by value, or by
        // const reference on return.
        if(cppSourceGeneratorOptions.ueSettings && UnrealEngine.isBlueprintUsableType(info)) {
          if (info.isEnumType) s else s"$s *"
        } else if(!(ct.isEnumType || ct.isValueType)) {
          if (onReturn) s"const CBPtr<$s> &" else s"CBPtr<$s>"
        } else if(onReturn && !ct.isEnumType)
          s"const $s &"
        else
          s"$s "
      case _ => info.typeName
    }
  }

  private def _simpleReturn(s: String) = s"return $s;"
  /**
   * Under Blueprint, Long, Double, List, Array and VLong are returned boxed in a wrapper object
   * made with NewObject. The conversion code builds the return statement for that box; VLong is
   * unwrapped with V() first.
   */
  private def _alternativeType(info: TypeInformation, realType: Boolean = true, onReturn: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : (String, String, Boolean, Boolean, (String) => String) = // returns scalatype, ueScalaType, needs conversion, force not UeStyle, conversion code
    if(!cppSourceGeneratorOptions.ueSettings) {
      val tp = _scalaType(info, realType, onReturn)
      (tp, tp, false, false, _simpleReturn _)
    } else info.typeName match {
    case "Byte" => ("int8_t", "int8_t", false, false, _simpleReturn _)
    // Short is widened to int32_t on the UE side, so the conversion flag is true.
    case "Short" => ("int16_t", "int32_t", true, false, _simpleReturn _)
    case "Int"  => ("int32_t", "int32_t",  false, false, _simpleReturn _)
    case "Long" => if(cppSourceGeneratorOptions.ueSettings.useBlueprint) {
      val s = s"ULongWrapper *"; ("int64_t", s, true, true, (x) => s"ULongWrapper *w = NewObject<ULongWrapper>();\n\t\t\tw->Set($x);\n\t\t\treturn w;")
    } else ("int64_t", "int64_t",  false, false, _simpleReturn _)
    case "Float" => ("float", "float", false, false, _simpleReturn _)
    case "Double" =>
      if(cppSourceGeneratorOptions.ueSettings.useBlueprint) {
        val s = "UDoubleWrapper *";
        ("double", s, true, true, (x) => s"UDoubleWrapper *w = NewObject<UDoubleWrapper>();\n\t\t\tw->Set($x);\n\t\t\treturn w;")
      } else ("double", "double", false, false, _simpleReturn _)
    case "Boolean" => ("bool", "bool", false, false, _simpleReturn _)
    case "String" =>
      val s = s"String${info.count}"
      val ss: String => String = if (onReturn) (x => s"const $x &") else (x => x)
      (ss(s"String${info.count}"), ss(s), true, false, _simpleReturn _)
    case "List" =>
      // Element types use the native form (t._1), not the wrapper, inside TArray.
      val t = _alternativeType(info.subType, true)
      if(cppSourceGeneratorOptions.ueSettings.useBlueprint) {
        val at = s"U${info.subType.typeName}ArrayWrapper"; (s"TArray<${t._1}>", s"$at *", true, true,
          (x) => s"auto *w = NewObject<$at>();\n\t\t\tw->Set($x);\n\t\t\treturn w;")
      } else {
        val s = s"TArray<${t._1}>"; val ss = if(onReturn) s"const $s &" else s
        (ss, ss, false, false, _simpleReturn _)
      }
    case "Array" =>
      val t = _alternativeType(info.subType, true)
      if(cppSourceGeneratorOptions.ueSettings.useBlueprint) {
        val at = s"U${info.subType.typeName}ArrayWrapper"; (s"TArray<${t._1}>", s"$at *", true, true,
          (x) => s"auto *w = NewObject<$at>();\n\t\t\tw->Set($x);\n\t\t\treturn w;")
      } else {
        val s = s"TArray<${t._1}>"; val ss = if(onReturn) s"const $s &" else s
        (ss, ss, false, false, _simpleReturn _)
      }
    case "VLong" =>
      if (cppSourceGeneratorOptions.ueSettings.useBlueprint) {
        val s = s"ULongWrapper *"; (if (onReturn) s"const VLong &" else "VLong", s, true, true,
          (x) => s"auto *w = NewObject<ULongWrapper>();\n\t\t\tw->Set($x.V());\n\t\t\treturn w;")
      } else {
        (if (onReturn) s"const VLong &" else s"VLong", if (onReturn) s"const VLong &" else s"VLong", false, false, _simpleReturn _)
      }
    case _ =>
      val s = typeName(info, cppSourceGeneratorOptions.ueSettings)
      val ss = if(cppSourceGeneratorOptions.ueSettings.useBlueprint && info.isEnumType) {
        s"$s *"
      } else {
        if (onReturn) s"const $s &" else s
      }
      (ss, ss, false, false, _simpleReturn _)
  }

  private def _flatTypeName(info: TypeInformation) : String = {
    if(info.typeName == "String")
      s"String${info.count}"
    else
      info.typeName
  }

  private def generateParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = typeInformation match {
    case TypeInformation("Byte",_,_,_,_,_,_,_) => defaultValue.byteValue.toString
    case TypeInformation("Short",_,_,_,_,_,_,_) => defaultValue.shortValue.toString
    case TypeInformation("Int",_,_,_,_,_,_,_) => defaultValue.intValue.toString
    // Literal suffixes keep C++ from reading the value as int or double, e.g. 1.5 -> "1.5f".
    case TypeInformation("Long",_,_,_,_,_,_,_) => defaultValue.longValue.toString + "L"
    case TypeInformation("Float",_,_,_,_,_,_,_) => defaultValue.floatValue.toString + "f"
    case TypeInformation("Double",_,_,_,_,_,_,_) => defaultValue.doubleValue.toString
    case TypeInformation("Boolean",_,_,_,_,_,_,_) => defaultValue.booleanValue.toString
    case TypeInformation("String",_,_,_,_,_,_,_) => "\"" + defaultValue.stringValue + "\""
    case TypeInformation("VLong",_,_,_,_,_,_,_) => s"VLong(${defaultValue.longValue}L)"
    case TypeInformation("List",_,_,_,_,_,_,_) => s"${_scalaType(typeInformation)}()"
    case TypeInformation("Array",_,_,_,_,_,_,_) => s"${_scalaType(typeInformation)}()"
    case TypeInformation("Option",_,_,_,_,_,_,_) => optionalNone
    // The element type of this List is erased at runtime, so any TypeInformation with a List in
    // this slot that is not matched above lands here. The primitive cases must therefore stay
    // before it.
    case TypeInformation(name, _, _, _, definitions: List[EnumElement], _, _, _) =>
      if(definitions.nonEmpty)
        s"$name::${defaultValue.enumElementValue(definitions).name}"
      else {
        // An enum with no elements only logs to stderr and yields an empty default.
        System.err.println(s"Empty enum elements found: $name")
        System.err.println(s"  ${typeInformation.customTypeRef}")
        ""
      }
    case info@_ => info.customTypeRef.map { ct =>
      // Dispatch types default to nullptr; other custom types are default-constructed.
      if(ct.isDispatchType)
        "nullptr"
      else
        typeName(ct) + "()"
    }.getOrElse("nullptr")
  }

  private def _outputParamDefaultValue(param: Param)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = {
    // A param without a default still gets one, from NoneParamDefaultValue.
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    " = " + generateParamDefaultValueString(param.typeInfo, defaultValue)
  }

  private def _outputParams(params: List[Param], paramsWithVal: List[Param], onReturn: Boolean = false, withDefaultValue: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : List[String] = {
    (params ++ paramsWithVal).map(p => s"${_scalaType(p.typeInfo, realType = false, onReturn)} ${p.name}${if(withDefaultValue) _outputParamDefaultValue(p) else ""}")
  }
}
