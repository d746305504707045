package org.fendato.covid

import java.io.StringReader

import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, NodeSeq, XML}

/**
  * Iterate over the documents retrieved by a query and return the contents of
  * a given field of each document
  *
  * @param query documents query
  * @param fieldName name of the field whose contents must be returned
  */
class FieldIterator(query: String,
                    fieldName: String) extends Iterator[Field] {

  val blockSize: Int = 1000
  /**
   * Zero-based index of the final document; a failed count request is handled the same as zero
   * results.
   */
  private val last: Int = getTotal.getOrElse(0) match {
    case tot if tot > 0 => tot - 1
    case _ => -1
  }
  private var curPos: Int = 0
  /**
   * Starts as an empty Some so hasNext is true before the first load; None marks a failed load and
   * ends iteration.
   */
  private var buffer: Option[Seq[Field]] = Some(Seq[Field]())

  private def getTotal: Option[Int] = {
    import scalaj.http._
    // count=0 asks the service only for the total, which is read from the numFound attribute.
    val url = s"${ServerUrls.COVID19}?output=xml&lang=en&from=0&sort=&format=summary&count=0&fb=&page=1&skfp=&index=tw&q=$query"

    val response: HttpResponse[String] = Http(url)
      .timeout(connTimeoutMs = 1000, readTimeoutMs = 5000)
      .asString

    if (response.isSuccess) {
      val body: String = response.body
      // A body without a numFound attribute is taken as zero results.
      val numFound: Int = "numFound=\"(\\d+)\"".r.findFirstMatchIn(body) match {
        case Some(mat) => mat.group(1).toInt
        case None => 0
      }

      Some(numFound)
    } else None
  }

  /**
    * Loads a new buffer with at most blockSize elements
    *
    * @param cPos buffer must start with this element
    * @return a new buffer with the next elements, If the input parameters are correct
    *         the loaded buffer is warrantied to have at least one element, otherwise
    *         an error has occurred.
    */
  private def loadBuffer(cPos: Int,
                         times: Int = 0): Either[Throwable,Seq[Field]] = {
    // After five empty results for the same position the whole block is skipped: curPos moves to
    // the next block, which starts with a fresh attempt count, and a skip past the last element
    // fails the load.
    if (times < 5) {
      loadXml(cPos).flatMap(parseBuffer).flatMap {
        fields =>
          if (fields.nonEmpty) Right(fields)
          else loadBuffer(cPos, times + 1) // Something is wrong. Try it again
      }
    } else {
      println(s"ERROR: fatal error loading buffer cPos=$cPos")
      curPos = cPos + blockSize    // skipping elements ...
      if (curPos > last) Left(new Exception(s"No elements after cPos=$cPos"))
      else loadBuffer(curPos, 0)
    }
  }

  private def loadXml(cPos: Int,
                      times: Int = 0): Either[Throwable,String] = {
    if (times < 5) {  // max number of attempts
      if (times > 0) println(s"! loadXml cPos=$cPos times=$times")
      (cPos % blockSize) match {
        case 0 =>   // cPos must be a multiple of blockSize
          // The from parameter is one-based while cPos is zero-based, hence the +1.
          val url = s"${ServerUrls.COVID19}?output=xml&lang=en&from=${cPos + 1}&sort=&format=summary&count=$blockSize&fb=&page=1&skfp=&index=tw&q=$query"
println(s"url=$url")
          Try {
            import scalaj.http._
            val response: HttpResponse[String] = Http(url)
              .timeout(connTimeoutMs = 1000, readTimeoutMs = 30000)
              .asString

            if (response.isSuccess) Right(response.body)
            else loadXml(cPos, times + 1) // Load Error. Try it again
          } match {
            case Success(cont) => cont
            // Exceptions from the request, such as timeouts, use up an attempt just like an HTTP
            // error status.
            case Failure(_) => loadXml(cPos, times + 1) // If the service is out of the air try it later
          }
        case _ => Left(new Exception(s"Wrong cPos[$cPos] value"))
      }
    } else Left(new Exception(s"Max load xml times reached"))
  }

  /**
    *
    * @param content xml with the documents of the search result
    * @return Left(exception) or Right(buffer) where buffer has the fields of the
    *         documents that could be parsed
    */
  private def parseBuffer(content: String): Either[Throwable,Seq[Field]] = {
    require(content.nonEmpty)

    Try {
      val xml: Elem = XML.load(new StringReader(content))
      xml \\ "doc"
    } match {
      case Success(documents) =>
        val fields = documents.foldLeft(Seq[Field]()) {
          case (seq, doc) => parseElements(doc) match {
            case Right(field) => seq :+ field
            case Left(exception) =>
              println(s"ERROR: skipping element exception:$exception doc=${doc.text}")
              seq
          }
        }
        assert(fields.size == documents.size)
        Right(fields)
      case Failure(exception) =>
        exception.printStackTrace()
        println(s"ERROR: skipping element exception:$exception content=$content")
        Left(exception)
    }
  }

  private def parseElements(node: Node): Either[Throwable, Field] = {
    Try {
      // A document without an id string gets an empty id.
      val id0: NodeSeq = (node \ "str")
        .filter((x: Node) => (x \\ "@name")
          .exists((y: Node) => y.text == "id"))
      val id: String = id0.headOption.map(_.text).getOrElse("")

      // First tries with str
      val fields0: NodeSeq = (node \ "str")
        .filter((x: Node) => (x \ "@name")
          .exists((y: Node) => y.text == fieldName))

      // A single-valued str field wins; otherwise every str inside the matching arr is used, and
      // neither gives an empty list.
      val fields: Seq[String] = if (fields0.isEmpty) {    // No fields found. Tries arr
        val fields1: NodeSeq = (node \ "arr")
          .filter((x: Node) => (x \ "@name")
            .exists((y: Node) => y.text == fieldName))
        (fields1 \ "str").map(_.text)
      } else List[String](fields0.headOption.map(_.text).getOrElse(""))

      Field(
        id = id,
        fld = fields
      )
    } match {
      case Success(field) => Right(field)
      case Failure(exception) => Left(exception)
    }
  }

  override def hasNext: Boolean = (buffer match {
    case None => false
    case Some(_) => true
  }) && (last >= 0) && (curPos <= last)

  override def next(): Field = {
    if (!hasNext) throw new NoSuchElementException()

    (curPos % blockSize) match {
      case 0 => // End of the current buffer. Loads a new one.
        println(s"+++ $curPos")
        loadBuffer(curPos) match {
          case Right(buf) => buffer = Some(buf)
          case Left(exception) =>
            println(s"ERROR: ${exception.getMessage}")
            exception.printStackTrace()
            buffer = None
        }
      case _ => ()
    }

    buffer match {
      case Some(buf) =>
        // For example, curPos 2345 reads element 345 of the block that starts at 2000.
        val doc = buf(curPos % blockSize)
        curPos += 1
        doc
      case None =>
        throw new NoSuchElementException()
    }
  }
}
