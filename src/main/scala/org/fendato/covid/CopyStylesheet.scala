/*
 * Copies every sheet of an .xlsx workbook, row by row and cell by cell, into a new workbook and
 * writes it to a file, optionally turning line breaks in text cells into spaces. copy opens both
 * workbooks and hands off to copySheets, which walks sheets, then copySheet walks rows, copyRow
 * walks cells, and copyCell copies each value by its type. Any exception along the way ends the
 * chain and comes back from copy as a Failure.
 */
package org.fendato.covid

import java.io.{BufferedOutputStream, File, FileOutputStream}

import org.apache.poi.ss.usermodel.{CellType, FormulaError, Row}
import org.apache.poi.xssf.usermodel._

import scala.util.Try

object CopyStylesheet {
  def copy(inSheet: String,
           outSheet: String,
           replaceNL: Boolean): Try[Unit] = Try {
    val fromWorkbook: XSSFWorkbook = new XSSFWorkbook(new File(inSheet))
    val toWorkbook: XSSFWorkbook = new XSSFWorkbook()
    // The false append flag truncates any existing output file rather than adding to it.
    val bos = new BufferedOutputStream(new FileOutputStream(outSheet, false))

    copySheets(fromWorkbook, toWorkbook, replaceNL)

    // The workbook is serialised into the buffered stream first; closing bos afterwards flushes
    // the buffer to disk.
    toWorkbook.write(bos)

    fromWorkbook.close()
    toWorkbook.close()
    bos.close()
  }

  private def copySheets(fromWorkbook: XSSFWorkbook,
                         toWorkbook: XSSFWorkbook,
                         replaceNL: Boolean): Unit = {
    require (fromWorkbook != null, "fromWorkbook != null")
    require (toWorkbook != null, "toWorkbook != null")

    val sheets: Int = fromWorkbook.getNumberOfSheets
    for (iSheet <- 0 until sheets) {
      val fromSheet: XSSFSheet = Option(fromWorkbook.getSheetAt(iSheet)) match {
        case Some(sheet) => sheet
        case None => throw new Exception("Sheet read")
      }
      // Each target sheet keeps its source name, so names stay unique as they were in the source
      // workbook.
      val toSheet: XSSFSheet = Option(toWorkbook.createSheet(fromSheet.getSheetName)) match {
        case Some(sheet) => sheet
        case None => throw new Exception("Sheet creation")
      }

      copySheet(fromSheet, toSheet, replaceNL)
    }
  }

  private def copySheet(fromSheet: XSSFSheet,
                        toSheet: XSSFSheet,
                        replaceNL: Boolean): Unit = {
    require (fromSheet != null, "fromSheet != null")
    require (toSheet != null, "toSheet != null")

    val firstRow: Int = fromSheet.getFirstRowNum
    val lastRow: Int = fromSheet.getLastRowNum

    // Rows are visited by index over the inclusive range; a row index inside the range with no row
    // makes getRow return null, which throws and fails the whole copy.
    for (iRow <- firstRow to lastRow) {
      val fromRow: XSSFRow = Option(fromSheet.getRow(iRow)) match {
        case Some(row) => row
        case None => throw new Exception("Row read")
      }
      // Using the same index keeps each row at its original position in the target sheet.
      val toRow: XSSFRow = Option(toSheet.createRow(iRow)) match {
        case Some(row) => row
        case None => throw new Exception("Row creation")
      }

      copyRow(fromRow, toRow, replaceNL)
    }
  }

  private def copyRow(fromRow: XSSFRow,
                      toRow: XSSFRow,
                      replaceNL: Boolean): Unit = {
    require (fromRow != null, "fromRow != null")
    require (toRow != null, "toRow != null")

    val firstCell: Int = fromRow.getFirstCellNum
    val lastCell: Int = fromRow.getLastCellNum

    // getLastCellNum is one past the last cell, hence until; an empty row gives -1 for both
    // bounds, so the loop does nothing.
    for (iCell <- firstCell until lastCell) {
      // Gaps between cells come back as blank cells, so they are copied as blanks rather than
      // reaching the exception.
      val fromCell: XSSFCell = Option(fromRow.getCell(iCell, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) match {
        case Some(cell) => cell
        case None => throw new Exception(s"Cell read. Row=${fromRow.getRowNum} cell=$iCell")
      }
      val toCell: XSSFCell = Option(toRow.createCell(iCell)) match {
        case Some(cell) => cell
        case None => throw new Exception("Cell creation")
      }

      copyCell(fromCell, toCell, replaceNL)
    }
  }

  private def copyCell(fromCell: XSSFCell,
                       toCell: XSSFCell,
                       replaceNL: Boolean): Unit = {
    require (fromCell != null, "fromCell != null")
    require (toCell != null, "toCell != null")

    val celType: CellType = fromCell.getCellType
    // The type is set first so that each branch writes a value that matches the target cell's
    // type.
    toCell.setCellType(celType)

    celType match {
      case CellType.BLANK => toCell.setCellValue("")
      case CellType.BOOLEAN => toCell.setCellValue(fromCell.getBooleanCellValue)
      // The source error is read as a numeric code and mapped back to a FormulaError.
      case CellType.ERROR => toCell.setCellErrorValue(FormulaError.forInt(fromCell.getErrorCellValue))
      case CellType.FORMULA => toCell.setCellFormula(fromCell.getCellFormula)
      case CellType.NUMERIC => toCell.setCellValue(fromCell.getNumericCellValue)
      case CellType.STRING =>
        // The pattern matches two-character pairs before a lone \n, so "a\r\nb" becomes "a b"; a
        // lone \r is left as it is.
        val value = if (replaceNL) replaceNewLine(fromCell.getStringCellValue)
        else fromCell.getStringCellValue
        toCell.setCellValue(value)
      case CellType._NONE => toCell.setCellFormula(fromCell.getCellFormula)
    }
  }

  // Replaces line breaks with a single space
  private def replaceNewLine(in: String): String = in.replaceAll("\n\r|\r\n|\n", " ")
}
