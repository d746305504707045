/*
 * Writes every value of one named field, for documents matched by an optional Lucene query, into
 * <outDir>/<fieldName>.txt. Arguments are parsed into a map, filter builds the output path and
 * defaults the query to "*", and writeIterator drains a FieldIterator. Each Field becomes one
 * "id|values" line, with its values joined by "//@//". Errors while writing are caught by Try and
 * reported on the console instead of ending the program.
 */
package org.fendato.covid

import java.io.{BufferedWriter, File}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}

import scala.util.{Failure, Success, Try}

object GetField extends App {
  private def usage(): Unit = {
    System.err.println("usage: GetField -fieldName=<name> -outDir=<path> [-filter=<query>]")
    System.err.println("where:")
    System.err.println("-fieldName - name of the document's field")
    System.err.println("-outDir - output directory where the files will be created (one with preprints and other with prints)")
    System.err.println("-filter - Lucene query used to filter which documents will be used")
    System.exit(1)
  }

// ====================

  if (args.length < 2) usage()

  // Processing input parameters
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map[String, String]()) {
    case (map, par) =>
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else map + ((split(0).substring(1), split(1)))
  }

  filter(fieldName = parameters("fieldName"), outDir = parameters("outDir"), filter = parameters.get("filter"))

  //-------------------------------------------------------------------------------------------

  def filter(fieldName: String,
             outDir: String,
             filter: Option[String]): Unit = {
    val oDir = new File(outDir)
    val oFile = new File(oDir, fieldName + ".txt")
    val dFilter = filter.getOrElse("*")

    writeIterator(dFilter, fieldName, oFile) match {
      case Failure(ex) => Console.println(s"ERROR => msg:${ex.toString}")
      case Success(_) => Console.println(s"Extraction of field values concluded.")
    }
  }

  private def writeIterator(filter: String,
                            fieldName: String,
                            file: File): Try[Unit] = {
    Try {
      // An existing file of the same name is truncated, so each run replaces the previous output.
      val writer: BufferedWriter = Files.newBufferedWriter(file.toPath,
        Charset.forName("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE)
      val fieldIterator = new FieldIterator(filter, fieldName)
      // Writes one output line per Field the iterator returns. The writer is closed even when a
      // field or a write fails.
      try while (fieldIterator.hasNext) {
        val field = fieldIterator.next()
        val fields: String = field.fld.mkString("//@//")
        // '|' separates id and values, so it is replaced inside them
        val str = s"${field.id.replace('|', ':')}|${fields.replace('|', ':')}\n"
        writer.write(str)
      } finally writer.close()
    }
  }
}
