/*
 * Shared fixture for all tests. It starts the Python scripts under stubs/ as child processes,
 * builds the program's ScanServer from DIContainer on first use, and offers helpers that write
 * scanner pages to disk, list what the ehealth script stored, call the server over HTTP, and poll
 * or run code on the JavaFX thread. The first access to scanServer also starts the ehealth script
 * on port 18573, and get touches scanServer before each request so the server is always running
 * first. Every process started through start is destroyed by a shutdown hook.
 */
package ch.dorraria

import java.awt.image.BufferedImage
import java.io.{BufferedReader, File, InputStreamReader}
import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import javafx.application.Platform
import javax.imageio.ImageIO

import ch.dorraria.server.ScanServer

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}
import scala.util.Try

/** The stand-ins of stubs/ and the program's scan server, started once for all tests. */
object StandIns {
  val ehealthData: File = Files.createTempDirectory("ehealth").toFile
  /**
   * sys.env throws when WIA_STUB_PAGES is unset, so the whole object fails to initialise without
   * it.
   */
  val pages = new File(sys.env("WIA_STUB_PAGES"))

  def ehealth(port: Int): Process =
    start(Seq("python3", "stubs/ehealth.py", "--port", port.toString, "--data", ehealthData.getPath), "ehealth stand-in")

  /**
   * Tests that stop the ehealth process reassign this field, so it always holds the currently
   * running one.
   */
  var ehealthServer: Process = _

  lazy val scanServer: ScanServer = {
    ehealthServer = ehealth(18573)
    new ScanServer(DIContainer.imageScanner, DIContainer.imageUploadService, DIContainer.preferenceDAO)
  }

  lazy val fx: Unit = Platform.startup(() => ())

  /** Starts a stand-in and waits for its first line. */
  def start(command: Seq[String], ready: String): Process = {
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val out = new BufferedReader(new InputStreamReader(process.getInputStream))
    val line = out.readLine()
    // The first output line must start with the ready text; null means the process ended before
    // printing anything.
    assert(line != null && line.startsWith(ready), s"$command: $line")
    // The rest of the output is drained on a separate thread so the child never blocks on a full
    // pipe. Try swallows the read error that follows destroy.
    new Thread(() => Try(while (out.readLine() != null) {})).start()
    sys.addShutdownHook(process.destroy())
    process
  }

  def card(fields: String*): Process = start(Seq("python3", "stubs/vcard.py") ++ fields, "card inserted")

  def stored(suffix: String): Seq[File] = ehealthData.listFiles.toSeq.filter(_.getName.endsWith(suffix)).sortBy(_.getName)

  def clearStored(): Unit = ehealthData.listFiles.foreach(_.delete())

  /** Puts one page a width into the scanner stand-in's folder, in that order. */
  def pagesOf(widths: Int*): Unit = {
    pages.mkdirs()
    pages.listFiles.foreach(_.delete())
    widths.zipWithIndex.foreach { case (w, i) =>
      ImageIO.write(new BufferedImage(w, 50, BufferedImage.TYPE_INT_RGB), "png", new File(pages, s"page$i.png"))
    }
  }

  def get(path: String): (Int, Array[Byte]) = {
    scanServer
    val c = new URL("http://localhost:4573" + path).openConnection().asInstanceOf[HttpURLConnection]
    c.setReadTimeout(60000)
    (c.getResponseCode, Try(c.getInputStream.readAllBytes()).getOrElse(Array.empty))
  }

  /**
   * Checks up to 150 times and runs step before each check, which by default adds up to about 15 s
   * of sleeping. It returns false instead of throwing when the condition never holds.
   */
  def eventually(condition: => Boolean, step: => Unit = Thread.sleep(100)): Boolean =
    (1 to 150).exists { _ => step; condition }

  def onFx[T](f: => T): T = {
    fx
    val p = Promise[T]()
    // An exception in f completes the promise as a failure, so Await.result rethrows it on the
    // caller's thread; the caller waits at most 20 seconds.
    Platform.runLater(() => p.complete(Try(f)))
    Await.result(p.future, 20.seconds)
  }
}
