/*
 * Produces MongoDB `$jsonSchema` validator files, one per record custom type carrying the mongo
 * record attribute. The public `generateSource` makes one output directory per definitions set and
 * hands its custom types to `outputRecordCustomTypes` for filtering. The schema text is built
 * recursively: the record body lists required names and properties, and each property either nests
 * a non-external custom type inline or goes through `bsonType`. Lists and arrays recurse through
 * `outputArray`, and `sp` carries the tab depth throughout.
 */
package com.pelvofen.codebook

import java.io.{File, FileWriter}

final class BsonSourceGenerator extends SourceGenerator {
  override def languageName: String = "bson"

  /**
   * Splits before each uppercase letter and joins with underscores, so "userId" becomes "user_id"
   * and "URL" becomes "u_r_l".
   */
  private def jsonName(name: String): String = name.split("(?=\\p{Upper})").mkString("_").toLowerCase

  private def bsonType(typeInfo: TypeInformation, sp: Int): String = typeInfo match {
    case TypeInformation("Byte", _, _, _, _, _, _, _) => "\"int\""
    case TypeInformation("Short", _, _, _, _, _, _, _) => "\"int\""
    case TypeInformation("Int", _, _, _, _, _, _, _) => "\"int\""
    case TypeInformation("Long", _, _, _, _, _, _, _) => "\"long\""
    case TypeInformation("Float", _, _, _, _, _, _, _) => "\"double\""
    case TypeInformation("Double", _, _, _, _, _, _, _) => "\"double\""
    case TypeInformation("VLong", _, _, _, _, _, _, _) => "\"long\""

    case TypeInformation("Boolean", _, _, _, _, _, _, _) => "\"bool\""
    case TypeInformation("String", _, _, _, _, _, _, _) => "\"string\""
    case TypeInformation("List", sub, _, _, _, _, _, _) => outputArray(sub, sp)
    case TypeInformation("Array", sub, _, _, _, _, _, _) => outputArray(sub, sp)

    // Any remaining type with non-null `elements` maps to int. It is checked before the ObjectId
    // and fallback cases, so those never see such types.
    case TypeInformation(_, _, _, _, elements, _, _, _) if elements != null => "\"int\""

    // A non-external ObjectId falls through to "object".
    case TypeInformation("ObjectId", _, _, _, _, _, Some(customType), _) if customType.isExternal => "\"objectId\""
    case _ => "\"object\""
  }

  /**
   * Yields the quoted "array" type plus an `items` block. A non-external pure custom element type
   * is embedded as a full object schema; anything else becomes one `bsonType` line.
   */
  private def outputArray(sub: TypeInformation, sp: Int): String =
    s""""array",
${indent(sp + 1)}items: {
${if (sub.isPureCustomType && sub.customTypeRef.exists(!_.isExternal)) {
      outputRecordCustomTypeBody(sub.customTypeRef.get, sp + 2)
    } else {
      s"${indent(sp + 2)}bsonType: ${bsonType(sub, sp + 3)}"
    }
    }
${indent(sp + 1)}}"""

  private def indent(sp: Int) = "\t" * sp

  private def outputProperties(params: Iterable[Param], sp: Int = 2): String = {
    params.map(p => {
      if (p.typeInfo.isPureCustomType && p.typeInfo.customTypeRef.exists(!_.isExternal)) {
        s"""|${indent(sp)}${jsonName(p.name)}: {
              |${outputRecordCustomTypeBody(p.typeInfo.customTypeRef.get, sp + 1)}
             |${indent(sp)}}""".stripMargin
      } else {
        s"""|${indent(sp)}${jsonName(p.name)}: {
              |${indent(sp)}\tbsonType: ${bsonType(p.typeInfo, sp)}
             |${indent(sp)}}""".stripMargin
      }
    }).mkString(",\n")
  }

  /**
   * Every field is listed under `required`, so none is optional in the schema.
   */
  private def outputRecordCustomTypeBody(customType: CustomType, sp: Int = 1): String =
    s"""|${indent(sp)}bsonType: "object",
       |${indent(sp)}required: [ ${customType.types.map(p => s""""${jsonName(p.name)}"""").mkString(", ")} ],
       |${indent(sp)}properties: {
       |${outputProperties(customType.types, sp + 1)}
       |${indent(sp)}}""".stripMargin

  private def outputRecordCustomType(baseDir: File, customType: CustomType): Option[File] = {
    // "UserProfile" is written as user_profile.json.
    val file = new File(baseDir, jsonName(customType.name) + ".json")
    val writer = new FileWriter(file.getAbsolutePath)

    writer.write(
      s"""
         |$$jsonSchema: {
         |${outputRecordCustomTypeBody(customType)}
         |}""".stripMargin)

    writer.close()
    Some(file)
  }

  private def outputRecordCustomTypes(baseDir: File, customTypes: Iterable[CustomType]): Set[File] =
    customTypes.flatMap(ct => {
      if (ct.isRecord && ct.recordAttributes.contains(Record.RECORD_MONGO)) {
        outputRecordCustomType(baseDir, ct)
      } else {
        None
      }
    }).toSet

  private def generateSource(baseDir: File, definitions: ProtocolDefinitions): Set[File] = {
    outputRecordCustomTypes(baseDir, definitions.customTypes.values)
  }

  override def generateSource(targetDir: File, definitions: List[ProtocolDefinitions], referenceDefinitions: List[ProtocolDefinitions], documentBaseDir: Option[File], opts: GeneratorOptions): Set[File] = {
    definitions.flatMap { p =>
      // With no `apiBaseName`, the directory is just "Protocol/".
      val dir = new File(targetDir, p.apiBaseName.getOrElse("") + "Protocol/")
      dir.mkdirs()

      generateSource(dir, p)
    }.toSet
  }
}
