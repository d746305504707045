/*
 * Runs four file-based tools on small inputs written to a temporary directory and compares their
 * output files exactly, line endings included. The tools are ElsevierDup, ExportCSV, SplitAuthors
 * (with its getAuthors rule) and Sql2Csv.
 */
package org.fendato.covid

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class FileJobsTest {
  private val dir: File = Files.createTempDirectory("covid").toFile

  private def write(name: String, content: String): String = {
    val file = new File(dir, name)
    Files.writeString(file.toPath, content)
    file.getPath
  }

  private def read(name: String): String = Files.readString(new File(dir, name).toPath)

  /**
   * Each input row is meant for a different output. "#2,#1" with abstract 0.9 and Prediction 1
   * goes to rule1, keyed "1-2" from the smaller number to the larger. "#3,#4" with abstract 0.6
   * goes to rule2. "#5,#6" with title 0.85 and Prediction 0 goes to rule3. Rows in the no-rule
   * file get no key.
   */
  @Test def elsevierDupSplitsRowsByRule(): Unit = {
    val in = write("dup.csv", "Covidence1,Covidence2,Title Similarity,Abstract Similarity,Prediction\n" +
      "#2,#1,0.1,0.9,1\n#3,#4,0.1,0.6,1\n#5,#6,0.85,0.9,0\n#7,#8,0.1,0.9,0\n#9,#10,0.1,0.9,1.0\n")
    ElsevierDup.main(Array(s"-inFile=$in", s"-rule1=$dir/r1", s"-rule2=$dir/r2", s"-rule3=$dir/r3", s"-norule=$dir/no"))

    // These six columns do not exist in the input CSV, and the tool is expected to write each of
    // them as ???.
    val unknown = "???|???|???|???|???|???"
    assertEquals(s"1-2|#2|#1|$unknown|0.1|0.9|???|???|???|1\n", read("r1"))
    assertEquals(s"3-4|#3|#4|$unknown|0.1|0.6|???|???|???|1\n", read("r2"))
    assertEquals(s"5-6|#5|#6|$unknown|0.85|0.9|???|???|???|0\n", read("r3"))
    // A Prediction that is not an integer follows no rule.
    assertEquals(s"#7|#8|$unknown|0.1|0.9|???|???|???|0\n#9|#10|$unknown|0.1|0.9|???|???|???|1.0\n", read("no"))
  }

  @Test def exportCsvWritesHeaderAndRefusesWrongSize(): Unit = {
    // A value that holds the separator is expected to be quoted. A row of the wrong width must
    // fail without being written, and every line ends with \r\n.
    val csv = new ExportCSV(new File(dir, "out.csv").getPath, Some(Seq("id", "title")), ';')
    assertTrue(csv.writeLine(Seq("1", "a;b")).isSuccess)
    assertTrue(csv.writeLine(Seq("2")).isFailure)
    assertTrue(csv.close().isSuccess)
    assertEquals("id;title\r\n1;\"a;b\"\r\n", read("out.csv"))
  }

  @Test def splitAuthorsReplacesTheSeparatorOfAColumn(): Unit = {
    // The empty line and the line "3", which has no column 1, are expected to be dropped. The
    // output goes to the input's name plus "_2", with the authors joined by //@//.
    val in = write("in.pipe", "1|Silva, J, Souza, M|x\n\n2|Lee, K|y\n3\n")
    SplitAuthors.main(Array(s"-inPipe=$in", s"-outDir=$dir", "-pipePos=1"))
    assertEquals("1|Silva, J//@//Souza, M|x\r\n2|Lee, K|y\r\n", read("in.pipe_2"))
  }

  @Test def getAuthorsRules(): Unit = {
    def authors(field: String, in: String = ","): Seq[String] = SplitAuthors.getAuthors(field, in, "//@//")
    // An empty field yields no authors.
    assertEquals(Seq(), authors(""))
    assertEquals(Seq("Silva, J"), authors("Silva, J"))
    assertEquals(Seq("Silva", "Souza", "Lee"), authors("Silva, Souza, Lee"))
    // Commas separate surnames, but an initial stays with the name before it. "Silva, J, Souza, M"
    // therefore gives two authors, while "Silva, Souza, Lee" gives three.
    assertEquals(Seq("Silva, J", "Souza, M"), authors("Silva, J, Souza, M"))
    // When the field already contains //@//, it is split only there.
    assertEquals(Seq("Silva, J, Souza", "M"), authors("Silva, J, Souza//@//M"))
    assertEquals(Seq("Silva, J", "Souza, M"), authors("Silva, J; Souza, M", ";"))
    assertEquals(Seq("Silva, J"), authors("Silva, J", ";"))
  }

  @Test def sql2CsvExtractsColumnsOfPredicationInserts(): Unit = {
    // Only the PREDICATION tuples count. -fields=3,1 takes each tuple's third and first values in
    // that order. The escaped \' must come out as a plain quote.
    val in = write("dump.sql", "INSERT INTO `OTHER` VALUES (9,'z',9,'z');\n" +
      "INSERT INTO `PREDICATION` VALUES (1,'a',2,'x y'),(2,'b, c',3,'it\\'s'),(3,'c',4,'v');\n")
    Sql2Csv.main(Array(s"-inDump=$in", s"-outCsv=$dir/out.csv", "-fields=3,1"))
    // With the default comma separator, "b, c" has to be quoted; with ";" in the second run it
    // does not.
    assertEquals("x y,a\r\nit's,\"b, c\"\r\nv,c\r\n", read("out.csv"))
    Sql2Csv.main(Array(s"-inDump=$in", s"-outCsv=$dir/out.csv", "-fields=3,1", "-colSeparator=;"))
    assertEquals("x y;a\r\nit's;b, c\r\nv;c\r\n", read("out.csv"))
  }
}
