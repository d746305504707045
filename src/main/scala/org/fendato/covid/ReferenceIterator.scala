/*
 * Streams search hits from the COVID-19 server as Reference records, fetching them in blocks of
 * blockSize through HTTP. Construction sends one count request to fix the index of the final
 * record; after that, next() reloads the buffer whenever curPos reaches a multiple of blockSize.
 * loadBuffer chains loadXml, which fetches with retries, and parseBuffer with parseElements, which
 * turn XML into records. The shared state is curPos, buffer and last, and a failed block load sets
 * buffer to None, which ends iteration.
 */
package org.fendato.covid

import java.io.StringReader

import javax.xml.parsers.SAXParserFactory

import scala.util.{Failure, Success, Try}
import scala.xml.{Node, XML}

/**
  *
  * @param query non-preprint: "*%20AND%20NOT%20collection:(%2209-preprints%22)"
  *              preprint: "collection:(\"09-preprints\")"
  */
class ReferenceIterator(query: String) extends Iterator[Reference] {

  /**
   * True selects the preprint collection and false excludes it; both strings are appended to the
   * URL unchanged.
   */
  def this(isPrePrint: Boolean) = {
    this(if (isPrePrint) "collection:(\"09-preprints\")" else "*%20AND%20NOT%20collection:(%2209-preprints%22)")
  }

  /**
   * Records requested per call; loadXml rejects any position that is not a multiple of this.
   */
  val blockSize = 1000

  /**
   * Index of the final record, fixed once at construction; e.g. 2500 hits give 2499. A failed
   * request or no hits gives -1.
   */
  private val last: Int = {
    val total: Int = getTotal.getOrElse(0)
    if (total > 0) total - 1 else -1
  }

  private var curPos: Int = 0       // Current position

  /**
   * Starts as an empty Some so hasNext holds before anything is loaded; the first next() at curPos
   * 0 then fills it.
   */
  private var buffer: Option[Seq[Reference]] = Some(Seq[Reference]())

  // returns the number of references that will be retrived
  private def getTotal: Option[Int] = {
    import scalaj.http._

    // count=0 requests no records, because only the numFound attribute of the reply is read.
    val url = ServerUrls.COVID19 + "?output=xml&lang=en&from=0&sort=&format=summary&count=0&fb=&page=1&skfp=&index=tw&q=" + query
    val response: HttpResponse[String] = Http(url).timeout(1000, 5000).asString

    if (response.isSuccess) {
      val body = response.body
      // Takes the first numFound="N" match in the raw body, and a body without one counts as zero
      // hits.
      val numFound: Int = "numFound=\"(\\d+)\"".r.findFirstMatchIn(body) match {
        case Some(mat) => mat.group(1).toInt
        case None => 0
      }
      Some(numFound)
    } else None
  }

  /*
  Possible cases:
  cPos=0                       - Initial block
  cPos=n*blockSize             - Non initial block in the middle of whole block sequence
  cPos=m*blockSize (positive)  - Last block

   */
  private def loadBuffer(cPos: Int,
                         times: Int = 0): Either[Throwable,Seq[Reference]] = {
    // An empty parse result refetches the same block, while HTTP or XML failures pass straight out
    // as Left.
    if (times < 5) {
      loadXml(cPos)
        .flatMap(content => parseBuffer(content))
        .flatMap(seq => if (seq.nonEmpty) Right(seq) else loadBuffer(cPos, times+1))
    } else {
      println(s"ERROR: fatal error loading buffer cPos=$cPos")
      // After five empty attempts this block is abandoned and curPos moves to the one blockSize
      // further on, which is tried unless it lies past the final record.
      curPos = cPos+blockSize
      if (curPos > last) Left(new Exception(s"No records after cPos=$cPos"))
      else loadBuffer(curPos)    // Skip this block
    }
  }

  private def loadXml(cPos: Int,
                      times: Int = 0): Either[Throwable,String] = {
    if (times >= 5) {
      Left(new Exception("Max load xml times reached"))
    } else {
      if (times > 0) println(s"! loadXml cPos=$cPos times=$times")
      if ((cPos % blockSize) != 0) {
        Left(new Exception(s"Wrong cPos[$cPos] value"))
      } else {
        // The server's from parameter is one-based, so cPos 1000 requests from=1001 with
        // count=1000.
        val url = ServerUrls.COVID19 + "?output=xml&lang=en&from=" +
          (cPos + 1) + "&sort=&format=summary&count=" + blockSize + "&fb=&page=1&skfp=&index=tw&q=" + query

        // An exception and a non-success status each use up one attempt, and the fifth failed
        // attempt yields Left.
        Try {
          val response = scalaj.http.Http(url).timeout(1000, 30000).asString
          if (response.isSuccess) Right(response.body)
          else loadXml(cPos, times+1)
        } match {
          // Here content is already the Either built inside the Try, so it is returned unchanged.
          case Success(content) => content
          case Failure(_) => loadXml(cPos, times+1)
        }
      }
    }
  }

  private def parseBuffer(content: String): Either[Throwable, Seq[Reference]] = {
    require (content.nonEmpty)

    Try {
      // Parser that does not resolve external entities or load external DTDs
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(factory.newSAXParser()).load(new StringReader(content))
      // Selects doc elements at any depth, and each one becomes a single Reference.
      xml \\ "doc"
    } match {
      case Success(documents) =>
        // Elements that fail to convert are logged and dropped, and the remaining records keep
        // their order.
        val references: Seq[Reference] = documents.foldLeft(Seq[Reference]())((seq: Seq[Reference], doc: Node) => {
          parseElements(doc) match {
            case Right(ref) => seq :+ ref
            case Left(exception) =>
              println(s"ERROR: skipping element exception:$exception doc=${doc.text}")
              seq
          }
        })

        assert(references.size == documents.size)

        Right(references)
      case Failure(exception) =>
        exception.printStackTrace()
        println(s"ERROR: skipping element exception:$exception content=$content")
        Left(exception)
    }
  }

  private def parseElements(node: Node):Either[Throwable, Reference] = {
    Try {
      val arr = node \ "arr"
      val str = node \ "str"

      // Each field is the text of the first str inside the arr whose name attribute matches, and a
      // missing field gives an empty string.
      val database0 = arr.filter(n => (n \ "@name").exists(_.text == "db"))
      val database = (database0 \ "str").headOption.map(_.text).getOrElse("")

      // The id comes from a str element named id rather than from an arr.
      val id0 = str.filter(n => (n \\ "@name").exists(_.text == "id"))
      val id = id0.headOption.map(_.text).getOrElse("")

      val title0 = arr.filter(n => (n \ "@name").exists(_.text == "ti"))
      val title = (title0 \ "str").headOption.map(_.text).getOrElse("")

      val abstractX0 = arr.filter(n => (n \ "@name").exists(_.text == "ab"))
      val abstractX = (abstractX0 \ "str").headOption.map(_.text).getOrElse("")

      val authors0 = arr.filter(n => (n \ "@name").exists(_.text == "au"))
      // Authors keep every str value under the au array, so an empty list means none were found.
      val authors = (authors0 \ "str").map(_.text)

      Reference(database, id, title, abstractX, authors)
    } match {
      case Success(x) => Right(x)
      case Failure(exception) => Left(exception)
    }
  }

  override def hasNext: Boolean = {
    // False with no hits, after a failed block load, or once curPos passes the final index.
    buffer.isDefined && (last >= 0) && (curPos <= last)
  }

  override def next(): Reference = {
    if (! hasNext) throw new NoSuchElementException()

    // For example, curPos 2000 gives 0 and loads the block starting there, and curPos 2001 then
    // reads element 1 of that buffer.
    val posInBlock = curPos % blockSize

    if (posInBlock == 0) {    // Finished current block
println(s"+++ $curPos")
      loadBuffer(curPos) match {
        case Right(seq) => buffer = Some(seq)
        case Left(exception) =>
          println(s"ERROR: ${exception.getMessage}")
          exception.printStackTrace()
          // A None buffer makes hasNext false, and the match below throws NoSuchElementException.
          buffer = None
      }
    }

    buffer match {
      case Some(seq) =>
        val ref = seq(posInBlock)
        curPos += 1
        ref
      case None => throw new NoSuchElementException()
    }
  }
}
