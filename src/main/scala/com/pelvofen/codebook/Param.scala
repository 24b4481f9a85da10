/*
 * Param describes one named field of a codebook type: its type information, attributes, default
 * value and modification status, plus a few flags that stay mutable after construction. Most
 * queries either delegate to typeInfo or search the attributes by name. realBody and parent let a
 * param stand for a nested field, and original and path resolve through them.
 */
package com.pelvofen.codebook

case class Param(
  name: String,
  typeInfo: TypeInformation,
  attributes: List[OptionParam] = Nil,
  defaultValue: Option[ParamDefaultValue] = None,
  modifiedStatus: ModifiedStatus.Value = ModifiedStatus.NotModified,
  modifyComment: Option[String] = None,
  modifyFrom: Option[String] = None,
  var annotation: Option[Annotation] = None,
  realBody: Option[Param] = None,
  parent: List[Param] = List.empty,
  flatName: String = "",
  var ignoreAtDecoding: Boolean = false,
  var immutable: Boolean = false,
  var isCodebookProtocolParam: Boolean = false
) {
  def packageName = typeInfo.customTypeRef flatMap {_.externalPackage}

  def isCustomType =  typeInfo.isPureCustomType

  def isSpecialExternalType = typeInfo.customTypeRef exists { _.isSpecialExternalType }

  def hasExternal = typeInfo.customTypeRef exists { _.hasExternal }

  def canCreateDefaultValue = true
  def isRemoved = modifiedStatus == ModifiedStatus.Removed
  def isPrimaryKey = attributes exists {_.name == "PrimaryKey"}
  /**
   * The index number is part of the attribute name, so isIndex(2) matches only "Index2", not
   * "Index" or "Index20".
   */
  def isIndex(n: Int) = attributes exists {_.name == "Index" + n}
  def isUniqueIndex(n: Int) = attributes exists {_.name == "UniqueIndex" + n}
  def isDescendingIndex(n: Int) = attributes exists {_.name == "DescendingIndex" + n}
  def defaultValueAttribute = attributes find {_.name == "DefaultValue"}
  def defaultValueComputedAttribute = attributes find {_.name == "DefaultValueComputed"}
  def withoutPrimaryKey = if (!isPrimaryKey) this else copy(attributes = attributes filter {_.name != "PrimaryKey"})

  /**
   * If realBody is set, its answer decides the result. Otherwise the param is optional when any
   * ancestor in parent is optional.
   */
  def isOptionType: Boolean = realBody.map(_.isOptionType).getOrElse{
    parent.exists(_.isOptionType) || typeInfo.isOptionType
  }

  def isDispatchType: Boolean = typeInfo.isDispatchType
  def original = realBody.getOrElse(this)
  /**
   * The list is reversed, so parent must hold the nearest ancestor first: name "c" with parent
   * List(b, a) gives "a.b.c".
   */
  def path = (original.name :: parent.map(_.original.name)).reverse.mkString(".")
  /**
   * The param comes back unchanged when it already counts as optional through realBody or parent,
   * so its type is never wrapped twice.
   */
  def optionaize = if (isOptionType) this else copy(typeInfo = typeInfo.optionise)
  def checkValidation() = TypeInformation.isValidParamTypeInformation(typeInfo)

  def hasValidationValue: Boolean = {
    typeInfo.customTypeRef.exists(_.hasValidationValue) ||
      defaultValue.exists(_.isRange)
  }

}

object Param {
  def byteStringReader = new Param("reader", TypeInformation("ByteStringReader", null, 0, null, null, null, None, None), Nil)
  def cmdId = new Param("cmdId", TypeInformation.shortType, immutable = true, isCodebookProtocolParam = true)
  def payload(typeInformation: TypeInformation) = new Param("payload", typeInformation)
}
