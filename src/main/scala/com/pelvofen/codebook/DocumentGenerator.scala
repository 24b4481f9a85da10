/*
 * Turns parsed protocol definitions into a Sphinx documentation tree of reStructuredText files.
 * generateSource is the entry point: it merges the options of every definition and writes one page
 * per definition through generateDocument. It then adds index.rst, conf.py, _static/custom.css
 * and, when the state-chart option is set, state/API tables in rst and csv form. generateDocument
 * feeds one shared Writer through the _output* methods in a fixed order: header, constants, enums,
 * bit fields, custom types, protocols. Cross-references work only because targets (".. _label:")
 * and links (":ref:") both build labels the same way, via apiWrap, from the package name with its
 * dots turned into underscores.
 */
package com.pelvofen.codebook

import java.io.{File, FileWriter, Writer}

/** Generators for Sphinx Document
  *
  */
class DocumentGenerator extends SourceGenerator {

  import ListWriter._

  /**
   * Also the key under which generateStateApiList and generateStateApiListDoc look up this
   * generator's options in a definition's languageSpecificOptions.
   */
  override def languageName: String = "sphinx"

  /**
   * Order matters: onError responses drop the head (Success), and success responses that have a
   * separate failure response keep only the head, so Success must stay first.
   */
  private val defaultErrors = List(
    ErrorCodeInfo(None, "Success", "The api was successfully executed"),
    ErrorCodeInfo(None, "InvalidState", "The api was called in unspecified state")
  )

  /**
   * Stands in for a protocol's error codes when its response has no annotation.
   */
  private val commonError = List(
    ErrorCodeInfo(None, "Failure", "The api execution failed")
  )

  /**
   * Builds every anchor and link label, e.g. ("com_x", "Color-Red") gives "com_x-Color-Red";
   * definitions and references must both go through this format to match.
   */
  private def apiWrap(apiBaseName: String, name: String): String = apiBaseName + "-" + name

  /**
   * Writes a three-column table of constants, each name carrying its own anchor so other pages can
   * link to it. An empty map writes nothing, not even the section heading.
   */
  def _outputConstants(
      writer: Writer,
      apiBaseName: String,
      constants: Map[String, ConstantValue]
  ): Unit = {
    if (constants.isEmpty) return

    writer.write("""
        |---------
        |Constants
        |---------
        |
        |""".stripMargin)

    writer.write(
      """
         |.. list-table:: Values
         |   :header-rows: 1
         |   :widths: 30 20 50
         |   :width: 100%
         |
         |   * - name
         |     - value
         |     - description
         |""".stripMargin
    )
    // Rows follow the Map's iteration order; unlike enums and custom types, constants are not
    // sorted.
    for (elem <- constants.values)
      // Row lines start with three spaces so they stay inside the list-table directive; the label
      // target sits in the first cell above the visible name, and a missing annotation leaves the
      // description cell empty.
      writer.write(s"""|   * - .. _${apiWrap(apiBaseName, elem.name)}:
            |
            |       ${elem.name}
            |     - ${elem.value.stringValue}
            |     - ${elem.annotation.map(_.description).getOrElse("")}
            |""".stripMargin)
    // The trailing newline ends the table before the next section.
    writer.write("\n")
  }

  /**
   * Writes the Enum Types section: one heading and members table per enum that is not imported
   * from an external package. Each member row defines an anchor of the form package-Type-Member.
   * Result-status rows and callable-state links point at these anchors.
   */
  def _outoputEnumTypes(
      writer: Writer,
      apiBaseName: String,
      enumTypes: Set[TypeInformation]
  )(implicit
      documentGeneratorOptions: DocumentGeneratorOptions
  ): Unit = {

    // Enums with no custom type reference count as local, so only types explicitly marked external
    // are left out.
    val localEnumTypes = enumTypes.filter(t =>
      t.customTypeRef match {
        case None     => true
        case Some(ct) => !ct.isExternal
      }
    )

    // When every enum is external or the set is empty, even the section heading is skipped.
    if (localEnumTypes.isEmpty) return

    writer.write("""
        |----------
        |Enum Types
        |----------
        |
        |""".stripMargin)
    // Sorting by type name makes the output independent of Set iteration order.
    localEnumTypes.toSeq.sortBy(_.typeName).foreach { information =>
      writer.write(s"""
             |.. _${apiWrap(apiBaseName, information.typeName)}:
             |
             |${information.typeName}
             |${"=" * information.typeName.length}
             |
             |""".stripMargin)

      // With an annotation, the type description is replaced by descriptionReplaceWith when that
      // option is set; without one, no type description is written at all.
      information.annotation match {
        case Some(anno) => {
          // write group doc.
          writer.write(
            reformDescription(documentGeneratorOptions.descriptionReplaceWith.getOrElse(anno.description), "").stripMargin
          )
          writer.write("\n\n")

          writer.write(
            """
                 |.. list-table:: Members
                 |   :header-rows: 1
                 |   :widths: 30 20 50
                 |   :width: 100%
                 |
                 |   * - name
                 |     - value
                 |     - description
                 |""".stripMargin
          )

          information.enumElements.foreach(e => {
            // Member description precedence: the matching parameter of the annotation's first
            // request, then the element's own annotation, then empty. descriptionReplaceWith does
            // not affect member rows in this branch.
            val d = anno.requests.headOption
              .flatMap { r =>
                r.parameters
                  .find(p => p.name == e.name)
                  .map(p => reformDescription(p.description).stripMargin.trim)
              }
              .orElse(
                e.annotation.map(_.description)
              )
              .getOrElse("")
            // The anchor joins type and member, e.g. type Color, member Red in package com_x gives
            // "com_x-Color-Red".
            writer.write(s"""|   * - ..  _${apiWrap(apiBaseName, information.typeName + "-" + e.name)}:
                      |
                      |       ${e.name}
                      |     - ${e.value}
                      |     - $d
                      |""".stripMargin)
          })
        }
        // Without a type annotation the table is the same, but member descriptions come only from
        // each element's annotation.
        case None => {
          writer.write(
            """
                 |.. list-table:: Members
                 |   :header-rows: 1
                 |   :widths: 30 20 50
                 |   :width: 100%
                 |
                 |   * - name
                 |     - value
                 |     - description
                 |""".stripMargin
          )

          information.enumElements.foreach(e => {
            // Any descriptionReplaceWith value blanks the member description, whatever its text.
            val d = documentGeneratorOptions.descriptionReplaceWith
              .map(_ => "")
              .orElse(
                e.annotation.map(_.description)
              )
              .getOrElse("")
            writer.write(s"""|   * - ..  _${apiWrap(apiBaseName, information.typeName + "-" + e.name)}:
                      |
                      |       ${e.name}
                      |     - ${e.value}
                      |     - $d
                     |""".stripMargin)
          })
        }
      }
      // Separates this enum's table from the next enum's heading.
      writer.write("\n")
    }
  }

  /**
   * Writes one bit-field type as a heading with an anchor and a table of member names and bit
   * specifications. The description column is always left empty.
   */
  def _outputBitFieldType(
      writer: Writer,
      apiBaseName: String,
      bitFieldType: TypeInformation
  ): Unit = {

    writer.write(s"""
         |.. _${apiWrap(apiBaseName, bitFieldType.typeName)}:
         |
         |${bitFieldType.typeName}
         |${"=" * bitFieldType.typeName.length}
         |
         |""".stripMargin)

    writer.write("""
         |.. list-table::  Members
         |   :header-rows: 1
         |   :widths: 30 20 50
         |   :width: 100%
         |
         |   * - name
         |     - bits
         |     - description
         |""".stripMargin)

    // Members are written in the order bitFieldElement yields them.
    bitFieldType.bitFieldElement.foreach(be => {
      writer.write(s"""|   * - ${be.name}
              |     - ${be.bits}
              |     -
             |""".stripMargin)
    })
  }

  /**
   * Writes the Bit Field Types section. An empty set writes nothing.
   */
  def _outputBitFieldTypes(
      writer: Writer,
      apiBaseName: String,
      bitFieldTypes: Set[TypeInformation]
  ): Unit = {
    if (bitFieldTypes.isEmpty)
      return

    writer.write("""
        |---------------
        |Bit Field Types
        |---------------
        |
        |""".stripMargin)

    // Types follow Set iteration order; they are not sorted as enums are.
    bitFieldTypes.foreach(bt =>
      _outputBitFieldType(writer, apiBaseName, bt)
    )
  }

  /**
   * Renders the text shown in a "type" cell, recursing into element types of containers. For
   * example, a List of Int indexed by Short with count 10 gives "Int list [Short](max = 10)". A
   * count of 0 omits the max part.
   */
  def _typeName(
      apiBaseName: String,
      typeInfo: TypeInformation,
      docPackages: List[(String, String)]
  )(implicit documentGeneratorOptions: DocumentGeneratorOptions): String = {

    typeInfo.typeName match {
      // Built-in scalar names are printed as they are, with no link.
      case "Boolean" | "Byte" | "Short" | "Int" | "Long" | "Float" | "Double" | "VLong" | "ByteString" =>
        typeInfo.typeName

      case "List" =>
        _typeName(
          apiBaseName,
          typeInfo.subType,
          docPackages
        ) + " list [" + _typeName(
          apiBaseName,
          typeInfo.indexType,
          docPackages
        ) + "]" + (if (typeInfo.count != 0) {
                     "(max = " + typeInfo.count + ")"
                   } else "")
      // A negative count marks a variable array whose bound is its absolute value: count -8 over
      // Byte gives "Byte VArray [<=8]", and count 8 gives "Byte Array [8]".
      case "Array" =>
        if (typeInfo.count < 0) {
          _typeName(
            apiBaseName,
            typeInfo.subType,
            docPackages
          ) + " VArray [<=" + -typeInfo.count + "]"
        } else {
          _typeName(
            apiBaseName,
            typeInfo.subType,
            docPackages
          ) + " Array [" + typeInfo.count + "]"
        }

      // The count is appended directly to the name, so count 32 gives "String32".
      case "String" =>
        s"String${typeInfo.count}"

      // Wraps the rendered element type, e.g. "Option[ :ref:`com_x-Foo` ]", carrying over the
      // spaces a linked custom type has around it.
      case "Option" =>
        s"""Option[${_typeName(apiBaseName, typeInfo.subType, docPackages)}]"""

      // Any other name is a custom type. It becomes a link only if it is defined locally and
      // noLink is off. With elementLinkReplaceWith set, every custom type links to that single URL
      // instead of its anchor.
      case tn =>
        typeInfo.customTypeRef match {
          case Some(ct) =>
            if (
              ct.externalPackage.isEmpty && !documentGeneratorOptions.noLink
            ) { // 외부에서 import 된 패키지가 아닌 경우.
              documentGeneratorOptions.elementLinkReplaceWith match {
                case Some(url) =>
                  s" `${tn} <$url>`_"
                case None =>
                  s" :ref:`${apiWrap(apiBaseName, tn)}` "
              }
            } else {
              s" ${tn} " // external link is not supported.
            }
          case None =>
            s" ${tn} "
        }
    }
  }

  /**
   * Formats a parameter's default value for the "value" column by the parameter's type. The
   * matching range, when present, is appended through its toString. Containers recurse into their
   * element type until a scalar is reached. Types with no rule, and a null type, give an empty
   * string.
   */
  @scala.annotation.tailrec
  private def defaultValueFor(
      typeInformation: TypeInformation,
      defaultValue: ParamDefaultValue
  ): String = {
    if (typeInformation == null) return ""
    val tn = typeInformation.typeName
    tn match {
      case "Byte" =>
        // An Int with default 5 and no range gives "5"; a range, when present, follows the number
        // directly.
        defaultValue.byteValue.toString + defaultValue.byteRange
          .map(_.toString)
          .getOrElse("")
      case "Short" =>
        defaultValue.shortValue.toString + defaultValue.shortRange
          .map(_.toString)
          .getOrElse("")
      case "Int" =>
        defaultValue.intValue.toString + defaultValue.intRange
          .map(_.toString)
          .getOrElse("")
      case "Long" =>
        // Long and VLong values get an "L" suffix and Float values an "f", so 7 as a Long prints
        // "7L".
        defaultValue.longValue.toString + "L" + defaultValue.longRange
          .map(_.toString)
          .getOrElse("")
      case "Float" =>
        defaultValue.floatValue.toString + "f" + defaultValue.floatRange
          .map(_.toString)
          .getOrElse("")
      case "Double" =>
        defaultValue.doubleValue.toString + defaultValue.doubleRange
          .map(_.toString)
          .getOrElse("")
      case "Boolean" =>
        defaultValue.booleanValue.toString
      // String defaults are shown inside double quotes.
      case "String" =>
        "\"" + defaultValue.stringValue + "\""
      case "VLong" =>
        defaultValue.longValue + "L" + defaultValue.longRange
          .map(_.toString)
          .getOrElse("")
      // Uses the element type's rule, so an Option of Int with default 3 shows "3".
      case "Option" | "List" | "Array" =>
        defaultValueFor(typeInformation.subType, defaultValue)
      case _ =>
        ""
    }
  }

  /**
   * Parameters without a default get an empty value cell.
   */
  private def printDefaultValue(param: Param): String = {
    param.defaultValue.map(d => defaultValueFor(param.typeInfo, d)).getOrElse("")
  }

  /**
   * Writes one custom type as a heading with an anchor, an optional description and a members
   * table, then recurses into its dispatch cases. sep sets the underline character; top-level
   * types use "=" and dispatch cases "^". That makes the cases subsections of the type that owns
   * them.
   */
  def _outputCustomType(
      writer: Writer,
      apiBaseName: String,
      customType: CustomType,
      sep: String = "=",
      docPackages: List[(String, String)]
  )(implicit documentGeneratorOptions: DocumentGeneratorOptions)
      : Unit = {

    writer.write(s"""
         |.. _${apiWrap(apiBaseName, customType.name)}:
         |
         |${customType.name}
         |${sep * customType.name.length}
         |
         |""".stripMargin)
    // When descriptionReplaceWith is set, an empty description is still written, followed by the
    // blank lines.
    documentGeneratorOptions.descriptionReplaceWith.map(_ => "").orElse(
      customType.annotation.map(_.description)).foreach(anno => {
      writer.write(
        reformDescription(
          anno,
          ""
        ).stripMargin + "\n\n"
      )
    })

    // Dispatch types and types without fields get no members table; only their heading,
    // description and cases appear.
    if (!customType.isDispatchType && customType.types.nonEmpty) {
      customType.annotation match {
        case Some(anno) => {
          writer.write("""
               |.. list-table:: Members
               |   :header-rows: 1
               |   :widths: 20 40 20 20
               |   :width: 100%
               |
               |   * - name
               |     - description
               |     - type
               |     - value
               |""".stripMargin)

          customType.types.foreach(param => {
            // Here a descriptionReplaceWith value is put into every member row as it is. Otherwise
            // the row falls back to the first request's description of the parameter, then the
            // parameter's own annotation, then empty.
            val d = documentGeneratorOptions.descriptionReplaceWith.orElse(
              anno.requests.headOption.flatMap(_.getParameterDescription(param))
                .orElse(param.annotation.map(_.description))
            ).getOrElse("")
            writer.write(
              s"""|   * - ${param.name}
                   |     - $d
                   |     - ${_typeName(
                apiBaseName,
                param.typeInfo,
                docPackages
              )}
                   |     - ${printDefaultValue(param)}
                   |""".stripMargin
            )
          })
        }
        case None => {
          writer.write("""
               |.. list-table:: Members
               |   :header-rows: 1
               |   :widths: 20 40 20 20
               |   :width: 100%
               |
               |   * - name
               |     - description
               |     - type
               |     - value
               |""".stripMargin)

          customType.types.foreach(param => {
            // Without a type annotation, descriptionReplaceWith blanks member descriptions instead
            // of replacing them.
            val d = documentGeneratorOptions.descriptionReplaceWith.map(_ => "").orElse(
              param.annotation.map(_.description)).getOrElse("")
            writer.write(
              s"""|   * - ${param.name}
                 |     - $d
                 |     - ${_typeName(
                apiBaseName,
                param.typeInfo,
                docPackages
              )}
                 |     - ${printDefaultValue(param)}
                 |""".stripMargin
            )
          })
        }
      }

    }
    // Each case is rendered recursively with "^", so nested cases of cases also use "^"
    // underlines.
    customType.dispatchCases.foreach(cases => {
      cases.values.foreach(dc =>
        _outputCustomType(writer, apiBaseName, dc, "^", docPackages)
      )
    })
  }

  /**
   * Writes the Custom Types section: every locally defined type that is not itself a dispatch
   * case, sorted by name. Dispatch cases appear instead under the type that owns them.
   */
  def _outputCustomTypes(
      writer: Writer,
      apiBaseName: String,
      customTypes: Map[String, CustomType],
      docPackages: List[(String, String)]
  )(implicit
      documentGeneratorOptions: DocumentGeneratorOptions
  ): Unit = {
    // The heading is written only if at least one type is not from an external package.
    if (!customTypes.values.exists(_.externalPackage.isEmpty)) return

    writer.write("""
        |------------
        |Custom Types
        |------------
        |
        |""".stripMargin)

    // Leaving out dispatched types keeps each case from appearing twice, once at top level and
    // once under its parent.
    customTypes.values.filter(ct =>
      ct.externalPackage.isEmpty && !ct.isDispatchedType
    ).toSeq.sortBy(_.name).foreach(
      ctype => _outputCustomType(writer, apiBaseName, ctype, docPackages = docPackages)
    )
  }

  /**
   * Finds the enum member that gives an error code its value and description. With no enum name,
   * the enum is assumed to be apiBaseName + "ApiResultStatus", e.g. "Cam" gives
   * "CamApiResultStatus". It returns None when either the enum or the member is missing.
   */
  private def findEnumDescription(
      apiBaseName: String,
      err: ErrorCodeInfo,
      enumDefs: Set[TypeInformation]
  ): Option[EnumElement] = {
    val enumName = err.enumName.getOrElse(apiBaseName + "ApiResultStatus")
    enumDefs.find(t => t.typeName == enumName).flatMap(enumDef =>
      enumDef.enumElements.find(e => e.name == err.errorCode)
    )
  }

  /**
   * Writes one request or response block: a title underlined with "_", its description, and a
   * parameter table. The table has implicit rows for framed protocols, then header fields, then
   * the declared parameters. Responses may also get a result-status table built from default,
   * annotated and replyable error codes. onError marks the failure response, and hasError tells a
   * success response that a separate failure response exists.
   */
  def _outputProtocol(
      writer: Writer,
      packageName: String,
      apiBaseName: String,
      cmdId: Int,
      title: String,
      hdr: Option[ProtocolHeader],
      params: List[Param],
      annotation: Option[Annotation],
      isResponse: Boolean,
      plainProtocol: Boolean,
      hasError: Boolean,
      onError: Boolean,
      replyableErrors: List[String],
      enumDefs: Set[TypeInformation],
      useDefaultResultStatus: Boolean,
      docPackages: List[(String, String)]
  )(implicit
      documentGeneratorOptions: DocumentGeneratorOptions
  ): Unit = {

    writer.write(s"""
         |$title
         |${"_" * title.length}
         |
         |${reformDescription(
      annotation.map(_.description).getOrElse(""),
      ""
    ).stripMargin}
         |""".stripMargin)
    writer.write("""
         |.. list-table:: Parameters
         |   :header-rows: 1
         |   :widths: 20 40 20 20
         |   :width: 100%
         |
         |   * - name
         |     - description
         |     - type
         |     - value
         |""".stripMargin)

    // Protocols that are not plain carry a timestamp and a command id in every message, so these
    // rows are listed first; the id itself is shown in the description column. Responses add a
    // resultStatus row.
    if (!plainProtocol) {
      writer.write(s"""|   * - timestamp
          |     - identifier
          |     - Long
          |     -
          |   * - cmdId
          |     - ${cmdId}
          |     - Short
          |     -
          |""".stripMargin)
      if (isResponse) {
        writer.write("""|   * - resultStatus
             |     - result status code(0=success)
             |     - Short
             |     -
             |""".stripMargin)
      }
    }

    // Header field descriptions come only from the header type's own annotation;
    // descriptionReplaceWith does not apply to them.
    hdr.foreach(h => {
      h.headerType.types.foreach(p => {
        val d = h.headerType.annotation.flatMap(a =>
          a.parameters.find(param => param.name == p.name).map(d =>
            reformDescription(d.description).stripMargin.trim
          )
        ).getOrElse("")
        writer.write(
          s"""|   * - ${p.name}
                 |     - ${d}
                 |     - ${_typeName(
            packageName,
            p.typeInfo,
            docPackages
          )}
                 |     - ${printDefaultValue(p)}
                 |""".stripMargin
        )
      })
    })

    params.foreach(p => {
      // A set descriptionReplaceWith blanks parameter descriptions; otherwise the annotation's
      // parameter with the same name supplies one.
      val d = documentGeneratorOptions.descriptionReplaceWith.map(_ => "").orElse(
        annotation.flatMap(a =>
          a.parameters.find(param => param.name == p.name).map(d =>
            reformDescription(d.description).stripMargin.trim
          ))
      ).getOrElse("")
      writer.write(
        s"""|   * - ${p.name}
             |     - ${d}
             |     - ${_typeName(
          packageName,
          p.typeInfo,
          docPackages
        )}
             |     - ${printDefaultValue(p)}
             |""".stripMargin
      )
    })

    // Builds the result codes. With default status on a success response: Success, InvalidState,
    // then the annotated codes or Failure. A failure response drops Success. Without default
    // status: the annotated codes, then replyable errors with no enum name. distinctBy keeps the
    // first of each code, so annotated codes [Success, Busy] under defaults give Success,
    // InvalidState, Busy.
    if (isResponse) {
      val errors = (if (useDefaultResultStatus) {
        if (onError) {
          defaultErrors.drop(1)
            .++(annotation.map(_.errorCodes).getOrElse(commonError))
        } else {
          defaultErrors
            .++(annotation.map(_.errorCodes).getOrElse(commonError))
        }
      } else {
        annotation.map(_.errorCodes).getOrElse(List.empty).++(
          replyableErrors.map(err => {
            ErrorCodeInfo(errorCode = err)
          })
        )
      }).distinctBy(_.errorCode)

      // The result-status table is written only when the ProtocolResult option is set.
      if (!documentGeneratorOptions.noResult && errors.nonEmpty) {
        // A success response that has a separate failure response lists only the first code, which
        // under default status is Success; other responses list all codes.
        writer.write("""
             |
             |.. list-table:: Result Status
             |   :header-rows: 1
             |   :widths: 30 20 50
             |   :width: 100%
             |
             |   * - result status
             |     - value
             |     - description
             |""".stripMargin)
        (if (!hasError || onError) errors else errors.take(1)).foreach(
          info => {

            info.enumName match {
              // The code "_" with an enum name expands to one row per member of that enum, each
              // linking to its anchor. If the enum is not among enumDefs, no rows are written.
              case Some(enumClass) if info.errorCode == "_" => {
                val enumDef = enumDefs.find(t => t.typeName == enumClass)
                enumDef.foreach(enumDef =>
                  enumDef.enumElements.foreach(
                    e => {
                      writer.write(
                        s"""|   * - :ref:`${e.name} <${apiWrap(packageName, enumClass + "-" + e.name)}>`
                          |     - ${e.value}
                          |     - ${e.annotation.map(_.description).getOrElse("")}
                          |""".stripMargin
                      )
                    }
                  )
                )
              }
              case _ => {
                // The lookup uses apiBaseName while the link uses packageName. With package com_x,
                // base name Cam and code Busy with no enum, the link is
                // "com_x-CamApiResultStatus-Busy". A missing member shows value "Unknown".
                val enumElement = findEnumDescription(apiBaseName, info, enumDefs)
                val ref = info.enumName.map(en =>
                  apiWrap(packageName, en + "-" + info.errorCode)).getOrElse(
                  apiWrap(packageName, apiBaseName + "ApiResultStatus" + "-" + info.errorCode)
                )
                writer.write(
                  s"""|   * - :ref:`${info.errorCode} <$ref>`
                  |     - ${enumElement.map(_.value.toString).getOrElse("Unknown")}
                  |     - ${enumElement.flatMap(_.annotation.map(_.description))
                    .getOrElse("")}
                  |""".stripMargin
                )
              }
            }

          }
        )
      }
    }
  }

  /**
   * Returns the lines of a "callable state" table for a protocol, or nothing when the definitions
   * have no state enum. Listed states link to the state enum's member anchors, built the same way
   * as apiWrap. A protocol with no states gets a single ANY STATE row.
   */
  def generateProtocolCallableState(packageName: String, protocol: Protocol, stateEnum: Option[TypeInformation]): List[String] = {
    stateEnum.map(stEnum => {

    if (protocol.state.nonEmpty) {
      List(
      ".. list-table::",
      "   :header-rows: 1",
      "   :widths: 30 70",
      "   :width: 100%",
      "",
      "   * - callable state",
      "     - description",
      ""
      ) ++ protocol.state.flatMap(st => List(
        s"   * - :ref:`${st} <${packageName}-${stEnum.typeName}-${st}>`",
        s"     - ${stEnum.enumElements.find(_.name == st).map(_.annotation.map(_.description).getOrElse("")).getOrElse("")}",
        ""
      )) ++ List("") // 매 마지막에 빈 스트링이 붙어야 뒤에 내용과 분리됨.
    } else {
      List(
        ".. list-table::",
        "   :header-rows: 1",
        "   :widths: 100",
        "   :width: 100%",
        "",
        "   * - callable state",
        "",
        "   * - ANY STATE",
        ""
      )
    }

    }).getOrElse(List.empty)
  }

  /**
   * Writes the Protocol section. Protocols are grouped under category headings, each shown as a
   * "^"-underlined heading with an anchor, or struck through when disabled. Enabled ones follow
   * with their request, success response and failure response blocks, all produced by
   * _outputProtocol. An empty list writes nothing.
   */
  def _outputProtocols(
      writer: Writer,
      packageName: String,
      apiBaseName: String,
      protocols: List[Protocol],
      headers: Map[String, ProtocolHeader],
      plainProtocol: Boolean,
      enumDefs: Set[TypeInformation],
      stateEnum: Option[TypeInformation],
      docPackages: List[(String, String)]
  )(implicit
      documentGeneratorOptions: DocumentGeneratorOptions
  ): Unit = {
    if (protocols.isEmpty) return

    writer.write("""
        |--------
        |Protocol
        |--------
        |
        |""".stripMargin)

    // Holds the last category heading written, so a heading appears only when the category name
    // changes between consecutive protocols.
    var category: Option[String] = None
    val outputCallableState = documentGeneratorOptions.callableState

    // Uncategorised protocols come first and categorised ones follow in name order. sortWith is
    // stable, so protocols within one category keep their declared order.
    protocols.sortWith((a, b) => {
        (a.category, b.category) match {
          case (Some(aa), Some(bb)) => aa.name.compareTo(bb.name) < 0
          case (Some(aa), None) => false
          case (None, Some(aa)) => true
          case (None, None) => false
        }
      }).foreach(protocol => {
      // Uncategorised protocols are gathered under a "None Category" heading.
      val cat = protocol.category.getOrElse(Category("None Category", 0, line = 0, pos = 0))

      {
        if (category.isEmpty || !category.contains(cat.name)) {
          writer.write(
            s"""
               |${cat.name}
               |${"=" * cat.name.length}
               |${reformDescription(cat.annotation.map(_.description).getOrElse(""), "").stripMargin}
               |""".stripMargin)
          category = Some(cat.name)
        }
      }

      {
        // A disabled protocol gets no anchor. Its title is wrapped in the strike role, and the
        // underline grows by 10 to cover the 10 characters of ":strike:`" and the closing
        // backtick. Each non-blank description line is struck too, and the disable comment
        // follows.
        if (!protocol.disabled) {
          writer.write(
            s"""
               |.. _${apiWrap(packageName, protocol.name)}:
               |
               |${protocol.name}
               |${"^" * protocol.name.length}
               |
               |${reformDescription(
              documentGeneratorOptions.descriptionReplaceWith.orElse(protocol.annotation.map(_.description)).getOrElse(""), "").stripMargin}
               |
               |""".stripMargin)
        } else {
          writer.write(
            s"""
               |:strike:`${protocol.name}`
               |${"^" * (protocol.name.length + 10)}
               |
               |${reformDescription(
              documentGeneratorOptions.descriptionReplaceWith.map(_ => "").orElse(protocol.annotation.map(_.description)).getOrElse(""), "", s => if (s.trim.isEmpty) s else s":strike:`$s`").stripMargin}
               | ${protocol.disableComment.getOrElse("")}
               |
               |""".stripMargin)
        }
      }

      {
        // The callable-state table, when enabled, is written just before the request block. The
        // request uses the annotation's first request entry.
        if (!protocol.disabled && protocol.hasRequest) {
          if (outputCallableState) {
            writer.write(generateProtocolCallableState(packageName, protocol, stateEnum))
          }

          val hdr = protocol.cmdHeaderType.flatMap(headers.get)
          val anno = protocol.annotation.flatMap(_.requests.headOption)
          _outputProtocol(
            writer,
            packageName,
            apiBaseName,
            protocol.cmdId.toInt,
            "Request",
            hdr,
            protocol.cmdParams,
            anno,
            isResponse = false,
            plainProtocol,
            hasError = false,
            onError = false,
            protocol.errors,
            enumDefs,
            useDefaultResultStatus = true,
            docPackages
          )
        }
      }

      {
        if (!protocol.disabled && protocol.hasResponse) {
          // The title becomes "Response on success" only when a separate failure response exists.
          val t1 =
            "Response" + (if (protocol.hasResponse2) " on success" else "")
          val hdr = protocol.resHeaderType.flatMap(headers.get)

          // Default result codes are used only if the protocol annotation allows them and the
          // first response annotation, when present, does too. A protocol without an annotation
          // always uses them.
          val (resAnno, defaultResultStatus) = protocol.annotation match {
            case Some(anno) =>
              val resAnno = anno.responses.headOption
              (resAnno, anno.defaultResultStatus && resAnno.forall(_.defaultResultStatus))
            case None => (None, true)
          }

          _outputProtocol(
            writer,
            packageName,
            apiBaseName,
            protocol.cmdId.toInt,
            t1,
            hdr,
            protocol.resParams,
            resAnno,
            isResponse = true,
            plainProtocol,
            hasError = protocol.hasResponse2,
            onError = false,
            protocol.errors,
            enumDefs,
            useDefaultResultStatus = defaultResultStatus,
            docPackages
          )
        }
      }

      {
        // The failure response takes its annotation from the second response entry, if there is
        // one.
        if (!protocol.disabled && protocol.hasResponse2) {
          val t2 = "Response on failure"
          val hdr = protocol.resHeaderType2.flatMap(headers.get)
          val (resAnno, defaultResultStatus) = protocol.annotation match {
            case Some(anno) =>
              // Two response entries are needed for the failure response to get its own
              // annotation; with one or none it falls back to no annotation.
              val resAnno = if (anno.responses.nonEmpty) anno.responses.tail.headOption else None
              (resAnno, anno.defaultResultStatus && resAnno.forall(_.defaultResultStatus))
            case None => (None, true)
          }

          _outputProtocol(
            writer,
            packageName,
            apiBaseName,
            protocol.cmdId.toInt,
            t2,
            hdr,
            protocol.resParams2,
            resAnno,
            isResponse = true,
            plainProtocol,
            hasError = true,
            onError = true,
            protocol.errors,
            enumDefs,
            useDefaultResultStatus = defaultResultStatus,
            docPackages
          )
        }
      }
    })
  }

  /**
   * Writes the page title between two rows of asterisks as long as the name.
   */
  def _outputHeader(writer: Writer, apiBaseName: String, packageName: String): Unit = {
    writer.write(
      s"""
         |${"*" * packageName.length}
         |$packageName
         |${"*" * packageName.length}
         |
         |""".stripMargin)
  }

  /**
   * Writes one complete page for a definition. The strike role is declared first because disabled
   * protocols use it further down. Each section method is then called in a fixed order on the same
   * writer.
   */
  def generateDocument(
      writer: Writer,
      defs: ProtocolDefinitions,
      plainProtocol: Boolean,
      docPackages: List[(String, String)]
  )(implicit
      documentGeneratorOptions: DocumentGeneratorOptions
  ): Unit = {
    writer.write(
      """
        |.. role:: strike
        |
        |""".stripMargin)

    val apiBaseName = defs.apiBaseName.getOrElse("")
    // Dots become underscores, so every label starts like "com_x-", while the page title keeps the
    // dotted name.
    val packageName = defs.packageName.replace(".", "_")
    _outputHeader(writer, packageName, defs.packageName)
    _outputConstants(writer, packageName, defs.constants)
    _outoputEnumTypes(writer, packageName, defs.enumTypes)
    _outputBitFieldTypes(writer, packageName, defs.bitFieldTypes)
    _outputCustomTypes(writer, packageName, defs.customTypes, docPackages)
    _outputProtocols(
      writer,
      packageName,
      apiBaseName,
      defs.protocols,
      defs.protocolHeader,
      plainProtocol,
      defs.enumTypes,
      defs.stateEnumType,
      docPackages
    )
  }

  /**
   * Maps a source name to its page file: "Camera.cb" gives "Camera.rst", and any other name just
   * gets ".rst" appended.
   */
  private def _dstFileName(srcFileName: String): String = {
    if (srcFileName.endsWith(".cb"))
      s"${srcFileName.substring(0, srcFileName.length - 3)}.rst"
    else
      s"${srcFileName}.rst"
  }

  /**
   * Turns a page file name into a toctree entry: "Camera.rst" gives "Camera".
   */
  private def _fileName(srcFileName: String): String = {
    if (srcFileName.endsWith(".rst"))
      srcFileName.substring(0, srcFileName.length - 4)
    else srcFileName
  }

  /**
   * Writes conf.py for Sphinx. It never overwrites an existing one unless forceUpdate is set.
   * Language options with a value become extra lines; the extensions option is appended with +=
   * and the rest are plain assignments. Options without a value are skipped. The file refers to
   * _static/custom.css, which generateCSS supplies.
   */
  private def generateConfig(targetDir: File, docFiles: Set[File], apiBaseName: Option[String], sphinxOptions: DocumentGeneratorOptions, generatorOptions: GeneratorOptions): Unit = {
    val conf = new File(targetDir, "conf.py")

    if (conf.exists() && !generatorOptions.forceUpdate) {
      return
    }

    val writer = new FileWriter(conf.getAbsolutePath)
    val languageLines = sphinxOptions.languageOptions.flatMap(opt => {
      opt.value match {
        case None => None
        case Some(v) =>
          if (opt.name == DocumentGeneratorOptions.optExtensions) {
            Some(s"""extensions += ${v}""")
          } else {
            Some(s"""${opt.name} = ${v}""")
          }
      }
    }).mkString("\n")
    writer.write(
      s"""
         |# -*- coding: utf-8 -*-
         |extensions = []
         |templates_path = ['.templates']
         |source_suffix = '.rst'
         |master_doc = 'index'
         |project = u'${apiBaseName.getOrElse("")}'
         |copyright = u''
         |author = u'Generated by Codebook'
         |version = u'1.0'
         |release = u'1.0'
         |language = 'en'
         |exclude_patterns = ['.build', 'Thumbs.db', '.DS_Store']
         |pygments_style = 'sphinx'
         |todo_include_todos = False
         |html_theme = 'alabaster'
         |html_static_path = ['_static']
         |html_css_files = ['custom.css']
         |$languageLines
         |
         |""".stripMargin)
    writer.close()
  }


  /**
   * Writes the stylesheet that gives the strike role's class a line-through. The file is rewritten
   * on every run, unlike conf.py.
   */
  private def generateCSS(targetDir: File): Unit = {
    val dir = new File(targetDir, "_static")
    // mkdir just returns false when the directory already exists, so repeated runs carry on.
    dir.mkdir() // make static resource directory.
    val css = new File(dir, "custom.css")
    val writer = new FileWriter(css.getAbsolutePath)
    writer.write(
      s"""
        |.strike {
        |  text-decoration: line-through;
        |}
        |""".stripMargin)
    writer.close()
  }

  /**
   * Writes index.rst with a toctree of the generated pages followed by the state-chart pages. Both
   * come from Sets, so entry order follows Set iteration. With no apiBaseName the title is "API
   * documentation".
   */
  private def generateIndex(targetDir: File, docFiles: Set[File], apiBaseName: Option[String], stateTables: Set[File]): Unit = {
    val idx = new File(targetDir, "index.rst")
    val writer = new FileWriter(idx.getAbsolutePath)
    val title = apiBaseName.map(_ + " ").getOrElse("") + "API documentation"
    writer.write(
      s"""
         |$title
         |${"=" * title.length}
         |
         |Contents:
         |
         |.. toctree::
         |   :maxdepth: 4
         |
         |   ${docFiles.map(f => _fileName(f.getName)).mkString("\n\n   ")}
         |   ${stateTables.map(f => _fileName(f.getName)).mkString("\n\n   ")}
         |
         |Indices and tables
         |==================
         |
         |* :ref:`genindex`
         |* :ref:`modindex`
         |* :ref:`search`
         |""".stripMargin)
    writer.close()
  }

  /**
   * Wraps a CSV cell in double quotes.
   */
  private def str_wrap(str: String): String = {
    "\"" + str + "\""
  }

  /**
   * A protocol that lists no states may be called in any state and is marked in every column.
   * Otherwise only its listed states are marked, and the other cells stay empty.
   */
  private def checkForState(protocol: Protocol, state: String): String = {
    if (protocol.state.nonEmpty) {
      if (protocol.state.contains(state))
        str_wrap("✅") else ""
    } else {
      str_wrap("✅")
    }
  }

  /**
   * Same rule as checkForState, but without quotes, for rst table cells.
   */
  private def checkForStateDoc(protocol: Protocol, state: String): String = {
    if (protocol.state.nonEmpty) {
      if (protocol.state.contains(state))
        "✅" else ""
    } else {
      "✅"
    }
  }

  /**
   * Writes the CSV state chart for a definition, but only when its "sphinx" options include the
   * state-chart option and a state enum with at least one member exists. The header row holds two
   * empty cells and then the state names. Each row after it holds a category, a protocol and one
   * mark cell per state.
   */
  private def generateStateApiList(docDir: File, definitions: ProtocolDefinitions): Unit = {
    if (!definitions.languageSpecificOptions.get(languageName).exists(_.exists(l => l.name == DocumentGeneratorOptions.optStateChart))) {
      return
    }

    definitions.stateEnumType match {
      case Some(information) =>
        val enums = information.enumElements
        if (enums.nonEmpty) {
          // "com.x" becomes "com_x_state_api_table.csv".
          val table = new File(docDir, tableFileName(definitions.packageName) + ".csv")
          val writer = new FileWriter(table.getAbsolutePath)

          // Two empty cells sit above the category and protocol columns.
          writer.write(enums.map(e => str_wrap(e.name)).mkString("\"\", \"\", ", ",", "\n"))

          // Only enabled protocols that have a request are listed. They are grouped by category
          // name (empty when none) and the groups sorted by name. Only the first row of a group
          // shows the category; later rows leave it empty.
          definitions.protocols.filter(_.hasRequest).filter(!_.disabled).groupBy(_.category.map(_.name).getOrElse("")).toList.sortBy(_._1).foreach({ case (k, apis) =>
            if (apis.nonEmpty) {

              val api = apis.head
              writer.write(
                str_wrap(k) + ", " + str_wrap(apis.head.name) + ", " + enums.map(e => checkForState(api, e.name)).mkString("", ", ", "\n")
              )

              apis.tail.foreach(api =>
                writer.write(
                  str_wrap("") + ", " + str_wrap(api.name) + ", " + enums.map(e => checkForState(api, e.name)).mkString("", ", ", "\n")
                )
              )
            }
          })
          writer.close()

        }
      case _ =>
    }

  }

  /**
   * Writes a CSV chart for each definition that qualifies.
   */
  private def generateStateApiLists(docDir: File, definitions: List[ProtocolDefinitions]): Unit = {
    definitions.foreach(d => generateStateApiList(docDir, d))
  }

  /**
   * "com.x" gives "com_x_state_api_table"; both the csv and rst charts use this base name.
   */
  private def tableFileName(packageName: String): String = {
    packageName.replace(".", "_") + "_state_api_table"
  }

  private def tableName(packageName: String): String = {
    packageName + " Api-State chart"
  }

  /**
   * Builds the rst version of the state chart under the same conditions as the CSV one. It returns
   * the file so it can be listed in the index, or None when no chart applies. Column headings link
   * to the state enum's member anchors, and each protocol cell links to the protocol's anchor.
   */
  private def generateStateApiListDoc(
      docDir: File,
      definitions: ProtocolDefinitions
  ): Option[File] = {
    if (!definitions.languageSpecificOptions.get(languageName).exists(_.exists(l => l.name == DocumentGeneratorOptions.optStateChart))) {
      return None
    }

    definitions.stateEnumType match {
      case Some(information) =>
        val typeName = information.typeName
        val enums = information.enumElements
        if (enums.nonEmpty) {
          val table = new File(
            docDir,
            tableFileName(definitions.packageName) + ".rst"
          )
          val packageName = definitions.packageName.replace(".", "_")
          val writer = new FileWriter(table.getAbsolutePath)

          val apiBaseName = definitions.apiBaseName.getOrElse("")

          val name = tableName(definitions.packageName)
          // The asterisk rows match the title's length, e.g. 21 for "com.x Api-State chart".
          val l = name.length
          val sep = "*" * l

          ListWriter(writer).write(
            List(
              sep,
              name,
              sep,
              "",
              ".. list-table::",
              "   :header-rows: 1",
              "",
              ("" :: "" :: enums.map(e => s":ref:`${e.name} <$packageName-$typeName-${e.name}>`")).mkString(
                "   * - ",
                "\n     - ",
                "\n"
              )
            )
          )

          // Same grouping and filtering as the CSV chart, so both charts list the same protocols
          // in the same order.
          definitions.protocols.filter(_.hasRequest).filter(!_.disabled).groupBy(_.category.map(_.name).getOrElse("")).toList.sortBy(_._1).foreach({ case (k, apis) =>
            if (apis.nonEmpty) {

              val api = apis.head
              ListWriter(writer).write(
                List(
                  "   * - " + k,
                  s"     - :ref:`${apis.head.name} <${apiWrap(packageName, apis.head.name)}>`",
                  enums.map(e => checkForStateDoc(api, e.name)).mkString("     - ", "\n     - ", "\n")
                )
              )

              apis.tail.foreach(api =>
                ListWriter(writer).write(
                  List(
                    "   * - ",
                    s"     - :ref:`${api.name} <${apiWrap(packageName, api.name)}>`",
                    enums.map(e => checkForStateDoc(api, e.name)).mkString("     - ", "\n     - ", "\n")
                  )
                )
              )
            }
          })
          writer.close()
          Some(table)
        } else {
          None
        }
      case _ => None
    }

  }

  /**
   * Collects the rst charts that were actually written; definitions without a chart add nothing.
   */
  private def generateStateApiListDocs(docDir: File, definitions: List[ProtocolDefinitions]): Set[File] = {
    definitions.flatMap(d => generateStateApiListDoc(docDir, d)).toSet
  }

  /** Generate Sphinx document file(s)
    *
    * @param targetDir    target source directory.
    * @param definitions  protocol definitions.
    * @param referenceDefinitions
    *                     protocol definitions which is included as reference.
    * @param opts         generator options
    * @return generated file(s).
    */
  override def generateSource(
      targetDir: File,
      definitions: List[ProtocolDefinitions],
      referenceDefinitions: List[ProtocolDefinitions],
      documentBaseDir: Option[File],
      opts: GeneratorOptions
  ): Set[File] = {

    // Options from all definitions are merged into a single value, so every page is rendered with
    // the same settings.
    var options = DocumentGeneratorOptions()

    definitions.foreach(p => {
      options = options.merge(DocumentGeneratorOptions(p))
    })

    // Pairs each package name with its base name (empty when absent) and passes them down to the
    // type rendering.
    val docPackages = definitions.map(d => (d.packageName, d.apiBaseName.getOrElse("")))
    // Pages go to documentBaseDir when given, otherwise to targetDir.
    val docDir = documentBaseDir.getOrElse(targetDir)
    
    val r = definitions.map(p => {
      val dst = new File(
        docDir,
        _dstFileName(p.apiBaseName.getOrElse("Protocols"))
      )
      val of = new FileWriter(dst.getAbsolutePath)
      generateDocument(of, p, p.isPlainProtocol, docPackages)(options)
      of.close()

      dst
    }).toSet

    // Chart pages have to exist before the index is written, because the index lists them.
    val tbl = generateStateApiListDocs(docDir, definitions)
    generateIndex(docDir, r, None, tbl)

    // generate sphinx config.
    generateConfig(docDir, r, None, options, opts)
    // Written after conf.py so the stylesheet that conf.py refers to is present.
    generateCSS(docDir)
    generateStateApiLists(docDir, definitions)
    // Only the per-definition pages are returned; the index, config, stylesheet and charts are
    // not.
    r
  }
}
