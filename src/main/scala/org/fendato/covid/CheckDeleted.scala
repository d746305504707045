/*
 * Checks whether the documents listed in a CSV file of ids have been deleted from a search server,
 * and writes one verdict line per id to a result file. The argument map feeds check, which opens
 * both files and optionally skips a header. It then passes the shared line iterator to checkLine,
 * which queries isDocDeleted once per id. A failed lookup is printed and left out of the total. An
 * error outside the per-id lookups comes back as Left.
 */
package org.fendato.covid

import java.io.{BufferedWriter, FileWriter}

import scalaj.http.Http

import scala.annotation.tailrec
import scala.io.Source
import scala.util.{Failure, Success, Try}

object CheckDeleted extends App {
  private def usage(): Unit = {

    System.err.println("usage: CheckDeleted <options>")
    System.err.println("Options:")
    System.err.println("\t-csvFile=<path>    path to csv input file containing the document's ids that are espected to be deleted")
    System.err.println("\t-resultFile=<path> path to output result file")
    System.err.println("\t[--hasHeader]      use it if the csv file has a header line that should be skeeped")
    System.exit(-1)
  }

  if (args.length < 2) usage()

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    // Splitting into at most two parts on '=' with optional spaces means "--hasHeader" gives key
    // "hasHeader" (two leading characters dropped), while "-csvFile=a.csv" gives ("csvFile",
    // "a.csv") (one dash dropped).
    case (map, par) => val split = par.split(" *= *", 2)
      split.size match {
        case 1 => map + ((split(0).substring(2), ""))
        case 2 => map + ((split(0).substring(1), split(1)))
        case _ => usage(); map
      }
  }

  if (!Set("csvFile", "resultFile").forall(parameters.contains)) usage()

  check(parameters("csvFile"),
    parameters("resultFile"),
    parameters.contains("hasHeader")) match {
    case Right(total) => println(s"Checking finished: $total documents")
    case Left(throwable) => println(s"Checking has error(s): ${throwable.toString}")
  }

  def check(csvFile: String,
            resultFile: String,
            hasHeader: Boolean): Either[Throwable, Int] = {
    Try {
      val src = Source.fromFile(csvFile)
      val lines = src.getLines()
      val writer = new BufferedWriter(new FileWriter(resultFile))

      // The header must be consumed before checkLine reads from the same iterator, or it would be
      // queried as an id.
      if (hasHeader) removeHeader(lines)
      val total = checkLine(lines, writer)
      src.close()
      writer.close()
      total
    } match {
      case Success(tot) => Right(tot)
      case Failure(exception) => Left(exception)
    }
  }

  // Skips lines until the first non-empty one (the header) has been consumed
  @tailrec
  private def removeHeader(lines: Iterator[String],
                           headerFound: Boolean = false): Unit = {
    // Consumes blank lines plus the first non-blank one: for blank, blank, "id" it reads three
    // lines.
    if (lines.hasNext && !headerFound) removeHeader(lines, !(lines.next().trim.isEmpty))
  }

  private def checkLine(lines: Iterator[String],
                        writer: BufferedWriter,
                        auxTotal: Int = 0): Int = {
    var currentTotal: Int = auxTotal
    while (lines.hasNext) {
      val id = lines.next().trim

      // The total counts only ids whose lookup succeeded, so it can be lower than the number of
      // lines read.
      currentTotal = isDocDeleted(id) match {
        case Success(result) =>
          writer.write(s"$id was ${if (result) "deleted" else "NOT deleted"}\n")
          currentTotal + 1
        case Failure(exception) =>
          println(s"$id check failure!!! - ${exception.toString}")
          currentTotal
      }
    }
    currentTotal
  }

  // A document counts as deleted when the search returns no match for its id
  private def isDocDeleted(id: String): Try[Boolean] = {
    Try {
      val url = s"${ServerUrls.COVID19}?output=xml&lang=en&from=0&sort=&format=summary&count=1&fb=&page=1&skfp=&index=tw&q=id%3A$id"
      val response = Http(url).asString

      if (response.isSuccess) {
        val body = response.body
        val regex = "name=\"response\" numFound=\"(\\d+)\"".r
        regex.findFirstMatchIn(body) match {
          // The document counts as deleted only when numFound is exactly 0.
          case Some(mat) => mat.group(1).toInt == 0
          case None => throw new Exception("'nunFound' not found)")
        }
      } else throw new Exception(s"HTTP=${response.code}")
    }
  }
}
