/*
 * Builds small Lucene 4 indexes on disk and runs three index-reading tools against them, checking
 * each tool's output file: CheckDocPresence, EnteredDocs and Lucene2Pipe. The index helper always
 * writes to dir/index, so each test builds exactly one index in its own temporary directory.
 */
package org.fendato.covid

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.{Document, Field, StringField, TextField}
import org.apache.lucene.index.{IndexWriter, IndexWriterConfig}
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.Version
import org.junit.Assert._
import org.junit.Test

class LuceneJobsTest {
  private val dir: File = Files.createTempDirectory("covid").toFile

  // Writes a Lucene 4 index; analyzed fields go through the StandardAnalyzer, the others are kept whole
  private def index(docs: Seq[Seq[(String, String)]], analyzed: Boolean = false): String = {
    val path = new File(dir, "index")
    val writer = new IndexWriter(FSDirectory.open(path),
      new IndexWriterConfig(Version.LUCENE_40, new StandardAnalyzer(Version.LUCENE_40)))
    docs.foreach { fields =>
      val doc = new Document()
      fields.foreach { case (name, value) =>
        // A StringField keeps the value as one untokenized term, so exact queries such as
        // db:MEDLINE match the whole value. Setting analyzed switches every field to the analyzer.
        doc.add(if (analyzed) new TextField(name, value, Field.Store.YES) else new StringField(name, value, Field.Store.YES))
      }
      writer.addDocument(doc)
    }
    writer.close()
    path.getPath
  }

  private def read(name: String): String = Files.readString(new File(dir, name).toPath)

  @Test def checkDocPresenceComparesTheListedFields(): Unit = {
    val idx = index(Seq(Seq("id" -> "cov-1", "CovNum" -> "1", "ti" -> "Title"), Seq("id" -> "cov-3", "CovNum" -> "3", "ti" -> "Other")))
    Files.writeString(new File(dir, "in.csv").toPath, "1;Title\n2;Title\n3;Changed\n")
    // -fields maps each index field to a CSV column. The id written in the output is the prefix
    // followed by column 0.
    CheckDocPresence.main(Array(s"-inFile=$dir/in.csv", s"-index=$idx", s"-outFile=$dir/out.csv",
      "-fields=CovNum=0;ti=1", "-prefix=cov-"))
    assertEquals("1|cov-1|Found\n2|cov-2|Not found\n3|cov-3|Not found\n", read("out.csv"))
  }

  @Test def enteredDocsCountsNonPreprintsPerDay(): Unit = {
    val today = LocalDate.now
    val date = (day: LocalDate) => day.format(DateTimeFormatter.BASIC_ISO_DATE)
    // Three documents are entered today and one of them is a preprint, so today's expected count
    // is 2.
    val idx = index(Seq("MEDLINE", "LILACS", "PREPRINT-MEDRXIV").map(db => Seq("entry_date" -> date(today), "db" -> db)),
      analyzed = true)
    EnteredDocs.main(Array(s"-index=$idx", s"-outFile=$dir/out.csv", s"-fromDate=${date(today.minusDays(1))}"))
    // Yesterday has no documents but still gets a line with 0, so every day from fromDate up to
    // today is listed.
    assertEquals(s"${date(today.minusDays(1))},0\n${date(today)},2\n", read("out.csv"))
  }

  @Test def lucene2PipeExportsTheQueriedDocuments(): Unit = {
    // Document 1 has two ti values and two au values, while document 2 is excluded by the
    // db:MEDLINE query.
    val idx = index(Seq(
      Seq("id" -> "1", "db" -> "MEDLINE", "ti" -> "Short", "ti" -> "A longer title", "au" -> "Silva", "au" -> "Lee|K"),
      Seq("id" -> "2", "db" -> "LILACS", "ti" -> "Other")))
    Lucene2Pipe.main(Array(s"-index=$idx", "-query=db:MEDLINE", "-idField=id", "-dbName=x",
      "-fields=bigger(ti)|au|ab", s"-pipe=$dir/out.pipe"))
    // bigger(ti) keeps the longer title. The au values are joined with //@//, and a | inside a
    // value becomes !. The absent ab field leaves the last column empty.
    assertEquals("MEDLINE|1|A longer title|Silva//@//Lee!K|\n", read("out.pipe"))
  }
}
