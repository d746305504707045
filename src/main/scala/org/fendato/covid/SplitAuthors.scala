/*
 * Command-line tool that rewrites one column of a delimited text file so the names listed in it
 * are joined by a new separator string. Arguments become a key/value map when the object starts,
 * the required keys are checked, and replace then streams the input lines through replaceLine into
 * one shared writer. replaceLine parses each line as a CSV record and calls getAuthors on the
 * chosen field. getAuthors falls back to separateByComma, which guesses from the comma count
 * whether commas split names or sit inside them. Input and output use the same encoding.
 */
package org.fendato.covid

import org.apache.commons.csv.{CSVFormat, CSVPrinter}

import java.io.{BufferedWriter, File, StringReader}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}
import java.util.regex.Pattern
import scala.io.Source
import scala.jdk.CollectionConverters._

object SplitAuthors extends App {
  private def usage(): Unit = {
    System.err.println("Replace a field separator symbol that separates the authors occurrences " +
                       "in a pipe file field by another string (symbol)")
    System.err.println("Usage: SplitAuthors <options>")
    System.err.println("<options>:")

    System.err.println("\t-inPipe=<path>        input pipe file path")
    System.err.println("\t-outDir=<path>        output pipe file directory")
    System.err.println("\t-pipePos=<pos>        field position in the pipe file to be replaced (start with 0)")
    System.err.println("\t[-colSeparator=<str>] csv column separator. Default is: |")
    System.err.println("\t[-inSeparator=<str>]  input field symbol separator. Default is: ,")
    System.err.println("\t[-outSeparator=<str>] string used to replace the comma that separates the authors occurrences. Default is: //@//")
    System.err.println("\t[-encoding=<charset>] input and output pipe file character encoding. Default is utf-8")

    // Exits with status 1, so any call to usage ends the program, including from inside argument
    // parsing.
    System.exit(1)
  }

  def replace(inPipe: String,
              colSeparator: String,
              inSeparator: String,
              outDir: String,
              pipePos: Int,
              outSeparator: String,
              encoding: String): Unit = {
    // A negative position fails with IllegalArgumentException before any file is opened.
    require (pipePos >= 0)

    val inFile: File = new File(inPipe)
    val src = Source.fromFile(inFile, encoding)
    // The zero-based index only appears in the skip message.
    val lines = src.getLines().zipWithIndex

    // Output goes to outDir under the input's name plus "_2"; CREATE with TRUNCATE_EXISTING
    // overwrites an earlier result.
    val writer: BufferedWriter = Files.newBufferedWriter(new File(outDir, inFile.getName + "_2").toPath,
                                         Charset.forName(encoding),
                                         StandardOpenOption.CREATE,
                                         StandardOpenOption.TRUNCATE_EXISTING,
                                         StandardOpenOption.WRITE)
    lines.foreach(line => replaceLine(line, colSeparator, inSeparator, outSeparator, pipePos, writer))
    writer.close()
    src.close()
  }

  private def replaceLine(line: (String, Int),
                  colSeparator: String,
                  inSeparator: String,
                  outSeparator: String,
                  pipePos: Int,
                  writer: BufferedWriter): Unit = {
    // Only the first character of colSeparator is the delimiter, and '|' if it is empty. Each line
    // is parsed alone and only its first record is used; a line with no record writes nothing.
    CSVFormat.Builder.create().setDelimiter(colSeparator.headOption.getOrElse('|'))
                .setTrim(true).build().parse(new StringReader(line._1)).asScala.headOption match {   // csv parser
      case Some(record) =>
        val split: Array[String] = record.asScala.toArray
        val size: Int = split.length

        if (pipePos < size) {
          // The printer wraps the shared writer, so every record lands in the same output file,
          // ended by the format's record separator.
          val printer: CSVPrinter = new CSVPrinter(writer, CSVFormat.Builder.create()
            .setDelimiter(colSeparator.headOption.getOrElse('|')).setTrim(true).build())

          val field: String = split(pipePos).trim
          val authors: Seq[String] = getAuthors(field, inSeparator, outSeparator)
          val replacement: String = authors.mkString(outSeparator)

          // An empty field gives no authors, so the original value is kept.
          if (replacement.nonEmpty) {
            split(pipePos) = replacement
          }
          printer.printRecord(split: _*)
        } else {
          // A skipped line is reported on stdout and left out of the output.
          println(s"--- Skipping line [$line]. pipePos[$pipePos] > split size[$size]")
        }
      case None => ;
    }
  }

  def getAuthors(field: String,
                 inSeparator: String,
                 outSeparator: String): Seq[String] = {
    if (field.isEmpty) Seq.empty[String]
    else {
      // A field already holding outSeparator is split on it literally, so a rerun rejoins it
      // unchanged.
      if (field.contains(outSeparator)) field.split(Pattern.quote(outSeparator)).toSeq
      else {
        // Only the first non-blank character of inSeparator counts; blank means comma.
        inSeparator.trim.headOption.getOrElse(',') match {
          case ',' => separateByComma(field) // separate by comma using a more elaborated technic
          case c =>
            // With ';', "Smith J; Doe A" gives Seq("Smith J", "Doe A").
            if (field.contains(c)) {
              CSVFormat.Builder.create().setDelimiter(c).setTrim(true).build()
                .parse(new StringReader(field)).asScala.head.asScala.toSeq.map(_.trim) // csv parser
            } else { // If a field has no separator symbol, tries a comma separator
              separateByComma(field)
            }
        }
      }
    }
  }

  private def separateByComma(field: String): Seq[String] = {
    val elems: Seq[String] = CSVFormat.Builder.create().setDelimiter(',').setTrim(true).build()
      .parse(new StringReader(field)).asScala.head.asScala.toSeq.map(_.trim) // csv parser
    // Example: "Smith, John" has one comma and stays one name; "A, B, C" has two and gives three
    // names. "Smith, John, Doe, Jane" has three and pairs into "Smith, John" and "Doe, Jane".
    val commaNumber: Int = elems.length - 1

    commaNumber match {
      case 1 =>
        Seq(elems.mkString(", "))  // The unique existent comma is not a good separator
      case cn if cn % 2 == 0 => // if the number of commas is even they are good separators
        elems
      case _ => // If the number of commas is odd try to join pairs of elements
        // An odd comma count means an even element count, so no unpaired element remains in
        // ret._2.
        val ret: (Seq[String], Option[String]) = elems.foldLeft(Tuple2(Seq.empty[String], Option.empty[String]))(
          (z: (Seq[String], Option[String]), splt: String) => {
            z._2 match {
              case Some(last) => (z._1 :+ last + ", " + splt, None) // Gets the second pair element
              case None => (z._1, Some(splt)) // Gets the first pair element
            }
          })
        ret._1
    }
  }

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // "-pipePos = 3" gives key "pipePos" and value "3"; a later duplicate key replaces an
      // earlier one.
      val split = par.split(" *= *", 2)
      split.size match {
        // Without '=', the first two characters are dropped, so "--flag" becomes key "flag" with
        // an empty value.
        case 1 => map + ((split(0).substring(2), ""))
        case 2 => map + ((split(0).substring(1), split(1)))
        case _ =>
          usage()
          map
      }
  }

  if (!Set("inPipe", "outDir", "pipePos").forall(parameters.contains)) usage()

  val colSeparator: String = parameters.getOrElse("colSeparator", "|")
  val inSeparator: String = parameters.getOrElse("inSeparator", ",")
  val outSeparator: String = parameters.getOrElse("outSeparator", "//@//")
  val encoding: String = parameters.getOrElse("encoding", "utf-8")

  // A non-numeric pipePos throws NumberFormatException here.
  replace(parameters("inPipe"), colSeparator, inSeparator, parameters("outDir"), parameters("pipePos").toInt,
          outSeparator, encoding)
}
