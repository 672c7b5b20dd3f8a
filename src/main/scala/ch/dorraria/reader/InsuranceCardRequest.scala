/*
 * Pairs a read card with the requesting username and an optional app id.
 */
package ch.dorraria.reader

case class InsuranceCardRequest(
  username: String,
  insuranceCard: InsuranceCard,
  appId: Option[String]
)
