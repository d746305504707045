/*
 * Converts a MySQL dump into a CSV file. The App body parses "-name=value" arguments, checks that
 * the three required ones are present and calls transform. transform streams the dump line by line
 * and keeps only the INSERT lines for the PREDICATION table. It splits each such line into value
 * tuples and passes each one to processTuple. processTuple parses the tuple with the dump's
 * quoting rules and writes the chosen column positions as one CSV row, and the Try result is
 * reported on standard output.
 */
package org.fendato.covid

import org.apache.commons.csv.{CSVFormat, CSVPrinter, CSVRecord}
import java.io.{StringReader, Writer}
import java.nio.charset.Charset
import java.nio.file.{Files, Paths, StandardOpenOption}
import scala.io.Source
import scala.jdk.CollectionConverters.IterableHasAsScala
import scala.util.{Failure, Success, Try}

object Sql2Csv extends App {
  private def usage(): Unit = {
    System.err.println("Given a dump mysql file, extract the desired fields and export them into a csv file")
    System.err.println("Usage: Sql2Csv <options>")
    System.err.println("<options>:")
    System.err.println("\t-inDump=<path>        input mysql dump file")
    System.err.println("\t-outCsv=<path>        output csv file")
    System.err.println("\t-fields=<5,6,2,9>     fields and their positions in the pipe file")
    System.err.println("\t[-colSeparator=<str>] csv column separator. Default is: ,")
    System.err.println("\t[-encoding=<charset>] input mysql dump file character encoding. Default is utf-8")
    System.exit(1)
  }

  def transform(inDump: String,
                outCsv: String,
                fields: String,
                colSeparator: Char,
                encoding: String): Try[Unit] = Try {
    val writer: Writer = Files.newBufferedWriter(Paths.get(outCsv),
                                                 Charset.forName("utf-8"),
                                                 StandardOpenOption.CREATE,
                                                 StandardOpenOption.TRUNCATE_EXISTING,
                                                 StandardOpenOption.WRITE)
    // Output values are trimmed when printed, and the delimiter is the single character passed in.
    val format: CSVFormat = CSVFormat.Builder.create().setDelimiter(colSeparator).setTrim(true).build()
    // The dump's own tuple format: comma-separated, strings in single quotes with backslash escapes
    val dumpFormat: CSVFormat = CSVFormat.Builder.create().setQuote('\'').setEscape('\\').build()
    val printer: CSVPrinter = new CSVPrinter(writer, format)
    val src = Source.fromFile(inDump, encoding)
    val lines: Iterator[String] = src.getLines()
    // Positions are zero-based columns of a tuple, written in the given order, so "5,6,2,9" puts
    // column 5 first. A non-numeric entry throws, and the Try turns that into a Failure.
    val flds: Array[Int] = fields.trim.split(",").map(_.toInt)
    var total = 0
    lines.foreach {line =>
      // The prefix is 34 characters including the opening parenthesis, which matches the substring
      // start below.
      if (line.startsWith("INSERT INTO `PREDICATION` VALUES (")) {
        // strip the statement prefix and the trailing ");" then split the value tuples
        val line2 = line.substring(34, line.size - 2)
        // Splitting on "),(" yields bare tuples, e.g. "1,'a'),(2,'b'" gives "1,'a'" and "2,'b'".
        line2.split("\\),\\(").foreach(x => {
          processTuple(x, dumpFormat, printer, flds)
          // The check runs before the increment, so "+++0" prints for the first tuple, then every
          // millionth.
          if (total % 1000000 == 0) println(s"+++$total")
          total += 1
        })
      }
    }

    printer.close()
    writer.close()
    src.close()
  }

  private def processTuple(tuple: String,
                           format: CSVFormat,
                           printer: CSVPrinter,
                           fields: Array[Int]): Unit = {
    // The tuple is parsed in the dump's format; only the first record is kept, and an empty tuple
    // writes no row.
    val record: Option[CSVRecord] = format.parse(new StringReader(tuple)).asScala.headOption
    val seq: Seq[String] = record match  {
      case Some(rec) => fields.foldLeft[Seq[String]](Seq[String]())((seq, fld) => {
        // An index beyond the tuple's columns makes get throw, which ends the whole transform as a
        // Failure.
        val recFld: String = rec.get(fld)
        // Strips single quotes still wrapping a value, e.g. "'abc'" becomes "abc", but keeps them
        // when the value contains the separator.
        val recFld1 = if ((recFld.length > 1) && (recFld.head == '\'') && (recFld.last == '\'') &&
                          (!recFld.contains(colSeparator)))
                        recFld.substring(1, recFld.size - 1)
                      else recFld
        seq :+ recFld1
      })
      case None => Seq[String]()
    }
    if (seq.nonEmpty) {
      printer.printRecord(seq: _*)
    }
  }

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The limit of 2 keeps any later "=" inside the value.
      val split = par.split(" *= *", 2)
      split.size match {
        // A bare flag loses two leading characters ("--x" gives "x") and gets an empty value. A
        // valued option loses one ("-inDump=a" gives "inDump").
        case 1 => map + (split(0).substring(2) -> "")
        case 2 => map + (split(0).substring(1) -> split(1))
        case _ => usage(); map
      }
  }

  // usage exits with status 1, so transform never runs without all three.
  if (!Set("inDump", "outCsv", "fields").forall(parameters.contains)) usage()

  val colSeparator: String = parameters.getOrElse("colSeparator", ",")
  val encoding: String = parameters.getOrElse("encoding", "utf-8")

  transform(parameters("inDump"), parameters("outCsv"), parameters("fields"),
            colSeparator.headOption.getOrElse(','), encoding) match {
    case Success(_) => println("Conversion is completed!")
    case Failure(exception) => println(s"Ops, something has happened: ${exception.getMessage}")
  }
}
