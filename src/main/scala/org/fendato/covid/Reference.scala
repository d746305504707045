/*
 * Holds one bibliographic search record with its authors.
 */
package org.fendato.covid

case class Reference(database: String,
                     id: String,
                     title: String,
                     abstractX: String,
                     authors: Seq[String])
