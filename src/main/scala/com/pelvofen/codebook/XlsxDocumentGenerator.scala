/*
 * Builds an Excel workbook that documents protocol definitions, with one sheet per definition set,
 * and writes it to a single ApiDocument.xlsx. generateSource creates the workbook and calls
 * generateSheet once for each definition. generateSheet always writes the sheet's sections in this
 * order: index, constants, enum types, custom types, protocols. Every section writer shares one
 * RowFactory, whose row cursor only moves down, and one StyleSet, which creates each style once.
 * The index must come first, because it returns the row of every index cell, and each later
 * section goes back to that row to add an in-sheet hyperlink to its own title.
 */
package com.pelvofen.codebook

import java.io.{File, FileOutputStream}

import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.ss.usermodel.{BorderStyle, FillPatternType, HorizontalAlignment, IndexedColors}
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFCellStyle, XSSFFont, XSSFHyperlink, XSSFRow, XSSFSheet, XSSFWorkbook}

/**
 * A SourceGenerator whose output is a spreadsheet rather than source code; all workbook, sheet and
 * cursor state is created inside each generateSource call, so nothing carries over between calls.
 */
class XlsxDocumentGenerator() extends SourceGenerator {
  override def languageName: String = "xlsx"

  /**
   * Zero-based column where every table starts (column E), so titles written in columns 0 to 3 sit
   * indented to its left; tables use this column and the two after it.
   */
  private val TABLE_TOP_COLUMN = 4

  /**
   * Joins the two names with a hyphen, e.g. ("Foo", "Bar") gives "Foo-Bar".
   */
  private def apiWrap(apiBaseName: String, name: String): String = s"${apiBaseName}-${name}"

  /**
   * Renders a TypeInformation as display text for the "type" column, recursing into element types;
   * apiBaseName and docPackages are only passed along to the recursive calls.
   */
  private def _typeName(apiBaseName: String, typeInfo: TypeInformation, docPackages: List[(String, String)]): String = {
    typeInfo.typeName match {
      case "Boolean" | "Byte" | "Short" | "Int" | "Long" | "Float" | "Double" | "VLong" | "ByteString" =>
        typeInfo.typeName
      case "List" =>
        // List shows element and index types, plus a max only when count is non-zero, e.g. subType
        // Int, indexType Short, count 10 gives "Int list [Short](max = 10)".
        s"${_typeName(apiBaseName, typeInfo.subType, docPackages)} list [${_typeName(apiBaseName, typeInfo.indexType, docPackages)}]" +
          (if (typeInfo.count != 0) s"(max = ${typeInfo.count})" else "")
      case "Array" =>
        // A negative count marks a variable-length array with that magnitude as its upper bound,
        // e.g. count -3 gives "Int VArray [<=3]", while count 3 gives "Int Array [3]".
        if (typeInfo.count < 0) {
          s"${_typeName(apiBaseName, typeInfo.subType, docPackages)} VArray [<=${-typeInfo.count}]"
        } else {
          s"${_typeName(apiBaseName, typeInfo.subType, docPackages)} Array [${typeInfo.count}]"
        }
      case "String" =>
        // The count is appended directly, e.g. count 32 gives "String32".
        s"String${typeInfo.count}"
      case "Option" =>
        s"Option[${_typeName(apiBaseName, typeInfo.subType, docPackages)}]"
      case tn =>
        // Any other name, such as an enum or custom type, is returned padded with a space on each
        // side.
        s" ${tn} "
    }
  }

  /**
   * Formats a default value according to the declared type, appending the range's toString when
   * one is present, e.g. Long 5 with no range gives "5L" and Float 1.5 gives "1.5f"; an unknown
   * type name gives "".
   */
  @scala.annotation.tailrec
  private def defaultValueFor(typeInformation: TypeInformation, defaultValue: ParamDefaultValue): String = {
    // A null type ends the recursion with "", which covers a container that has no subType.
    if (typeInformation == null) ""
    else typeInformation.typeName match {
      case "Byte" => s"${defaultValue.byteValue}${defaultValue.byteRange.map(_.toString).getOrElse("")}"
      case "Short" => s"${defaultValue.shortValue}${defaultValue.shortRange.map(_.toString).getOrElse("")}"
      case "Int" => s"${defaultValue.intValue}${defaultValue.intRange.map(_.toString).getOrElse("")}"
      case "Long" => s"${defaultValue.longValue}L${defaultValue.longRange.map(_.toString).getOrElse("")}"
      case "Float" => s"${defaultValue.floatValue}f${defaultValue.floatRange.map(_.toString).getOrElse("")}"
      case "Double" => s"${defaultValue.doubleValue}${defaultValue.doubleRange.map(_.toString).getOrElse("")}"
      case "Boolean" => defaultValue.booleanValue.toString
      case "String" => "\"" + defaultValue.stringValue + "\""
      case "VLong" => s"${defaultValue.longValue}L${defaultValue.longRange.map(_.toString).getOrElse("")}"
      case "Option" | "List" | "Array" =>
        // Containers have no default of their own, so the element type decides how the same
        // default value is shown.
        defaultValueFor(typeInformation.subType, defaultValue)
      case _ =>
        ""
    }
  }

  /**
   * Gives "" when the param has no default.
   */
  private def printDefaultValue(param: Param): String =
    param.defaultValue.map(defaultValueFor(param.typeInfo, _)).getOrElse("")

  /**
   * Writes one cell of a row: apply reuses the cell if it exists, otherwise creates it, sets the
   * style, optionally auto-sizes the column, and then hands the cell to f to fill in.
   */
  private case class RowWrapper(row: XSSFRow, sheet: XSSFSheet) {
    def apply(column: Int, style: XSSFCellStyle, autoSizeColumn: Boolean = false)(f: XSSFCell => Unit): Unit = {
      // Reusing an existing cell matters for the index links: the later apply on an index row
      // keeps the name already written and only adds a hyperlink.
      var cell = row.getCell(column)
      if (cell == null) cell = row.createCell(column)
      cell.setCellStyle(style)
      // Sizing runs before f writes the value, so the width follows what the column already holds;
      // the same flag is also passed as POI's useMergedCells argument.
      if(autoSizeColumn) sheet.autoSizeColumn(column, autoSizeColumn)
      f(row.getCell(column))
    }
  }

  /**
   * Row cursor for one sheet, starting at zero-based row 0; rows are created in order, and skipped
   * rows are never created, so they stay blank.
   */
  private case class RowFactory(sheet: XSSFSheet) {
    private var row = 0;

    def currentRow: Int = row

    /**
     * Creates the row at the cursor and then advances it, so after this returns currentRow is one
     * past the row just made.
     */
    def nextRow: XSSFRow = {
      val r =
        sheet.createRow(row)
      row += 1
      r
    }

    /**
     * Runs f on a wrapper for the new row; f runs after the cursor has moved, which is why the
     * index code records currentRow - 1.
     */
    def nextRow[T](f: RowWrapper => T): T =
      f.apply(RowWrapper(nextRow, sheet))

    /**
     * Advances without creating rows, e.g. skip(2) leaves two empty rows between sections.
     */
    def skip(n: Int = 1): Unit = row += n

    /**
     * Wraps an existing row for going back to it later; POI's getRow returns null for a row that
     * was never created, so callers pass only rows made by nextRow, as the index rows are.
     */
    def rowAt(row: Int): RowWrapper = RowWrapper(sheet.getRow(row), sheet)
  }

  /**
   * Holds the fonts and cell styles for one workbook; the lazy vals make sure each is created once
   * per StyleSet, and generateSheet builds a new StyleSet for every sheet.
   */
  private case class StyleSet(workbook: XSSFWorkbook) {
    /**
     * Body text uses 18-point text in the same font face as both title fonts.
     */
    private def createNormalFont = {
      val font = workbook.createFont()
      font.setFontName("ＭＳ ゴシック")
      font.setFontHeight(18.0)
      font
    }

    private def createTitle1Font = {
      val font = workbook.createFont()
      font.setFontName("ＭＳ ゴシック")
      font.setFontHeight(36.0)
      font
    }

    private def createTitle2Font = {
      val font = workbook.createFont()
      font.setFontName("ＭＳ ゴシック")
      font.setFontHeight(24.0)
      font
    }

    /**
     * Each font is shared by every style that uses it, so it is created in the workbook only once.
     */
    lazy val normalFont: XSSFFont = createNormalFont
    lazy val title1Font: XSSFFont = createTitle1Font
    lazy val title2Font: XSSFFont = createTitle2Font

    private def createTitle1CellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(title1Font)
      style
    }

    private def createTitle2CellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(title2Font)
      style
    }

    private def createNormalCellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(normalFont)
      style
    }

    /**
     * Header cells: centered and filled pale blue with medium borders; the value styles below
     * differ only in a white fill, and in left alignment with wrapping for descriptions.
     */
    private def createTableHeaderCellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(normalFont)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
      style.setAlignment(HorizontalAlignment.CENTER)
      style.setFillForegroundColor(IndexedColors.PALE_BLUE.index)
      style.setBorderTop(BorderStyle.MEDIUM)
      style.setBorderBottom(BorderStyle.MEDIUM)
      style.setBorderRight(BorderStyle.MEDIUM)
      style.setBorderLeft(BorderStyle.MEDIUM)
      style
    }

    private def createTableValueCellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(normalFont)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
      style.setAlignment(HorizontalAlignment.CENTER)
      style.setFillForegroundColor(IndexedColors.WHITE.index)
      style.setBorderTop(BorderStyle.MEDIUM)
      style.setBorderBottom(BorderStyle.MEDIUM)
      style.setBorderRight(BorderStyle.MEDIUM)
      style.setBorderLeft(BorderStyle.MEDIUM)
      style
    }

    private def createTableDescValueCellStyle: XSSFCellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(normalFont)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
      style.setAlignment(HorizontalAlignment.LEFT)
      style.setFillForegroundColor(IndexedColors.WHITE.index)
      style.setBorderTop(BorderStyle.MEDIUM)
      style.setBorderBottom(BorderStyle.MEDIUM)
      style.setBorderRight(BorderStyle.MEDIUM)
      style.setBorderLeft(BorderStyle.MEDIUM)
      style.setWrapText(true)
      style
    }

    /**
     * Created on first use, so a sheet adds only the styles it actually writes.
     */
    lazy val title1Style: XSSFCellStyle = createTitle1CellStyle
    lazy val title2Style: XSSFCellStyle = createTitle2CellStyle
    lazy val normalStyle: XSSFCellStyle = createNormalCellStyle
    lazy val tableHeaderStyle: XSSFCellStyle = createTableHeaderCellStyle
    lazy val tableValueStyle: XSSFCellStyle = createTableValueCellStyle
    lazy val tableDescValueStyle: XSSFCellStyle = createTableDescValueCellStyle

    /**
     * Returns a new in-document hyperlink made by the workbook's creation helper.
     */
    def createLink(): XSSFHyperlink = workbook.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
  }

  /**
   * An index cell's name together with the zero-based sheet row holding it, used later to attach
   * that cell's hyperlink.
   */
  private case class IndexEntry(name: String, row: Int);

  /**
   * Writes the "Index" title and up to three groups (enums, custom types, protocols), each only
   * when non-empty; it returns the rows of their entries for the section writers to link.
   */
  private def _outputIndex(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      apiBaseName: String,
      enumTypes: Set[TypeInformation],
      customTypes: Map[String, CustomType],
      protocols: List[Protocol]
  ): (List[IndexEntry], List[IndexEntry], List[IndexEntry]) = {
    // Entries are prepended, so each list is in reverse write order; lookups use find by name, so
    // for a repeated protocol name the entry written last wins.
    var enums: List[IndexEntry] = List()
    var customTypeIndex: List[IndexEntry] = List()
    var protocolIndex: List[IndexEntry] = List()
    rowFactory.nextRow { row =>
      row.apply(0,styleSet.title1Style) { cell =>
        cell.setCellValue("Index")
      }
    }
    if (enumTypes.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(1,styleSet.title2Style) { cell =>
          cell.setCellValue("Enums")
        }
      }
      // Index rows follow the Set's and Map's iteration order, while the sections further down are
      // sorted by name.
      enumTypes.foreach { information =>
        rowFactory.nextRow { row =>
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
            cell.setCellValue(information.typeName)
            // The cursor has already passed this row, so currentRow - 1 is the row being written,
            // e.g. 5 for a cell on row 5.
            enums = IndexEntry(information.typeName, rowFactory.currentRow - 1) :: enums
          }
        }
      }
    }
    if (customTypes.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(1,styleSet.title2Style) { cell =>
          cell.setCellValue("Custom Types")
        }
      }
      // Lists every custom type key, external and dispatched types included, although only some of
      // them later get a section and a link.
      customTypes.keys.foreach { name =>
        rowFactory.nextRow { row =>
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
            cell.setCellValue(name)
            customTypeIndex = IndexEntry(name, rowFactory.currentRow - 1) :: customTypeIndex
          }
        }
      }
    }
    if (protocols.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(1,styleSet.title2Style) { cell =>
          cell.setCellValue("Protocols")
        }
      }
      protocols.foreach { protocol =>
        rowFactory.nextRow { row =>
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
            cell.setCellValue(protocol.name)
            protocolIndex = IndexEntry(protocol.name, rowFactory.currentRow - 1) :: protocolIndex
          }
        }
      }
    }
    (enums, customTypeIndex, protocolIndex)
  }

  /**
   * Writes a "Constants" title, a header row, one row per constant in the Map's value order, and
   * then a blank row; nothing is written when there are no constants.
   */
  def _outputConstants(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      apiBaseName: String,
      constants: Map[String, ConstantValue]
  ): Unit = {
    if (constants.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(0,styleSet.title1Style) { cell =>
          cell.setCellValue("Constants")
        }
      }
      rowFactory.nextRow { row =>
        // Auto-sizing is requested only on the header cells, once per table column.
        row.apply(TABLE_TOP_COLUMN,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("name") }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("value") }
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("description") }
      }
      constants.values.foreach { elem =>
        rowFactory.nextRow { row =>
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue(elem.name) }
          row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue(elem.value.stringValue) }
          // Description falls back to "" when the constant has no annotation.
          row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue(elem.annotation.map(_.description).getOrElse("")) }
        }
      }
      rowFactory.skip()
    }
  }

  /**
   * Writes a section for each local enum, sorted by type name, and links each one's index entry
   * back to the section title.
   */
  def _outoputEnumTypes(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      apiBaseName: String,
      enumTypes: Set[TypeInformation],
      enumIndex: List[IndexEntry]
  ): Unit = {
    // Keeps types with no customTypeRef and those whose ref is not external; external enums still
    // appear in the index but get no section or link.
    val localEnumTypes = enumTypes.filter(_.customTypeRef.forall(ct => !ct.isExternal))
    if (localEnumTypes.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(0,styleSet.title1Style) { cell => cell.setCellValue("Enum Types") }
      }
      localEnumTypes.toSeq.sortBy(_.typeName).foreach { information =>
        // Two blank rows separate each enum, and r is read only after that, so it is the row the
        // enum title lands on.
        rowFactory.skip(2)
        val r = rowFactory.currentRow
        rowFactory.nextRow { row =>
          row.apply(1,styleSet.title2Style) { cell => cell.setCellValue(information.typeName) }
        }
        rowFactory.skip()
        // The optional description goes in column 2, followed by two newlines.
        information.annotation.foreach { anno =>
          rowFactory.nextRow { row =>
            row.apply(2,styleSet.normalStyle) { cell => cell.setCellValue(reformDescription(anno.description, "").stripMargin + "\n\n") }
          }
        }
        rowFactory.skip()
        // Both branches write the same table and differ only in where the description column comes
        // from.
        information.annotation match {
          case Some(anno) =>
            rowFactory.nextRow{ row =>
              row.apply(TABLE_TOP_COLUMN,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("name") }
              row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("value") }
              row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("description") }
            }
            information.enumElements.foreach { e =>
              // Description precedence: a parameter of the annotation's first request with the
              // same name as the element, then the element's own annotation, then "", e.g. element
              // A with request parameter A described "on" shows "on".
              val d = anno.requests.headOption
                .flatMap(req => req.parameters.find(_.name == e.name).map(p => reformDescription(p.description).stripMargin.trim))
                .orElse(e.annotation.map(_.description))
                .getOrElse("")
              rowFactory.nextRow { row =>
                row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) {
                  cell => cell.setCellValue(e.name)
                }
                row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) {
                  cell => cell.setCellValue(e.value.toString)
                }
                row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) {
                  cell => cell.setCellValue(d)
                }
              }
            }
          case None =>
            rowFactory.nextRow { row =>
              row.apply(TABLE_TOP_COLUMN,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("name") }
              row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("value") }
              row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("description") }
            }
            information.enumElements.foreach { e =>
              rowFactory.nextRow { row =>
                row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) {
                  cell => cell.setCellValue(e.name)
                }
                row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) {
                  cell => cell.setCellValue(e.value.toString)
                }
                row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) {
                  cell => cell.setCellValue(e.annotation.map(_.description).getOrElse(""))
                }
              }
            }
        }
        // link the index entry to this section
        enumIndex.find(_.name == information.typeName).foreach { idx =>
          // The index row already holds the enum name; apply keeps it, reapplies the value style
          // and adds the link.
          val row = rowFactory.rowAt(idx.row)
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
            val link = cell.getSheet.getWorkbook.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
            // r was captured before the title row was created, so it is that row's 0-based POI
            // index; the cell reference counts rows from 1.
            link.setAddress(s"'${cell.getSheet.getSheetName}'!C${r + 1}")
            cell.setHyperlink(link)
          }
        }
      }
    }
  }

  /**
   * Writes one custom type section (title, description, and a field table) and then its dispatch
   * cases as sections of their own, each linking its index entry.
   */
  private def _outputCustomType(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      apiBaseName: String,
      customType: CustomType,
      docPackages: List[(String, String)],
      customTypeIndex: List[IndexEntry]
  ): Unit = {
    rowFactory.skip(2)
    // r is the row that receives this type's title, the target of its index link.
    val r = rowFactory.currentRow
    rowFactory.nextRow { row =>
      row.apply(1,styleSet.title2Style) { cell => cell.setCellValue(customType.name) }
    }
    rowFactory.skip()
    customType.annotation.foreach { anno =>
      rowFactory.nextRow { row =>
        row.apply(2,styleSet.normalStyle) { cell => cell.setCellValue(reformDescription(anno.description, "").stripMargin + "\n\n") }
      }
    }
    rowFactory.skip()
    // Dispatch types and types with no fields get no table, only a title, an optional description
    // and their cases.
    if (!customType.isDispatchType && customType.types.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(TABLE_TOP_COLUMN,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("name") }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("type") }
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("description") }
      }
      customType.annotation match {
        case Some(anno) =>
          customType.types.foreach { param =>
            val d =
              // A field's description comes from the first request's getParameterDescription, then
              // from the field's own annotation, then "".
              anno.requests.headOption.flatMap { req => req.getParameterDescription(param) }
                .orElse(param.annotation.map(_.description))
                .getOrElse("")
            rowFactory.nextRow { row =>
              row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue(param.name) }
              row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue(_typeName(apiBaseName, param.typeInfo, docPackages)) }
              row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue(d) }
            }
          }
        case None =>
          customType.types.foreach { param =>
            rowFactory.nextRow { row =>
              row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue(param.name) }
              row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue(_typeName(apiBaseName, param.typeInfo, docPackages)) }
              row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue(param.annotation.map(_.description).getOrElse("")) }
            }
          }
      }
    }
    // Each case in dispatchCases is rendered recursively after the parent's table, so cases follow
    // their parent on the sheet.
    customType.dispatchCases.foreach { cases =>
      cases.values.foreach {
        _outputCustomType(rowFactory, styleSet, apiBaseName, _, docPackages, customTypeIndex)
      }
    }
    // link the index entry to this section
    customTypeIndex.find(_.name == customType.name).foreach { idx =>
      // Linking happens after the recursion but still targets r, the parent title captured before
      // any case was written.
      val row = rowFactory.rowAt(idx.row)
      row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
        val link = cell.getSheet.getWorkbook.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
        link.setAddress(s"'${cell.getSheet.getSheetName}'!C${r + 1}")
        cell.setHyperlink(link)
      }
    }
  }

  /**
   * Writes the "Custom Types" title and then each local, non-dispatched type sorted by name;
   * dispatched types reach the sheet only through a parent's dispatchCases.
   */
  private def _outputCustomTypes(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      apiBaseName: String,
      customTypes: Map[String, CustomType],
      docPackages: List[(String, String)],
      customTypeIndex: List[IndexEntry]
  ): Unit = {
    // The title depends only on a local type existing, so it is written even when every local type
    // is a dispatched one.
    if (customTypes.values.exists(_.externalPackage.isEmpty)) {
      rowFactory.nextRow { row =>
        row.apply(0,styleSet.title1Style) { cell => cell.setCellValue("Custom Types") }
      }
      rowFactory.skip()
      customTypes.values.filter(ct => ct.externalPackage.isEmpty && !ct.isDispatchedType).toSeq.sortBy(_.name).foreach { ctype =>
        _outputCustomType(rowFactory, styleSet, apiBaseName, ctype, docPackages, customTypeIndex)
      }
      rowFactory.skip()
    }
  }

  def _outputProtocol(
      rowFactory: RowFactory,
      styleSet: StyleSet,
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
  ): Unit =  {
    // One message table: its title is in column 3, nested under the protocol name in column 2.
    rowFactory.nextRow { row =>
      row.apply(3,styleSet.title2Style) { cell => cell.setCellValue(title) }
    }
    rowFactory.skip()
    // The description and the blank row after it are written only when an annotation exists.
    annotation.foreach { anno =>
      rowFactory.nextRow { row =>
        row.apply(3,styleSet.normalStyle) { cell => cell.setCellValue(reformDescription(anno.description, "").stripMargin + "\n\n") }
      }
      rowFactory.skip()
    }
    rowFactory.nextRow { row =>
      row.apply(TABLE_TOP_COLUMN,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("name") }
      row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("type") }
      row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableHeaderStyle, true) { cell => cell.setCellValue("description") }
    }
    // Non-plain protocols list two implicit leading fields, timestamp and cmdId, before any
    // declared field.
    if (!plainProtocol) {
      rowFactory.nextRow { row =>
        row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue("timestamp") }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue("Long") }
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue("identifier") }
      }
      rowFactory.nextRow { row =>
        row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue("cmdId") }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue("Short") }
        // The cmdId row shows the command's number as its description.
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue(cmdId.toString) }
      }
    }
    // Response tables add a resultStatus row ahead of the header and body fields.
    if (isResponse) {
      rowFactory.nextRow { row =>
        row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue("resultStatus") }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue("Short") }
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell => cell.setCellValue("result status code(0=success)") }
      }
    }
    // Header fields come before the message's own params; their descriptions come from the header
    // type's annotation, matched by parameter name.
    hdr.foreach { hdr =>
      hdr.headerType.types.foreach { p =>
        rowFactory.nextRow { row =>
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue(p.name) }
          row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue(_typeName(packageName, p.typeInfo, docPackages)) }
          row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell =>
            cell.setCellValue(
              hdr.headerType.annotation.flatMap(_.parameters.find(_.name == p.name))
                .map {
                  d => reformDescription(d.description).stripMargin.trim
                }
                .getOrElse(""))
          }
        }
      }
    }
    // Body params are described from the request or response annotation passed in, matched by
    // name, or left "" when there is none.
    params.foreach { p =>
      rowFactory.nextRow { row =>
        row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell => cell.setCellValue(p.name) }
        row.apply(TABLE_TOP_COLUMN + 1,styleSet.tableValueStyle) { cell => cell.setCellValue(_typeName(packageName, p.typeInfo, docPackages)) }
        row.apply(TABLE_TOP_COLUMN + 2,styleSet.tableDescValueStyle) { cell =>
          cell.setCellValue(
            annotation.flatMap(_.parameters.find(_.name == p.name))
              .map {
                d => reformDescription(d.description).stripMargin.trim
              }
              .getOrElse(""))
        }
      }
    }
  }

  /**
   * Writes the "Protocol" title and then every protocol grouped by category, each with request and
   * response tables, and links each protocol's index entry to its section.
   */
  def _outputProtocols(
      rowFactory: RowFactory,
      styleSet: StyleSet,
      packageName: String,
      apiBaseName: String,
      protocols: List[Protocol],
      headers: Map[String, ProtocolHeader],
      plainProtocol: Boolean,
      enumDefs: Set[TypeInformation],
      stateEnum: Option[TypeInformation],
      docPackages: List[(String, String)],
      protocolIndex: List[IndexEntry]
  ): Unit = {
    if (protocols.nonEmpty) {
      rowFactory.nextRow { row =>
        row.apply(0,styleSet.title1Style) { cell => cell.setCellValue("Protocol") }
      }
      // Name of the last category heading written; a new heading is emitted only when the category
      // name changes.
      var category: Option[String] = None
      // Protocols without a category sort before all categorized ones, and the rest sort by
      // category name; sortWith is stable, so ties keep input order, e.g. categories B, none, A
      // give none, A, B.
      protocols.sortWith { (a, b) =>
        (a.category, b.category) match {
          case (Some(aa), Some(bb)) =>
            aa.name.compareTo(bb.name) < 0
          case (Some(_), None) => false
          case (None, Some(_)) => true
          case (None, None) => false
        }
      }.foreach { protocol =>
        // Uncategorized protocols are grouped under a made-up "None Category" heading with no
        // description.
        val cat = protocol.category.getOrElse(Category(name = "None Category", categoryId = 0, line = 0, pos = 0))
        if (!category.contains(cat.name)) {
          rowFactory.nextRow { row =>
            row.apply(1,styleSet.title2Style) { cell => cell.setCellValue(cat.name) }
          }
          rowFactory.skip()
          rowFactory.nextRow { row =>
            row.apply(2,styleSet.normalStyle) {
              cell => cell.setCellValue(reformDescription(cat.annotation.map(_.description).getOrElse(""),"").stripMargin)
            }
          }
          category = Some(cat.name)
          rowFactory.skip()
        }
        // r is where the protocol title goes; a disabled protocol writes nothing but the two blank
        // rows below, and its link still points at r.
        val r = rowFactory.currentRow
        if (!protocol.disabled) {
          rowFactory.nextRow { row =>
            row.apply(2,styleSet.title2Style) { cell => cell.setCellValue(protocol.name) }
          }
          rowFactory.skip()
          rowFactory.nextRow { row =>
            row.apply(3,styleSet.normalStyle) {
              cell => cell.setCellValue(reformDescription(protocol.annotation.map(_.description).getOrElse(""),"").stripMargin)
            }
          }
          category = Some(cat.name)
          rowFactory.skip()
        }

        if (!protocol.disabled && protocol.hasRequest) {
          // The header type is looked up by name in the headers map; a name that is not in the map
          // gives no header rows.
          val hdr = protocol.cmdHeaderType.flatMap(name => headers.get(name))
          val anno = protocol.annotation.flatMap(_.requests.headOption)
          _outputProtocol(rowFactory, styleSet, packageName, apiBaseName, protocol.cmdId.toInt,
            "Request", hdr, protocol.cmdParams, anno,
            isResponse = false, plainProtocol,
            hasError = false, onError = false, protocol.errors, enumDefs,
            useDefaultResultStatus = true, docPackages)
        }
        if (!protocol.disabled && protocol.hasResponse) {
          // The title gains " on success" only when a failure response also exists.
          val t1 = "Response" + (if (protocol.hasResponse2) " on success" else "")
          val hdr = protocol.resHeaderType.flatMap(name => headers.get(name))
          // The result-status flag is the protocol annotation's flag ANDed with the first response
          // annotation's flag, e.g. true & false gives false; with no response annotation, or no
          // annotation at all, the first operand or true is used.
          val (anno, defaultResultStatus) = protocol.annotation match {
            case Some(anno) =>
              val resAnno = anno.responses.headOption
              (resAnno, anno.defaultResultStatus & resAnno.forall(_.defaultResultStatus))
            case None =>
              (None, true)
          }
          _outputProtocol(rowFactory, styleSet, packageName, apiBaseName, protocol.cmdId.toInt, t1,
            hdr, protocol.resParams,
            anno, isResponse = true, plainProtocol,
            hasError = protocol.hasResponse2, onError = false, protocol.errors, enumDefs, defaultResultStatus,
            docPackages
          )
        }
        if (!protocol.disabled && protocol.hasResponse2) {
          val t2 = "Response on failure"
          val hdr = protocol.resHeaderType2.flatMap(name => headers.get(name))
          val (anno, defaultResultStatus) = protocol.annotation match {
            case Some(anno) =>
              // The failure response uses the second responses entry; the nonEmpty guard is needed
              // because tail on an empty list throws.
              val resAnno = if (anno.responses.nonEmpty) anno.responses.tail.headOption else None
              (resAnno, anno.defaultResultStatus & resAnno.forall(_.defaultResultStatus))
            case None =>
              (None, true)
          }
          _outputProtocol(rowFactory, styleSet, packageName, apiBaseName, protocol.cmdId.toInt, t2,
            hdr, protocol.resParams2, anno,
            isResponse = true, plainProtocol,
            hasError = true, onError = true,
            protocol.errors, enumDefs, defaultResultStatus, docPackages
          )
        }
        // Two blank rows end each protocol, whether or not it was disabled.
        rowFactory.skip(2)
        // link the index entry to this section
        protocolIndex.find(_.name == protocol.name).foreach { idx =>
          // Same linking as in the other sections: the index cell for this protocol name gets a
          // link to row r + 1 in column C.
          val row = rowFactory.rowAt(idx.row)
          row.apply(TABLE_TOP_COLUMN,styleSet.tableValueStyle) { cell =>
            val link = cell.getSheet.getWorkbook.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
            link.setAddress(s"'${cell.getSheet.getSheetName}'!C${r + 1}")
            cell.setHyperlink(link)
          }
        }
      }
    }
  }

  private def generateSheet(workbook: XSSFWorkbook, defs: ProtocolDefinitions, plainProtocol: Boolean, docPackages: List[(String, String)]): Unit = {
    // Sheet name is apiBaseName followed by "Protocol". POI's createSheet rejects a duplicate, so a
    // name already taken gets the sheet's position appended.
    val sheetName = defs.apiBaseName.getOrElse("") + "Protocol"
    // E.g. two definitions without an apiBaseName: the first sheet is "Protocol", and the second,
    // created while one sheet exists, becomes "Protocol2".
    val sheet =  workbook.createSheet(if (workbook.getSheet(sheetName) == null) sheetName else sheetName + (workbook.getNumberOfSheets + 1))
    val rowFactory = RowFactory(sheet)
    // A new StyleSet per sheet adds a fresh set of fonts and styles to the workbook for each
    // sheet.
    val styleSet = StyleSet(workbook)
    val apiBaseName = defs.apiBaseName.getOrElse("")
    // Dots become underscores, e.g. "a.b" gives "a_b"; this value is passed as the apiBaseName
    // argument to the constants, enum and custom type writers.
    val packageName = defs.packageName.replace(".","_")
    // The index must be written first: the entry rows it returns are what the later sections link.
    val (enums, ctps, prts) = _outputIndex(rowFactory, styleSet, apiBaseName, defs.enumTypes, defs.customTypes, defs.protocols)
    _outputConstants(rowFactory, styleSet, packageName, defs.constants)
    _outoputEnumTypes(rowFactory, styleSet, packageName, defs.enumTypes, enums)
    _outputCustomTypes(rowFactory, styleSet, packageName, defs.customTypes, docPackages, ctps)
    _outputProtocols(rowFactory, styleSet, packageName, apiBaseName, defs.protocols, defs.protocolHeader, plainProtocol, defs.enumTypes, defs.stateEnumType, docPackages, prts)
  }

  override def generateSource(
                               targetDir: File,
                               definitions: List[ProtocolDefinitions],
                               referenceDefinitions: List[ProtocolDefinitions],
                               documentBaseDir: Option[File],
                               opts: GeneratorOptions
                             ): Set[File] = {
    // One workbook holds a sheet for every definition.
    val workbook: XSSFWorkbook = new XSSFWorkbook();
    // Pairs each definition's package name with its apiBaseName ("" if absent), and the same list
    // is given to every sheet.
    val docPackages = definitions.map(d => (d.packageName, d.apiBaseName.getOrElse("")))
    definitions.foreach { definition =>
      generateSheet(workbook, definition, definition.isPlainProtocol, docPackages)
    }
    // The file goes to documentBaseDir when given, otherwise to targetDir, and is always named
    // ApiDocument.xlsx.
    val docDir = documentBaseDir.getOrElse(targetDir)
    val dst = new File(docDir, "ApiDocument.xlsx")
    val os = new FileOutputStream(dst)
    // The finally block closes the stream even when write throws.
    try {
      workbook.write(os)
    } finally {
      os.close()
    }
    // Returns only the one spreadsheet file, whatever the number of definitions.
    Set(dst)
  }
}
