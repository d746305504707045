/*
 * Reads a header-aware CSV of candidate duplicate pairs and sends each record to exactly one of
 * four output files. Command-line arguments are parsed into a key/value map, and all five keys are
 * checked before gener runs. gener trims each row to a fixed column list, then tries followR1,
 * followR2 and followR3 in that order; the first that accepts the row writes to its file, and
 * otherwise the row goes to the norule file. The rule lines are prefixed with an ordered id pair
 * from createIdId.
 */
package org.fendato.covid

import com.opencsv.CSVReaderHeaderAware

import java.io.FileReader
import java.nio.charset.Charset
import java.nio.file.{Files, Paths}
import scala.collection.immutable.SeqMap
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Splits the records of a csv file of duplicate candidates into one output file per
 * duplication rule (rule1, rule2, rule3) and one file for the records that follow no rule.
 */
object ElsevierDup extends App {
  private def usage(): Unit = {
    System.err.println("usage: ElsevierDup")
    System.err.println("\t-inFile=<csvElsevierDup>")
    System.err.println("\t-rule1=<dup csv file>")
    System.err.println("\t-rule2=<dup csv file>")
    System.err.println("\t-rule3=<dup csv file>")
    System.err.println("\t-norule=<nodup csv file>")
    System.exit(-1)
  }

  if (args.length != 5) usage()

  /**
   * Splits each argument at its first '=' (surrounding spaces allowed) and drops the key's first
   * character, so "-rule1 = out1.csv" gives key "rule1" and value "out1.csv". A later duplicate
   * key overwrites the earlier one.
   */
  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      val split = par.split(" *= *", 2)
      if (split.size == 1) map + ((split(0).substring(2), ""))
      else map + ((split(0).substring(1), split(1)))
  }

  val keys: Set[String] = parameters.keys.toSet

  if (!Set("inFile", "rule1", "rule2", "rule3", "norule").forall(keys.contains)) usage()

  val inFile: String = parameters("inFile")
  val rule1: String = parameters("rule1")
  val rule2: String = parameters("rule2")
  val rule3: String = parameters("rule3")
  val norule: String = parameters("norule")

  gener(inFile, rule1, rule2, rule3, norule)

  def gener(inFile: String,
            rule1: String,
            rule2: String,
            rule3: String,
            norule: String): Unit = {
    // All four writers and the reader are opened before the loop and closed only once it ends.
    val out1 = Files.newBufferedWriter(Paths.get(rule1), Charset.forName("utf-8"))
    val out2 = Files.newBufferedWriter(Paths.get(rule2), Charset.forName("utf-8"))
    val out3 = Files.newBufferedWriter(Paths.get(rule3), Charset.forName("utf-8"))
    val outno = Files.newBufferedWriter(Paths.get(norule), Charset.forName("utf-8"))
    val in = new FileReader(inFile)
    val csv = new CSVReaderHeaderAware(in)
    // This list fixes both which columns are kept and their order in every output line.
    val header = Seq("Covidence1", "Covidence2", "doi1", "doi2", "title1", "title2", "abstract1",
      "abstract2", "Title Similarity", "Abstract Similarity", "Authors Jaro Distance",
      "Author Fuzz Match ", "Probability", "Prediction")
    var hasNext = true

    while (hasNext) {
      // A row that throws while being read or written is printed to stdout, and the loop continues
      // with the next row.
      Try {
        val row = csv.readMap()
        if (row == null) hasNext = false
        else {
          val rowMap = row.asScala.toMap
          // A column absent from the row gets the value "???". The rules' numeric parsing then
          // fails on it, so that row ends up in the norule file.
          val fields = header.foldLeft[SeqMap[String, String]](SeqMap()) {
            case (map, cur) => map + (cur -> rowMap.getOrElse(cur, "???"))
          }

          // The rules are tried in priority order. A row matching several rules is written only to
          // the first matching rule's file.
          followR1(fields) match {
            case Some(line) =>
              out1.write(line)
              out1.newLine()
            case None => followR2(fields) match {
              case Some(line) =>
                out2.write(line)
                out2.newLine()
              case None => followR3(fields) match {
                case Some(line) =>
                  out3.write(line)
                  out3.newLine()
                case None =>
                  // Lines in the norule file have no id-pair prefix, unlike the rule files.
                  outno.write(fields.values.mkString("|"))
                  outno.newLine()
              }
            }
          }
        }
      } match {
        case Success(_) => ()
        case Failure(exception) => println(exception)
      }
    }

    csv.close()
    in.close()
    out1.close()
    out2.close()
    out3.close()
    outno.close()
  }

  private def followR1(fields: Map[String, String]): Option[String] = {
    Try {
      // Any parse failure (a non-integer Prediction or non-numeric similarity) is turned into None
      // by the surrounding Try, so the row is not accepted by this rule.
      fields.get("Prediction").map(_.toInt) match {
        case Some(prediction) =>
          if (prediction == 1) {
            fields.get("Abstract Similarity").map(_.toDouble) match {
              case Some(similarity) =>
                // Accepts Prediction 1 with Abstract Similarity of at least 0.8. For example, 0.85
                // matches here, while 0.79 is left for followR2.
                if (similarity >= 0.8) Some(createIdId(fields) + "|" + fields.values.mkString("|"))
                else None
              case None => None
            }
          } else None
        case None => None
      }
    } match {
      case Success(value) => value
      case Failure(_) => None
    }
  }

  private def followR2(fields: Map[String, String]): Option[String] = {
    Try {
      fields.get("Prediction").map(_.toInt) match {
        case Some(prediction) =>
          if (prediction == 1) {
            fields.get("Abstract Similarity").map(_.toDouble) match {
              case Some(similarity) =>
                // Accepts Prediction 1 with Abstract Similarity in [0.5, 0.8). For example, 0.6
                // matches and 0.4 falls through.
                if ((similarity >= 0.5) && (similarity < 0.8)) Some(createIdId(fields) + "|" + fields.values.mkString("|"))
                else None
              case None => None
            }
          } else None
        case None => None
      }
    } match {
      case Success(value) => value
      case Failure(_) => None
    }
  }

  private def followR3(fields: Map[String, String]): Option[String] = {
    Try {
      fields.get("Prediction").map(_.toInt) match {
        case Some(prediction) =>
          // Accepts only Prediction 0 when both Abstract and Title Similarity are at least 0.8.
          // For example, 0.9 and 0.7 is rejected.
          if (prediction == 0) {
            fields.get("Abstract Similarity").map(_.toDouble) match {
              case Some(aSim) =>
                if (aSim >= 0.8) {
                  fields.get("Title Similarity").map(_.toDouble) match {
                    case Some(tSim) =>
                      if (tSim >= 0.8) Some(createIdId(fields) + "|" + fields.values.mkString("|"))
                      else None
                    case None => None
                  }
                } else None
              case None => None
            }
          } else None
        case None => None
      }
    } match {
      case Success(value) => value
      case Failure(_) => None
    }
  }

  // Joins both ids (without their first character) in ascending order
  private def createIdId(fields: Map[String, String]): String = {
    // The ids are compared as strings, so Covidence1 "#45" and Covidence2 "#123" give "123-45". A
    // missing id becomes "?".
    val id1 = fields.getOrElse("Covidence1", "??").substring(1)
    val id2 = fields.getOrElse("Covidence2", "??").substring(1)
    if (id1.compareTo(id2) <= 0) id1 + "-" + id2
    else id2 + "-" + id1
  }
}
