/*
 * Reads insurance cards with InsuranceCardReader from a card emulated by the stubs/vcard.py
 * process through the running pcscd. Each test starts a card with the given fields, calls
 * reader.read in a loop until a condition holds, and then removes the card. The tests check that a
 * card is sent once per insertion, that a rejected send is retried, that read errors reach
 * onFailure, that the card is disconnected after a failed parse, and that reading works again
 * after pcscd restarts.
 */
package ch.dorraria.reader

import java.nio.file.Files
import javax.smartcardio.{Card, CardTerminals, TerminalFactory}

import ch.dorraria.DIContainer.{insuranceCardService, preferenceDAO}
import ch.dorraria.StandIns._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsNull, JsValue, Json}

import scala.concurrent.Future
import scala.util.Try

class InsuranceCardTest {
  private val reader = new InsuranceCardReader
  private val fields = Seq("--last", "Muster", "--first", "Anna", "--birth", "19800131", "--sex", "2",
    "--ssn", "7561234567897", "--insurer-name", "Sanitas", "--insurer-number", "01509",
    "--card-number", "80756015090000123456", "--expiry", "20301231")

  /**
   * Each read is followed by a 20 ms pause inside eventually's bounded loop. The card process is
   * destroyed and waited for even when the loop fails, so the next test starts with no card.
   */
  private def readWhile(card: Process, send: InsuranceCard => Future[Either[String, JsValue]],
                        onFailure: String => Unit = e => fail(e))(until: => Boolean): Boolean =
    try eventually(until, { reader.read(send, onFailure); Thread.sleep(20) }) finally { card.destroy(); card.waitFor() }

  /**
   * Waits until no terminal reports a card, then does one more read with a send that ignores the
   * card. That read lets the reader see the empty slot, so a card inserted later counts as new.
   */
  private def removed(): Unit = {
    eventually(TerminalFactory.getDefault.terminals.list(CardTerminals.State.CARD_PRESENT).isEmpty)
    reader.read(_ => Future.successful(Right(JsNull)), _ => ())
  }

  @Test def aCardIsSentOnceUntilItIsRemoved(): Unit = {
    preferenceDAO.save("anna.muster")
    get("/appId?appId=APP1")
    clearStored()
    val send = insuranceCardService.send(scanServer.getAppId) _
    def sent = stored("insurance-card.json").size
    // Once one request is stored, five more reads with the card still inserted must not store a
    // second one.
    assertTrue(readWhile(card(fields: _*), send)(sent == 1 && { (1 to 5).foreach(_ => reader.read(send, fail)); sent == 1 }))
    val request = Json.parse(Files.readAllBytes(stored("insurance-card.json").head.toPath))
    assertEquals(Json.parse("""{"username":"anna.muster","appId":"APP1","insuranceCard":{
      "identificationData":{"firstName":"Anna","lastName":"Muster","birthDate":""" + new DateTime(1980, 1, 31, 0, 0).getMillis +
      ""","sex":2,"ssn":"7561234567897"},"administrationData":{"insurance":{"id":"01509","name":"Sanitas"},
      "cardNumber":"80756015090000123456","expiryDate":""" + new DateTime(2030, 12, 31, 0, 0).getMillis + "}}}"), request)
    removed()
    // After removal, the same card counts as a new insertion and is sent a second time.
    assertTrue(readWhile(card(fields: _*), send)(sent == 2))
  }

  @Test def aRejectedCardIsSentAgain(): Unit = {
    removed()
    var calls = 0
    val send = (_: InsuranceCard) => { calls += 1; Future.successful(if (calls == 1) Left("rejected") else Right(JsNull)) }
    // The first send answers Left, so a later read sends again. After the second send succeeds,
    // five more reads must not call send.
    assertTrue(readWhile(card(fields: _*), send)(calls == 2 && { (1 to 5).foreach(_ => reader.read(send, fail)); calls == 2 }))
  }

  @Test def aCardWithoutIdentificationDataIsAReadError(): Unit = {
    removed()
    var failure = ""
    var sent = false
    val send = (_: InsuranceCard) => { sent = true; Future.successful(Right(JsNull)) }
    // The card is started with --no-efid. The loop ends when onFailure receives "6a82", and send
    // is never called.
    assertTrue(readWhile(card(fields :+ "--no-efid": _*), send, failure = _)(failure == "6a82"))
    assertFalse(sent)
  }

  @Test def aCardWhoseDataFailsToParseIsDisconnectedAfterTheRead(): Unit = {
    removed()
    // The last character of the expiry field is replaced, so the date cannot be parsed.
    val malformed = card(fields.updated(fields.length - 1, "2030123X"): _*)
    var connection: Card = null
    // The test opens its own connection to the card. Once the reader has read the card and failed
    // to parse it, this channel fails too, which is how the test detects the disconnect.
    eventually(Try(connection = TerminalFactory.getDefault.terminals.list(CardTerminals.State.CARD_PRESENT).get(0).connect("T=1")).isSuccess)
    assertTrue(readWhile(malformed, _ => Future.successful(Right(JsNull)), _ => ())(Try(connection.getBasicChannel).isFailure))
  }

  @Test def cardsAreReadAgainAfterPcscdRestarts(): Unit = {
    removed()
    var calls = 0
    val send = (_: InsuranceCard) => { calls += 1; Future.successful(Right(JsNull)) }
    assertTrue(readWhile(card(fields: _*), send, _ => ())(calls == 1))
    // Kills pcscd, waits until no process of that name remains, and starts it again. A new card
    // must then be read and sent.
    new ProcessBuilder("sh", "-c", "pkill -x pcscd; while pgrep -x pcscd; do sleep 0.1; done; pcscd").start().waitFor()
    assertTrue(readWhile(card(fields: _*), send, _ => ())(calls == 2))
  }
}
