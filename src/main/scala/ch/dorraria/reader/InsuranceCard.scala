/*
 * Combines a card's identification data with its administration data.
 */
package ch.dorraria.reader

case class InsuranceCard(identificationData: IdentificationData, administrationData: AdministrationData)
