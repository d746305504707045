/*
 * Exports documents from a Lucene index to a UTF-8 text file, one pipe-separated line per document
 * matching a query. The startup code turns the "-key=value" arguments into a map, requires all six
 * keys, and calls exportDocuments. exportDocuments opens the index and output file, parses the
 * query and passes them to exportDocs. exportDocs fetches results in pages, each page resuming
 * after the last hit of the one before, and hands every hit to exportDoc. exportDoc writes the
 * database name, the id, then the requested fields in the order given.
 */
package org.fendato.covid

import java.io.{BufferedWriter, File}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}

import org.apache.lucene.analysis.core.KeywordAnalyzer
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.{IndexSearcher, Query}
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.util.Version
import org.apache.lucene.document.Document
import org.apache.lucene.search.ScoreDoc

object Lucene2Pipe extends App {
  private def usage(): Unit = {
    System.err.println("Export a lucene index (version 3.*) to a pipe file following a pipe string specification")
    System.err.println("usage: Lucene2Pipe <options>")
    System.err.println("Options:")
    System.err.println("\t-index=<indexPath>     Path to Lucene index used to generate the pipe file")
    System.err.println("\t-query=<string>        Lucene query expression used to filter the documents")
    System.err.println("\t-idField=<fieldName>   Name of field having the document identificator (used in the first element of the pipe line)")
    System.err.println("\t-dbName=<name>         Database name (used in the second element of the pipe line)")
    System.err.println("\t-fields=<fld2|fld3|...|fldn>  Fields' name and its position in the pipe line (pos 0 and 1 already used)")
    System.err.println("\t                              If 'bigger(fld)' is specified then only the longest occurrence of the field 'fld' will be used")
    System.err.println("\t-pipe=<pipeFile>       Output pipe file")

    System.exit(1)
  }

  // Exactly six arguments are accepted, and usage() exits the process with status 1, so nothing
  // below runs on a wrong count.
  if (args.length != 6) usage()

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The limit of 2 splits only at the first '=' (spaces around it allowed), so a query such as
      // "-query=a=b" keeps "a=b" whole; "-index = /x" becomes the key "index" with value "/x".
      val split = par.split(" *= *", 2)
      // Without '=', the first two characters are dropped and the value is empty: "--flag" gives
      // the key "flag" with value "".
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else if (split.size == 2) map + ((split(0).substring(1), split(1)))
      else {usage(); map}
  }

  // A missing required key exits through usage().
  if (!Set("index", "query", "idField", "dbName", "fields", "pipe").forall(parameters.contains)) usage()

  exportDocuments(parameters("index"), parameters("query"), parameters("idField"), parameters("dbName"),
                  parameters("fields"), parameters("pipe"))

  //------------------------------------------------------------------------------------------------------------

  def exportDocuments(index: String,
                      query: String,
                      idField: String,
                      dbName: String,
                      fields: String,
                      pipe: String): Unit = {
    // "a | b|c" gives the fields a, b and c in output order.
    val pipeFields: Array[String] = fields.trim.split(" *\\| *")
    val directory = FSDirectory.open(new File(index))
    val ireader = DirectoryReader.open(directory)
    val isearcher = new IndexSearcher(ireader)
    // Any existing file at the output path is truncated.
    val writer = Files.newBufferedWriter(new File(pipe).toPath, Charset.forName("utf-8"),
                                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                                         StandardOpenOption.WRITE)
    val analyzer = new KeywordAnalyzer()
    // The first field entry, as written, is the default search field for query terms without a
    // field prefix, and KeywordAnalyzer keeps each term whole.
    val parser = new QueryParser(Version.LUCENE_40, pipeFields.headOption.getOrElse(""), analyzer)
    val lquery = parser.parse(query)

    // None makes exportDocs start from the first page of results.
    exportDocs(isearcher, lquery, None, idField, dbName, pipeFields, writer)
    ireader.close()
    directory.close()
    writer.close()
  }

  @scala.annotation.tailrec
  private def exportDocs(isearcher: IndexSearcher,
                         query: Query,
                         scoreDoc: Option[ScoreDoc],
                         idField: String,
                         dbName: String,
                         pipeFields: Array[String],
                         writer: BufferedWriter): Unit = {
    // Hits per page; the first page fetches up to 10000 hits.
    val hitsNum = 10000
    val hits = scoreDoc match {
      case Some(sdoc) => isearcher.searchAfter(sdoc, query, hitsNum).scoreDocs
      case None => isearcher.search(query, hitsNum).scoreDocs
    }
    if (hits.nonEmpty) {
      hits.foreach(sd => exportDoc(isearcher, sd.doc, idField, dbName, pipeFields, writer))
      // The last hit is the cursor for the next page, and recursion stops at the first empty page.
      exportDocs(isearcher, query, Some(hits.last), idField, dbName, pipeFields, writer)
    }
  }

  private def exportDoc(isearcher: IndexSearcher,
                        docNum: Int,
                        idField: String,
                        dbName: String,
                        pipeFields: Array[String],
                        writer: BufferedWriter): Unit = {
    val doc: Document = isearcher.doc(docNum)
    // A stored "db" field overrides dbName, and '|' becomes '!' so a value cannot add columns.
    val database = Option(doc.get("db")).getOrElse(dbName).replace('|', '!')
    val id = Option(doc.get(idField)).getOrElse("").replace('|', '!')
    // Captures the name inside the parentheses: "bigger(title)" gives "title".
    val bigger = "bigger *\\(([^\\]]+)\\)".r
    // With equal lengths the earlier value is kept, and a field with no values yields an empty
    // column.
    val pipes = pipeFields.map {
      case fld => fld match {
        // 'bigger(fld)' keeps only the longest occurrence of the field
        case bigger(bg) => doc.getValues(bg).reduceOption[String]{case (x,y) => if (x.length >= y.length) x else y}.getOrElse("").replace('|', '!')
        // Several values are joined by "//@//", so values "x" and "y" give "x//@//y".
        case _ => doc.getValues(fld).mkString("//@//").replace('|','!')
      }
    }.mkString("|")
    println(s"+++ exporting doc=$docNum")
    // database, id and field columns, one line per document.
    writer.write(s"$database|$id|$pipes\n")
  }
}
