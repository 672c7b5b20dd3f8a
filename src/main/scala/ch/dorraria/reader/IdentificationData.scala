/*
 * Holds a cardholder's names, birth date, numeric sex code and ssn.
 */
package ch.dorraria.reader

import org.joda.time.DateTime

case class IdentificationData(firstName: String, lastName: String, birthDate: DateTime,
                              sex:Int, ssn:String)
