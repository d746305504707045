/*
 * Connection settings for a database collection; port and credentials may be absent.
 */
package org.fendato.covid

case class MongoDbParameters(host: String,
                             database: String,
                             collection: String,
                             port: Option[Int],
                             user: Option[String],
                             password: Option[String])
