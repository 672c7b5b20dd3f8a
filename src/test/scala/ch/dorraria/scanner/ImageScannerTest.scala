/*
 * Runs ImageScanner.scan on the device "WIA Stub Scanner" and reads the choices it made from what
 * it prints. It also drives a feeder ScanSession on the first listed device directly.
 */
package ch.dorraria.scanner

import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import ch.dorraria.DIContainer.{imageScanner, preferenceDAO => prefs}
import ch.dorraria.StandIns._
import eu.almevik.morena.{Manager, Scanner}
import org.junit.Assert._
import org.junit.Test

class ImageScannerTest {
  private def scanLog(resolution: Option[Int]): (Boolean, String) = {
    val out = new ByteArrayOutputStream()
    // Console.withOut redirects only Scala's Console, so output written straight to System.out is
    // not captured.
    val result = Console.withOut(out)(imageScanner.scan("WIA Stub Scanner", false, resolution))
    (result.isRight, out.toString)
  }

  @Test def choosesColourAndTheMiddleUsefulResolutionUnlessOneIsGiven(): Unit = {
    pagesOf(100)
    prefs.setNativeUI(false)
    val (scanned, log) = scanLog(None)
    // With no resolution given and the native UI off, the log must show mode 8, 300 dpi and a
    // 2490x3510 frame.
    assertTrue(log, scanned && log.contains("selected mode: 8") && log.contains("selected resolution: 300")
      && log.contains("frame set: 2490x3510"))
    assertTrue(scanLog(Some(600))._2.contains("selected resolution: 600"))
    prefs.setNativeUI(true)
    try {
      val (_, nativeLog) = scanLog(Some(600))
      // With the native UI on, the requested 600 is not applied: the log shows mode -1 and
      // resolution 75.
      assertTrue(nativeLog, nativeLog.contains("selected mode: -1") && nativeLog.contains("selected resolution: 75"))
    } finally prefs.setNativeUI(false)
  }

  @Test def aResolutionTheScannerLacksFailsTheScan(): Unit = {
    pagesOf(100)
    prefs.setNativeUI(false)
    // 333 is not one of the device's resolutions, so the scan returns a Left.
    assertFalse(scanLog(Some(333))._1)
  }

  @Test def aFeederSessionGivesEveryPageInOrderThenEndsOnTheEmptyFeeder(): Unit = {
    pagesOf(10, 20)
    val scanner = Manager.getInstance.listDevices.get(0).asInstanceOf[Scanner]
    val session = new ScanSession
    session.startSession(scanner, scanner.getFeederFunctionalUnit)
    for (width <- Seq(10, 20)) {
      assertEquals(width, ImageIO.read(session.getImageFile).getWidth)
      assertFalse(session.isEmptyFeeder())
    }
    // After the last page, the next getImageFile throws. isEmptyFeeder turns true because
    // ScanSession sets it only when a transfer fails with code 0.
    assertThrows(classOf[Exception], () => session.getImageFile)
    assertTrue(session.isEmptyFeeder())
  }
}
