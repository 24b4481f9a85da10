/*
 * Holds the settings that steer C++ source generation for a protocol and derives Unreal Engine
 * export macros and name prefixes from them. The companion object builds an instance from
 * ProtocolDefinitions, reading only the "cpp" language options. merge combines two instances into
 * one.
 */
package com.pelvofen.codebook

case class CppSourceGeneratorOptions(languageOptions: Set[LanguageOption], ES: String, isPlainProtocol: Boolean,
                                     withJson: Boolean, packageName : String, apiBaseName : Option[String],
                                     rtProtocolEnabled : Boolean, rtProtocolDirectionType : Option[TypeInformation],
                                     rtProtocolPayload : Option[TypeInformation],
                                     ueSettings : UESettings, unrealEngineProperty : Boolean = true,
                                      var hasOtherUEUsingModule : Boolean = false, var otherDefinitions: List[ProtocolDefinitions] = Nil) {
  def needBPProperty : Boolean = {
    ueSettings.useBlueprint && unrealEngineProperty
  }
  def apiCategoryName : String = {
    // Applies when Unreal Engine is enabled here or another module uses it; for example,
    // apiBaseName Some("game") gives "GAMEPROTOCOL_API " with its trailing space kept.
    if(ueSettings.useUnrealEngine || hasOtherUEUsingModule) {
      apiBaseName.map(_.toUpperCase).getOrElse("") + "PROTOCOL_API "
    } else {
      ""
    }
  }

  def apiCategoryNameBP : String = {
    // Unlike apiCategoryName, this ignores hasOtherUEUsingModule; for example, "game" gives
    // "gameProtocolAPI".
    if(ueSettings.useUnrealEngine) {
      apiBaseName.getOrElse("") + "ProtocolAPI"
    } else {
      ""
    }
  }

  def classNamePrefix : String = {
    if(ueSettings.useUnrealEngine) {
      // Only the first letter is uppercased, so "game" becomes "Game".
      apiBaseName.map(_.capitalize).getOrElse("")
    } else {
      ""
    }
  }

  def merge(other: CppSourceGeneratorOptions) : CppSourceGeneratorOptions = {
    // Big-endian wins if either side is "BE", flags are OR-ed, option sets are unioned, and
    // optional fields take this side's value first. Because the companion apply is used,
    // ueSettings is rebuilt from the merged options, and the three defaulted fields go back to
    // their defaults.
    CppSourceGeneratorOptions(if(ES == "BE" || other.ES == "BE") "BE" else "LE",
      isPlainProtocol || other.isPlainProtocol,
      withJson || other.withJson,
      languageOptions ++ other.languageOptions, packageName,
      apiBaseName.orElse(other.apiBaseName),
      rtProtocolEnabled || other.rtProtocolEnabled,
      rtProtocolDirectionType.orElse(other.rtProtocolDirectionType),
      rtProtocolPayload.orElse(other.rtProtocolPayload)
    )
  }
}

object CppSourceGeneratorOptions {
  def apply(ES: String, isPlainProtocol: Boolean,
            withJsonSerializer: Boolean, languageOptions: Set[LanguageOption], packageName : String,
            apiBaseName: Option[String], rtProtocolEnabled : Boolean,
            rtProtocolDirectionType : Option[TypeInformation], rtProtocolPayload : Option[TypeInformation]): CppSourceGeneratorOptions = {
    // Blueprint is switched on only when Unreal Engine is also enabled.
    val useUnrealEngine = languageOptions.exists(_.name == "UseUnrealEngine")
    new CppSourceGeneratorOptions(languageOptions = languageOptions, ES = ES,
      isPlainProtocol = isPlainProtocol, withJson = withJsonSerializer,
      packageName = packageName, apiBaseName = apiBaseName,
      rtProtocolEnabled = rtProtocolEnabled,
      rtProtocolDirectionType = rtProtocolDirectionType,
      rtProtocolPayload = rtProtocolPayload,
      ueSettings = UESettings(useUnrealEngine, languageOptions.exists(_.name == "UseBlueprint") & useUnrealEngine))
  }
  def apply(protocolDefinitions: ProtocolDefinitions) : CppSourceGeneratorOptions = {
    // With no "cpp" entry the set is empty, so Unreal Engine and Blueprint stay off.
    val languageOptions = protocolDefinitions.languageSpecificOptions.getOrElse("cpp",Set.empty)
    val ES = if(protocolDefinitions.isBigEndian) "BE" else "LE"
    val isPlainProtocol = protocolDefinitions.isPlainProtocol
    val withJsonSerializer = protocolDefinitions.withJsonSerializer
    val apiBaseName = protocolDefinitions.apiBaseName
    apply(ES, isPlainProtocol, withJsonSerializer, languageOptions, packageName = protocolDefinitions.packageName, apiBaseName = apiBaseName,
    protocolDefinitions.rtProtocolEnabled, protocolDefinitions.rtProtocolDirectionTransportType,
      protocolDefinitions.rtProtocolPayload)
  }
}
