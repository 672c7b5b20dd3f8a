/*
 * Holds one logo file record: its owner id, timestamp, metadata, and optional id and content.
 */
package ch.dorraria.file

import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

import org.joda.time.DateTime

case class LogoFile(id: Option[Long], user_id: Long, timestamp: DateTime, metaData: FileMetadata, content: Option[String])
