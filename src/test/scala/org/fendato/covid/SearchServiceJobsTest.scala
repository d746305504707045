/*
 * Tests the tools that read the search service over HTTP. A local server on a free loopback port
 * serves three XML documents, and the covid19.url property points ServerUrls.COVID19 at it. The
 * companion's lazy url starts that server once per JVM and is shared by every test instance.
 * withSkippedBlock swaps the property to a second server for one block of work and then restores
 * it. The file also covers FieldIterator, ReferenceIterator, DocJsonIteratorApp and the export
 * into an in-memory MongoDB.
 */
package org.fendato.covid

import java.io.{ByteArrayOutputStream, File}
import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.BsonDocument
import org.fendato.covid.MongoHelpers._
import org.junit.Assert._
import org.junit.Test
import org.mongodb.scala.{Document, MongoClient}

import scala.jdk.CollectionConverters._

object SearchServiceJobsTest {
  // The search-service stand-in on a free port, serving three docs, the second a preprint
  lazy val url: String = {
    val docs = File.createTempFile("docs", ".xml")
    // Builds one doc in the service's shape: id as a str, with db, ti, ab and au as arr elements.
    // Only a preprint gets the collection 09-preprints. The | in each abstract lets the tests
    // check how a pipe inside a value is rewritten.
    def doc(id: String, db: String, preprint: Boolean, au: String*): String =
      s"""<doc><str name="id">$id</str><arr name="db"><str>$db</str></arr>""" +
        (if (preprint) """<arr name="collection"><str>09-preprints</str></arr>""" else "") +
        s"""<arr name="ti"><str>Title $id</str></arr><arr name="ab"><str>Abstract|$id</str></arr>""" +
        s"""<arr name="au">${au.map(name => s"<str>$name</str>").mkString}</arr></doc>"""
    Files.writeString(docs.toPath, "<response><result>" + doc("d1", "MEDLINE", false, "Silva, J", "Lee, K") +
      doc("d2", "MEDRXIV", true, "Souza, M") + doc("d3", "LILACS", false, "Ramos, A") + "</result></response>")
    // Port 0 lets the system pick a free port. The daemon thread keeps serve's endless accept loop
    // from holding the JVM open after the tests finish.
    val socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
    val server = new Thread(() => stubs.IahxServer.serve(socket, docs.getPath))
    server.setDaemon(true)
    server.start()
    val url = s"http://127.0.0.1:${socket.getLocalPort}/"
    // The property is set before the url value is returned, so every tool call made after the
    // first access reaches this server.
    System.setProperty("covid19.url", url)
    url
  }
}

class SearchServiceJobsTest {
  private val url = SearchServiceJobsTest.url
  private val dir: File = Files.createTempDirectory("covid").toFile

  private def read(name: String): String = Files.readString(new File(dir, name).toPath)

  @Test def checkDeletedReportsEachId(): Unit = {
    Files.writeString(new File(dir, "ids.csv").toPath, "id\nd1\nd9\n")
    // --hasHeader skips the "id" line. d1 still exists in the service, so it is NOT deleted, while
    // d9 is reported as deleted.
    CheckDeleted.main(Array(s"-csvFile=$dir/ids.csv", s"-resultFile=$dir/result.txt", "--hasHeader"))
    assertEquals("d1 was NOT deleted\nd9 was deleted\n", read("result.txt"))
  }

  @Test def getFieldWritesOneLineADocument(): Unit = {
    GetField.main(Array("-fieldName=au", s"-outDir=$dir"))
    // The arr values of au are joined with //@//.
    assertEquals("d1|Silva, J//@//Lee, K\nd2|Souza, M\nd3|Ramos, A\n", read("au.txt"))
    GetField.main(Array("-fieldName=ab", s"-outDir=$dir", "-filter=id:d2"))
    // The filter narrows the output to d2, and the | in its abstract is expected to become a
    // colon.
    assertEquals("d2|Abstract:d2\n", read("ab.txt"))
  }

  // Runs the tools against a service of 1002 documents whose first block of 1000 comes back empty
  private def withSkippedBlock(run: => Unit): Unit = {
    // Every answer claims numFound=1002, but only the request with from=1001 gets documents. Both
    // the count request and the first block of 1000 therefore come back empty, and the iterators
    // must move on to the second block. The match relies on from being followed by another &
    // parameter.
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", exchange => {
      val docs = if (!exchange.getRequestURI.getRawQuery.contains("&from=1001&")) "" else Seq("e1", "e2").map(id =>
        s"""<doc><str name="id">$id</str><arr name="db"><str>DB</str></arr><arr name="ti"><str>T$id</str></arr></doc>""").mkString
      val body = s"""<response><result name="response" numFound="1002">$docs</result></response>""".getBytes(UTF_8)
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    System.setProperty("covid19.url", s"http://127.0.0.1:${server.getAddress.getPort}/")
    // The finally block restores the first server's url and stops this server even when run
    // throws, so later tests still reach the three-document service.
    try run finally {
      System.setProperty("covid19.url", url)
      server.stop(0)
    }
  }

  @Test def iteratorsSkipAnEmptyBlockAndStopAtTheEnd(): Unit = {
    withSkippedBlock {
      GetField.main(Array("-fieldName=ti", s"-outDir=$dir"))
      SplitPrePrint2.main(Array(s"-outDir=$dir"))
    }
    // Only e1 and e2 are written, and the tools end after the second block instead of failing on
    // the empty first one.
    assertEquals("e1|Te1\ne2|Te2\n", read("ti.txt"))
    assertEquals("DB|e1|Te1||\nDB|e2|Te2||\n", read("printed.txt"))

    // FieldIterator is expected to see only d1, and ReferenceIterator(true) only the preprint d2.
    // Once toSeq has drained them, each must throw NoSuchElementException.
    val fields = new FieldIterator("id:d1", "au")
    val references = new ReferenceIterator(true)
    assertEquals(Seq("d1"), fields.toSeq.map(_.id))
    assertEquals(Seq("d2"), references.toSeq.map(_.id))
    assertThrows(classOf[NoSuchElementException], () => fields.next())
    assertThrows(classOf[NoSuchElementException], () => references.next())
  }

  @Test def splitPrePrint2SplitsPreprintsFromPrinted(): Unit = {
    SplitPrePrint2.main(Array(s"-outDir=$dir"))
    // The preprint d2 goes to preprints.txt and the others to printed.txt, in document order.
    assertEquals("MEDRXIV|d2|Title d2|Abstract:d2|Souza, M\n", read("preprints.txt"))
    assertEquals("MEDLINE|d1|Title d1|Abstract:d1|Silva, J//@//Lee, K\nLILACS|d3|Title d3|Abstract:d3|Ramos, A\n",
      read("printed.txt"))
  }

  @Test def docJsonIteratorAppPrintsTheMatchingDocuments(): Unit = {
    def run(query: String): Seq[BsonDocument] = {
      val out = new ByteArrayOutputStream()
      Console.withOut(out)(DocJsonIteratorApp.main(Array(url, query)))
      // Only lines starting with { are parsed as JSON, so any other printed lines are ignored.
      out.toString.split("\n").filter(_.startsWith("{")).toSeq.map(BsonDocument.parse)
    }

    // %20 is an encoded space that the server decodes, so the query asks for the preprints or d1.
    val docs = run("collection:09-preprints%20OR%20id:d1")
    assertEquals(Seq("d1", "d2"), docs.map(_.getString("id").getValue))
    assertEquals(Seq("Silva, J", "Lee, K"), docs.head.getArray("au").getValues.asScala.map(_.asString.getValue))
    // A query with no hits gives numFound 0, so the iterator has nothing and no JSON line is
    // printed.
    assertEquals(Seq(), run("id:none"))
  }

  @Test def iahxCovid2MongoDbReplacesTheCollection(): Unit = {
    val server = new MongoServer(new MemoryBackend())
    val port = server.bind().getPort
    val param = MongoDbParameters("127.0.0.1", "covid", "docs", Some(port), None, None)
    // Decoded, this reads * AND NOT collection:("09-preprints"), which means every document except
    // the preprint.
    val query = "*%20AND%20NOT%20collection:(%2209-preprints%22)"

    assertTrue(IahxCovid2MongoDb.exportDocuments("COVID19", query, param).isSuccess)
    // Exporting twice still leaves only d1 and d3, so the export replaces the collection rather
    // than appending to it.
    assertTrue(IahxCovid2MongoDb.exportDocuments("COVID19", query, param).isSuccess)
    val client = MongoClient(s"mongodb://127.0.0.1:$port")
    val ids = client.getDatabase("covid").getCollection[Document]("docs").find().results().map(_.getString("id"))
    assertEquals(Seq("d1", "d3"), ids)
    // A server name other than COVID19 is expected to fail.
    assertTrue(IahxCovid2MongoDb.exportDocuments("OTHER", query, param).isFailure)
    client.close()
    server.shutdownNow()
  }
}
