/*
 * Checks two spreadsheet tools against workbooks the test writes itself into a fresh temporary
 * directory: CopyStylesheet copying a sheet with its line breaks replaced, and ImportExcelTest
 * printing the column count, the header and the rows. Each tool reads its input back from disk, so
 * the workbook helper has to write and close the file before the tool runs.
 */
package org.fendato.covid

import java.io.{ByteArrayOutputStream, File, FileOutputStream}
import java.nio.file.Files

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test

class ExcelJobsTest {
  /**
   * Each test instance gets its own temporary directory, so fixed names such as out.xlsx never
   * clash between tests.
   */
  private val dir: File = Files.createTempDirectory("covid").toFile

  /**
   * Writes the rows into a one-sheet workbook under dir and returns its path. Only String and Int
   * cells are matched, so any other value type throws a MatchError. An Int is stored as a double,
   * which makes it a numeric cell.
   */
  private def workbook(name: String, sheet: String, rows: Seq[Seq[Any]]): String = {
    val workbook = new XSSFWorkbook()
    val xsheet = workbook.createSheet(sheet)
    rows.zipWithIndex.foreach { case (cells, iRow) =>
      val row = xsheet.createRow(iRow)
      cells.zipWithIndex.foreach {
        case (value: String, iCell) => row.createCell(iCell).setCellValue(value)
        case (value: Int, iCell) => row.createCell(iCell).setCellValue(value.toDouble)
      }
    }
    val file = new File(dir, name)
    val out = new FileOutputStream(file)
    workbook.write(out)
    out.close()
    workbook.close()
    file.getPath
  }

  @Test def copyStylesheetReplacesLineBreaks(): Unit = {
    // Covers all three break forms, \n, \r\n and \n\r; each is expected to become a single space.
    val in = workbook("in.xlsx", "Data", Seq(Seq("a\nb", "c\r\nd", "e\n\rf", 7)))
    assertTrue(CopyStylesheet.copy(in, s"$dir/out.xlsx", replaceNL = true).isSuccess)

    val copy = new XSSFWorkbook(new File(dir, "out.xlsx"))
    val row = copy.getSheet("Data").getRow(0)
    assertEquals(Seq("a b", "c d", "e f"), (0 to 2).map(row.getCell(_).getStringCellValue))
    // The numeric cell must come through as the number 7.0, not as text.
    assertEquals(7.0, row.getCell(3).getNumericCellValue, 0.0)
    copy.close()
    // A missing input file is expected to come back as a Failure rather than as a thrown
    // exception.
    assertTrue(CopyStylesheet.copy(s"$dir/none.xlsx", s"$dir/out2.xlsx", replaceNL = false).isFailure)
  }

  @Test def importExcelTestPrintsHeaderAndRows(): Unit = {
    val in = workbook("import.xlsx", "Data", Seq(Seq("Name", "Count"), Seq("x", 1), Seq("y", 2)))
    def run(args: String*): String = {
      val out = new ByteArrayOutputStream()
      // Console.withOut captures whatever main prints, so the assertions can search it as text.
      Console.withOut(out)(ImportExcelTest.main(args.toArray))
      out.toString
    }

    val found = run(s"-excel=$in", "-sheet=Data", "-separator=;")
    assertTrue(found.contains("Number of columns:2\n"))
    assertTrue(found.contains("Header: Name;Count\n"))
    assertTrue(found.contains("\nx;1\n") && found.contains("\ny;2\n"))

    // For an absent sheet ImportExcel has no header, and the tool is expected to print -1 columns
    // and an empty header.
    val missing = run(s"-excel=$in", "-sheet=Other")
    assertTrue(missing.contains("Number of columns:-1\n"))
    assertTrue(missing.contains("Header: \n"))
    assertFalse(missing.contains("x|1"))
  }
}
