/*
 * Uploads a scanned file as multipart form data to a given URL and reads back file metadata. It
 * also posts a logo file's JSON to the server's scanner endpoint. Neither method recovers
 * transport failures, so those surface as a failed Future.
 */
package ch.dorraria.scanner

import java.io.File

import akka.util.ByteString
import ch.dorraria.file.{FileMetadata, Formats, LogoFile}
import play.api.libs.json.JsValue
import play.api.libs.ws.ahc.StandaloneAhcWSClient
import play.api.mvc.MultipartFormData

import scala.concurrent.Future

class ImageUploadService(standaloneAhcWSClient: StandaloneAhcWSClient) {

  import play.api.mvc.MultipartFormData._
  import akka.stream.scaladsl._

  import concurrent.ExecutionContext.Implicits.global
  import ch.dorraria.file.Formats.{Reads => FReads}

  import ch.dorraria.DIContainer._
  import play.api.libs.ws.bodyWritableOf_Multipart
  import play.api.libs.ws.JsonBodyWritables._
  import play.api.libs.ws.JsonBodyReadables._

  def uploadAWS(url: String, file: File): Future[Either[String, FileMetadata]] = {
    // Only a ".jpeg" ending counts as an image; every other file is sent as "application/pdf" with
    // a ".pdf" name.
    val isImage = file.getName.endsWith(".jpeg")
    val suffix = if (isImage) ".jpeg" else ".pdf"
    val mimeType = if (isImage) "image/jpeg" else "application/pdf"
    val name = "scan_" + new org.joda.time.DateTime().toString("yyyy-MM-dd") + suffix

    val io = FileIO.fromPath(file.toPath)

    val multipart: Source[MultipartFormData.FilePart[Source[ByteString, _]], _] =
      Source.single(FilePart("file", name, Some(mimeType), io))

    // A 200 reply whose JSON does not validate as FileMetadata still gives Left, carrying the
    // validation errors as text.
    standaloneAhcWSClient.url(url).post(multipart).map { response =>
      if (response.status == 200) response.body[JsValue].validate[FileMetadata](FReads.fileMetadataReads)
        .fold(
          e => Left(e.toString()),
          s => Right[String, FileMetadata](s)
        ) else {
        Left(response.body)
      }
    }
  }

  def save(logoFile: LogoFile, token: String, appId: String): Future[Either[String, JsValue]] = {
    // The token and appId are put into the query string as they are, without encoding.
    standaloneAhcWSClient.url(s"$Host/api/1.0/scanner?token=$token&appId=$appId")
      .post(Formats.Writes.fileWrites.writes(logoFile)).map {response =>
      if (response.status == 200) {
        Right(response.body[JsValue])
      } else {
        Left(response.body)
      }
    }
  }

}
