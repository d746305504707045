/*
 * Pairs an id with a sequence of string values.
 */
package org.fendato.covid

case class Field(id: String,
                 fld: Seq[String])
