/*
 * Writes MySQL CREATE TABLE scripts from parsed protocol definitions. The file-based
 * generateSource makes one .sql file per definition, in a directory that mirrors its package, and
 * passes the writer to the writer-based overload. That overload walks every custom type. A type
 * becomes a table only if it is a local record tagged "sql" and all its fields have a mappable
 * type. Each field becomes one column line through _sqlType, and types that fail any test are
 * skipped without output.
 */
package com.pelvofen.codebook

import java.io.{File, FileWriter, Writer}

class MysqlSourceGenerator extends SourceGenerator {
  override def languageName: String = "mysql"

  /**
   * Accepts only the eight type names that _sqlType maps to a column type; a single other field
   * stops the whole record from becoming a table.
   */
  private def _convertableType(info: TypeInformation): Boolean = {
    info match {
      case TypeInformation("Byte", _, _, _, _, _, _, _) => true
      case TypeInformation("Short", _, _, _, _, _, _, _) => true
      case TypeInformation("Int", _, _, _, _, _, _, _) => true
      case TypeInformation("Long", _, _, _, _, _, _, _) => true
      case TypeInformation("Float", _, _, _, _, _, _, _) => true
      case TypeInformation("Double", _, _, _, _, _, _, _) => true
      case TypeInformation("VLong", _, _, _, _, _, _, _) => true
      case TypeInformation("String", _, _, _, _, _, _, _) => true
      case _ => false
    }
  }

  private def _convertable(customType: CustomType): Boolean = {
    customType.types.forall(t => _convertableType(t.typeInfo))
  }

  private def _isPrimaryKey(param: Param): Boolean = {
    param.attributes.exists(x => x.name == "primary_key")
  }

  private def _isNotNull(param: Param): Boolean = {
    param.attributes.exists(x => x.name == "not_null")
  }

  /**
   * Builds one column line from a tab, the upper-cased field name, the SQL type, and NOT NULL or
   * PRIMARY KEY when those attributes are present; e.g. String field "id" with count 16 and both
   * attributes gives "\tID CHAR(16) NOT NULL PRIMARY KEY".
   */
  private def _sqlType(param: Param): String = {
    "\t" + param.name.toUpperCase + (
      param.typeInfo match {
        case TypeInformation("Byte", _, _, _, _, _, _, _) => " TINYINT"
        case TypeInformation("Short", _, _, _, _, _, _, _) => " SMALLINT"
        case TypeInformation("Int", _, _, _, _, _, _, _) => " INT"
        case TypeInformation("Long", _, _, _, _, _, _, _) => " BIGINT"
        case TypeInformation("Float", _, _, _, _, _, _, _) => " FLOAT"
        case TypeInformation("Double", _, _, _, _, _, _, _) => " DOUBLE"
        case TypeInformation("VLong", _, _, _, _, _, _, _) => " BIGINT"
        // Strings become fixed-width CHAR columns sized by the type's count.
        case TypeInformation("String", _, count, _, _, _, _, _) => " CHAR("+ count + ")"
        case _ => ""
      }) +
      (if (_isNotNull(param)) " NOT NULL" else "") +
      (if (_isPrimaryKey(param)) " PRIMARY KEY" else "")
  }

  /**
   * Replaces the extension, so "user.cb" becomes "user.sql"; any other name gets the suffix
   * appended, so "api" becomes "api.sql".
   */
  private def _dstFileName(srcFileName: String): String = {
    if (srcFileName.endsWith(".cb")) {
      srcFileName.substring(0, srcFileName.length - 3) + ".sql"
    } else {
      srcFileName + ".sql"
    }
  }

  private def _isSql(customType: CustomType): Boolean = {
    customType.recordAttributes.contains("sql")
  }

  private def _outputCustomType(writer:Writer, customType:CustomType, isFinal:Boolean,
                                parent:Option[ProtocolType.Value] = None,
                                plainProtocol:Boolean, withJson:Boolean): Unit = {
    // Types from an external package produce no table.
    if (customType.externalPackage.isDefined) return // external package
    if (customType.isRecord && _convertable(customType) && _isSql(customType)) {
      writer.write(
        s"""|
           |CREATE TABLE ${customType.name.toUpperCase} (
           |${customType.types.map(_sqlType).mkString(",\n")}
           |);
         |""".stripMargin)
    }
  }

  private def _outputCustomTypes(writer:Writer, customTypes:Iterable[CustomType], plainProtocol:Boolean, withJson:Boolean): Unit = {
    customTypes.foreach(c => _outputCustomType(writer, c, isFinal = true, plainProtocol = plainProtocol, withJson = withJson))
  }

  def generateSource(writer: Writer, definitions: ProtocolDefinitions, plainProtocol: Boolean, withJsonSerializer: Boolean): Unit = {
    _outputCustomTypes(writer, definitions.customTypes.values, plainProtocol = plainProtocol, withJson = withJsonSerializer)
  }

  override def generateSource(targetDir: File, definitions: List[ProtocolDefinitions], referenceDefinitions: List[ProtocolDefinitions], documentBaseDir:Option[File],
                              opts: GeneratorOptions): Set[File] = {
    // The result is the set of files written, one per definition.
    definitions.map(
      p => {
        // Package "a.b" becomes the subdirectory a/b.
        val dir = new File(targetDir, p.packageName.split('.').mkString("/"))
        dir.mkdirs()
        // Falls back to Protocols.sql when there is no API base name.
        val dst = new File(dir, _dstFileName(p.apiBaseName.getOrElse("Protocols")))
        val of = new FileWriter(dst.getAbsolutePath)
        generateSource(of, p, plainProtocol = p.isPlainProtocol, withJsonSerializer = p.withJsonSerializer)
        of.close()
        dst
      }
    ).toSet
  }
}
