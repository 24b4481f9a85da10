/*
 * Receives parser callbacks for one source file and forwards nearly all of them to
 * Package.current, adding a ParsePosition built from src, line and pos. It also turns nullable
 * Java arguments into Scala Options or Lists where it handles them itself. Creating the helper
 * calls Package.begin(), and setPackage hands the declared name to Package.use before the other
 * callbacks run. A private flag, switched by discardCheckingSymbolUsing and checkingSymbolUsing,
 * holds back list types, array types and symbol uses while it is set. The rest are plain factories
 * for type information, literals and default values, plus small string and number helpers.
 */
package com.pelvofen.codebook

import java.io.File

import scala.collection.JavaConverters._

/**
 * Callback surface for the parser. Most methods that take line and pos wrap them, together with
 * src, into a ParsePosition, so diagnostics point back into this source file.
 */
class ParserHelper(val src: File) {

  // Runs in the constructor, so each new ParserHelper calls Package.begin() once before any
  // callback can reach it.
  Package.begin()

  /**
   * Always returns true; no check is performed here.
   */
  def checkValidation(): Boolean = {
    true
  }

  def setPackage(packageName: String, line: Int, pos: Int): Unit = {
    // An empty name is reported through ErrorFactory with the position of the package declaration,
    // before the name is passed to Package.use.
    if(packageName.isEmpty) ErrorFactory.emptyPackageNameNotAllowed(ParsePosition(src, line, pos))
    Package.use(packageName)
  }

  def addCustomType(name: String, params: java.util.List[Param], external:String, isRecord:Boolean, recordAttributes:RecordAttributes, isDispatch:Boolean, fragments: java.util.List[CodeFragment],
                    templateReference: String, templateParameters: java.util.List[String], isReference:Boolean, line: Int, pos: Int): CustomType = {
    // All arguments pass through unchanged, Java lists included; only the position is added here.
    Package.current.addCustomType(name, params, external, isRecord, recordAttributes,isDispatch, fragments, templateReference, templateParameters, isReference, ParsePosition(src, line, pos))
  }

  /**
   * begin and end take no position, while each addDispatchCase carries its case number n and its
   * own position.
   */
  def beginDispatchType(customType: CustomType) = Package.current.beginDispatchType(customType)
  def addDispatchCase(n:Int, dispatchCaseType:CustomType, line: Int, pos: Int): Unit = {
    Package.current.addDispatchCase(n, dispatchCaseType, ParsePosition(src, line, pos))
  }
  def endDispatchType() = Package.current.endDispatchType()

  def addProtocolHeader(name:String, params:java.util.List[Param], isRequest:Boolean, isInternal:Boolean, responseHeaderName:String, responseHeaderParams:java.util.List[Param], line: Int, pos: Int):Boolean={
    // A null responseHeaderName becomes None; both parameter lists are passed on as raw Java
    // lists.
    Package.current.addProtocolHeader(name, params, isRequest, isInternal, Option(responseHeaderName), responseHeaderParams, ParsePosition(src, line, pos))
  }

  /**
   * Converts a possibly null Java list into a Scala List, so p(null) gives Nil.
   */
  def p(ps:java.util.List[Param]): List[Param] = Option(ps).map(_.asScala.toList).getOrElse(Nil)
  def addProtocol(cmdName:String, cmdId:Int, hasRequest:Boolean, cmdHeaderType:String, params:java.util.List[Param], states:java.util.List[String], exStates:java.util.List[String],
                  hasResponse:Boolean, resHeaderType:String, resParams:java.util.List[Param], hasResponse2:Boolean, resHeaderType2:String, resParams2:java.util.List[Param],
                  nextState:String, errors:java.util.List[String], disabled: Boolean, dosableComment: String, line: Int, pos: Int):Unit={
    // A null nextState becomes None and a null errors list becomes Nil; the other lists are passed
    // on as raw Java lists.
    Package.current.addProtocol(cmdName, cmdId, hasRequest, cmdHeaderType, params, states, exStates, hasResponse, resHeaderType, resParams, hasResponse2, resHeaderType2, resParams2, Option(nextState), Option(errors).map(_.asScala.toList).getOrElse(Nil), disabled, dosableComment, ParsePosition(src, line, pos))
  }

  /**
   * Returns a new RecordAttributes and never changes its argument, so callers must keep the
   * result.
   */
  def addRecordAttribute(recordAttributes: RecordAttributes, recordType:String, optionParam: OptionParam): RecordAttributes = {
    // With no existing attributes, the map starts with an empty set under the lower-cased key, so
    // the key exists even if optionParam is null; for example, (null, "Foo", null) gives Map("foo"
    // -> Set()).
    val rec:RecordAttributes = if (recordAttributes == null) RecordAttributes(Map(recordType.toLowerCase()->Set[OptionParam]())) else recordAttributes
    if(optionParam!=null) {
      // Adds optionParam to the set stored under the lower-cased recordType, or creates a
      // one-element set if that key is absent.
      val key = recordType.toLowerCase()
      // For example, Map("foo" -> Set(a)) with recordType "FOO" and option b gives Map("foo" ->
      // Set(a, b)); adding a again changes nothing because the value is a Set.
      rec.copy(attributes = rec.attributes + (key -> (rec.attributes.get(key).map(_+optionParam).getOrElse(Set[OptionParam](optionParam)))))
    } else {
      rec
    }
  }

  def addFixedStringSize(size: IntegerLiteral): Unit ={
    Package.current.addFixedStringSize(size)
  }

  /**
   * Starts false; while true, addListType, addArrayType and use do not forward to Package.current,
   * and every other callback still does.
   */
  private var _discardCheckingSymbolUsing: Boolean = false

  def addListType(listType: TypeInformation):Unit = {
    if (!_discardCheckingSymbolUsing) { Package.current.addListType(listType) }
  }

  def addAmbiguousListType(listType: TypeInformation, line: Int, pos: Int):Unit={
    // Not guarded by the flag, unlike addListType; the type is wrapped with its position in a
    // TypeDef.
    Package.current.addAmbiguousListType(TypeDef(listType, ParsePosition(src, line, pos)))
  }

  def addArrayType(arrayType: TypeInformation, aliases: java.util.List[BitFieldElement], line: Int, pos: Int):Unit={
    // Skipped while the flag is set; the aliases list is passed on as given.
    if (!_discardCheckingSymbolUsing) { Package.current.addArrayType(arrayType, aliases, ParsePosition(src, line, pos)) }
  }

  def addEnumType(name: String, sz: TypeInformation, elements: java.util.List[EnumElement], isStateType:Boolean, isResultStatus:Boolean, external:String, line: Int, pos: Int): Unit = {
    Package.current.addEnumType(name, sz, elements, isStateType, isResultStatus, external, ParsePosition(src, line, pos))
  }

  def addBitFieldType(name: String, size: Int, bitFieldElements: java.util.List[BitFieldElement], line: Int, pos: Int): Unit = {
    Package.current.addBitFieldType(name, size, bitFieldElements, ParsePosition(src, line, pos))
  }

  def setOption(label:String, value:String, line: Int, pos: Int): Unit = {
    Package.current.setOption(label, value, ParsePosition(src, line, pos))
  }

  def setCategory(category:String, categoryId:Int, line: Int, pos: Int):Unit={
    // Unlike its neighbours, this passes the raw line and pos rather than a ParsePosition.
    Package.current.setCategory(category, categoryId, line, pos)
  }

  def setLanguageSpecificOption(language: String, value: OptionParam): Unit = {
    Package.current.setLanguageSpecificOption(language, value)
  }

  def createOptionParam(name: String, value: OptionValue): OptionParam = {
    // A null value becomes None.
    OptionParam(name, Option(value))
  }

  /**
   * These annotation calls forward without a position, and no pairing of begin/end or push/pop is
   * checked here.
   */
  def beginAnnotation(): Unit = Package.current.beginAnnotation()
  def beginParameterAnnotation(paramName: String): Unit = Package.current.beginParameterAnnotation(paramName)
  def beginErrorAnnotation(valueName: String): Unit = Package.current.beginErrorAnnotation(valueName)
  def beginRequestAnnotation(): Unit = Package.current.beginRequestAnnotation()
  def beginResponseAnnotation(): Unit = Package.current.beginResponseAnnotation()
  def endAnnotation(): Unit = Package.current.endAnnotation()
  def mergeRequestAnnotationToResponse(): Unit = Package.current.mergeRequestAnnotationToResponse()
  def addDescription(description: String): Unit = Package.current.addDescription(description)
  def pushAnnotation(): Unit = Package.current.pushAnnotation()
  def popAnnotation(): Unit = Package.current.popAnnotation()
  def clearAnnotations(): Unit = Package.current.clearAnnotations()

  def setDefaultResultStatus(f: Boolean): Unit = Package.current.setDefaultResultStatus(f)

  /**
   * Stays set until checkingSymbolUsing is called.
   */
  def discardCheckingSymbolUsing(): Unit = {
    _discardCheckingSymbolUsing = true
  }

  def checkingSymbolUsing(): Unit = {
    _discardCheckingSymbolUsing = false
  }
  def use(name: String, line: Int, pos: Int): Unit = {
    // Symbol uses are dropped while the flag is set.
    if(! _discardCheckingSymbolUsing) { Package.current.use(name, ParsePosition(src, line, pos)) }
  }

  def unuse(name: String): Unit = {
    // Runs whether or not the flag is set.
    Package.current.unuse(name)
  }

  /**
   * Returns null when typeInfo is null, so callers must handle a null Param.
   */
  def createParam(name: String, typeInfo: TypeInformation, attributes: List[OptionParam], defaultValue: ParamDefaultValue, immutable: Boolean, line: Int, pos: Int): Param ={
    if (typeInfo != null){
      // For example, the name "header" with type "Header" prints a warning to stderr, and the
      // parameter is still created.
      if (name.capitalize == typeInfo.typeName){
        System.err.println(s"${ParsePosition(src, line, pos)} [Warning] Type parameter '$name' and its typename '${typeInfo.typeName}' is sometime ambiguous.")
      }
      Package.current.createParam(name, typeInfo, attributes, defaultValue, immutable)
    } else {
      null
    }
  }

  def createTypeInformation(typeName: String, subType: TypeInformation, count: Int, indexType: TypeInformation, enumElements:List[EnumElement], bitFieldElement: List[BitFieldElement], customTypeRef:CustomType, annotation: Annotation): TypeInformation =
    // A null customTypeRef or annotation becomes None; the other fields are passed as given, nulls
    // included.
    TypeInformation(typeName, subType, count, indexType, enumElements, bitFieldElement, Option(customTypeRef), Option(annotation))

  def createByteType: TypeInformation = TypeInformation.byteType
  def createShortType: TypeInformation = TypeInformation.shortType
  def createIntType: TypeInformation = TypeInformation.intType
  def createLongType: TypeInformation = TypeInformation.longType
  def createFloatType: TypeInformation = TypeInformation.floatType
  def createDoubleType: TypeInformation = TypeInformation.doubleType
  def createBooleanType(subType: TypeInformation): TypeInformation = TypeInformation.booleanType(subType)
  def createStringType(l: IntegerLiteral): TypeInformation = TypeInformation.stringType(l)
  def createVLongType: TypeInformation = TypeInformation.vLongType
  /**
   * A null length becomes IntegerLiteral.zero, whereas createStringType passes l on unchanged.
   */
  def createByteStringType(l: IntegerLiteral): TypeInformation = TypeInformation.byteStringType(if (l != null) l else IntegerLiteral.zero)
  /**
   * Everything but the name is null or 0.
   */
  def createCustomType(name: String): TypeInformation = TypeInformation(name, null, 0, null, null, null, null, null)
  /**
   * A missing count becomes IntegerLiteral.zero and the annotation is None, while indexType is
   * kept.
   */
  def createListType(indexType: TypeInformation, count:IntegerLiteral, subType: TypeInformation): TypeInformation = new TypeInformation("List", subType, if (count==null) IntegerLiteral.zero else count, indexType, null, null, null, None)
  /**
   * Same as createListType but without an index type; a null count again becomes zero.
   */
  def createArrayType(subType: TypeInformation, count:IntegerLiteral): TypeInformation = new TypeInformation("Array", subType, if (count==null) IntegerLiteral.zero else count, null, null, null, null, None)
  def createEnumElement(name: String, value: IntegerLiteral, isDefault: Boolean, line: Int, pos: Int): EnumElement = {
    Package.current.createEnumElement(name, value, isDefault, ParsePosition(src, line, pos))
  }
  def registerConstant(name: String, value: ParamDefaultValue, line: Int, pos: Int): Unit = {
    Package.current.registerConstant(name, value, ParsePosition(src, line, pos))
  }
  def getConstant(name: String, line: Int, pos: Int):IntegerLiteral={
    // Resolves a named constant to an IntegerLiteral, with the position used for diagnostics.
    Package.current.getConstant(name, ParsePosition(src, line, pos))
  }

  def createIntegerLiteral(i:Int): IntegerLiteral = IntegerLiteral(i)

  def addStateSet(name: String, states: java.util.List[String], externalPackageName:String, isExclusion:Boolean, line: Int, pos: Int):Unit={
    Package.current.addStateSet(name, states, externalPackageName, isExclusion, ParsePosition(src, line, pos))
  }

  // drops the first and the last character (the enclosing quotes)
  def stripString(str:String):String = str.init.tail
  /**
   * Throws NumberFormatException for text that is not a decimal Int.
   */
  def toInt(v: String): Int = v.toInt
  // skips the two-character hex prefix
  def decodeHex(v:String):Int = Integer.parseInt(v.drop(2), 16)
  /**
   * A null list gives Nil.
   */
  def scalaList(from: java.util.List[OptionParam])= if (from!=null) from.asScala.toList else Nil
  def createCodeFragment(language:String, codeBlock:String):CodeFragment = CodeFragment(language, codeBlock)
  /**
   * Drops n leading characters, then trims; for example, ("/// text ", 3) gives "text".
   */
  def stripLineDocument(str:String, n:Int) = str.drop(n).trim

  def createBooleanDefaultParamValue(b:Boolean):ParamDefaultValue = BooleanParamDefaultValue(b)
  def createLongDefaultParamValue(i:Long):ParamDefaultValue = LongParamDefaultValue(i)
  def createDoubleDefaultParamValue(d:Double):ParamDefaultValue = DoubleParamDefaultValue(d)
  def createIntegerLiteralRangeDefaultParamValue(min:IntegerLiteral, max:IntegerLiteral, default:ParamDefaultValue):ParamDefaultValue =
    // A null default becomes None; min and max are kept as given.
    IntegerLiteralRangeParamDefaultValue(min, max, Option(default))
  def createDoubleRangeDefaultParamValue(min:Double, max:Double, default:ParamDefaultValue):ParamDefaultValue =
    DoubleRangeParamDefaultValue(min, max, Option(default))
  def createStringDefaultParamValue(s:String):ParamDefaultValue = StringParamDefaultValue(s)
  /**
   * Each element is unboxed, so the list and its elements must be non-null.
   */
  def createBooleanArrayDefaultParamValue(arr:java.util.List[java.lang.Boolean]):ParamDefaultValue = BooleanArrayParamDefaultValue(arr.asScala.toArray.map(_.booleanValue()))
  def createLongArrayDefaultParamValue(arr:java.util.List[java.lang.Long]):ParamDefaultValue = LongArrayParamDefaultValue(arr.asScala.toArray.map(_.longValue()))
  def createDoubleArrayDefaultParamValue(arr:java.util.List[java.lang.Double]):ParamDefaultValue = DoubleArrayParamDefaultValue(arr.asScala.toArray.map(_.doubleValue()))
  def createStringArrayDefaultParamValue(arr:java.util.List[String]):ParamDefaultValue = StringArrayParamDefaultValue(arr.asScala.toArray)
  def createIntegerLiteralDefaultParamValue(i:IntegerLiteral):ParamDefaultValue = IntegerLiteralParamDefaultValue(i)
}
