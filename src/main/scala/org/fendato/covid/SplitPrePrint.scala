/*
 * Reads every record of an Isis master file and writes each active record that has an article
 * title as one line, to either preprints.txt or published.txt in the output directory. The choice
 * depends on whether the record's journal title is in the fixed preprints set. The App body parses
 * the two -key=value arguments, checks them, builds that set and only then calls split. split
 * opens the master and both writers, hands each record with both writers to writeDocument, and
 * closes everything once iteration ends.
 */
package org.fendato.covid

import java.io.{BufferedWriter, File}
import java.nio.charset.Charset
import java.nio.file.{Files, StandardOpenOption}

import bruma.master.{MasterFactory, Record}

import scala.jdk.CollectionConverters._
import scala.util.Try

object SplitPrePrint extends App {

  /**
   * Prints the help text to standard error and ends the process with status 1, so nothing after a
   * failed check runs.
   */
  private def usage(): Unit = {
    System.err.println("usage: SplitPrePrint -inMst=<mst> -outDir=<path>")
    System.err.println("where:")
    System.err.println("-inMst - input Isis master file having the documents to split in preprints and prints")
    System.err.println("-outDir - output directory where the files will be created (one with preprints and other with prints)")
    System.exit(1)
  }

  if (args.length != 2) usage()
  /**
   * Each argument is cut at its first '=', with optional spaces around it, and the key loses one
   * leading character, so "-inMst=/data/m" gives ("inMst", "/data/m"). An argument with no '='
   * loses two characters, so "--x" gives ("x", ""), and a repeated key keeps its last value.
   */
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) => val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else map + ((split(0).substring(1), split(1)))
  }
  val keys: Set[String] = parameters.keys.toSet
  // Exactly two arguments are allowed above, so both must be these two keys, and any other key
  // leads to usage.
  if (!Set("inMst", "outDir").forall(keys.contains))
    usage()

  /**
   * writeDocument tests field 30 against this set, so the split call below must stay after this
   * definition, because the object body runs in order and the set would still be null.
   */
  val preprints: Set[String] = Set(
    "Academic Medicine. Publish Ahead of Print",
    "American Journal of Dermatopathology. Publish Ahead of Print",
    "American Journal of Forensic Medicine &amp; Pathology. Publish Ahead of Print",
    "American Journal of Surgical Pathology. Publish Ahead of Print",
    "American Journal of Therapeutics. Publish Ahead of Print",
    "Anesthesia &amp; Analgesia. Publish Ahead of Print",
    "bioRxiv",
    "BioRxiv",
    "bioRxiv :  preprint server for biology",
    "bioRxiv : preprint server for biology",
    "bioRxiv : the preprint server for biology",
    "BioRxiv : the Preprint Server for Biology",
    "Chinese Medical Journal. Publish Ahead of Print",
    "Clinical Orthopaedics &amp; Related Research. Publish Ahead of Print",
    "Critical Care Medicine. Publish Ahead of Print",
    "Current Opinion in Obstetrics &amp; Gynecology. Publish Ahead of Print",
    "Current Opinion in Oncology. Publish Ahead of Print",
    "European Journal of Anaesthesiology. Publish Ahead of Print",
    "European Journal of Gastroenterology &amp; Hepatology. Publish Ahead of Print",
    "International Journal of Endocrinology Print",
    "Journal of Acquired Immune Deficiency Syndromes: JAIDS. Publish Ahead of Print",
    "Journal of Clinical Gastroenterology. Publish Ahead of Print",
    "Journal of Continuing Education in the Health Professions. Publish Ahead of Print",
    "Journal of Developmental &amp; Behavioral Pediatrics. Publish Ahead of Print",
    "Journal of Occupational &amp; Environmental Medicine. Publish Ahead of Print",
    "Journal of patient safety. Publish Ahead of Print",
    "Journal of Pediatric Gastroenterology &amp; Nutrition. Publish Ahead of Print",
    "Journal of Pediatric Hematology/Oncology. Publish Ahead of Print",
    "medRxiv",
    "medRxiv : preprint server for health sciences",
    "medRxiv : the preprint server for health sciences",
    "MedRxiv : the Preprint Server for Health Sciences",
    "Menopause. Publish Ahead of Print",
    "Nuclear Medicine Communications. Publish Ahead of Print",
    "Obstetrics &amp; Gynecology. Publish Ahead of Print",
    "Pediatric Critical Care Medicine. Publish Ahead of Print",
    "Pediatric Infectious Disease Journal. Publish Ahead of Print",
    "Psychosomatic Medicine. Publish Ahead of Print",
    "Transplantation. Publish Ahead of Print"
  )

  split(parameters("inMst"), parameters("outDir"))

  //******************************************************************
  def split(inMst: String,
            outDir: String): Unit = {
    val mst = MasterFactory.getInstance(inMst).open()
    // Both outputs are created if absent and emptied if present, so each run replaces earlier
    // results.
    val writer_pre = Files.newBufferedWriter(new File(outDir, "preprints.txt").toPath, Charset.forName("utf-8"),
                                             StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    val writer_published = Files.newBufferedWriter(new File(outDir, "published.txt").toPath, Charset.forName("utf-8"),
                                                   StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

    // Records are read and written one at a time in master order, and the writers flush their
    // buffered lines when closed.
    mst.iterator().asScala.foreach(record => writeDocument(record, writer_pre, writer_published))
    mst.close()
    writer_pre.close()
    writer_published.close()
  }

  def writeDocument(record: Record,
                    writer_pre: BufferedWriter,
                    writer_published: BufferedWriter): Unit = {
    // Records that are not active are skipped, as are active ones whose field 12 is missing or
    // empty.
    if (record.isActive) {
      // Only the first occurrence of each single-valued field is read, and if getField throws or
      // returns null the default is used, since Try.map also catches the resulting exception.
      val articleTitle = Try(record.getField(12, 1)).map(_.getContent).getOrElse("")
      if (articleTitle.nonEmpty) {
        val id = Try(record.getField(2, 1)).map(_.getContent).getOrElse("")
        val database = Try(record.getField(4, 1)).map(_.getContent).getOrElse("?")
        val journalTitle = Try(record.getField(30, 1)).map(_.getContent).getOrElse("")
        val _abstract = Try(record.getField(83, 1)).map(_.getContent).getOrElse("")
        // All occurrences of field 10 are kept in list order, and any failure while reading them
        // leaves the authors column empty.
        val authors = Try(record.getFieldList(10)).map(_.asScala).map(_.map(_.getContent)).map(_.mkString("//@//"))
          .getOrElse("")
        // Each line has five '|'-separated columns, for example "db|12|Title|Text|X//@//Y". A
        // missing database is written as "?", and a '|' inside a value becomes ':'.
        val str = Seq(database, id, articleTitle, _abstract, authors).map(_.replace('|', ':')).mkString("|")

        // The journal title must match an entry exactly, including case and the literal "&amp;". A
        // record with no title field gets "" and goes to published.
        if (preprints.contains(journalTitle)) {
          // append adds no line end, and newLine then writes the platform line separator.
          writer_pre.append(str)
          writer_pre.newLine()
        } else {
          writer_published.append(str)
          writer_published.newLine()
        }
      }
    }
  }
}
