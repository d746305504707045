/*
 * Command-line entry point that parses options the same way as CheckDocPresence and requires input
 * and output sheet paths. It passes them, with the replaceNL flag, to CopyStylesheet.copy and
 * exits with status 0 on success or 1 on failure.
 */
package org.fendato.covid

import scala.util.{Failure, Success}

object CopyStylesheetApp extends App {
  private def usage(): Unit = {
    System.err.println("Copy a Excel stylesheet into another replacing if required the \n or \n\r for a space in the cells")
    System.err.println("usage: CopyStylesheetApp <options>")
    System.err.println("options:")
    System.err.println("\t-inSheet=<path>  input Excel stylesheet path")
    System.err.println("\t-outSheet=<path> output Excel stylesheet path")
    System.err.println("\t[--replaceNL]    if present replace \n or \n\r characters for spaces")
    System.exit(1)
  }

  // Fewer than two arguments cannot hold both required paths, so usage exits early.
  if (args.length < 2) usage()

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else if (split.size == 2) map + ((split(0).substring(1), split(1)))
      else {
        usage()
        map
      }
    }
  if (!Set("inSheet", "outSheet").forall(parameters.contains)) usage()

  // "--replaceNL" loses two leading characters during parsing, so its presence shows up under the
  // key "replaceNL".
  CopyStylesheet.copy(parameters("inSheet"), parameters("outSheet"), parameters.contains("replaceNL")) match {
    case Success(_) =>
      println("Conversion concluded!")
      System.exit(0)
    case Failure(exception) =>
      println(s"Conversion error: ${exception.getMessage}")
      System.exit(1)
  }

}
