/*
 * Builds the program's shared singletons once. An actor system and materializer come first because
 * the standalone Play WS client takes them implicitly. The preference store and services are then
 * wired from these. Object vals initialize in declaration order, so each one exists before the
 * vals that take it as a constructor argument.
 */
package ch.dorraria

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import ch.dorraria.gui.ViewService
import ch.dorraria.preference.PreferenceDAO
import ch.dorraria.reader.InsuranceCardService
import ch.dorraria.scanner.{ImageScanner, ImageUploadService}
import play.api.libs.ws.WSClientConfig
import play.api.libs.ws.ahc.{AhcWSClientConfig, StandaloneAhcWSClient}

object DIContainer {

  /**
   * Reads the system property ehealth.host and falls back to the built-in default when it is
   * unset.
   */
  val Host = sys.props.getOrElse("ehealth.host", "https://ehealth.example")

  implicit val system = ActorSystem()
  implicit val materializer = ActorMaterializer()
  /**
   * Proxy properties are turned off, so JVM proxy settings do not reach the WS client.
   */
  val wsClientConfig: AhcWSClientConfig = AhcWSClientConfig(wsClientConfig = WSClientConfig(useProxyProperties = false))

  val wsClient: StandaloneAhcWSClient = StandaloneAhcWSClient(wsClientConfig)

  val preferenceDAO: PreferenceDAO = new PreferenceDAO()
  val imageScanner: ImageScanner = new ImageScanner(preferenceDAO)
  val imageUploadService: ImageUploadService = new ImageUploadService(wsClient)
  val insuranceCardService: InsuranceCardService = new InsuranceCardService(preferenceDAO, wsClient)
  val viewService: ViewService = new ViewService(imageScanner, preferenceDAO)
}
