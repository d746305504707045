/*
 * Reads a delimited file of ids and looks each one up as an exact term in the "id" field of a
 * Lucene index, then writes one pipe-separated verdict line per input line. Options are folded
 * into a map and the field-to-column map is parsed. checkPresence then opens the index, input and
 * output and calls checkDocPresence for each line, which uses checkDoc to compare stored field
 * values with the line's columns. Any exception inside checkPresence ends the run and is reported
 * as one failure message.
 */
package org.fendato.covid

import java.io.{BufferedWriter, File}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}

import org.apache.lucene.document.Document
import org.apache.lucene.index.{DirectoryReader, Term}
import org.apache.lucene.search.{IndexSearcher, TermQuery, TopDocs}
import org.apache.lucene.store.FSDirectory

import scala.io.Source
import scala.util.{Failure, Success, Try}

object CheckDocPresence extends App {
  private def usage(): Unit = {
    System.err.println("usage: CheckDocPresence <options>")
    System.err.println("options:")
    System.err.println("\t-inFile=<path>     path to file having doc ids to check the presence int the index")
    System.err.println("\t-index=<path>      path to the Lucene index")
    System.err.println("\t-outFile=<path>    path to the output csv file")
    System.err.println("\t-fields=<name=pos>;<name=pos>;<name=pos> name of the Lucene field and position in the pipe of the line of inFile")
    System.err.println("\t[-prefix=<str>]    prefix to be added to each id in the search")
    System.err.println("\t[-fieldSep=<str>]  symbol used to separate the fields described in each line of the InFile. Default is ';'")
    System.exit(1)
  }

  /**
   * "-index=/x" drops one leading character, giving key "index". An argument with no '=', such as
   * "--flag", drops two and gets an empty value. Spaces around '=' are absorbed by the split
   * pattern.
   */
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
  // usage exits the JVM, so nothing below runs unless all three required options are present.
  if (!Set("inFile", "index", "outFile").forall(parameters.contains)) usage()

  /**
   * "CovNum=0;title=3" gives Map(CovNum -> 0, title -> 3). Pieces without exactly one '=' are
   * dropped, but a non-numeric position throws here, before any file is opened.
   */
  val fields: Map[String, Int] = parameters.getOrElse("fields", "").split(";").map(_.split("=")).
                                 filter(_.length == 2).map(elem => elem(0) -> elem(1).toInt).toMap

  checkPresence(parameters("inFile"), parameters("index"), parameters("outFile"), parameters.get("prefix"), fields,
                parameters.getOrElse("fieldSep", ";")) match {
    case Success(_) => println(s"Output csv file created.")
    case Failure(exception) => println(s"Output csv file creation error: ${exception.toString}")
  }

  private def checkPresence(inFile: String,
                            index: String,
                            outFile: String,
                            prefix: Option[String],
                            fields: Map[String, Int],
                            fieldSep: String): Try[Unit] = {
    Try {
      val directory = FSDirectory.open(new File(index))
      val ireader: DirectoryReader = DirectoryReader.open(directory)
      val isearcher = new IndexSearcher(ireader)
      val source = Source.fromFile(inFile, "utf-8")
      val lines = source.getLines()
      val writer: BufferedWriter = Files.newBufferedWriter(new File(outFile).toPath, Charset.forName("utf-8"),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)

      // fieldSep goes to String.split, so it is read as a regular expression; a literal pipe must
      // be given escaped.
      lines.foreach(line => checkDocPresence(prefix, line.split(fieldSep), fields, isearcher, writer))

      writer.close()
      source.close()
      ireader.close()
    }
  }

  private def checkDocPresence(prefix: Option[String],
                               lineFields: Array[String],
                               fields: Map[String, Int],
                               searcher: IndexSearcher,
                               writer: BufferedWriter): Unit = {
    // A fields map without "CovNum" throws here on the first line, which turns the whole run into
    // a Failure.
    val idPos: Int = fields("CovNum")
    val id: String = lineFields(idPos)
    // Prefix "MED-" and id " 12 " give the search term "MED-12", while the untrimmed id is still
    // written in the first output column.
    val nId = prefix.getOrElse("").trim + id.trim
    val query =  new TermQuery(new Term("id", nId))
    // Only the top hit is fetched, so if several documents share the term, just that one is
    // compared.
    val topDocs: TopDocs = searcher.search(query, 1)
    val msg: String = topDocs.totalHits match {
      case 0 => s"$id|$nId|Not found"
      case _ =>
        val doc: Int = topDocs.scoreDocs.head.doc
        checkDoc(searcher.doc(doc), id, nId, lineFields, fields)
    }

    writer.write(s"$msg\n")
  }

  private def checkDoc(doc: Document,
                       id: String,
                       nId: String,
                       lineFields: Array[String],
                       fields: Map[String, Int]): String = {
    println(s"doc=$doc\nid=$id\nnId=$nId\nlineFields=$lineFields\nfields=$fields\n")
    // Every configured entry, CovNum included, must match after trimming. A field absent from the
    // stored document counts as an empty string.
    Try {fields.forall {
        case (name, pos) =>
          val docField = Option(doc.get(name)).getOrElse("").trim
          val lineField = lineFields(pos).trim
          println(s"docField=$docField\nlineField=$lineField")
          docField.equals(lineField)
      }
    } match {
      case Success(value) => if (value) s"$id|$nId|Found" else s"$id|$nId|Not found"
      // A position past the end of the line throws inside the Try and is reported as Not found
      // instead of aborting the run.
      case Failure(_) => s"$id|$nId|Not found"
    }
  }
}
