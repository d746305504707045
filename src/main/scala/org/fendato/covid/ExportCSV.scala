/*
 * Writes rows to a CSV file, with an optional header and a chosen separator.
 */
package org.fendato.covid

import java.io.File

import kantan.csv.ops._
import kantan.csv.{CsvWriter, rfc}

import scala.util.Try

class ExportCSV(csvFile: String,
                header: Option[Seq[String]] = None,
                cellSeparator: Char = ',') {
  val headerSize: Option[Int] = header.map(_.size)
  val file = new File(csvFile)
  val config = header match {
    case Some(hdr) => rfc.withHeader(hdr:_*).withCellSeparator(cellSeparator)
    case None => rfc.withCellSeparator(cellSeparator)
  }
  val writer: CsvWriter[Seq[String]] = file.asCsvWriter[Seq[String]](config)

  def writeLine(line: Seq[String]): Try[Unit] = {
    Try {
      // With a header, every row must have exactly as many fields as the header, or it fails.
      require (headerSize.isEmpty || (headerSize.get == line.size))
      writer.write(line)
    }
  }

  /**
   * Close once all rows are written.
   */
  def close(): Try[Unit] = Try(writer.close())
}
