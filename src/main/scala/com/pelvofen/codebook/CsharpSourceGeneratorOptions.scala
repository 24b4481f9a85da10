/*
 * Holds the C# generator settings: the language options, a byte-order tag of "BE" or "LE", and
 * four flags. The companion builds an instance from protocol definitions and derives the two Unity
 * and property-style flags from option names. Merging combines two instances through that same
 * builder.
 */
package com.pelvofen.codebook

case class CsharpSourceGeneratorOptions(
    languageOptions: Set[LanguageOption],
    ES: String,
    useUnityInspection: Boolean,
    usePreviousStyleProperty: Boolean,
    isPlainProtocol: Boolean,
    withJsonSerializer: Boolean
) {

  /** Merges the current object's fields with another [[CsharpSourceGeneratorOptions]] instance. */
  def merge(other: CsharpSourceGeneratorOptions): CsharpSourceGeneratorOptions = {

    // The four-argument companion builder re-derives the Unity and property-style flags from the
    // merged option set. For example, if only this side has "UseUnityInspection", the union
    // contains it and the result is still true.
    CsharpSourceGeneratorOptions(
      languageOptions ++ other.languageOptions,
      if (ES == "BE" || other.ES == "BE") "BE" else "LE",
      this.isPlainProtocol || other.isPlainProtocol,
      this.withJsonSerializer || other.withJsonSerializer
    )
  }
}

object CsharpSourceGeneratorOptions {
  def apply(protocolDefinitions: ProtocolDefinitions): CsharpSourceGeneratorOptions = {
    // If there is no "csharp" entry, the set is empty and both derived flags come out false.
    val languageOptions = protocolDefinitions.languageSpecificOptions.getOrElse("csharp", Set.empty[LanguageOption])
    val ES                = if (protocolDefinitions.isBigEndian) "BE" else "LE"
    val isPlainProtocol   = protocolDefinitions.isPlainProtocol
    val withJsonSerializer   = protocolDefinitions.withJsonSerializer
    CsharpSourceGeneratorOptions(languageOptions, ES, isPlainProtocol, withJsonSerializer)
  }

  def apply(
      languageOptions: Set[LanguageOption],
      ES: String,
      isPlainProtocol: Boolean,
      withJsonSerializer: Boolean
  ): CsharpSourceGeneratorOptions = {
    // Only the option name is matched, exactly and case-sensitively; any value the option carries
    // is ignored.
    val useUnityInspection       = languageOptions.exists(_.name == "UseUnityInspection")
    val usePreviousStyleProperty = languageOptions.exists(_.name == "UsePreviousStyleProperty")
    CsharpSourceGeneratorOptions(
      languageOptions,
      ES,
      useUnityInspection,
      usePreviousStyleProperty,
      isPlainProtocol,
      withJsonSerializer
    )
  }
}
