// STAND-IN for a MongoDB server, which no machine here has: the served package mongo-java-server
// with its in-memory backend, bound to 127.0.0.1 and serving until the process is stopped.
// Start: java -cp "target/covid-1.0.jar:target/lib/*" stubs.MongoDbServer -port=<n>
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoDbServer extends App {
  private def usage(): Unit = {
    System.err.println("usage: MongoDbServer -port=<n>")
    System.exit(1)
  }

  if (args.length != 1 || !args(0).startsWith("-port=")) usage()

  val port: Int = args(0).substring(6).toInt
  new MongoServer(new MemoryBackend()).bind("127.0.0.1", port)
  println(s"MongoDB stand-in listening on 127.0.0.1:$port")
  Thread.currentThread().join()
}
