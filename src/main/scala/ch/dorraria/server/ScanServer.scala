/*
 * Runs a local HTTP server on port 4573 with three handlers: one checks for scanners, one records
 * an app id, and one scans, builds a JPEG or PDF, uploads it and saves it. Each handler parses the
 * raw query into a map, and every reply goes through respond, which sends a Pixels byte array with
 * status 200 or an empty 404. The scan runs in the handler thread. Upload and save run as chained
 * futures that answer the request when they finish.
 */
package ch.dorraria.server

import java.awt.image.BufferedImage
import java.io._
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

import ch.dorraria.Logger
import ch.dorraria.file.{FileMetadata, LogoFile}
import ch.dorraria.preference.PreferenceDAO
import ch.dorraria.scanner.{ImageScanner, ImageUploadService}
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.{Document, Image, Rectangle}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.joda.time.DateTime

import scala.collection.immutable.Map
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.control.Exception._

class ScanServer(imageScanner: ImageScanner, imageUploadService: ImageUploadService, preferenceDAO: PreferenceDAO) {
  /**
   * Kept across requests and returned by getAppId; the scan handler reads appId from its own query
   * instead.
   */
  private var currentAppId: Option[String] = None
  var server: HttpServer = _

  try {
    // Backlog 0 selects the system default; the cached pool lets a long scan run while other
    // requests are served.
    server = HttpServer.create(new InetSocketAddress(4573), 0)
    server.setExecutor(Executors.newCachedThreadPool())


    server.createContext("/scan").setHandler(exchange => scanRequest(exchange))
    server.createContext("/ping").setHandler(exchange => pingRequest(exchange))
    server.createContext("/appId").setHandler(exchange => appIdSet(exchange))
    server.start()
  } catch {
    case ex: IOException =>
      Logger.log("Could not start server..")
      ex.printStackTrace()
  }

  /**
   * Splits on & and then on =, keeping everything after the first = as the value: "a=1&b=x=y"
   * gives a->1 and b->x=y, and a bare "flag" maps to "". A repeated key keeps its last value.
   */
  private def urlToParameters(url: String): Map[String, String] = url.split("&").map {
    case query =>
      val entry = query.split("=")
      entry.head -> entry.takeRight(entry.length - 1).mkString("=")
  }.toMap

  /**
   * A file takes precedence over bytes, and with neither the reply is a 404 with no body. Closing
   * the body stream ends the exchange, and errors are only printed.
   */
  private def respond(exchange: HttpExchange, file: Option[File] = None, bytes: Option[Array[Byte]] = None): Unit = {
    try {
      val os = exchange.getResponseBody
      if (file.isDefined) {
        exchange.sendResponseHeaders(200, file.get.length)
        Files.copy(file.get.toPath, os)
      } else if (bytes.isDefined) {
        exchange.sendResponseHeaders(200, bytes.get.length)
        os.write(bytes.get)
      } else {
        exchange.sendResponseHeaders(404, 0)
      }
      os.close()
    } catch {
      case t: Throwable => t.printStackTrace()
    }
  }

  /**
   * The returned future always succeeds: a Left from the service or any exception becomes
   * Left(UploadError).
   */
  private def upload(file: File, token: String, url: String): Future[Either[Array[Byte], FileMetadata]] = {
    imageUploadService.uploadAWS(url + s"?token=$token", file).map(_.fold({ e =>
      Logger.log("Could not upload: " + e)
      Left(Pixels.UploadError)
    }, Right(_))).recover {
      case e: Throwable =>
        Logger.log("Exception when uploading: " + e.getMessage)
        Left(Pixels.UploadError)
    }
  }
  private def pingRequest(exchange: HttpExchange): Unit = {
    try {
      // An empty list or an IllegalArgumentException gives 404, otherwise 200 with OK.
      if (imageScanner.listDevices.isEmpty) {
        Logger.log("No scanner was found")
        respond(exchange)
      } else {
        Logger.log("There are scanners available")
        respond(exchange, bytes = Some(Pixels.OK))
      }
    } catch {
      case e: IllegalArgumentException => respond(exchange)
    }
  }

  private def appIdSet(exchange: HttpExchange): Unit = {
    val query = exchange.getRequestURI.getRawQuery
    val parameters = urlToParameters(query)
    // Without appId the previous value stays; the reply is OK either way.
    parameters.get("appId").map(appId => currentAppId = Some(appId))
    currentAppId.foreach(appId => Logger.log("AppID set: " + appId))
    respond(exchange, bytes = Some(Pixels.OK))
  }

  private def scanRequest(exchange: HttpExchange): Unit = {
    val query = exchange.getRequestURI.getRawQuery
    // token, url and appId are all required, and url must be valid Base64; if any check fails, the
    // getOrElse at the end answers 404.
    val parameters = urlToParameters(query)

    (for (token <- parameters.get("token");
         u <- parameters.get("url");
         url <- allCatch.opt(new String(Base64.getDecoder.decode(u)));
         appId <- parameters.get("appId")) yield {
      imageScanner.scan(preferenceDAO.getSelectedScanner, preferenceDAO.doUseFeeder, preferenceDAO.getSelectedResolution).fold({ e =>
        Logger.log(s"Scan Error: $e")
        respond(exchange, bytes = Some(Pixels.ScanError))
      }, { files =>
        // A PDF is made when the preference asks for it or when the feeder gave more than one
        // page, e.g. three pages always give a PDF.
        val suffix = if (preferenceDAO.convertToPdf || files.length > 1) ".pdf" else ".jpeg"
        val uploadFile = File.createTempFile("image", suffix)
        val file = files.head

        val image: BufferedImage = ImageIO.read(file)

        if (preferenceDAO.convertToPdf || files.length > 1) {
          val fos = new FileOutputStream(uploadFile)
          val baos = new ByteArrayOutputStream()
          try {
            val width = image.getWidth
            val height = image.getHeight
            // The page size comes from the first scan's dimensions and is used for every page.
            val document: Document = new Document(new Rectangle(width, height), 0, 0, 0, 0)

            // The PDF is built in memory and copied to the file only after close, so a failure
            // leaves the file free for the JPEG fallback.
            PdfWriter.getInstance(document, baos)
            document.open()

            files.foreach { file =>
              val imagePDF = Image.getInstance(Files.readAllBytes(file.toPath))
              document.add(imagePDF)

              if (file != files.last) document.newPage()

              Files.deleteIfExists(file.toPath)
            }

            document.close()

            baos.writeTo(fos)
          } catch {
            // The fallback writes only the first page as JPEG.
            case t: Throwable =>
              ImageIO.write(image, "jpeg", uploadFile)
              Files.deleteIfExists(file.toPath)
              Logger.log("Could not convert to PDF:\n" + t.getMessage)
          } finally {
            baos.close()
            fos.close()
          }
        } else {
          ImageIO.write(image, "jpeg", uploadFile)
          Files.deleteIfExists(file.toPath)
        }
        (for (metaData <- upload(uploadFile, token, url);
              saveFile = if (metaData.isRight) Right(new LogoFile(None, 0, new DateTime, metaData.right.get, None)) else Left(metaData.left.get);
              saved <- (if (saveFile.isRight) imageUploadService.save(saveFile.right.get, token, appId).map(_.left.map({ err =>
                Logger.log(err); Pixels.SaveError
              })).recover {
                case e: Throwable =>
                  Logger.log("Exception when saving: " + e.getMessage)
                  Left(Pixels.SaveError)
              }
              else Future(Left(saveFile.left.get)))) yield {
          // This runs after the handler has returned; the exchange stays open until respond closes
          // it.
          Files.deleteIfExists(uploadFile.toPath)
          if (saved.isRight) {
            Logger.log("File uploaded & saved")
            respond(exchange, bytes = Some(Pixels.OK))
          } else {
            if (metaData.isRight) Logger.log("Could not save file on Server")
            else Logger.log("Could not upload file to Fileserver")
            respond(exchange, bytes = Some(saved.left.get))
          }
        })
      })
    }).getOrElse(respond(exchange))
  }

  def getAppId = currentAppId

  /**
   * server is null if creation failed; stop(0) does not wait for exchanges in progress.
   */
  def close() = if (server != null) server.stop(0)
}
