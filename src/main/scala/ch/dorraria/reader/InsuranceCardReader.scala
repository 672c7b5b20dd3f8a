/*
 * Reads a Swiss-style insurance card by polling smart-card terminals once per read call. For each
 * inserted card it selects and reads two files, parses them with InsuranceCardParser, and passes
 * the combined InsuranceCard to a callback. Fields on the instance carry state between calls: the
 * hash of the last accepted data stops repeat deliveries, and flags record when a card was taken
 * out.
 */
package ch.dorraria.reader

import java.util.concurrent.TimeUnit
import javax.smartcardio.CardChannel
import javax.smartcardio.CardTerminal
import javax.smartcardio.CardTerminals
import javax.smartcardio.CommandAPDU
import javax.smartcardio.TerminalFactory
import ch.dorraria.Logger
import play.api.libs.json._
import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.collection.JavaConverters._

class InsuranceCardReader {
  /**
   * Hash code of the last card data that onSuccess accepted, where 0 means none. It is reset to 0
   * whenever no card is seen, so a reinserted card is delivered again.
   */
  private var previousData  = 0

  /**
   * Kept across read calls: a card seen in one pass and gone in a later one is a removal.
   */
  private var wasConnected = false
  private var hasBeenRemoved = false

  private def log(header: String, data: Option[Array[Byte]] = None) = {
    val p = data map { d =>
      // Short headers are padded to 10 characters, so "ATR" becomes "ATR:" plus six spaces; each
      // byte then follows as two uppercase hex digits.
      val pHeader = if (header.length < 8) (header + ":          ").take(10) else header + ": "
      val pData = d map { "%02X".format(_) } mkString;
      pHeader + pData
    } getOrElse header

    Logger.log(p)
  }

  /**
   * Sends the select first with an expected response length of 2. If the status is not 9000, it
   * resends without a length, and the second status becomes the Left.
   */
  private def selectEFID(channel: CardChannel): Either[String, Array[Byte]] = {
    val cmd1 = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, Array[Byte](0x2F, 0x06), 0x02)
    val response1 = channel.transmit(cmd1)
    if (response1.getSW.toHexString == "9000") {
      log("EFID_S_1", Some(response1.getData))
      Right(response1.getData)
    } else {
      val cmd2 = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, Array[Byte](0x2F, 0x06))
      val response2 = channel.transmit(cmd2)
      if (response2.getSW.toHexString == "9000") {
        log("EFID_S_2", Some(response2.getData))
        Right(response2.getData)
      } else {
        log("SELECTING EFID FAILED: EFID_S_2 => " + response2.getSW.toHexString)
        Left(response2.getSW.toHexString)
      }
    }
  }

  /**
   * Reads from offset 0, using a shorter expected length when isHelsana is set. Any status other
   * than 9000 comes back as a Left holding the status in hex.
   */
  private def getEFID(channel: CardChannel, isHelsana: Boolean = false): Either[String, Array[Byte]] = {
    val expectedLength = if (isHelsana) 0x3B else 0x54
    val cmd = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, expectedLength)
    val response = channel.transmit(cmd)
    if (response.getSW.toHexString == "9000") {
      log("EFID_GET", Some(response.getData))
      Right(response.getData)
    } else {
      log("READING EFID FAILED: EFID_GET => " + response.getSW.toHexString)
      Left(response.getSW.toHexString)
    }
  }

  /**
   * Same two-attempt select as selectEFID, for the other file identifier.
   */
  private def selectEFAD(channel: CardChannel): Either[String, Array[Byte]] = {
    val cmd1 = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, Array[Byte](0x2F, 0x07), 0x02)
    val response1 = channel.transmit(cmd1)
    if (response1.getSW.toHexString == "9000") {
      log("EFAD_S_1", Some(response1.getData))
      Right(response1.getData)
    } else {
      val cmd2 = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, Array[Byte](0x2F, 0x07))
      val response2 = channel.transmit(cmd2)
      if (response2.getSW.toHexString == "9000") {
        log("EFAD_S_2", Some(response2.getData))
        Right(response2.getData)
      } else {
        log("SELECTING EFAD FAILED: EFAD_S_2 => " + response2.getSW.toHexString)
        Left(response2.getSW.toHexString)
      }
    }
  }

  private def getEFAD(channel: CardChannel, isHelsana: Boolean = false): Either[String, Array[Byte]] = {
    val expectedLength = if (isHelsana) 0x35 else 0x54
    val cmd = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, expectedLength)
    val response = channel.transmit(cmd)
    if (response.getSW.toHexString == "9000") {
      log("EFAD_GET", Some(response.getData))
      Right(response.getData)
    } else {
      log("READING EFID FAILED: EFAD_GET => " + response.getSW.toHexString)
      Left(response.getSW.toHexString)
    }
  }

  final def read(onSuccess: (InsuranceCard) => Future[Either[String, JsValue]], onFailure: (String) => Unit) {
    val cleaner = new SmartCardUtils

    def findCard(terminal: CardTerminal) {
      val card = terminal.connect("T=1")
      try {
        val channel = card.getBasicChannel

        log("========= READING CARD =========")

        val atr = channel.getCard.getATR.getBytes
        log("ATR", Some(atr))

        // Read EF_AD
        val adminData: Either[String, AdministrationData] = selectEFAD(channel).right.flatMap { res =>
          // If the select response, rendered as hex, is exactly "6F00", the read uses the shorter
          // length.
          getEFAD(channel, res.map("%02X".format(_)).mkString == "6F00").right.map { InsuranceCardParser.readAdministrationData }
        }

        // Read EF_ID
        val identificationData: Either[String, IdentificationData] = selectEFID(channel).right.flatMap { res =>
          // The same test also tells the parser which layout to expect.
          getEFID(channel, res.map("%02X".format(_)).mkString == "6F00").right.map { InsuranceCardParser.readIdentificationData(res.map("%02X".format(_)).mkString == "6F00") }
        }

        // An EF_AD error wins over an EF_ID error, because the admin result is flat-mapped first.
        val data: Either[String, InsuranceCard] = adminData.right.flatMap { a =>
          identificationData.right.map { i => InsuranceCard(i, a) }
        }

        // Check against older data => prevent multiple readouts
        if (data.hashCode() != previousData) {
          // onSuccess is awaited for at most 10 seconds. A timeout throws and is reported through
          // the catch below.
          val result =
            data.fold(
              e => Left(e),
              d => Await.result(onSuccess(d), Duration(10, TimeUnit.SECONDS)).right.map { _ => d }
            )

          // onFailure is called for card read errors, never when onSuccess returns Left.
          data.left.map(onFailure)

          // previousData only advances when onSuccess returned Right, so a rejected card is
          // offered again on the next read.
          result.right.map { _ =>
            previousData = data.hashCode()
          }
        }
      } catch {
        // Unreadable card data or a send that timed out is a read error too.
        case t: Exception => onFailure(t.toString)
      } finally {
        // Runs even after errors, releasing the card without resetting it.
        card.disconnect(false)
      }
    }

    def findTerminal() {
      if (hasBeenRemoved) {
        // A removal recorded by an earlier read resets the context before terminals are listed.
        cleaner.resetContext()
      }

      try {
        val terminals = TerminalFactory.getDefault().terminals();
        val terminalsWithCards = terminals.list(CardTerminals.State.CARD_INSERTION).asScala;

        if (terminalsWithCards.nonEmpty) {
          wasConnected = true

          terminalsWithCards foreach { terminal =>
            if (terminal.isCardPresent) {
              findCard(terminal)
            }
          }
        } else {
          // No card is present, so the last data is forgotten and the same card is delivered again
          // once reinserted.
          previousData = 0
          if (wasConnected) {
            hasBeenRemoved = true
          }
        }

        // Blocks for up to 100 ms waiting for a terminal change before this read returns.
        terminals.waitForChange(100)
      } catch {
        // Any failure while scanning is handled the same way as finding no card.
        case _: Throwable =>
          previousData = 0
          if (wasConnected) {
            hasBeenRemoved = true
          }
      }
    }

    findTerminal()
  }
}
