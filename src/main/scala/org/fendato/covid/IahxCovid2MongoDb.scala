/*
 * Command-line tool that reads the documents matching a Lucene query from one of two named servers
 * and writes them into a MongoDB collection, replacing whatever that collection held. Arguments of
 * the form -name=value are folded into a map, and the five required keys are checked before
 * MongoDbParameters is built. exportDocuments then runs inside a Try: it builds a client, resolves
 * the server name and passes a DocJsonIterator to exportDocs. The outcome and the elapsed time go
 * to stderr, and the exit status is 0 on success and 1 on failure or bad arguments.
 */
package org.fendato.covid

import java.util.Calendar

import org.fendato.covid.MongoHelpers._
import org.mongodb.scala.{ConnectionString, Document, MongoClient, MongoClientSettings, MongoCredential}

import scala.util.{Failure, Success, Try}

object IahxCovid2MongoDb extends App {
  def exportDocuments(luceneServer: String,
                      luceneQuery: String,
                      mongoParam: MongoDbParameters): Try[Unit] = {
    Try {
      val mongoClient: MongoClient = {
        val host: String = mongoParam.host.trim
        val port: Int = mongoParam.port.getOrElse(27017)
        val connectionString: ConnectionString = ConnectionString(s"mongodb://$host:$port")

        // Credentials are attached only when a user is given, checked against the target database
        // itself; a missing password becomes an empty char array.
        mongoParam.user match {
          case Some(user) =>
            val credential: MongoCredential = MongoCredential.createCredential(
              user,
              mongoParam.database,
              mongoParam.password.getOrElse("").toCharArray
            )
            MongoClient(MongoClientSettings.builder()
              .credential(credential)
              .applyConnectionString(connectionString)
              .build()
            )

          case None => MongoClient(MongoClientSettings.builder()
            .applyConnectionString(connectionString).build())
        }
      }

      // The client is already built when this runs, so an unknown name such as "BVS" still creates
      // a client and then surfaces as a Failure of the surrounding Try.
      val server: String = luceneServer match {
        case "PORTAL" => ServerUrls.PORTAL
        case "COVID19" => ServerUrls.COVID19
        case _ => throw new IllegalArgumentException(s"invalid server name: $luceneServer")
      }

      val docs: DocJsonIterator = new DocJsonIterator(server, luceneQuery)

      exportDocs(docs, mongoClient, mongoParam.database, mongoParam.collection)
    }
  }

  private def exportDocs(docs: DocJsonIterator,
                         mongoClient: MongoClient,
                         database: String,
                         collection: String): Unit = {
    val db = mongoClient.getDatabase(database)
    val coll = db.getCollection[Document](collection)
    // The collection is emptied before the new documents are inserted
    coll.drop().results()

    // Documents are inserted one at a time, in the order the iterator yields them.
    docs.foreach(doc => coll.insertOne(Document(doc)).results())
  }

  //============================================================================

  private def usage(): Unit = {
    System.err.println("Given a Lucene query, filter documents " +
      "from the COVID-19 IAHx and export them to a MongoDB collection")
    System.err.println("usage: IahxCovid2MongoDb <options>")
    System.err.println("Options:")
    System.err.println("\t-luceneServer=str> Lucene server. Valid values are: PORTAL and COVID19")
    System.err.println("\t-luceneQuery=<str> Lucene search query used to filter the documents to be exported")
    System.err.println("\t-mongoDbHost=<url> url of the MongoDb server")
    System.err.println("\t-mongoDbDatabase=<str> name of the MongoDb database into where the documents will be exported")
    System.err.println("\t-mongoDbCollection=<str> name of the MongoDb collection into where the documents will be exported")
    System.err.println("\t[-mongoDbPort=<port>] port number of the MongoDb server. Default port is 27017")
    System.err.println("\t[-mongoDbUser=<str>] MongoDb user name")
    System.err.println("\t[-mongoDbPassword=<str>] MongoDb password")

    System.exit(1)
  }

  //============================================================================

  val parameters: Map[String, String] = args.foldLeft[Map[String, String]](Map()) {
    case (map, par) =>
      // The limit of 2 keeps any later '=' inside the value, so "-luceneQuery=a=b" gives key
      // "luceneQuery" and value "a=b"; spaces around the first '=' are absorbed.
      val split = par.split(" *= *", 2)
      split.size match {
        // An argument without '=' drops its first two characters and maps to an empty value, so
        // "--flag" becomes key "flag" with value "".
        case 1 => map + ((split(0).substring(2), ""))
        case 2 => map + ((split(0).substring(1), split(1)))
        case _ => usage(); map
      }
  }
  // usage exits the process, so the parameters(...) lookups below never run without these keys.
  if (!Set("luceneServer", "luceneQuery", "mongoDbHost", "mongoDbDatabase", "mongoDbCollection").forall(parameters.contains))
    usage()

  val mongoParam = MongoDbParameters(parameters("mongoDbHost"), parameters("mongoDbDatabase"),
    parameters("mongoDbCollection"), parameters.get("mongoDbPort").map(_.toInt),
    parameters.get("mongoDbUser"), parameters.get("mongoDbPassword"))

  val begin = Calendar.getInstance().getTime
    val exp = exportDocuments(parameters("luceneServer"), parameters("luceneQuery"), mongoParam)
    val end = Calendar.getInstance().getTime
    // Integer division truncates to whole seconds, so 2500 ms is reported as "2s".
    val msg = "Elapsed time: " + (end.getTime - begin.getTime) / 1000 + "s"

    exp match {
      case Success(_) =>
        System.err.println("Conversion finished!")
        System.err.println(msg)
        System.exit(0)
      case Failure(exception) =>
        System.err.println(s"Conversion error: ${exception.getMessage}")
        exception.printStackTrace()
        System.err.println(msg)
        System.exit(1)
    }
}
