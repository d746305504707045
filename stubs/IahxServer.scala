// STAND-IN for the search service (ServerUrls.COVID19 and ServerUrls.PORTAL), which no machine here
// reaches. It loads the <doc> elements of an XML file, shaped as the service returns them, into an
// in-memory Lucene index of every named value and answers, on 127.0.0.1 at any path, the
// "?output=xml&from=<1-based>&count=<n>&q=<Lucene query>" GET requests that the tools make.
// Start: java -cp "target/covid-1.0.jar:target/lib/*" stubs.IahxServer -port=<n> -docs=<file>
package stubs

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetAddress, ServerSocket, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

import org.apache.lucene.analysis.core.KeywordAnalyzer
import org.apache.lucene.document.{Document, Field, StringField}
import org.apache.lucene.index.{DirectoryReader, IndexWriter, IndexWriterConfig}
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.store.RAMDirectory
import org.apache.lucene.util.Version

import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, XML}

object IahxServer extends App {
  private def usage(): Unit = {
    System.err.println("usage: IahxServer -port=<n> -docs=<xml file of <doc> elements>")
    System.exit(1)
  }

  val parameters: Map[String, String] = args.map(_.split(" *= *", 2)).collect {
    case Array(name, value) => name.substring(1) -> value
  }.toMap
  if (!Set("port", "docs").forall(parameters.contains)) usage()

  serve(new ServerSocket(parameters("port").toInt, 50, InetAddress.getLoopbackAddress), parameters("docs"))

  def serve(socket: ServerSocket,
            docsFile: String): Unit = {
    val docs: Seq[Node] = XML.loadFile(docsFile) \\ "doc"
    val analyzer = new KeywordAnalyzer()
    val directory = new RAMDirectory()
    val iwriter = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_40, analyzer))
    docs.foreach { doc =>
      val ldoc = new Document()
      doc.child.collect { case elem: Elem => elem }.foreach { elem =>
        val values = if (elem.label == "arr") elem.child.collect { case value: Elem => value.text } else Seq(elem.text)
        values.foreach(value => ldoc.add(new StringField((elem \ "@name").text, value, Field.Store.NO)))
      }
      iwriter.addDocument(ldoc)
    }
    iwriter.close()
    val searcher = new IndexSearcher(DirectoryReader.open(directory))

    while (true) {
      val client = socket.accept()
      // The request line is read off the socket as it comes: the tools send raw double quotes.
      val in = new BufferedReader(new InputStreamReader(client.getInputStream, UTF_8))
      val line = in.readLine()
      Iterator.continually(in.readLine()).takeWhile(header => (header != null) && header.nonEmpty).foreach(_ => ())
      val (status, body) = Try {
        val target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '))
        val params = target.dropWhile(_ != '?').drop(1).split("&").map(_.split("=", 2)).collect {
          case Array(name, value) => name -> URLDecoder.decode(value, "UTF-8")
        }.toMap
        val parser = new QueryParser(Version.LUCENE_40, "id", analyzer)
        parser.setAllowLeadingWildcard(true)
        val hits = searcher.search(parser.parse(params("q")), math.max(docs.size, 1)).scoreDocs.map(_.doc).sorted
        val start = math.max(params("from").toInt - 1, 0)
        val found = hits.slice(start, start + params("count").toInt).map(docs(_)).mkString
        s"""<response><result name="response" numFound="${hits.length}" start="$start">$found</result></response>"""
      } match {
        case Success(xml) => ("200 OK", xml)
        case Failure(exception) => ("400 Bad Request", exception.toString)
      }
      val bytes = body.getBytes(UTF_8)
      val out = client.getOutputStream
      out.write(s"HTTP/1.1 $status\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: ${bytes.length}\r\nConnection: close\r\n\r\n".getBytes(UTF_8))
      out.write(bytes)
      client.close()
    }
  }
}
