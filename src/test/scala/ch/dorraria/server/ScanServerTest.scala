/*
 * Calls the running ScanServer over HTTP. It compares each answer byte for byte with a Pixels
 * constant and checks what the ehealth script stored: uploaded JPEGs or PDFs and the saved JSON
 * metadata. scanTo sets the preferences and pages and clears the stored files before each request,
 * so stored and json see only that request's output.
 */
package ch.dorraria.server

import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO

import ch.dorraria.DIContainer.{insuranceCardService, preferenceDAO => prefs}
import ch.dorraria.StandIns._
import ch.dorraria.reader.{AdministrationData, IdentificationData, Insurance, InsuranceCard}
import com.itextpdf.text.pdf.PdfReader
import eu.almevik.morena.Configuration
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

class ScanServerTest {
  /**
   * The url query parameter carries the upload address Base64-encoded.
   */
  private def base64(url: String) = Base64.getEncoder.encodeToString(url.getBytes)
  private val upload = base64("http://127.0.0.1:18573/upload")

  /**
   * Takes the last stored file with that suffix, since stored sorts by name.
   */
  private def json(suffix: String): JsValue = Json.parse(Files.readAllBytes(stored(suffix).last.toPath))

  private def scan(useFeeder: Boolean, widths: Int*): Array[Byte] = scanTo(upload, useFeeder, widths: _*)

  private def scanTo(upload: String, useFeeder: Boolean, widths: Int*): Array[Byte] = {
    prefs.setSelectedScanner("WIA Stub Scanner")
    prefs.setUseFeeder(useFeeder)
    prefs.setPdf(false)
    prefs.setNativeUI(false)
    pagesOf(widths: _*)
    clearStored()
    get(s"/scan?token=T1&url=$upload&appId=A1")._2
  }

  @Test def pingAnswersOkWithAScannerAnd404WithNone(): Unit = {
    assertArrayEquals(Pixels.OK, get("/ping")._2)
    // Registering the device name as false makes it no longer count as a scanner, so /ping answers
    // 404. The finally block registers it again for the later tests.
    Configuration.addDeviceType("WIA Stub Scanner", false)
    try assertEquals(404, get("/ping")._1)
    finally Configuration.addDeviceType("WIA Stub Scanner", true)
  }

  @Test def flatbedScanUploadsTheFirstPageAsJpegAndSavesIt(): Unit = {
    // With the feeder off, only the first of the two pages (200 wide) is uploaded, as one JPEG.
    // The saved JSON names that file and carries the token.
    assertArrayEquals(Pixels.OK, scan(false, 200, 100))
    val Seq(jpeg) = stored(".jpeg")
    assertEquals(200, ImageIO.read(jpeg).getWidth)
    val saved = json("scanner-A1.json")
    assertEquals(jpeg.getName, (saved \ "metaData" \ "name").as[String])
    assertEquals("T1", (saved \ "metaData" \ "token").as[String])
  }

  @Test def feederBatchUploadsEveryPageAsOnePdf(): Unit = {
    assertArrayEquals(Pixels.OK, scan(true, 200, 210, 220))
    val Seq(pdf) = stored(".pdf")
    assertEquals(3, new PdfReader(pdf.getPath).getNumberOfPages)
    assertEquals("application/pdf", (json("scanner-A1.json") \ "metaData" \ "contentType").as[String])
  }

  @Test def failuresAnswerTheirPixels(): Unit = {
    // No page at all gives ScanError, and an upload path the script does not serve gives
    // UploadError. A missing appId or a url that is not Base64 gives 404.
    assertArrayEquals("no page on the flatbed", Pixels.ScanError, scan(false))
    pagesOf(100)
    assertArrayEquals(Pixels.UploadError, get(s"/scan?token=T1&url=${base64("http://127.0.0.1:18573/nowhere")}&appId=A1")._2)
    assertEquals("no appId", 404, get(s"/scan?token=T1&url=$upload")._1)
    assertEquals("url not base64", 404, get(s"/scan?token=T1&url=%25%25&appId=A1")._1)
  }

  @Test def aSaveThatCannotReachTheServerAnswersSaveError(): Unit = {
    scanServer
    val uploads = ehealth(18574)
    // Only the script on 18574, which receives the upload, is left running, and the answer must be
    // SaveError. The finally block restarts the script on 18573 for the other tests.
    ehealthServer.destroy()
    ehealthServer.waitFor()
    try assertArrayEquals(Pixels.SaveError, scanTo(base64("http://127.0.0.1:18574/upload"), false, 100))
    finally {
      uploads.destroy()
      uploads.waitFor()
      ehealthServer = ehealth(18573)
    }
  }

  @Test def theAppIdSetGoesWithTheNextCard(): Unit = {
    assertArrayEquals(Pixels.OK, get("/appId?appId=APP2")._2)
    val card = InsuranceCard(IdentificationData("Anna", "Muster", new DateTime(1980, 1, 31, 0, 0), 2, "7561234567897"),
      AdministrationData(Insurance("01509", "Sanitas"), "80756015090000123456", new DateTime(2030, 12, 31, 0, 0)))
    clearStored()
    // The appId set through /appId is read back by scanServer.getAppId and must appear in the
    // stored card request.
    assertTrue(Await.result(insuranceCardService.send(scanServer.getAppId)(card), 10.seconds).isRight)
    assertEquals("APP2", (json("insurance-card.json") \ "appId").as[String])
  }
}
