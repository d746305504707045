package org.fendato.covid

import java.io.File

import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.jdk.CollectionConverters._

/**
 * Reads a sheet of an .xlsx workbook: its first row is the header, the rows after it the row list,
 * each cell as the text it shows. A sheet that isn't in the workbook has no header and no rows.
 */
class ImportExcel(excel: String,
                  sheetName: String) {
  private val rows: Seq[Seq[String]] = {
    val workbook: XSSFWorkbook = new XSSFWorkbook(new File(excel))
    val formatter = new DataFormatter()
    val rows = Option(workbook.getSheet(sheetName)).toSeq.flatMap(_.asScala).map(row =>
      (0 until row.getLastCellNum.toInt).map(iCell => formatter.formatCellValue(row.getCell(iCell))))

    workbook.close()
    rows
  }

  def getNumberOfColumns: Option[Int] = getHeader.map(_.size)

  def getHeader: Option[Seq[String]] = rows.headOption

  def getRowList: Seq[Seq[String]] = rows.drop(1)
}
