/*
 * Generates C++ source for codebook protocol definitions, in plain C++ (std containers, CBPtr,
 * namespaces from the package) or in UE style (U/F/E prefixes, TArray, UCLASS and UPROPERTY
 * macros), as the implicit CppSourceGeneratorOptions choose. The public generateSource over a
 * directory merges options per package, opens a protocol header (only when there are protocols), a
 * types header and a body per definition, and hands them to the writer-level generateSource. That
 * method writes includes, constants, StringN, enum, bit-field, list and array helper, custom type,
 * dispatch decoder and result-status classes in that order, with declarations in headers and
 * method bodies in the body file. Afterwards it adds the protocol decoder, the UE module files
 * and, on request, a client API header. _scalaType, _constructorFor/_optConstructorFor and
 * _serializerFor map each TypeInformation to its C++ type, its read expression and its write
 * expression, and must agree with one another for data to round-trip.
 */
package com.pelvofen.codebook

import java.io.{ File, FileWriter, Writer }

import scala.annotation.tailrec

/**
 * Settings for a run arrive through the implicit CppSourceGeneratorOptions, so the class keeps no
 * fields; the options objects are mutated by the directory-level generateSource, which sets
 * otherDefinitions and hasOtherUEUsingModule on them.
 */
class CppSourceGenerator extends SourceGenerator {
  import ListWriter._
  override def languageName = "cpp"

  /**
   * Lets a UESettings stand wherever a Boolean is tested, meaning its useUnrealEngine flag; the
   * many checks of the form if (ueSettings) below depend on this conversion.
   */
  implicit private def ueSettingsToBoolean(ues: UESettings): Boolean = ues.useUnrealEngine
  /**
   * The reverse conversion turns a plain flag into settings with Blueprint off, so a Boolean can
   * be passed where UESettings is expected.
   */
  implicit private def booleanToUESettings(f: Boolean): UESettings = UESettings(useUnrealEngine = f, useBlueprint = false)
  /**
   * Picks msg when UE is on, otherwise `or`, which is empty by default; so ifUE("UCbr") gives a
   * name prefix only under UE.
   */
  private def ifUE(msg: String, or: String = "")(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) msg else or

  // tracks the current C++ access section while emitting class members
  private case class PublicState(private var isPublic: Boolean = false) {
    /**
     * Returns the public label only when switching from private, so repeated calls add no
     * duplicate labels; the state starts private, as a C++ class does by default.
     */
    def toPublic: List[String] = if (!isPublic) {
      isPublic = true
      List("public:")
    } else Nil

    /**
     * Mirror of toPublic: emits private: only when the current section is public.
     */
    def toPrivate: List[String] = if (isPublic) {
      isPublic = false
      List("private:")
    } else Nil
  }

  object CppStyleDecorator {
    implicit class ParamDecorator(param: Param) {
      /**
       * Gives the C++ expression that reads a field inside the type's own methods. Under UE
       * mutable fields are public properties named in capitals and immutable ones are read through
       * Name(). Outside UE a mutable field declared on this type is read from its member _name,
       * anything else through its getter. E.g. a mutable own field score gives _score in plain C++
       * and Score under UE; an inherited one gives Score() in plain C++.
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
       * Names the local a decoder fills for the field, e.g. _score; an immutable param gets None,
       * so decodeBody declares no local for it.
       */
      def writeName: Option[String] = if (param.immutable) None else Some("_" + param.name)
    }

    implicit class ProtocolDefinitionHelper(protocolDefinitions: ProtocolDefinitions) {
      /**
       * With apiBaseName Some("Game") these give GameProtocol, GameApi and the module
       * GameProtocol; without a base name they give bare Protocol and Api.
       */
      def protocolName: String = protocolDefinitions.apiBaseName.getOrElse("") + "Protocol"
      def apiName: String = protocolDefinitions.apiBaseName.getOrElse("") + "Api"
      def moduleName: String = protocolName
    }

    /**
     * Implicit prefix of the StringN class names: F plus the api base under UE, empty otherwise;
     * e.g. base Game and length 16 give FGameString16, while plain C++ gives String16.
     */
    implicit def fpfx(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
      if (cppSourceGeneratorOptions.ueSettings) "F" + cppSourceGeneratorOptions.apiBaseName.getOrElse("") else ""

    /**
     * FCbr under UE and empty otherwise; the client class puts it before ApiClient to pick its
     * runtime base.
     */
    implicit def fcbpfx(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
      if (cppSourceGeneratorOptions.ueSettings) "FCbr" else ""
  }

  object CppSourceGeneratorHelper {
    implicit class CustomTypeHelper(customType: CustomType) {
      /**
       * True only when every field's type is usable from Blueprint; a type with no fields gives
       * true, as forall does on an empty list.
       */
      def isBlueprintCallable: Boolean = customType.types.forall(p => UnrealEngine.isBlueprintUsableType(p.typeInfo))
    }
  }

  /**
   * Outside UE lists and arrays differ (std::list against std::vector); under UE both become
   * TArray.
   */
  private def _arrayT()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) "TArray" else "std::vector"
  private def _listT()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = if (cppSourceGeneratorOptions.ueSettings) "TArray" else "std::list"
  /**
   * Outside UE the StringN name is kept, so the length limit stays in the type; under UE every
   * length maps to FString.
   */
  private def _stringT(realStringName: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) "FString" else realStringName
  private def optionalTypeOf(s: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = if(cppSourceGeneratorOptions.ueSettings) s"TOptional<$s>" else s"std::optional<$s>"
  private def optionalNone(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = if(cppSourceGeneratorOptions.ueSettings) "NullOpt" else "std::nullopt"

  /**
   * Writes the preamble shared by both headers; <optional> is included only when hasOptionType,
   * leaving a blank line otherwise.
   */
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

  /**
   * Turns a dotted package into a C++ qualifier, e.g. com.game.proto gives com::game::proto.
   */
  private def packageNameToNameSpace(packageName: String) : String = {
    packageName.split('.').mkString("::")
  }

  /**
   * When the package belongs to one of the given definitions, the include is that definition's
   * quoted types header; otherwise a guard-style name is built, e.g. com.foo.bar gives
   * COM_FOO_BAR_H, which is written after #include as it stands.
   */
  private def _externalPackageName(allDefinitions: Iterable[ProtocolDefinitions], packageName: String) : String = {
    allDefinitions.find(p =>
      p.packageName == packageName
    ).map(p =>
      "\"" + typedefFileNameFor(p) + "\""
    ).getOrElse(
      packageName.split('.').map(_.toUpperCase).mkString("_") + "_H"
    )
  }

  private def _outputExternalCustomTypePreviousDeclarations(writer: Writer, customTypes: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // Package name to its declaration lines; lists are built by prepending and reversed before
    // writing, so declarations keep input order.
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
          // Each package's declarations are nested in its namespaces; writing a line list to a
          // Writer goes through the imported ListWriter conversions.
          writer.write(decorateNamespace(ex, enums.reverse))
      }
  }

  /**
   * Forward-declares external enums grouped by package. C++ allows an opaque declaration of a
   * scoped enum only with its underlying type, so an enum whose indexType is null gets no
   * declaration.
   */
  private def _outputEnumTypePreviousDeclarations(writer: Writer, enums: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    var pkgEnums = Map.empty[String, List[String]]
    for(et <- enums) {
      if (et.isEnumType && et.isExternal) {
        et.customTypeRef.foreach(ct =>
          ct.externalPackageType.foreach(ex => {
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
    // Include names of external custom types and enums are gathered into sets, so a package used
    // by several types is included once.
    val ce = customTypes.flatMap(ct => ct.externalPackage.map(ep => _externalPackageName(allDefinitions, ep))).toSet
    val ee = enumTypes.flatMap(et => et.customTypeRef.flatMap(ct => ct.externalPackage.map(e => _externalPackageName(allDefinitions, e))))
    (ce ++ ee) foreach ((i : String) => if(i != "") writer.write(s"#include $i\n"))
    writer.write("\n")

    // Forward declarations follow the includes; this method runs for both the protocol header and
    // the types header.
    _outputExternalCustomTypePreviousDeclarations(writer, customTypes)
    _outputEnumTypePreviousDeclarations(writer, enumTypes)

    writer.write("\n")
  }

  /**
   * Without UE the prefix is empty. With UE and no Blueprint it is U. With UE and Blueprint it is
   * U, or F when forceClass; decoderName passes true, so its helper classes get F while protocol
   * classes keep U.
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

  /**
   * Prefixes classNamePrefix to the raw name; used for protocol class names and handler names.
   */
  private def typeNameBody(typeInformation: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = cppSourceGeneratorOptions.classNamePrefix + typeInformation.typeName
  private def typeNameBody(customType: HasName with HasPackageName)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = cppSourceGeneratorOptions.classNamePrefix + customType.name
  /**
   * A type with a custom type reference takes that type's name, otherwise the bare typeName, as
   * for built-ins and bit fields.
   */
  private def typeName(typeInformation: TypeInformation, forceClass: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    typeInformation.customTypeRef.map(ct => typeName(ct)).getOrElse(
      typeInformation.typeName
    )
  }

  /**
   * Runtime types keep their bare name. An external type takes the naming style of the definitions
   * that own it when they are among otherDefinitions, else plain style; a local type follows this
   * run's UE setting. So a UE module that refers to a plain package gets namespace-qualified names
   * for its types.
   */
  private def typeName(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    if(customType.isRuntimeType) {
      customType.name
    } else {
      customType.externalPackageType match {
        case Some(ept) =>
          cppSourceGeneratorOptions.otherDefinitions.find(_.packageName == ept.packageName) match {
            case Some(pdef) =>
              // Builds options from the owning definitions only to read their UE flag, passed on
              // through the Boolean conversion.
              typeNameOf(customType, CppSourceGeneratorOptions(pdef).ueSettings, Some(pdef))
            case None =>
              typeNameOf(customType, isUEStyle = false, None)
          }
        case None =>
          typeNameOf(customType, cppSourceGeneratorOptions.ueSettings, None)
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

  /**
   * UE style is E for enums and U otherwise, then the capitalized api base (the owning
   * definitions' first, else this run's), then the capitalized name: enum color in base game gives
   * EGameColor. Plain style qualifies by the external package: type Foo of com.x gives
   * com::x::Foo, and a local type stays Foo.
   */
  private def typeNameOf(customType: CustomType, isUEStyle: Boolean, externalProtocolDefinitions: Option[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    if(isUEStyle) {
      val api_base = externalProtocolDefinitions.flatMap(_.apiBaseName)
        .orElse(cppSourceGeneratorOptions.apiBaseName)

      s"""${if(customType.isEnumType) "E" else "U"}${api_base.map(_.capitalize).getOrElse("")}${customType.name.capitalize}"""
    } else {
      customType.externalPackage.map(_.split('.').mkString("","::","::")).getOrElse("") + customType.name
    }
  }

  /**
   * CBPtr<T> outside UE and a raw T * under UE, where objects are made with NewObject.
   */
  private def ptrTypeName(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    val name = typeName(customType)
    if(!cppSourceGeneratorOptions.ueSettings)
      s"""CBPtr<$name>"""
    else
      s"""$name *"""
  }

  /**
   * With forceClass, UE+Blueprint yields "F" and plain UE yields "U". For example, a List of
   * String with count 16 becomes <prefix>String16ListHelper, and List[Short, Int], whose count is
   * read as a Short, IntListShortHelper.
   */
  private def decoderName(typeInformation: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = _ueClassPrefixFor(true) + cppSourceGeneratorOptions.classNamePrefix + _flatTypeName(typeInformation.subType) + typeInformation.typeName + Option(typeInformation.indexType).filter(_.typeName != "VLong").map(_.typeName).getOrElse("") + "Helper"

  /**
   * Opens one namespace per package segment; _outputNamespaceOut closes the same count, so each
   * pair must be given the same package name.
   */
  private def _outputNamespaceIn(writer: Writer, packageName: String) {
    writer.write(packageName.split('.').map(n => s"namespace $n {").mkString("", "\n", "\n\n"))
  }

  private def _outputNamespaceOut(writer: Writer, packageName: String) {
    writer.write(packageName.split('.').map(n => s"} /* $n */").mkString("\n", "\n", ""))
  }

  /**
   * Thread-safe TSharedPtr with StaticCastSharedPtr under UE, std::shared_ptr with
   * std::static_pointer_cast otherwise; the client header uses these for its handler types.
   */
  private def _sharedPtr(ues: UESettings, tp: String) = if(ues) s"TSharedPtr<${tp},ESPMode::ThreadSafe>" else s"std::shared_ptr<$tp>"
  private def _castSharedPtr(ues: UESettings) = if(ues) "StaticCastSharedPtr" else "std::static_pointer_cast"
  private def _funcPtr = "std::function"
  private def _checkValidFuncPtr(v: String) = s"$v != nullptr"

  /**
   * Turns a by-value type into a const reference for getter return types and constructor params,
   * e.g. String16 gives const String16 &.
   */
  private def returnMod( onReturn: Boolean, s: String) = if(onReturn) s"const $s &" else s

  /**
   * Maps a TypeInformation to its C++ spelling. Built-ins use UE integer names or the fixed-width
   * standard names; containers recurse on subType without onReturn, so element types stay by
   * value; an Array carries its count only as a trailing C++ comment. E.g. List of Int in plain
   * C++ with onReturn gives const std::list<int32_t> &.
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
    // VLong stays VLong outside UE; under UE it becomes int64 unless vLongAsVLong, which the list
    // decoder sets for a VLong count.
    case "VLong" => if(vLongAsVLong) returnMod( onReturn, "VLong") else ifUE("int64", returnMod( onReturn, "VLong"))
    case "ByteString" => "ByteString"
    case "Option" => returnMod( onReturn, optionalTypeOf(_scalaType(info.subType, false)))
    // Custom types: under UE a Blueprint-usable one is a pointer unless it is an enum; otherwise
    // types that are neither enums nor value types are held in CBPtr; value types become const
    // references on return, and enums stay by value, with a trailing space.
    case _ => info.customTypeRef match {
      case Some(ct) =>
        val s = typeName(ct)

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
   * Outside UE all parts come from _scalaType and need no conversion. Under UE the first part is
   * the stored type and the second what a Blueprint getter can return; when conversion is flagged,
   * the fifth builds the getter body that wraps the value, e.g. a Long under Blueprint makes a
   * ULongWrapper with NewObject and Set(x).
   */
  private def _alternativeType(info: TypeInformation, realType: Boolean = true, onReturn: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : (String, String, Boolean, Boolean, (String) => String) = // returns scalatype, ueScalaType, needs conversion, force not UeStyle, conversion code
    if(!cppSourceGeneratorOptions.ueSettings) {
      val tp = _scalaType(info, realType, onReturn)
      (tp, tp, false, false, _simpleReturn _)
    } else info.typeName match {
    case "Byte" => ("int8_t", "int8_t", false, false, _simpleReturn _)
    // Short is exposed as int32_t and flagged for conversion, yet its body is a plain return, as
    // int16_t widens to int32_t implicitly.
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
    // Under UE the stored type here is still StringN, not FString; onReturn turns both parts into
    // const references.
    case "String" =>
      val s = s"String${info.count}"
      val ss: String => String = if (onReturn) (x => s"const $x &") else (x => x)
      (ss(s"String${info.count}"), ss(s), true, false, _simpleReturn _)
    // The element type is the first part of the recursive call; with Blueprint the value is copied
    // into a U<Sub>ArrayWrapper named after the subtype's raw typeName, e.g. List of Int gives
    // UIntArrayWrapper.
    case "List" =>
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
    // The Blueprint wrapper stores x.V(), the integer held by the VLong, in a ULongWrapper.
    case "VLong" =>
      if (cppSourceGeneratorOptions.ueSettings.useBlueprint) {
        val s = s"ULongWrapper *"; (if (onReturn) s"const VLong &" else "VLong", s, true, true,
          (x) => s"auto *w = NewObject<ULongWrapper>();\n\t\t\tw->Set($x.V());\n\t\t\treturn w;")
      } else {
        (if (onReturn) s"const VLong &" else s"VLong", if (onReturn) s"const VLong &" else s"VLong", false, false, _simpleReturn _)
      }
    // Custom types need no conversion; under Blueprint an enum becomes a pointer here, unlike in
    // _scalaType, and other types are by value or const reference as onReturn says.
    case _ =>
      val s = typeName(info, cppSourceGeneratorOptions.ueSettings)
      val ss = if(cppSourceGeneratorOptions.ueSettings.useBlueprint && info.isEnumType) {
        s"$s *"
      } else {
        if (onReturn) s"const $s &" else s
      }
      (ss, ss, false, false, _simpleReturn _)
  }

  /**
   * Only strings carry their length into names, e.g. String with count 16 gives String16, so lists
   * of String16 and of String32 get different helper classes.
   */
  private def _flatTypeName(info: TypeInformation) : String = {
    if(info.typeName == "String")
      s"String${info.count}"
    else
      info.typeName
  }

  /**
   * Builds the default-argument text from the param's default value by matching the typeName. Long
   * gets an L suffix and Float an f, e.g. a Float default 1.5 gives 1.5f; VLong is built from a
   * long, lists and arrays default to an empty container, and Option to the empty optional.
   */
  private def generateParamDefaultValueString(typeInformation: TypeInformation, defaultValue: ParamDefaultValue)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = typeInformation match {
    case TypeInformation("Byte",_,_,_,_,_,_,_) => defaultValue.byteValue.toString
    case TypeInformation("Short",_,_,_,_,_,_,_) => defaultValue.shortValue.toString
    case TypeInformation("Int",_,_,_,_,_,_,_) => defaultValue.intValue.toString
    case TypeInformation("Long",_,_,_,_,_,_,_) => defaultValue.longValue.toString + "L"
    case TypeInformation("Float",_,_,_,_,_,_,_) => defaultValue.floatValue.toString + "f"
    case TypeInformation("Double",_,_,_,_,_,_,_) => defaultValue.doubleValue.toString
    case TypeInformation("Boolean",_,_,_,_,_,_,_) => defaultValue.booleanValue.toString
    case TypeInformation("String",_,_,_,_,_,_,_) => "\"" + defaultValue.stringValue + "\""
    case TypeInformation("VLong",_,_,_,_,_,_,_) => s"VLong(${defaultValue.longValue}L)"
    case TypeInformation("List",_,_,_,_,_,_,_) => s"${_scalaType(typeInformation)}()"
    case TypeInformation("Array",_,_,_,_,_,_,_) => s"${_scalaType(typeInformation)}()"
    case TypeInformation("Option",_,_,_,_,_,_,_) => optionalNone
    // Element types are erased, so any TypeInformation whose fifth field is a List matches here.
    // The chosen element is named through the type, e.g. Color::Red; an empty element list prints
    // a warning and gives an empty string.
    case TypeInformation(name, _, _, _, definitions: List[EnumElement], _, _, _) =>
      if(definitions.nonEmpty)
        s"$name::${defaultValue.enumElementValue(definitions).name}"
      else {
        System.err.println(s"Empty enum elements found: $name")
        System.err.println(s"  ${typeInformation.customTypeRef}")
        ""
      }
    // Dispatch types and types without a custom reference default to nullptr; other custom types
    // to a default-constructed value, e.g. Pos().
    case info@_ => info.customTypeRef.map { ct =>
      if(ct.isDispatchType)
        "nullptr"
      else
        typeName(ct) + "()"
    }.getOrElse("nullptr")
  }

  private def _outputParamDefaultValue(param: Param)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : String = {
    // A param with no default takes NoneParamDefaultValue, so every param gets a default text,
    // read from that value by type.
    val defaultValue = param.defaultValue.getOrElse(NoneParamDefaultValue)
    " = " + generateParamDefaultValueString(param.typeInfo, defaultValue)
  }

  /**
   * Renders Type name pairs for params followed by paramsWithVal; onReturn makes strings,
   * containers and non-enum custom types const references, the form used for constructor and
   * request-method arguments.
   */
  private def _outputParams(params: List[Param], paramsWithVal: List[Param], onReturn: Boolean = false, withDefaultValue: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) : List[String] = {
    (params ++ paramsWithVal).map(p => s"${_scalaType(p.typeInfo, realType = false, onReturn)} ${p.name}${if(withDefaultValue) _outputParamDefaultValue(p) else ""}")
  }


  /**
   * Same pairs with the Blueprint-facing type, the second tuple part, used by the Blueprint
   * wrapper methods.
   */
  private def _outputAlternativeParams(params: List[Param],
                                       paramsWithVal: List[Param],
                                       onReturn: Boolean = false)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    (params ++ paramsWithVal).map(p => s"${_alternativeType(p.typeInfo, realType = false, onReturn)._2} ${p.name}").mkString(",")

  /**
   * Without refObj this gives plain names, e.g. a,b; with Some("other") it gives getter calls,
   * e.g. other.A(),other.B().
   */
  private def _outputParamsWithoutType(params: List[Param], refObj: Option[String] = None) = {
    params.map(p => s"${refObj.map(_ + ".").getOrElse("")}${if (refObj.isDefined) s"${p.name.capitalize}()" else p.name}").mkString(",")
  }

  /**
   * Suffix picking the reader calls that return an Option.
   */
  private def _opt(useOpt: Boolean) = if (useOpt) "Opt" else ""

  /**
   * Builds the C++ expression reading one value of the type from reader. Integers read directly,
   * strings and custom value types construct from the reader, lists and arrays go through their
   * helper's Decode, enums cast their read index, and Option tests its flag bit. subType reads the
   * element type instead; tmpParamName names the object a Blueprint type is filled into;
   * optFlagIndex is the field's position among the type's Option fields.
   */
  private def _constructorFor(param: TypeInformation,
                              subType: Boolean = false,
                              tmpParamName: String = "e",
                              useOpt: Boolean = false,
                              optFlagIndex: Int = 0)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    (if (subType) param.subType else param) match {
      // Integer reads add ES between the type name and Opt for multi-byte types; useOpt picks the
      // Option-returning form.
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"reader.ReadByte${_opt(useOpt)}()"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"reader.ReadShort${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"reader.ReadInt${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"reader.ReadLong${cppSourceGeneratorOptions.ES}${_opt(useOpt)}()"
      case TypeInformation("Float", _, _, _, _, _, _, _) => s"reader.ReadFloat${cppSourceGeneratorOptions.ES}()"
      case TypeInformation("Double", _, _, _, _, _, _, _) => s"reader.ReadDouble${cppSourceGeneratorOptions.ES}()"
      case TypeInformation("Boolean", _, _, _, _, _, _, _) => s"reader.ReadBooleanByte${_opt(useOpt)}()"
      // Constructs the StringN class from the reader; under UE fpfx prefixes the class name.
      case TypeInformation("String", _, count, _, _, _, _, _) => s"${CppStyleDecorator.fpfx}String$count(reader)"
      // A List passes its count as the limit, which the helper's Decode clamps to.
      case p@TypeInformation("List", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader, $count)"
      case p@TypeInformation("Array", _, count, _, _, _, _, _) =>
        val className = decoderName(p)
        s"$className::Decode(reader,$count)"
      // The index is read by a recursive call and cast to the enum type, e.g. a Byte-indexed enum
      // Color in plain C++ gives (Color )reader.ReadByte().
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) =>
        s"(${_scalaType(param)})${_constructorFor(idx)}"
      case TypeInformation("VLong", _, _, _, _, _, _, _) => s"VLong::Decode(reader)"
      // Reads a VLong length, then that many bytes, matching the length prefix _serializerFor
      // writes.
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong::Decode(reader).Map<ByteString>([&] (const VLong &v) { return reader.ReadBytes(v.V()); })"
      // As in the Scala output, an Option is present when its bit in the flag bytes read before the
      // fields is set: bit optFlagIndex is in byte optFlagIndex / 8, the first option the highest.
      // The value is read through Option, as some reads give one.
      case p@TypeInformation("Option", st, _, _, _, _, _, _) =>
        // E.g. the third Option field (index 2) tests flags[0] & 0x20, and the tenth (index 9)
        // tests flags[1] & 0x40.
        s"(flags[${optFlagIndex / 8}] & 0x${"%02X".format(0x80 >> optFlagIndex % 8)}) != 0 ? ${_scalaType(p, realType = false)}(Option<${_scalaType(st, realType = false)}>(${_constructorFor(st)}).Get()) : $optionalNone"
      // With Blueprint any other type is made with NewObject and filled by Set(reader) on
      // tmpParamName, so the expression holds two statements and only fits after an assignment to
      // that name, as _paramSetters places it.
      case e if cppSourceGeneratorOptions.ueSettings.useBlueprint =>
        s"NewObject<${typeName(e)}>();$tmpParamName->Set(reader)"
      case e =>
        // Dispatch types are held in a `CBPtr` instead of by value, read through their dispatch
        // decoder or, for a dispatched type, its Decode.
        if (param.isDispatchType)
          _optConstructorFor(e)
        else
          // Other types are built by their reader constructor, e.g. Pos(reader).
          s"${typeName(e, cppSourceGeneratorOptions.ueSettings)}(reader)"
    }

  /**
   * Like _constructorFor, but each expression yields an Option, which the list and array decoders
   * test with IsEmpty: readers use their Opt forms, strings and custom types their static Decode,
   * and dispatch bases their DispatchDecoder. Under UE a VLong is read with DecodeInt64. An
   * unmatched type without a custom reference gives an empty string.
   */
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
      case TypeInformation("VLong", _, _, _, _, _, _, _) => s"VLong::Decode${if (cppSourceGeneratorOptions.ueSettings) "Int64" else ""}(reader)"
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"VLong::Decode(reader).Map<ByteString>([&] (const VLong &v) { return reader.ReadBytes(v.V()); })"
      case e => e.customTypeRef.map(_.dispatchCases match {
        case Some(_) => s"${typeName(param, cppSourceGeneratorOptions.ueSettings)}DispatchDecoder::Decode(reader)"
        case _ => s"${typeName(param, cppSourceGeneratorOptions.ueSettings)}::Decode(reader)"
      }).getOrElse("")
    }

  private def _maskForType(info: TypeInformation): String = ""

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
      // The count passed is the limit that the helper's Encode clamps to.
      case p@TypeInformation("List", _, count, _, _, _, _, _) =>
        s"${decoderName(p)}::Encode($name, $count)"
      case p@TypeInformation("Array", _, count, _, _, _, _, _) =>
        s"${decoderName(p)}::Encode($name,$count)"
      // E.g. a Byte-indexed enum value c becomes (int8_t)(c ), which the recursive call wraps in
      // ByteToByteString.
      case TypeInformation(_, _, _, idx, _: List[_], _, _, _) =>
        val s = s"(${_scalaType(idx)})($name ${_maskForType(idx)})"
        _serializerFor(idx, s, f = false)
      // Length-prefixed: the byte count as a VLong, then the bytes, the form the ByteString read
      // case expects.
      case TypeInformation("ByteString", _, _, _, _, _, _, _) => s"(VLong((long)$name.Length()).ToByteString() + $name)"
      // Only the present value is written; presence travels in the flag bits, and _paramSerialize
      // appends this only when the field is set.
      case TypeInformation("Option", subType, _, _, _, _, _, _) =>
        if (cppSourceGeneratorOptions.ueSettings) _serializerFor(subType, s"$name.GetValue()", f = true)
        else _serializerFor(subType, s"$name.value()", f = true)
      // Under UE the field is an FString, so it is wrapped in its StringN class to get the
      // limited-length encoding.
      case TypeInformation("String", _, count, _, _, _, _, _) =>
        if (cppSourceGeneratorOptions.ueSettings)
          s"${CppStyleDecorator.fpfx}String$count($name).ToByteString()"
        else
          s"$name.ToByteString()"
      // Under UE a VLong field is an int64, so it is wrapped in a VLong to encode.
      case TypeInformation("VLong", _, _, _, _, _, _, _) =>
        if (cppSourceGeneratorOptions.ueSettings)
          s"VLong($name).ToByteString()"
        else
          s"$name.ToByteString()"
      case e =>
        // Bit fields have no custom type reference, and are held by value.
        (cppSourceGeneratorOptions.ueSettings && UnrealEngine.isBlueprintUsableType(e)) || e.isDispatchType match {
          case true => s"$name->ToByteString()"
          case false => s"$name.ToByteString()"
        }
    }

  /**
   * One Append per param in list order, each read through readName; Option fields are appended
   * only when set, matching the flag bytes written before them.
   */
  private def _paramSerialize(customType: CustomType, params: List[Param])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    params
      .map(p => (p, _serializerFor(p.typeInfo, CppStyleDecorator.ParamDecorator(p).readName(customType))))
      .map { case (p, s) =>
        if (p.isOptionType)
          s"if (${CppStyleDecorator.ParamDecorator(p).readName(customType)}) bytes.Append($s);"
        else
          s"bytes.Append($s);"
      }

  /**
   * Makes initializer entries such as _a ( other.A() ) or, with isExpression, assignments such as
   * _a = a; useMethod reads through capitalized getters, otherwise by the plain name after obj.
   */
  private def _paramsCopies(params: List[Param], obj: String = "", useMethod: Boolean = false, isExpression: Boolean = false) = {
    if (!isExpression)
      params.map(p => s"_${p.name} ( $obj${if (!useMethod) p.name else s"${p.name.capitalize}()"} )")
    else
      params.map(p => s"_${p.name} = $obj${if (!useMethod) p.name else s"${p.name.capitalize}()"}")
  }

  /**
   * Reads a list count as an Option so the list decoder can FlatMap on it; integer index types use
   * Opt readers, anything else its static Decode, e.g. VLong::Decode(reader).
   */
  private def _indexDecoder(param: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String =
    param match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => s"reader.ReadByteOpt()"
      case TypeInformation("Short", _, _, _, _, _, _, _) => s"reader.ReadShort${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Int", _, _, _, _, _, _, _) => s"reader.ReadInt${cppSourceGeneratorOptions.ES}Opt()"
      case TypeInformation("Long", _, _, _, _, _, _, _) => s"reader.ReadLong${cppSourceGeneratorOptions.ES}Opt()"
      case e => s"${e.typeName}::Decode(reader)"
    }

  /**
   * One assignment per param, _name = <read expression> ;, joined by newlines; optFlagIndex is the
   * param's position in optionParams, -1 when absent, and only the Option case reads it.
   */
  private def _paramSetters(params: List[Param], optionParams: List[Param] = Nil)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    params.map(p => s"\t\t\t_${p.name} = ${_constructorFor(p.typeInfo, tmpParamName = s"_${p.name}", optFlagIndex = optionParams.indexOf(p))} ;").mkString("\n")

  /**
   * For each List type, declares a helper class in the types header and defines it in the body.
   * Decode reads the count, clamps it to limit when limit is positive, and reads that many
   * elements, giving None as soon as one fails; Encode writes the clamped count in the index type,
   * then elements. E.g. a stored count of 5 with limit 3 decodes three elements.
   */
  private def _outputListDecoders(writer: Writer, bodyWriter: Writer, params: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    import cppSourceGeneratorOptions._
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

    bodyWriter.write(params.filter(_.typeName == "List").map(p => {
      val subType = p.subType
      val lt = _listT
      val planeType = _scalaType(subType, realType = false)
      val className = decoderName(p)
      // A VLong count is unwrapped with V() and written back as a VLong; other index types are
      // cast, e.g. a Short index gives (int16_t)count.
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
           |    list.${if (cppSourceGeneratorOptions.ueSettings) "Add(e.Get())" else "push_back(e.Get())"};
           |  }
           |  return list;
           |  });
           |}
           |ByteString $className::Encode(const $lt<$planeType> &list,int limit) {
           |  int count = list.${if (cppSourceGeneratorOptions.ueSettings) "Num()" else "size()"};
           |  if (limit > 0 && count > limit) count = limit;
           |  auto bytes = ${_serializerFor(p.indexType, idxCode, f = false)};
           |  ${if (cppSourceGeneratorOptions.ueSettings) "for (int i = 0;i < count;i++)" else "for (auto e : list)"} {
           |    bytes += ${_serializerFor(subType, if (cppSourceGeneratorOptions.ueSettings) "list[i]" else "e",
        f = false)};
           |  }
           |  return bytes;
           |}
         """.stripMargin
    }).mkString("\n"))
  }

  /**
   * Arrays take a fixed count from the schema. A negative count means up to -count with a VLong
   * length prefix: Decode reads the length and keeps the smaller, Encode writes the smaller as a
   * VLong. A non-negative count has no prefix, and Encode throws when the array is shorter. E.g.
   * count -8 with five elements encodes VLong 5 then five elements.
   */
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
           |		if (!vl) return Option<$at<$planeType> >::None;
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
   * Only Byte-indexed enums can become UENUMs, as those are declared on uint8 below.
   */
  private def isValidUEEnumType(enumIndexType: TypeInformation): Boolean = enumIndexType.isByteType

  /**
   * Narrows the element value to the index width as Scala's toByte and friends do, so 200 in a
   * Byte enum prints -56; any other index type throws.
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

  /**
   * Writes a scoped enum with each element's annotation lines as /// comments before it. Under UE
   * with a Byte index it is a UENUM(BlueprintType) on uint8; otherwise its underlying type is the
   * index type's C++ name.
   */
  private def _outputEnumType(writer: Writer, enumType: TypeInformation)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    val enumName = enumType.typeName
    val uef: Boolean = cppSourceGeneratorOptions.ueSettings && isValidUEEnumType(enumType.indexType)
    writer.write(List(
      "/**",
      s"  * Enumeration of $enumName",
      "  */"
    ) ++ (if (uef) Seq(
      "UENUM(BlueprintType)") else Seq()) ++ Seq(
      s"enum class ${
        typeName(enumType, cppSourceGeneratorOptions.ueSettings)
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
    // Enums owned by another package are skipped; an enum with no custom reference passes, as
    // forall on None is true.
    enumTypes.filter(_.customTypeRef.forall(c => !c.isExternal)).foreach(_outputEnumType(writer, _))

  /**
   * Adds override to getters the protocol base already declares: timestamp for requests, timestamp
   * and resultStatus for responses; plain protocols and types without a parent get none.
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
    // Outside UE: private _name members, then public const getters Name(); when Blueprint is set
    // and the getter's type needs conversion, a Name_BP() getter returns the converted value too.
    if (!cppSourceGeneratorOptions.ueSettings) {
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
            // A UFUNCTION line goes before the getter only when Blueprint is on and the type needs
            // no conversion, as Blueprint can then call the getter itself.
            val pre: List[String] = if (t._4 || t._3 || !cppSourceGeneratorOptions.ueSettings.useBlueprint) {
              List()
            } else {
              List(s"""\t\tUFUNCTION(BlueprintCallable, Category="${cppSourceGeneratorOptions.apiCategoryNameBP}")\n""")
            }
            // Docs come from the param's own annotation, else the type annotation's text for that
            // param, one /// line per text line.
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
      // Under UE only mutable params become public properties, named in capitals; codebook
      // protocol params are read-only in Blueprint, and a type Blueprint cannot use gets a plain
      // comment in place of UPROPERTY.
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
    // External types are declared inside their namespaces by
    // _outputExternalCustomTypePreviousDeclarations instead.
    if (!customType.isExternal) {
      writer.write(
        s"""
          |class ${typeName(customType)};
          |""".stripMargin)
    }

  private def _outputCustomTypePreviousDeclarations(writer: Writer, customTypes: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    customTypes.foreach(_outputCustomTypePreviousDeclaration(writer, _, isFinal = true))

  /**
   * A dispatch base writes and copies no fields of its own; other types use every field in types.
   */
  private def _selfParameter(customType: CustomType) =
    if (customType.isDispatchType)
      List()
    else
      customType.types

  /**
   * When the parent has mutable params, the copy constructor first calls the parent's with values
   * read from other, e.g. Base(other.Timestamp()); the parent is called by its name as it stands.
   */
  private def _customTypeParentConstructor(customType: CustomType) = {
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
    // Plain C++ only, and not for dispatch bases or types without fields: a member-wise copy
    // through the getters of other.
    if (!cppSourceGeneratorOptions.ueSettings && !customType.isDispatchType) {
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
    // Plain C++: one public base when there is a parent. UE: the parent alone, or for a root type
    // : public UObject, public FCbrEncodableObject.
    if (!cppSourceGeneratorOptions.ueSettings) {
      customType.parent.map(p => s" : public ${typeName(p)}").getOrElse("")
    } else {
      (if (customType.parent.nonEmpty)
        customType.parent.map(p => List(typeName(p))).getOrElse(List())
      else
        List("UObject", "FCbrEncodableObject")).mkString(": public ", ", public ", "")
    }
  }

  /**
   * A dispatch base declares a virtual getter for its key, its first field, that throws when
   * called; a dispatched case overrides it to return its own key, found by its name among the
   * parent's cases, and generation throws when none matches. Other types get an empty line.
   */
  private def _outputDispatcher(customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): List[String] =
    List(customType.dispatchCases match {
      case Some(_) =>
        val param = customType.types.head
        s"	virtual ${_scalaType(param.typeInfo)} ${param.name.capitalize}() const { throw RuntimeException(" + "\"Pure Virtual Function Call\"); }"
      case None =>
        customType.parent.flatMap(parent => parent.dispatchCases.map(cases => {
          val param = parent.types.head
          s"	virtual ${_scalaType(param.typeInfo)} ${param.name.capitalize}() const override { return ${cases.find(_._2.name == customType.name).map(_._1).getOrElse(throw new RuntimeException(""))}; }"
        })).getOrElse("")
    })

  private def generateCustomTypeBPPrefix()(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): List[String] =
    if (cppSourceGeneratorOptions.ueSettings)
      // UCLASS line under UE, with BlueprintType when Blueprint is on.
      List(s"UCLASS(${if (cppSourceGeneratorOptions.ueSettings.useBlueprint) s"BlueprintType" else ""})")
    else
      List()

  private def generateCustomTypeBPGenBody(useUE: Boolean): List[String] =
    if (useUE)
      List(s"	GENERATED_BODY()")
    else
      List()

  /**
   * Joins initializers into one line opening with a colon and continued on tab-indented lines; an
   * empty list gives no line, so the constructor gets no colon.
   */
  private def generateConstructorParameterList(params: List[String]): List[String] = {
    if (params.nonEmpty)
      List(params.mkString("	  : ", ",\n\t\t", ""))
    else
      List()
  }

  private def generateCustomTypeDefaultConstructor(className: String, customType: CustomType)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) = {
    // Plain C++: a constructor taking every mutable param, the parent's included, that forwards
    // the parent's ones to the parent constructor and copies its own into the members. UE: a
    // static Create factory is declared instead, defined to build the object with NewObject.
    if (!cppSourceGeneratorOptions.ueSettings) {
      List(
        s"""	$className(${_outputParams(customType.allMutableParameters, List(), onReturn = true).mkString(", ")})""") ++ generateConstructorParameterList(
        (if (customType.parentMutableParameters.nonEmpty)
          customType.parent.map(p => s"${p.name}(${_outputParamsWithoutType(customType.parentParameters)})").toList
        else
          List()) ++ _paramsCopies(_selfParameter(customType))
      ) ++ List("		{}")
    } else List(s"	static $className *Create(${_outputParams(customType.allMutableParameters, List(), onReturn = true).mkString(", ")});")
  }

  private def generateCustomTypeParamDefs(customType: CustomType, publicState: PublicState)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) =
    // Dispatch bases have no field section.
    if (!customType.isDispatchType) _paramsAndProperties(customType, customType.annotation, customType.parent, publicState) else List()


  /**
   * Replaces a trailing .cb with the suffix, else appends it: Game.cb with .h gives Game.h,
   * GameProtocol with .h gives GameProtocol.h.
   */
  private def _dstFileName(srcFileName: String, suffix: String): String = {
    if (srcFileName.endsWith(".cb"))
      srcFileName.substring(0, srcFileName.length - 3) + suffix
    else
      srcFileName + suffix
  }

  /**
   * Types header <Base>ProtocolTypes.h and protocol header <Base>Protocol.h; the file names and
   * the include lines are built from these, so they stay in step.
   */
  private def typedefFileNameFor(protocolDefinitions: ProtocolDefinitions): String = _dstFileName(protocolDefinitions.apiBaseName.getOrElse("") + "ProtocolTypes", ".h")

  private def headerFileNameFor(protocolDefinitions: ProtocolDefinitions): String = _dstFileName(protocolDefinitions.apiBaseName.getOrElse("") + "Protocol", ".h")

  private def _outputConstants(writer: Writer, objectName: String, constants: Map[String, ConstantValue])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // As in the Scala output, every constant is written as an integer, and no constants write no
    // class.
    if (constants.nonEmpty) {
      // Each constant becomes a static const of Int's C++ type holding intValue, e.g. static const
      // int32_t MAX = 10 in plain C++ and int32 under UE.
      writer.write(
        s"""|/**
            |  * Constant definitions
            |  */
            |class $objectName {
            |public:
            |${constants.values.map(v => s"\tstatic const ${_scalaType(TypeInformation.intType)} ${v.name} = ${v.value.intValue};").mkString("\n")}
            |};
            |
            |""".stripMargin)
    }
  }

  private def _outputStringNs(writer: Writer, lengths: Set[Int])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // Each class is the string type itself, read and written with its length as in the Scala
    // StringN; Decode yields the plain string type, as the list and array decoders expect.
    lengths foreach { n =>
      // E.g. length 16 gives class String16 deriving from std::string in plain C++, and
      // FGameString16 deriving from FString under UE with base Game.
      val className = s"${CppStyleDecorator.fpfx}String$n"
      val st = _stringT("std::string")
      writer.write(
        s"""|/**
            |  * A limited length($n) string class
            |  */
            |class $className : public $st {
            |public:
            |	$className(const $st &str = $st()) : $st(str) {}
            |	$className(ByteStringReader &reader) : $st(reader.ReadString($n)) {}
            |	static Option<${_stringT(className)}> Decode(ByteStringReader &reader) {
            |		return reader.Try<${_stringT(className)}>([] (ByteStringReader &reader) -> Option<${_stringT(className)}> { return $className(reader); });
            |	}
            |	ByteString ToByteString() const {
            |		return ByteStringHelper::StringToByteString(*this, $n);
            |	}
            |};
            |
            |""".stripMargin)
    }
  }

  private def _outputProtocolHeaderPreviousDeclarations(writer: Writer, headers: Iterable[ProtocolHeader])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    // Forward-declares each protocol header type in the protocol header; external ones are skipped
    // by the shared helper.
    headers foreach { h => _outputCustomTypePreviousDeclaration(writer, h.headerType, isFinal = false) }

  private def _outputBitFieldTypes(writer: Writer, types: Set[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // As in the Scala output, an element takes the smallest integer of its width, and the elements
    // are read and written in their declared order.
    def elementType(e: BitFieldElement) = _scalaType(
      if (e.bits <= 8) TypeInformation.byteType
      else if (e.bits <= 16) TypeInformation.shortType
      else if (e.bits <= 32) TypeInformation.intType
      else TypeInformation.longType)

    // Each class has public fields, a constructor defaulting all of them to 0, a reader
    // constructor going through ByteStringBitsReader, and ToByteString going through
    // ByteStringBitsWriter.
    types foreach { bf =>
      val elements = bf.bitFieldElement
      writer.write(
        s"""|/**
            |  * ${bf.typeName} class
            |  */
            |class ${bf.typeName} {
            |public:
            |${elements.map(e => s"\t${elementType(e)} ${e.name};").mkString("\n")}
            |	${bf.typeName}(${elements.map(e => s"${elementType(e)} ${e.name} = 0").mkString(", ")})
            |	  : ${elements.map(e => s"${e.name}(${e.name})").mkString(", ")} {}
            |	${bf.typeName}(ByteStringReader &reader) {
            |		ByteStringBitsReader bitReader(reader);
            |${elements.map(e => s"\t\t${e.name} = (${elementType(e)})bitReader.ReadBits(${e.bits});").mkString("\n")}
            |	}
            |	ByteString ToByteString() const {
            |		ByteStringBitsWriter writer;
            |${elements.map(e => s"\t\twriter.WriteBits(${e.name}, ${e.bits});").mkString("\n")}
            |		return writer.ToByteString();
            |	}
            |};
            |
            |""".stripMargin)
    }
  }

  /**
   * For each local type, writes the class declaration to writer and its method bodies to
   * bodyWriter. Decode and, under UE, Set with a reader share decodeBody, so both read the same
   * layout. ToByteString writes the parent's bytes, the dispatch key, the option flag bytes and
   * then the own fields, in that order.
   */
  private def _outputCustomTypes(writer: Writer, bodyWriter: Writer, types: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    import CppSourceGeneratorHelper._
    import CppStyleDecorator._
    val ue: Boolean = cppSourceGeneratorOptions.ueSettings

    types filter (!_.isExternal) foreach { customType =>
      val className = typeName(customType)
      // A fresh access state per class; the field section leaves it public or private, and the
      // later toPublic adds a label only when needed.
      val publicState = PublicState()
      val params = customType.allMutableParameters
      // Parameters marked ignoreAtDecoding (timestamp and resultStatus of a response with an error
      // response) are read by the decoder and handed to Decode before the reader.
      val decodingParams = (_outputParams(params.filter(_.ignoreAtDecoding), Nil) :+ "ByteStringReader &reader").mkString(", ")
      val decoded = params.filter(!_.ignoreAtDecoding)
      val decodingArgs = (params.filter(_.ignoreAtDecoding).map(_.name) :+ "reader").mkString(", ")
      // Constructor arguments in params order: ignored params pass through by name, the rest are
      // the decoded locals, unwrapped with .Get() outside UE where the locals are Options; e.g.
      // ignored timestamp and a field hp give timestamp, _hp.Get().
      val args = params.map(p => if (p.ignoreAtDecoding) p.name else p.writeName.get + (if (ue) "" else ".Get()")).mkString(", ")
      // UE objects and the types that are not value types are held through a pointer.
      val retType = if (ue || !customType.isValueType) ptrTypeName(customType) else className
      // The other parameters are read into locals named as their fields, then handed to the
      // constructor, so the parents' parameters are read too, in their order. Outside UE the locals
      // are Options, as the types need no default constructor and some reads give an Option.
      // As in the Scala output, the flag bytes of the type's own Option fields come before them,
      // here after the parent's fields, where ToByteString writes them.
      val (inherited, own) = decoded.partition(!customType.isSelfParam(_))
      // Option params grouped by eight: the decoder reads one byte per group into flags, and
      // ToByteString writes one byte per group, so ten Option fields take two bytes.
      val optionFlags = customType.optionParametersGroupedBy8
      // Declares the locals (the plain type under UE, an Option otherwise), then the inherited
      // setters, the flag array when there are groups, and the own setters; empty pieces are
      // dropped.
      val decodeBody = decoded.flatMap(p => p.writeName.map(n => s"\t\t${ifUE(_scalaType(p.typeInfo, realType = false), s"Option<${_scalaType(p.typeInfo, realType = false)}>")} $n;")) ++
        (List(_paramSetters(inherited)) ++ optionFlags.headOption.map(_ => optionFlags.map(_ => "reader.ReadByte()").mkString("\t\t\tint8_t flags[] = { ", ", ", " };")) ++
          List(_paramSetters(own, customType.optionParameters))).filter(_.nonEmpty)
      // A dispatched type writes the key of its dispatch base first, as the dispatch decoder reads
      // it; the dispatch base itself writes nothing.
      val dispatchKey = customType.parent.filter(_.isDispatchType).flatMap(_.types.headOption)

      // Sections: doc comment, UCLASS, class head, GENERATED_BODY, fields, then everything else in
      // the public section. Outside UE the reader constructor delegates to the copy of Decode's
      // result, dereferencing the CBPtr when the type is not a value type.
      ListWriter(writer).write(List(
        "",
        "/**",
        s"  * ${customType.description.getOrElse(s"${customType.name}${if (customType.dispatchCases.isEmpty) "" else " Dispatcher Base"} class")}",
        "  */") ++
        generateCustomTypeBPPrefix() ++
        List(s"class ${cppSourceGeneratorOptions.apiCategoryName}$className${_customTypeExtends(customType, cppSourceGeneratorOptions.isPlainProtocol)} {") ++
        generateCustomTypeBPGenBody(ue) ++
        generateCustomTypeParamDefs(customType, publicState) ++
        publicState.toPublic ++
        _outputDispatcher(customType) ++
        (if (customType.isProtocolType) List(s"\tvirtual ${_scalaType(Param.cmdId.typeInfo)} CmdId() const { return ${customType.protocolId.toShort}; }") else Nil) ++
        (if (cppSourceGeneratorOptions.needBPProperty && customType.isBlueprintCallable) List(s"""\tUFUNCTION(BlueprintCallable, Category="${cppSourceGeneratorOptions.apiCategoryNameBP}")""") else Nil) ++
        generateCustomTypeDefaultConstructor(className, customType) ++
        generateCustomTypeCopyConstructor(className, customType) ++
        (if (ue) List(s"\tvoid Set(${_outputParams(params, Nil, onReturn = true).mkString(", ")});", s"\tvoid Set($decodingParams);") else Nil) ++
        // Decode reads the type; outside UE the type is also built from a reader through it, as
        // _constructorFor expects.
        (if (!customType.isDispatchType) List(s"\tstatic Option<$retType> Decode($decodingParams);") ++
          (if (!ue) List(s"\t$className($decodingParams) : $className(${if (customType.isValueType) "" else "*"}Decode($decodingArgs).Get()) {}") else Nil)
        else Nil) ++
        List("\tvirtual ByteString ToByteString() const;", "};"))

      // Under UE, Create makes the object with NewObject and calls Set; Set with params assigns
      // properties; Set with the reader runs decodeBody, then Set(args). Decode runs decodeBody
      // inside reader.Try and builds the result through Create, as a value, or as a CBPtr to a new
      // object. Flag bytes set bits by position within the group: a, b set and c unset give 0x80 |
      // 0x40 | 0 = 0xC0.
      ListWriter(bodyWriter).write("" ::
        (if (ue) List(
          s"$className *$className::Create(${_outputParams(params, Nil, onReturn = true).mkString(", ")}) {",
          s"\t$className *o = NewObject<$className>();",
          s"\to->Set(${_outputParamsWithoutType(params)});",
          "\treturn o;",
          "}",
          s"void $className::Set(${_outputParams(params, Nil, onReturn = true).mkString(", ")}) {") ++
          params.map(p => s"\t${p.name.capitalize} = ${p.name};") ++
          List("}", s"void $className::Set($decodingParams) {") ++ decodeBody ++ List(s"\tSet($args);", "}")
        else Nil) ++
        (if (!customType.isDispatchType) List(
          s"Option<$retType> $className::Decode($decodingParams) {",
          s"\treturn reader.Try<$retType>([&] (ByteStringReader &reader) -> Option<$retType> {") ++ decodeBody ++ List(
          s"\t\treturn ${if (ue) s"$className::Create($args)" else if (customType.isValueType) s"$className($args)" else s"$retType(new $className($args))"};",
          "\t});",
          "}")
        else Nil) ++ List(
        s"ByteString $className::ToByteString() const {",
        s"\tByteString bytes${customType.parent.filter(!_.isDispatchType).map(p => s" = ${typeName(p)}::ToByteString()").getOrElse("")};") ++
        dispatchKey.map(k => s"\tbytes.Append(${_serializerFor(k.typeInfo, k.name.capitalize + "()")});").toList ++
        optionFlags.map(g => s"\tbytes.Append(ByteStringHelper::ByteToByteString((int8_t)(${g.zipWithIndex.map { case (p, i) => s"(${p.readName(customType)} ? 0x${"%02X".format(0x80 >> i)} : 0)" }.mkString(" | ")})));") ++
        _paramSerialize(customType, _selfParameter(customType)).map("\t" + _) ++ List(
        "\treturn bytes;",
        "}"))
    }
  }

  private def _outputDispatchDecoders(writer: Writer, bodyWriter: Writer, types: Iterable[CustomType])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // As in the Scala output, the key is read and its case decoded, a case that is itself a
    // dispatch type through its own dispatch decoder; an unknown key yields None.
    types filter (!_.isExternal) foreach { customType =>
      customType.dispatchCases.foreach { cases =>
        // Named <Base>DispatchDecoder, the name _optConstructorFor calls for dispatch bases.
        val className = typeName(customType) + "DispatchDecoder"
        val retType = ptrTypeName(customType)
        writer.write(
          s"""|
              |/**
              |  * ${customType.name} Dispatch Decoder
              |  */
              |class ${cppSourceGeneratorOptions.apiCategoryName}$className {
              |public:
              |	static Option<$retType> Decode(ByteStringReader &reader);
              |};
              |
              |""".stripMargin)
        // The key is read with _constructorFor of the base's first field and cast to int for the
        // switch; each case decodes its concrete type and up-casts it, by static_cast under UE or
        // CBPtrCast otherwise.
        bodyWriter.write(
          s"""|
              |Option<$retType> $className::Decode(ByteStringReader &reader) {
              |	return reader.Try<$retType>([] (ByteStringReader &reader) -> Option<$retType> {
              |		switch (static_cast<int>(${_constructorFor(customType.types.head.typeInfo)})) {
              |${cases.map { case (k, v) => s"\t\tcase $k: return ${typeName(v)}${if (v.dispatchCases.isDefined) "DispatchDecoder" else ""}::Decode(reader).Map<$retType>([](${ptrTypeName(v)} r) { return ${ifUE(s"static_cast<$retType>(r)", s"CBPtrCast<${typeName(customType)}>(r)")}; });" }.mkString("\n")}
              |		default: return Option<$retType>::None;
              |		}
              |	});
              |}
              |
              |""".stripMargin)
      }
    }
  }

  private def _outputResultStatusTable(writer: Writer, bodyWriter: Writer, resultStatusEnum: Option[TypeInformation])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // Gives the name of a result status value, as received in a response; unknown values give an
    // empty name.
    resultStatusEnum foreach { rs =>
      // Under UE the class takes F plus the api base, e.g. an enum ResultStatus in base Game gives
      // FGameResultStatusTable; case labels are element values narrowed to the index type.
      val className = s"${CppStyleDecorator.fpfx}${rs.typeName}Table"
      val st = _stringT("std::string")
      writer.write(
        s"""|/**
            |  * ${rs.typeName} name table
            |  */
            |class ${cppSourceGeneratorOptions.apiCategoryName}$className {
            |public:
            |	static $st NameOf(${_scalaType(rs.indexType)} resultStatus);
            |};
            |
            |""".stripMargin)
      bodyWriter.write(
        s"""|$st $className::NameOf(${_scalaType(rs.indexType)} resultStatus) {
            |	switch (resultStatus) {
            |${rs.enumElements.map(e => s"""\tcase ${_castToEnumValueType(rs.indexType, e)}: return "${e.name}";""").mkString("\n")}
            |	default: return "";
            |	}
            |}
            |
            |""".stripMargin)
    }
  }

  private def _outputRtTypes(writer: Writer, definitions: ProtocolDefinitions)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // The RT types hold the payload. The one with the player id is what the RT decoder decodes, so
    // it derives from the runtime RT response. With no body writer here, their definitions follow
    // them in the protocol header.
    if (cppSourceGeneratorOptions.rtProtocolEnabled) cppSourceGeneratorOptions.rtProtocolPayload foreach { payload =>
      // Both declarations and definitions go to the protocol header writer; the type with the
      // player id gets the runtime RtResponse base, UCbrRtResponse under UE, as its parent.
      _outputCustomTypes(writer, writer, List(
        CustomType.playerPositionType(payload).copy(packageName = definitions.packageName),
        CustomType.playerPositionWithPidType(payload).copy(packageName = definitions.packageName,
          parent = Some(CustomType(ifUE("UCbr") + "RtResponse", packageName = "")))))
    }
  }

  private def _outputProtocolHeaders(writer: Writer, bodyWriter: Writer, headers: Iterable[ProtocolHeader])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    // Under UE the response base is the runtime's UCbrResponse, which the decoder casts to.
    _outputCustomTypes(writer, bodyWriter, headers.map(_.headerType.setProtocolBase(cppSourceGeneratorOptions.isPlainProtocol, namePrefix = ifUE("UCbr"))))

  private def _outputProtocols(writer: Writer, bodyWriter: Writer, definitions: ProtocolDefinitions)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit =
    // Disabled protocols get no classes, as they get no decoding case and no client method.
    definitions.protocols filter (!_.disabled) foreach { p =>
      // Each present request, response and second response is given the protocol base; absent ones
      // are dropped by flatten.
      _outputCustomTypes(writer, bodyWriter, List(p.requestType, p.responseType, p.response2Type).flatten
        .map(_.setProtocolBase(cppSourceGeneratorOptions.isPlainProtocol, namePrefix = ifUE("UCbr"))))
    }

  /**
   * Writes one definition's outputs. writer is the protocol header and is None for a definition
   * without protocols, in which case its forward declarations, RT types, header types and protocol
   * classes are skipped. Call order matters: includes before namespaces, forward declarations
   * before classes, helper classes before the custom types whose code calls them.
   */
  def generateSource(
    writer: Option[Writer],
    bodyWriter: Writer,
    typedefWriter: Writer,
    allDefinitions: List[ProtocolDefinitions],
    definitions: ProtocolDefinitions,
    referenceDefinitions: List[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    // The same banner opens all three outputs.
    val header =
      s"""|/**
         |  * Generated by Codebook
         |  *
         |  * This file was auto generated.
         |  * Should not modify this file directly.
         |  *
         |  * Plain Protocol : ${cppSourceGeneratorOptions.isPlainProtocol}
         |  * Endian         : ${cppSourceGeneratorOptions.ES}
         |  */
         |""".stripMargin
    writer.foreach(_.write(header))
    bodyWriter.write(header)
    typedefWriter.write(header)

    // Decides whether both headers include <optional>.
    val hasOptional =
      definitions.hasOptionalParameter

    // The other definitions of this run plus the reference definitions, used to resolve include
    // names of external types.
    val others = allDefinitions.filter(_ != definitions) ++ referenceDefinitions

    writer.foreach { w =>
      _outputImports(w, hasOptional, cppSourceGeneratorOptions.ueSettings)
    }
    _outputImports(typedefWriter, hasOptional, cppSourceGeneratorOptions.ueSettings)

    // The body includes the protocol header only when one is written.
    if (!definitions.noneProtocol) {
      ListWriter(bodyWriter) write List(
        s"""#include "${_dstFileName(definitions.apiBaseName.getOrElse("") + "Protocol", ".h")}"""",
        s"""#include "${_dstFileName(definitions.apiBaseName.getOrElse("") + "ProtocolTypes", ".h")}"""")
    } else {
      bodyWriter.write(
        s"""
           |#include "${_dstFileName(definitions.apiBaseName.getOrElse("") + "ProtocolTypes", ".h")}"
         |""".stripMargin)
    }

    // The protocol header includes the types header, so its classes see the shared types.
    writer.foreach(_.write(s"""#include "${typedefFileNameFor(definitions)}"\n"""))

    writer.foreach(w => _outputExternalImports(w, others, definitions.customTypes.values, definitions.enumTypes))
    _outputExternalImports(typedefWriter, others, definitions.customTypes.values, definitions.enumTypes)

    // UE requires the .generated.h include to be the last include of a header, so the UE includes
    // come after all others.
    if (cppSourceGeneratorOptions.ueSettings) {
      writer.foreach { w =>
        ListWriter(w).write(List(
          s"""#include <CodebookRuntime/UE/UEExtension.h>""",
          s"""#include "CoreMinimal.h"""",
          s"""#include "${_dstFileName(definitions.apiBaseName.getOrElse("") + "Protocol", ".generated.h")}"""",
        ))
      }
      ListWriter(typedefWriter).write(List(
        s"""#include <CodebookRuntime/UE/UEExtension.h>""",
        s"""#include "CoreMinimal.h"""",
        s"""#include "${_dstFileName(definitions.apiBaseName.getOrElse("") + "ProtocolTypes", ".generated.h")}"""",
      ))
    }

    // Namespaces are opened only outside UE, where UE-style names carry the api base in their
    // prefix instead.
    if (!cppSourceGeneratorOptions.ueSettings) {
      writer.foreach(_outputNamespaceIn(_, definitions.packageName))
      _outputNamespaceIn(bodyWriter, definitions.packageName)
      _outputNamespaceIn(typedefWriter, definitions.packageName)
    }

    _outputConstants(typedefWriter, definitions.apiBaseName.getOrElse("") + "ApiConstants", definitions.constants)

    // With UE settings, the StringN classes go into the body file instead of the types header.
    if (!cppSourceGeneratorOptions.ueSettings) {
      _outputStringNs(typedefWriter, definitions.usedStringLength)
    } else {
      _outputStringNs(bodyWriter, definitions.usedStringLength)
    }

    // Enums precede the classes, since fields and helpers use them by value.
    _outputEnumTypes(typedefWriter, definitions.enumTypes)

    // Forward declarations let classes name each other as pointers before their definitions.
    _outputCustomTypePreviousDeclarations(typedefWriter, definitions.customTypes.values)
    writer.foreach(w => _outputProtocolHeaderPreviousDeclarations(w, definitions.protocolHeader.values))

    _outputBitFieldTypes(typedefWriter, definitions.bitFieldTypes)

    _outputListDecoders(typedefWriter, bodyWriter, definitions.listTypes)
    _outputArrayDecoders(typedefWriter, bodyWriter, definitions.arrayTypes)

    // customTypeOrder sets the output order, and C++ needs a base class defined before a class
    // deriving from it; names absent from customTypes are skipped by flatMap.
    _outputCustomTypes(typedefWriter, bodyWriter, definitions.customTypeOrder.flatMap(definitions.customTypes.get))

    _outputDispatchDecoders(typedefWriter, bodyWriter, definitions.customTypeOrder.flatMap(definitions.customTypes.get))

    _outputResultStatusTable(typedefWriter, bodyWriter, definitions.resultStatusEnumType)

    // Protocol-level classes go only into the protocol header, with their bodies in the shared
    // body file.
    writer.foreach { w =>
      _outputRtTypes(w, definitions)
      _outputProtocolHeaders(w, bodyWriter, definitions.protocolHeader.values)
      _outputProtocols(w, bodyWriter, definitions)
    }

    // Closes the namespaces opened above, on the same three outputs.
    if (!cppSourceGeneratorOptions.ueSettings) {
      writer.foreach(_outputNamespaceOut(_, definitions.packageName))
      _outputNamespaceOut(bodyWriter, definitions.packageName)
      _outputNamespaceOut(typedefWriter, definitions.packageName)
    }
  }

  /**
   * Runs generation for all definitions and returns every file written. Options are merged per
   * package first, and useUE turns on when any definition uses UE, which adds module files for
   * every definition. Each definition writes to Source/<Module>/Public and
   * Source/<Module>/Private.
   */
  def generateSource(
    targetBaseDir: File,
    definitions: List[ProtocolDefinitions],
    referenceDefinitions: List[ProtocolDefinitions],
    documentBaseDir: Option[File],
    opts: GeneratorOptions): Set[File] = {
    import CppStyleDecorator._

    var options = Map[String, CppSourceGeneratorOptions]()
    var useUE = false

    // options of definitions sharing a package are merged
    definitions foreach { p =>
      val cppopts = CppSourceGeneratorOptions(p)
      // Definitions of one package share the merged options object, so what is set on it below is
      // seen by all of them.
      options += p.packageName -> options.get(p.packageName).map(_ merge cppopts).getOrElse(cppopts)
      useUE |= cppopts.ueSettings
    }

    (definitions flatMap { p =>

      val cppopts = options(p.packageName)
      // Records whether any definition of the run uses UE.
      cppopts.hasOtherUEUsingModule = useUE
      val dir = new File(targetBaseDir, s"Source/${p.moduleName}/Public")
      dir.mkdirs()
      val dir2 = new File(targetBaseDir, s"Source/${p.moduleName}/Private")
      dir2.mkdirs()

      // No protocol header for a definition without protocols; the body and the types header are
      // written in every case.
      val dst = if (!p.noneProtocol) Some(new File(dir, headerFileNameFor(p))) else None
      val dst2 = new File(dir2, _dstFileName(p.protocolName, ".cpp"))
      val dst3 = new File(dir, typedefFileNameFor(p))
      val headerWriter = dst map { d => new FileWriter(d.getAbsolutePath) }
      val bodyWriter = new FileWriter(dst2.getAbsolutePath)
      val typedefWriter = new FileWriter(dst3.getAbsolutePath)

      val others = definitions.filter(_ != p) ++ referenceDefinitions
      // Set right before generation, as typeName looks up the owners of external types here; each
      // call sets it again, so a shared options object holds the current definition's list.
      cppopts.otherDefinitions = others
      generateSource(headerWriter, bodyWriter, typedefWriter, definitions, p, referenceDefinitions)(cppopts)
      // Closing flushes the writers before the file list is returned.
      headerWriter foreach { w => w.close() }
      bodyWriter.close()
      typedefWriter.close()

      // File list: header if any, body, types header, the build and module files when useUE, the
      // decoder files, and the client header on request.
      dst.map(List(_)).getOrElse(List.empty) ++ List(dst2, dst3) ++
        (if (useUE) List(generateModuleFile(targetBaseDir, p, others, privateDependencyModules(p.languageSpecificOptions))) ++ generateCppModuleFiles(targetBaseDir, p) else List.empty) ++
        generateDecoder(targetBaseDir, p, List(p))(cppopts).toList ++
        (if (opts.withClientCode && !p.noneProtocol) {
          // Client code needs withClientCode and protocols; UE definitions go through
          // generateClientCodeUE.
          if (!cppopts.ueSettings)
            List(generateClientCode(targetBaseDir, p, List(p))(cppopts))
          else
            generateClientCodeUE(targetBaseDir, p)(cppopts)
        } else Nil)

    }).toSet

  }

  /**
   * One switch case per command id: decode the concrete <Proto><Suffix> and up-cast it to the
   * runtime base. E.g. protocol Login with id 3, suffix Request and no class name prefix gives
   * case 3 decoding LoginRequest and casting with CBPtrCast<Request>.
   */
  private def _generateDecodingCaseForProtocol(protocol: Protocol, suffix: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) = {
    val className = protocolTypeName(protocol)
    if (cppSourceGeneratorOptions.ueSettings) {
      s"""|		case ${protocol.cmdId.toShort} :
          |			return ${className}${suffix}::Decode(reader).Map<UCbr${suffix} *>([](${className}${suffix} *r) { return static_cast<UCbr${suffix} *>(r); });
         |""".stripMargin
    } else {
      s"""|		case ${protocol.cmdId.toShort} :
         |			return ${className}${suffix}::Decode(reader).Map<CBPtr<${suffix}> >([](CBPtr<${className}${suffix}> r) { return CBPtrCast<${suffix}>(r); });
         |""".stripMargin
    }
  }

  /**
   * For protocols with a second response: reads a Long timestamp and a Short resultStatus, then
   * decodes <Proto>Error<Suffix> when the status is nonzero and <Proto><Suffix> otherwise, passing
   * both values to Decode, whose signature takes the ignored-at-decoding params before the reader.
   */
  private def _generateDecodingCaseForProtocolResponse(protocol: Protocol, suffix: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions) = {
    val className = protocolTypeName(protocol)
    if (cppSourceGeneratorOptions.ueSettings) {
      s"""|		case ${protocol.cmdId.toShort} :
          |			{
         |				return reader.Try<UCbrResponse *>([] (ByteStringReader &reader) {
         |					return reader.ReadLong${cppSourceGeneratorOptions.ES}Opt().FlatMap<UCbrResponse *>([&reader](int64_t timestamp) {
         |						return reader.ReadShort${cppSourceGeneratorOptions.ES}Opt().FlatMap<UCbrResponse *>([&reader,timestamp] (short resultStatus) {
         |							if (resultStatus != 0)
         |								return ${className}Error${suffix}::Decode(timestamp,resultStatus,reader).Map<UCbrResponse *>([](${className}Error${suffix} *r) { return static_cast<UCbrResponse *>(r); });
         |							return ${className}${suffix}::Decode(timestamp,resultStatus,reader).Map<UCbrResponse *>([](${className}${suffix} *r) { return static_cast<UCbrResponse *>(r); });
         |						});
         |					});
         |				});
         |			}
         |""".stripMargin
    } else {
      s"""|		case ${protocol.cmdId.toShort} :
         |			{
         |				return reader.Try<CBPtr<Response> >([] (ByteStringReader &reader) {
         |					return reader.ReadLong${cppSourceGeneratorOptions.ES}Opt().FlatMap<CBPtr<Response> >([&reader](int64_t timestamp) {
         |						return reader.ReadShort${cppSourceGeneratorOptions.ES}Opt().FlatMap<CBPtr<Response> >([&reader,timestamp] (short resultStatus) {
         |							if (resultStatus != 0)
         |								return ${className}Error${suffix}::Decode(timestamp,resultStatus,reader).Map<CBPtr<${suffix}> >([](CBPtr<${className}Error${suffix}> r) { return CBPtrCast<${suffix}>(r); });
         |							return ${className}${suffix}::Decode(timestamp,resultStatus,reader).Map<CBPtr<${suffix}> >([](CBPtr<${className}${suffix}> r) { return CBPtrCast<${suffix}>(r); });
         |						});
         |					});
         |				});
         |			}
         |""".stripMargin
    }
  }

  /**
   * Joins the cases of every enabled protocol in all definitions: Request cases only for protocols
   * with a request, Response cases for protocols with a response, in the status-switching form
   * when a second response exists; any other combination adds an empty string.
   */
  private def _generateDecodingCase(definitions: Iterable[ProtocolDefinitions], suffix: String)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    definitions flatMap { defs =>
      defs.protocols.filter(!_.disabled) map { p =>
        (suffix, p.hasRequest, p.hasResponse, p.hasResponse2) match {
          case ("Request", true, _, _) => _generateDecodingCaseForProtocol(p, suffix)
          case ("Response", _, true, false) => _generateDecodingCaseForProtocol(p, suffix)
          case ("Response", _, true, true) => _generateDecodingCaseForProtocolResponse(p, suffix)
          case _ => ""
        }
      }
    } mkString "\n"
  }

  /**
   * Writes <Base>ProtocolDecoder.h and .cpp. DecodeRequest, in plain C++ only, reads the id as an
   * Option and FlatMaps into the switch; DecodeResponse reads it directly; unknown ids give None.
   * A definition without protocols gets no files.
   */
  private def generateDecoder(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions, definitions: List[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Set[File] = {
    import CppStyleDecorator._

    if (protocolDefinitions.noneProtocol)
      Set.empty
    else {

      val useUE = cppSourceGeneratorOptions.ueSettings

      val apiBaseName = protocolDefinitions.apiBaseName.getOrElse("")

      val dir = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Public")
      val dirBody = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Private")
      dir.mkdirs()
      dirBody.mkdirs()
      val decoderFileName = s"${apiBaseName}ProtocolDecoder.h"
      val decoderBodyFileName = s"${apiBaseName}ProtocolDecoder.cpp"
      val dst = new File(dir, decoderFileName)
      val dstBody = new File(dirBody, decoderBodyFileName)
      val writer = new FileWriter(dst.getAbsolutePath)
      val bodyWriter = new FileWriter(dstBody.getAbsolutePath)

      // Under UE the class gets the module export macro and an F prefix, e.g. base Game gives
      // GAMEPROTOCOL_API FGameProtocolDecoder.
      val exp = if (useUE) s"${apiBaseName.toUpperCase}PROTOCOL_API F" else ""
      val retType = if (useUE) "UCbrResponse *" else "CBPtr<Response> "

      writer.write(
        s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |#pragma once
          |
         |#include "CodebookRuntime.h"
         |${definitions.map(d => "#include \"" + _dstFileName(d.apiBaseName.getOrElse("") + "Protocol", ".h") + "\"").mkString("\n")}
         |
         |using namespace CodebookRuntime;
         |
         |""".stripMargin)

      bodyWriter.write(
        s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |
         |#include "$decoderFileName"
         |
         |""".stripMargin)

      if (!useUE) _outputNamespaceIn(writer, protocolDefinitions.packageName)
      if (!useUE) _outputNamespaceIn(bodyWriter, protocolDefinitions.packageName)

      val decoderName = apiBaseName + "ProtocolDecoder"

      val decoderBase = if (useUE) "FCbrDecoder" else "Decoder"

      writer.write(
        s"""
         |class ${exp}${decoderName} : public $decoderBase {
         |public:
         |${if (useUE) "" else "	static Option<CBPtr<Request> > DecodeRequest(ByteStringReader &reader);"}
         |	static Option<$retType> DecodeResponse(ByteStringReader &reader);
         |};
         |
         |""".stripMargin)

      if (!cppSourceGeneratorOptions.ueSettings)
        bodyWriter.write(
          s"""|
           |Option<CBPtr<Request> >
           |${decoderName}::DecodeRequest(ByteStringReader &reader) {
           |	return reader.ReadShort${cppSourceGeneratorOptions.ES}Opt().FlatMap<CBPtr<Request> >([&reader] (short cid){
           |	switch(cid) {
           |${_generateDecodingCase(definitions, "Request")}
           |		default:
           |			return Option<CBPtr<Request> >::None;
           |		}
           |	});
           |}
           | """.stripMargin)

      bodyWriter.write(
        s"""|
         |Option<$retType>
         |${exp}${decoderName}::DecodeResponse(ByteStringReader &reader) {
         |	switch(reader.ReadShort${cppSourceGeneratorOptions.ES}()) {
         |${_generateDecodingCase(definitions, "Response")}
         |	default:
         |		return Option<$retType>::None;
         |	}
         |}
         |""".stripMargin)

      if (!cppSourceGeneratorOptions.ueSettings)
        _outputNamespaceOut(writer, protocolDefinitions.packageName)
      if (!cppSourceGeneratorOptions.ueSettings)
        _outputNamespaceOut(bodyWriter, protocolDefinitions.packageName)

      writer.close()
      bodyWriter.close()

      Set(dst, dstBody)
    }
  }

  /**
   * Written only with the RT protocol enabled, a payload set, and UE; DecodeRtResponse decodes the
   * RT type with the player id and static_casts it to UCbrRtResponse *.
   */
  private def generateRtDecoder(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Set[File] = {
    import CppStyleDecorator._

    if (!cppSourceGeneratorOptions.rtProtocolEnabled || cppSourceGeneratorOptions.rtProtocolPayload.isEmpty || !cppSourceGeneratorOptions.ueSettings)
      Set.empty
    else {

      val useUE = cppSourceGeneratorOptions.ueSettings

      val dir = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Public")
      val dirBody = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Private")
      dir.mkdirs()
      dirBody.mkdirs()
      val apiBaseName = protocolDefinitions.apiBaseName.getOrElse("")
      val decoderFileName = s"${apiBaseName}RtProtocolDecoder.h"
      val decoderBodyFileName = s"${apiBaseName}RtProtocolDecoder.cpp"
      val dst = new File(dir, decoderFileName)
      val dstBody = new File(dirBody, decoderBodyFileName)
      val writer = new FileWriter(dst.getAbsolutePath)
      val bodyWriter = new FileWriter(dstBody.getAbsolutePath)

      val exp = if (useUE) s"${apiBaseName.toUpperCase}PROTOCOL_API F" else ""
      val retType = if (useUE) "UCbrRtResponse *" else "CBPtr<Response> "

      writer.write(
        s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |#pragma once
          |
         |#include "CodebookRuntime.h"
         |#include "${headerFileNameFor(protocolDefinitions)}"
         |
         |using namespace CodebookRuntime;
         |
         |""".stripMargin)

      bodyWriter.write(
        s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |
         |#include "$decoderFileName"
         |
         |using namespace CodebookRuntime;
         |
         |""".stripMargin)

      if (!useUE) _outputNamespaceIn(writer, protocolDefinitions.packageName)
      if (!useUE) _outputNamespaceIn(bodyWriter, protocolDefinitions.packageName)

      val decoderName = apiBaseName + "RtProtocolDecoder"
      // The RT decoder reads the RT type with the player id, which _outputRtTypes writes.
      val rtTypeName = typeName(CustomType.playerPositionWithPidType(cppSourceGeneratorOptions.rtProtocolPayload.get).copy(packageName = protocolDefinitions.packageName))

      writer.write(
        s"""
         |class ${exp}${decoderName} {
         |public:
         |	static Option<$retType> DecodeRtResponse(CodebookRuntime::ByteStringReader &reader);
         |};
         |
         |""".stripMargin)

      bodyWriter.write(
        s"""|
         |Option<$retType>
         |${exp}${decoderName}::DecodeRtResponse(ByteStringReader &reader) {
         |	return ${rtTypeName}::Decode(reader).Map<$retType>([](${rtTypeName} *r) { return static_cast<$retType>(r); });
         |}
         |""".stripMargin)

      if (!useUE) _outputNamespaceOut(writer, protocolDefinitions.packageName)
      if (!useUE) _outputNamespaceOut(bodyWriter, protocolDefinitions.packageName)

      writer.close()
      bodyWriter.close()

      Set(dst, dstBody)
    }
  }

  /**
   * E.g. protocol Login gives LoginResponseHandler and LoginErrorResponseHandler, with
   * classNamePrefix in front; HandleResponse calls the handlers by these names.
   */
  def _handlerName(protocol: Protocol, isError: Boolean)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): String = {
    typeNameBody(protocol) + (if (isError) "Error" else "") + "ResponseHandler"
  }

  /**
   * Declares handler members: a <Type>Handler delegate with Blueprint, else a std::function taking
   * a const shared pointer. A protocol with request and response gets one, one with a second
   * response also an error handler, one without a request one; a request-only protocol gets none.
   */
  def _outputClientCodeResponseHandlerHolders(writer: Writer, definitions: Iterable[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    definitions foreach { defs =>

      val decorator = if (cppSourceGeneratorOptions.ueSettings.useBlueprint) ((name: String) => s"${name}Handler") else
        ((name: String) => s"${_funcPtr}<void(const ${_sharedPtr(cppSourceGeneratorOptions.ueSettings, name)} &)>")

      val prop = if (cppSourceGeneratorOptions.ueSettings.useBlueprint) "	UPROPERTY(EditAnywhere, Category=\"" + cppSourceGeneratorOptions.apiCategoryNameBP + "\")\n" else ""

      defs.protocols filter (!_.disabled) foreach { proto =>
        val name = protocolTypeName(proto)

        (proto.hasRequest, proto.hasResponse, proto.hasResponse2) match {
          case (true, true, false) =>
            writer.write(s"""|$prop	${decorator(name + "Response")} ${_handlerName(proto, false)};
                     |""".stripMargin)
          case (true, true, true) =>
            writer.write(s"""|$prop	${decorator(name + "Response")} ${_handlerName(proto, false)};
                     |$prop	${decorator(name + "ErrorResponse")} ${_handlerName(proto, true)};
                     |""".stripMargin)
          case (false, _, _) =>
            writer.write(s"""|$prop	${decorator(name + "Response")} ${_handlerName(proto, false)};
                     |""".stripMargin)
          case _ =>
        }
      }
    }
  }

  /**
   * For the Blueprint wrapper call: wrapped params are unwrapped with ->Get(), others passed as
   * they are, e.g. a,b->Get().
   */
  private def _outputStripParams(params: List[Param]): String = {
    params.map(p =>
      p.name + (if (!UnrealEngine.isBlueprintUsableType(p.typeInfo)) "->Get()" else "")
    ).mkString(",")
  }

  /**
   * For each enabled protocol with a request, writes a doc comment and a method taking the header
   * fields, then the command params; it builds the request with Timestamp() first and sends it
   * when _sender is set. With Blueprint and a param Blueprint cannot use, a <Name>BP wrapper
   * taking the wrapper types is added.
   */
  private def _outputAPIInterfaces(writer: Writer, definitions: Iterable[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): Unit = {
    definitions foreach { defs =>

      val pkg = packageNameToNameSpace(defs.packageName) + "::"

      defs.protocols filter (!_.disabled) foreach { proto =>
        val name = proto.name
        val hdr = proto.cmdHeaderType.map(defs.protocolHeader(_))
        val params = hdr.map(_.headerType.types).getOrElse(Nil) ++ proto.cmdParams
        val needWrap = if (!cppSourceGeneratorOptions.ueSettings.useBlueprint) false else {
          !params.forall(p => UnrealEngine.isBlueprintUsableType(p.typeInfo))
        }

        val prop = if (!cppSourceGeneratorOptions.ueSettings.useBlueprint) "" else
          (if (!needWrap) "	UFUNCTION(BlueprintCallable)\n" else "	/* This request contains blueprint un-compatible parameter type(s) */\n")

        // Plain C++ qualifies the request class with its namespace; UE uses protocolTypeName, with
        // Request appended after it.
        val decorator = if (!cppSourceGeneratorOptions.ueSettings) ((n: String) => pkg + n) else
          ((_: String) => protocolTypeName(proto))

        val anno = proto.annotation.flatMap(_.requests.headOption)

        (proto.hasRequest, proto.hasResponse, proto.hasResponse2) match {
          case (true, _, _) =>
            val w = ListWriter(writer)

            // Description lines starting with | are dropped, and a lone asterisk line closes the
            // block.
            val annoLines = proto.annotation.map { a =>
              a.description.split("\n").filter(!_.startsWith("|")).map(x => s"	  * $x").toList ++
                List("	  * ")
            }.getOrElse(Nil)

            val paramLines = params.map { p =>
              s"	  * @param ${p.name} ${anno.flatMap(_.parameters.find(_.name == p.name)).map(d => reformDescription(d.description).stripMargin.trim).getOrElse("")}"
            }

            w.write(
              "	/**" ::
                "	  * " ::
                s"	  * ${name}" ::
                "	  * " ::
                (annoLines ++ paramLines ++ List("	  */")))

            // E.g. plain C++ gives new game::LoginRequest (Timestamp(), a); Blueprint gives
            // NewObject<ULoginRequest>();req->Set (Timestamp(), a).
            writer.write(s"""|$prop	void ${name}(${if (params.isEmpty) "" else _outputParams(params, Nil, true).mkString(", ")}) {
                     |		if (_sender) {
                     |			auto req = ${if (cppSourceGeneratorOptions.ueSettings.useBlueprint) s"NewObject<" else "new "}${decorator(name)}Request${if (cppSourceGeneratorOptions.ueSettings.useBlueprint) ">();req->Set" else ""} (Timestamp()${if (params.isEmpty) "" else ", " + _outputParamsWithoutType(params)});
                     |			SendRequest(req);
                     |		}
                     |	}
                     |""".stripMargin)

            if (needWrap) {

              writer.write(s"""|	// Blueprint wrapper method
                        |	UFUNCTION(BlueprintCallable)
                        |	void ${name}BP(${if (params.isEmpty) "" else _outputAlternativeParams(params, Nil, true)}) {
                        |		${name}(${if (params.isEmpty) "" else _outputStripParams(params)});
                        |	}
                     |""".stripMargin)

            }

          case _ =>
        }

      }
    }
  }

  private def privateDependencyModules(languageSpecificOptions: Map[String, Set[LanguageOption]]): List[String] =
    // One "cpp" option PrivateDependencyModule = "Name" per module.
    languageSpecificOptions.getOrElse("cpp", Set.empty).filter(_.name == "PrivateDependencyModule").flatMap(_.value.flatMap(_.stringValue)).toList

  /**
   * Writes Source/<Module>/<Module>.Build.cs, e.g. Source/GameProtocol/GameProtocol.Build.cs, with
   * the runtime and core modules as public dependencies and the configured private ones.
   */
  private def generateModuleFile(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions, others: List[ProtocolDefinitions], privateModules: List[String]): File = {
    import CppStyleDecorator._
    val dir = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}")
    dir.mkdirs()
    val dst = new File(dir, s"${protocolDefinitions.moduleName}.Build.cs")
    // The module depends on the modules of the other definitions whose types or enums it includes.
    val externals = (protocolDefinitions.customTypes.values.flatMap(_.externalPackage) ++
      protocolDefinitions.enumTypes.flatMap(_.customTypeRef.flatMap(_.externalPackage))).toSet
    // distinct drops a module listed twice when two referenced packages share a module name.
    val publicModules = List("Core", "CoreUObject", "CodebookRuntime") ++ others.filter(o => externals.contains(o.packageName)).map(_.moduleName).distinct
    val writer = new FileWriter(dst.getAbsolutePath)
    writer.write(
      s"""|// Generated by Codebook. Should not modify this file directly.
          |
          |using UnrealBuildTool;
          |
          |public class ${protocolDefinitions.moduleName} : ModuleRules
          |{
          |	public ${protocolDefinitions.moduleName}(ReadOnlyTargetRules Target) : base(Target)
          |	{
          |		PCHUsage = PCHUsageMode.UseExplicitOrSharedPCHs;
          |
          |		PublicDependencyModuleNames.AddRange(new string[] { ${publicModules.map("\"" + _ + "\"").mkString(", ")} });
          |
          |		PrivateDependencyModuleNames.AddRange(new string[] { ${privateModules.map("\"" + _ + "\"").mkString(", ")} });
          |	}
          |}
          |""".stripMargin)
    writer.close()
    dst
  }

  /**
   * IMPLEMENT_MODULE with the default implementation registers the module; the RT decoder is then
   * generated with options built fresh from the definitions, not the merged package options.
   */
  private def generateCppModuleFiles(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions): List[File] = {
    import CppStyleDecorator._
    val dir = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Private")
    dir.mkdirs()
    // Named apart from the protocol body, which already takes <Module>.cpp.
    val dst = new File(dir, s"${protocolDefinitions.moduleName}Module.cpp")
    val writer = new FileWriter(dst.getAbsolutePath)
    writer.write(
      s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |
          |#include "Modules/ModuleManager.h"
          |
          |IMPLEMENT_MODULE(FDefaultModuleImpl, ${protocolDefinitions.moduleName});
          |""".stripMargin)
    writer.close()
    // The RT decoder is part of the module; it is written only under UE with the RT protocol.
    dst :: generateRtDecoder(targetBaseDir, protocolDefinitions)(CppSourceGeneratorOptions(protocolDefinitions)).toList
  }

  /**
   * Writes <Base>Api.h with a client class on the ApiClient runtime base: handler members,
   * HandleResponse switching on CmdId, and request methods. With Blueprint, handlers are delegates
   * called through ExecuteIfBound with a Cast; otherwise std::function members checked against
   * nullptr and called with a shared-pointer cast.
   */
  def generateClientCode(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions, definitions: List[ProtocolDefinitions])(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): File = {
    import CppStyleDecorator._
    val ues = cppSourceGeneratorOptions.ueSettings
    val dir = new File(targetBaseDir, s"Source/${protocolDefinitions.moduleName}/Public")
    dir.mkdirs()
    val dst = new File(dir, s"${protocolDefinitions.apiName}.h")
    val writer = new FileWriter(dst.getAbsolutePath)

    // The response types each protocol hands to its handlers, as _outputClientCodeResponseHandlerHolders
    // declares them: the response, then the error response.
    val handled = definitions.flatMap(_.protocols filter (!_.disabled)).map { proto =>
      val name = protocolTypeName(proto)
      // Same combinations as _outputClientCodeResponseHandlerHolders: a request-only protocol has
      // no handler and is filtered out.
      proto -> ((proto.hasRequest, proto.hasResponse, proto.hasResponse2) match {
        case (true, true, true) => List(name + "Response", name + "ErrorResponse")
        case (true, false, _) => Nil
        case _ => List(name + "Response")
      })
    }.filter(_._2.nonEmpty)
    val responseBase = ifUE("UCbr") + "Response"
    val call: (Protocol, Boolean, String) => String =
      if (ues.useBlueprint) (proto, isError, tp) => s"${_handlerName(proto, isError)}.ExecuteIfBound(Cast<$tp>(response));"
      else (proto, isError, tp) => s"if (${_checkValidFuncPtr(_handlerName(proto, isError))}) ${_handlerName(proto, isError)}(${_castSharedPtr(ues)}<$tp>(response));"

    writer.write(
      s"""|/**
          |  * Generated by Codebook
          |  *
          |  * This file was automatically generated.
          |  * Should not modify this file directly.
          |  */
          |#pragma once
          |
          |#include <CodebookRuntime.h>
          |${ifUE("#include \"CoreMinimal.h\"\n")}#include "${headerFileNameFor(protocolDefinitions)}"
          |${ifUE(s"#include \"${protocolDefinitions.apiName}.generated.h\"\n")}
          |using namespace CodebookRuntime;
          |
          |""".stripMargin)
    if (!ues) _outputNamespaceIn(writer, protocolDefinitions.packageName)
    // Blueprint handlers are dynamic delegates, declared here.
    if (ues.useBlueprint)
      // One delegate type per handled response type, declared before the class that holds them.
      ListWriter(writer).write(handled.flatMap(_._2).map(tp => s"DECLARE_DYNAMIC_DELEGATE_OneParam(${tp}Handler, $tp *, Response);") :+ "")

    ListWriter(writer).write(List(
      "/**",
      s"  * ${protocolDefinitions.apiName} client",
      "  */") ++
      generateCustomTypeBPPrefix() ++
      List(s"class ${cppSourceGeneratorOptions.apiCategoryName}${_ueClassPrefixFor()}${protocolDefinitions.apiName} : public ${ifUE("UObject, public ")}${fcbpfx}ApiClient {") ++
      generateCustomTypeBPGenBody(ues) ++
      List("public:"))
    _outputClientCodeResponseHandlerHolders(writer, definitions)
    // E.g. Login with id 3 and an error response gives case 3 testing ResultStatus(), calling the
    // error handler when nonzero and the normal one otherwise, then break.
    writer.write(
      s"""|
          |	void HandleResponse(${if (ues.useBlueprint) s"$responseBase *response" else s"const ${_sharedPtr(ues, responseBase)} &response"}) {
          |		switch (response->CmdId()) {
          |${handled.map { case (proto, types) =>
        (s"\t\tcase ${proto.cmdId.toShort}:" :: (if (types.length == 1) List(s"\t\t\t${call(proto, false, types.head)}") else List(
          s"\t\t\tif (response->ResultStatus() != 0) {",
          s"\t\t\t\t${call(proto, true, types(1))}",
          "\t\t\t} else {",
          s"\t\t\t\t${call(proto, false, types.head)}",
          "\t\t\t}"))) :+ "\t\t\tbreak;" }.flatten.mkString("\n")}
          |		}
          |	}
          |
          |""".stripMargin)
    _outputAPIInterfaces(writer, definitions)
    writer.write("};\n")
    if (!ues) _outputNamespaceOut(writer, protocolDefinitions.packageName)
    writer.close()
    dst
  }

  def generateClientCodeUE(targetBaseDir: File, protocolDefinitions: ProtocolDefinitions)(implicit cppSourceGeneratorOptions: CppSourceGeneratorOptions): List[File] =
    // The client header follows the UE settings: a UCLASS with the UE includes and types.
    List(generateClientCode(targetBaseDir, protocolDefinitions, List(protocolDefinitions)))
}
