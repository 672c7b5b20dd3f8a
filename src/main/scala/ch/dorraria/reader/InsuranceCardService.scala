/*
 * Sends an insurance card to the server and returns either the parsed JSON reply or an error text.
 * The request is built from the stored username, the card and an app id that is read only when
 * send runs. A status of 200 gives Right with the JSON body; any other status gives Left with the
 * raw body.
 */
package ch.dorraria.reader

import ch.dorraria.Logger
import ch.dorraria.preference.PreferenceDAO
import play.api.libs.json.JsValue
import play.api.libs.ws.ahc.StandaloneAhcWSClient

import scala.concurrent.Future
import scala.util.Success

class InsuranceCardService(preferenceDAO: PreferenceDAO,
                           standaloneAhcWSClient: StandaloneAhcWSClient) {

  import concurrent.ExecutionContext.Implicits.global

  import ch.dorraria.DIContainer._
  import play.api.libs.ws.JsonBodyWritables._
  import play.api.libs.ws.JsonBodyReadables._

  def send(getAppId: => Option[String])(insuranceCard: InsuranceCard): Future[Either[String, JsValue]] = {
    val request = InsuranceCardRequest(preferenceDAO.username, insuranceCard, getAppId)
    val json = Formats.Writes.insuranceCardRequestWrites.writes(request)

    standaloneAhcWSClient.url(s"$Host/api/1.0/insurance-card").post(json).map { response =>
      if (response.status == 200) Right(response.body[JsValue]) else Left(response.body)
    }.recover {
      // A thrown error becomes a Left, so the Future always succeeds and the logging step below
      // sees every outcome.
      case t: Throwable => Left(t.toString)
    }.andThen {
      case Success(v) => Logger.log(v.toString)
    }
  }

}
