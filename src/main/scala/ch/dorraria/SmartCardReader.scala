/*
 * Starts the program. It initializes the scanner, opens the scan server and starts a background
 * thread that reads insurance cards in an endless loop. The main thread then goes to JavaFX, whose
 * start shows the view, and a shutdown hook closes the server.
 */
package ch.dorraria

import ch.dorraria.server.ScanServer
import javafx.application.Application

import ch.dorraria.DIContainer.{imageScanner, imageUploadService, insuranceCardService, preferenceDAO, viewService}
import ch.dorraria.reader.InsuranceCardReader

object SmartCardReader {

  private def onFailure(e: String): Unit = Logger.log(e)

  def main(args: Array[String]): Unit = {

    imageScanner.initialize()

    val scanServer = new ScanServer(imageScanner, imageUploadService, preferenceDAO)

    sys addShutdownHook {
      scanServer.close()
    }

    val readerThread = new Thread {
      override def run() {
        val r = new InsuranceCardReader()
        while (true) {
          // The send(...) argument is evaluated anew on each pass, so it uses the current app id.
          // Read failures go to onFailure and are only logged.
          r.read(insuranceCardService.send(scanServer.getAppId), onFailure)

          try
            // Sleeps 0 milliseconds plus 500 nanoseconds.
            Thread.sleep(0, 500)
          catch {
            case e: InterruptedException =>
              e.printStackTrace()
          }
        }
      }
    }

    readerThread.start()

    // Blocks until the JavaFX application exits.
    Application.launch(classOf[SmartCardReader], args:_*)
  }
}

class SmartCardReader extends Application {
  override def start(primaryStage: javafx.stage.Stage): Unit = {
    viewService.start(primaryStage)
  }
}
