/*
 * Play JSON codecs for file records: reading FileMetadata, and writing a LogoFile whose DateTime
 * values become epoch milliseconds.
 */
package ch.dorraria.file

import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

import org.joda.time.DateTime

object Formats {
  object Reads {
    implicit val fileMetadataReads = Json.reads[FileMetadata]
  }
  
  object Writes {
    // Serializes a DateTime as epoch milliseconds
    private implicit val dateTimeWrites = new Writes[DateTime] {
      def writes(d: DateTime): JsValue = JsNumber(d.getMillis)
    }
    
    private implicit val fileMetadataWrites: Writes[FileMetadata] = Json.writes[FileMetadata]
    /**
     * The macro picks up the private DateTime and metadata writers in scope, so the timestamp and
     * nested metadata serialize through them.
     */
    implicit val fileWrites: Writes[LogoFile] = Json.writes[LogoFile]
  }
}
