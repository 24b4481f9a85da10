/*
 * Builds the Scala generator's settings from a protocol definition. The first apply takes the
 * "scala" language options, the byte order and the plain/JSON flags from ProtocolDefinitions. The
 * second apply turns that option set into typed fields. The merge method sends its combined values
 * back through the second apply, so derived fields always match the merged option set.
 */
package com.pelvofen.codebook

object ScalaSourceGeneratorOptions {

  val optUseJavaTypeInCollection = "UseJavaTypeInCollection"
  val optUseJavaList = "UseJavaList"
  val optFsmDataTypeName = "FsmDataTypeName"
  val optFsmDataTypePackage = "FsmDataTypePackage"
  val optUsePekko = "UsePekko"

  def apply(protocolDefinitions: ProtocolDefinitions): ScalaSourceGeneratorOptions = {
    // A definition without a "scala" entry gives an empty set, so every flag is false and
    // fsmDataTypeName becomes "Data".
    val languageOptions = protocolDefinitions.languageSpecificOptions.getOrElse("scala", Set.empty)
    // Only "BE" or "LE" is produced here, and merge compares against exactly "BE".
    val ES = if (protocolDefinitions.isBigEndian) "BE" else "LE"
    val isPlainProtocol = protocolDefinitions.isPlainProtocol
    val withJsonSerializer = protocolDefinitions.withJsonSerializer

    ScalaSourceGeneratorOptions(ES, isPlainProtocol, withJsonSerializer, languageOptions)
  }

  def apply(
             ES: String,
             isPlainProtocol: Boolean,
             withJsonSerializer: Boolean,
             languageOptions: Set[LanguageOption]
           ): ScalaSourceGeneratorOptions = {

    // An option turns on by being present; its value is never read.
    val useJavaTypeInCollection = languageOptions.exists(_.name == optUseJavaTypeInCollection)
    val useJavaList = languageOptions.exists(_.name == optUseJavaList)
    // The name falls back to "Data" when the option or its string value is absent, so an option
    // with value "State" yields "State". If the set holds two such options, find picks whichever
    // the Set yields first.
    val fsmDataTypeName = languageOptions.find(_.name == optFsmDataTypeName)
      .flatMap(_.value.flatMap(_.stringValue))
      .getOrElse("Data")
    // There is no default here: it stays None when the option or its value is missing.
    val fsmDataTypePackage = languageOptions.find(_.name == optFsmDataTypePackage)
      .flatMap(_.value.flatMap(_.stringValue))
    val usePekko = languageOptions.exists(_.name == optUsePekko)

    ScalaSourceGeneratorOptions(
      languageOptions,
      ES,
      useJavaTypeInCollection,
      useJavaList,
      fsmDataTypeName,
      fsmDataTypePackage,
      usePekko,
      isPlainProtocol,
      withJsonSerializer
    )
  }

}

case class ScalaSourceGeneratorOptions(
                                        languageOptions: Set[LanguageOption],
                                        ES: String,
                                        useJavaTypeInCollection: Boolean,
                                        useJavaList: Boolean,
                                        fsmDataTypeName: String,
                                        fsmDataTypePackage: Option[String] = None,
                                        usePekko: Boolean,
                                        isPlainProtocol: Boolean,
                                        withJsonSerializer: Boolean
                                      ) {

  // Options derived from the language options are recomputed from the merged set
  def merge(other: ScalaSourceGeneratorOptions): ScalaSourceGeneratorOptions = ScalaSourceGeneratorOptions(
    if (ES == "BE" || other.ES == "BE") "BE" else "LE",
    isPlainProtocol || other.isPlainProtocol,
    withJsonSerializer || other.withJsonSerializer,
    languageOptions ++ other.languageOptions
  )
}
