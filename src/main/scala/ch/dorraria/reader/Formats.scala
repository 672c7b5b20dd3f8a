/*
 * Builds the Play JSON writer for InsuranceCardRequest from derived writers for its nested case
 * classes, with DateTime written as a number.
 */
package ch.dorraria.reader

import org.joda.time.DateTime
import play.api.libs.json._

object Formats {

  object Writes {
    private implicit val dateTimeWrites = new Writes[DateTime] {
      def writes(o: DateTime): JsNumber = {
        // Dates are written as epoch milliseconds, for example 1970-01-01T00:00:01Z becomes 1000.
        JsNumber(o.getMillis)
      }
    }

    /**
     * These implicits stay private and are declared before the writers whose macros need them.
     * Only insuranceCardRequestWrites is exposed.
     */
    private implicit val insuranceWrites = Json.writes[Insurance]
    private implicit val administrationDataWrites = Json.writes[AdministrationData]
    private implicit val identificationDataWrites = Json.writes[IdentificationData]
    private implicit val insuranceCardWrites = Json.writes[InsuranceCard]

    val insuranceCardRequestWrites = Json.writes[InsuranceCardRequest]
  }

}
