/*
 * Writes two pipe-separated text files in the output directory, preprints.txt and then
 * printed.txt, filled from a ReferenceIterator built with true and false respectively. split runs
 * the second write only when the first succeeds. Any failure is reported on standard output with
 * the file's path and a stack trace. Each reference becomes one line of database, id, title,
 * abstractX and '//@//'-joined authors, with any '|' in a value changed to ':'.
 */
package org.fendato.covid

import java.io.File
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}

import scala.util.{Failure, Success, Try}

object SplitPrePrint2 extends App {

  private def usage(): Unit = {
    System.err.println("usage: SplitPrePrint2 -outDir=<path>")
    System.err.println("where:")
    System.err.println("-outDir - output directory where the files will be created (one with preprints and other with prints)")
    System.exit(1)
  }

  if (args.length < 1) usage()
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) => val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else map + ((split(0).substring(1), split(1)))
  }
  // Only outDir is read, and if no argument supplies it, Map.apply throws NoSuchElementException
  // before split starts.
  split(parameters("outDir"))

  //******************************************************************

  def split(outDir: String): Unit = {
    val oDir = new File(outDir)
    val pre = new File(oDir, "preprints.txt")
    val printed = new File(oDir, "printed.txt")

    writeIterator(pre, true) match {
      case Success(_) =>
        writeIterator(printed, false) match {
          case Success(_) =>
            println("File convertions concluded.")
          case Failure(exc) =>
            println(s"ERROR => file:${printed.getCanonicalPath} msg:${exc.toString}")
            exc.printStackTrace()
        }
      case Failure(exc) =>
        println(s"ERROR => file:${pre.getCanonicalPath} msg:${exc.toString}")
        exc.printStackTrace()
    }
  }

  private def writeIterator(file: File,
                            isPrePrint: Boolean): Try[Unit] = {
    // Any exception from opening the file, from the iterator or from a write ends the loop and is
    // returned as a Failure instead of being thrown.
    Try {
      val writer = Files.newBufferedWriter(file.toPath, Charset.forName("utf-8"),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
      val preIterator = new ReferenceIterator(isPrePrint)

      // The writer is closed even when a reference or a write fails.
      try while (preIterator.hasNext) {
        val reference = preIterator.next()
        val authors = reference.authors.mkString("//@//")
        val str = reference.database.replace('|', ':') + "|" + reference.id.replace('|', ':') +  "|" +
          reference.title.replace('|', ':') + '|' +
          reference.abstractX.replace('|', ':') +  '|' + authors.replace('|', ':') + '\n'
        writer.write(str)
      } finally writer.close()
    }
  }
}
