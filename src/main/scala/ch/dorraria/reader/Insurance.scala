/*
 * Pairs an insurer's id with its name from administration data.
 */
package ch.dorraria.reader

case class Insurance(id: String, name: String)
