/*
 * Counts, for each day from a start date through today, the documents in a Lucene index whose
 * entry_date is that day, leaving out documents whose db is one of three excluded sources. It
 * writes one "date,count" line per day to a UTF-8 CSV file. Arguments are parsed into a key/value
 * map first; report then opens the index and the output file, walks the lazy day list from dates,
 * and asks getTotalDocs for each day's count. Failures inside report are caught as a Failure and
 * printed rather than thrown.
 */
package org.fendato.covid

import java.io.{BufferedWriter, File}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.Version

import scala.util.{Failure, Success, Try}

object EnteredDocs extends App {
  private def usage(): Unit = {
    System.err.println("usage: EnteredDocs <options>")
    System.err.println("options:")
    System.err.println("\t-index=<path>          path to the Lucene index")
    System.err.println("\t-outFile=<path>        path to the output csv file")
    System.err.println("\t[-fromDate=<YYYYMMDD>] report documents entered from this date. The default is to show entered today")
    System.exit(1)
  }

  // ARGUMENTS PROCESSING
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      val split = par.split(" *= *", 2)
      split.size match {
        case 1 => map + ((split(0).substring(2), ""))
        case 2 => map + ((split(0).substring(1), split(1)))
        case _ => usage(); map
      }
  }
  // Both index and outFile are required; usage prints help and exits with status 1.
  if (!Set("index", "outFile").forall(parameters.contains)) usage()

  report(parameters("index"), parameters("outFile"), parameters.get("fromDate")) match {
    case Success(_) => Console.println("Csv file created.")
    case Failure(exception) => Console.println(s"Csv file creation error: ${exception.toString}")
  }

  //---------------------------------------------------------------------------

  def report(index: String,
             outFile: String,
             fromDate: Option[String]): Try[Unit] = {
    Try {
      val directory: FSDirectory = FSDirectory.open(new File(index))
      val ireader = DirectoryReader.open(directory)
      val isearcher = new IndexSearcher(ireader)
      val writer: BufferedWriter = Files.newBufferedWriter(new File(outFile).toPath,
        Charset.forName("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE)

      val analyzer = new StandardAnalyzer(Version.LUCENE_40)
      val parser = new QueryParser(Version.LUCENE_40, "", analyzer)
      val today: LocalDate = LocalDate.now
      // fromDate must be YYYYMMDD; a malformed value makes parse throw, which report returns as a
      // Failure.
      val initialDate: LocalDate = fromDate.map(date =>
        LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE)).getOrElse(today)

      dates(initialDate, today).foreach { date =>
        val total: Int = getTotalDocs(isearcher, parser, date)
        writer.write(s"$date,$total\n")
      }

      writer.close()
      ireader.close()
      directory.close()
    }
  }

  /**
   * Only totalHits is read, so the search asks for a single top document.
   */
  private def getTotalDocs(isearcher: IndexSearcher,
                           parser: QueryParser,
                           date: String): Int = {
    val query = parser.parse(s"""(entry_date:$date) AND NOT db:("PREPRINT-MEDRXIV" OR "PREPRINT-BIORXIV" OR "ICTRP")""")
    val tops = isearcher.search(query, 1)
    tops.totalHits
  }

  /**
   * Yields the days from initialDate through today inclusive as YYYYMMDD strings, so a start two
   * days ago gives three rows and a future start gives none.
   */
  private def dates(initialDate: LocalDate,
                    today: LocalDate): LazyList[String] = {
    if (initialDate.compareTo(today) <= 0) {
      initialDate.format(DateTimeFormatter.BASIC_ISO_DATE) #::
        dates(initialDate.plusDays(1), today)
    } else LazyList.empty[String]
  }
}
