/*
 * Holds a file's name, key, iv, size, content type and optional token.
 */
package ch.dorraria.file

case class FileMetadata(name: String, key: String, iv: String, size: Long, contentType: String, token: Option[String])
