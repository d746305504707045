package org.fendato.covid

import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import scalaj.http.Http

import scala.jdk.CollectionConverters._
import scala.xml.{Elem, Node, XML}

/**
  * Iterate over the documents retrieved by a query and return each one as a JSON object
  *
  * @param server search service address, e.g. ServerUrls.COVID19
  * @param query documents query
  */
class DocJsonIterator(server: String,
                      query: String) extends Iterator[String] {

  val blockSize: Int = 1000
  // count=0 asks the service only for the total, which is read from the numFound attribute.
  private val total: Int = "numFound=\"(\\d+)\"".r.findFirstMatchIn(load(0, 0)).map(_.group(1).toInt).getOrElse(0)
  private var curPos: Int = 0
  private var buffer: Seq[String] = Seq[String]()

  private def load(from: Int,
                   count: Int): String = {
    val url = s"$server?output=xml&lang=en&from=$from&sort=&format=summary&count=$count&fb=&page=1&skfp=&index=tw&q=$query"
    val response = Http(url).timeout(connTimeoutMs = 1000, readTimeoutMs = 30000).asString

    if (response.isSuccess) response.body
    else throw new Exception(s"HTTP=${response.code} url=$url")
  }

  // Each named child becomes a key: an arr gives an array of its children's texts, any other its text
  private def toJson(doc: Node): String = {
    val json = new BsonDocument()

    doc.child.collect { case elem: Elem => elem }.foreach { elem =>
      val value: BsonValue = if (elem.label == "arr")
        new BsonArray(elem.child.collect { case elem: Elem => new BsonString(elem.text) }.asJava)
      else new BsonString(elem.text)
      json.put((elem \ "@name").text, value)
    }
    json.toJson
  }

  override def hasNext: Boolean = curPos < total

  override def next(): String = {
    if (!hasNext) throw new NoSuchElementException()

    // The from parameter is one-based while curPos is zero-based, hence the +1.
    if (curPos % blockSize == 0) buffer = (XML.loadString(load(curPos + 1, blockSize)) \\ "doc").map(toJson)
    val doc = buffer(curPos % blockSize)
    curPos += 1
    doc
  }
}
