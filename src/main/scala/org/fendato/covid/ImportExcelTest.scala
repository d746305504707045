/*
 * Command-line tool that prints an Excel sheet's column count, header and rows to stdout, joining
 * cells with a chosen separator. Arguments are parsed into a map from -name=value pairs. importE
 * opens the file through ImportExcel, using "Sheet1" and '|' when -sheet or -separator is absent,
 * and prints each row followed by a divider line. Running with no arguments or without -excel
 * prints usage and exits with status 1.
 */
package org.fendato.covid

object ImportExcelTest extends App {
  private def usage(): Unit = {
    System.err.println("usage: ImportExcelTest <options>")
    System.err.println("Options:")
    System.err.println("\t-excel=<fileName>")
    System.err.println("\t[-sheet=<sheetName]")
    System.err.println("\t[-separator=<char>]")

    System.exit(1)
  }

  def importE(excel: String,
              sheet: Option[String],
              separator: Option[Char]): Unit = {
    val impE = new ImportExcel(excel, sheet.getOrElse("Sheet1"))
    val sep: String = separator.getOrElse('|').toString

    // A missing column count prints -1, and a missing header prints nothing after "Header: ".
    println(s"\nNumber of columns:${impE.getNumberOfColumns.getOrElse(-1)}")
    println(s"\nHeader: ${impE.getHeader.getOrElse(List()).mkString(sep)}")
    println("\n")
    println("======================================================")

    impE.getRowList.foreach(seq => {
      println(seq.mkString(sep))
      println("__________________________________________________")
    })
  }

  //============================================================================

  if (args.length < 1) usage()

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The key loses its leading '-' and the limit of 2 keeps any later '=' in the value.
      val split = par.split(" *= *", 2)
      split.size match {
        case 1 => map + ((split(0).substring(2), ""))
        case 2 => map + ((split(0).substring(1), split(1)))
        case _ => usage(); map
      }
  }
  if (!parameters.contains("excel")) usage()

  val excel: String = parameters("excel")
  val sheet: Option[String] = parameters.get("sheet")
  /**
   * Only the first character is kept, so "-separator=;;" joins cells with ';'.
   */
  val separator: Option[Char] = parameters.get("separator").map(_.head)

  importE(excel, sheet, separator)
}
