/*
 * Card number, expiry date and insurer read from an insurance card.
 */
package ch.dorraria.reader

import org.joda.time.DateTime

case class AdministrationData(insurance: Insurance, cardNumber: String, expiryDate: DateTime)
