/*
 * Prints every JSON value yielded by DocJsonIterator for the server and query given as the first
 * two arguments, each preceded by a separator line.
 */
package org.fendato.covid

object DocJsonIteratorApp extends App {
  private def usage(): Unit = {
    System.err.println("usage: DocJsonIteratorApp <server> <query>")
    System.exit(1)
  }

  if (args.length < 2) {
    usage()
  }

  val iterator = new DocJsonIterator(args(0), args(1))

  iterator.foreach(json => {
    println("================================================================================")
    println(json)
  })
}
