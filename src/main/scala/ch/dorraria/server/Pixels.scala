/*
 * Decodes four fixed Base64 strings once into byte arrays. The scan server sends these as response
 * bodies, one for success and one each for upload, save and scan failures.
 */
package ch.dorraria.server

import java.nio.charset.StandardCharsets
import java.util.Base64

object Pixels {
  /**
   * Sent for a successful ping, for a stored app id and for a scan that was uploaded and saved.
   */
  val OK: Array[Byte] = Base64.getDecoder.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==".getBytes(StandardCharsets.UTF_8))
  val UploadError: Array[Byte] = Base64.getDecoder.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAAD0lEQVR42mP8/5+hngEIABF+An+e5kqWAAAAAElFTkSuQmCC".getBytes(StandardCharsets.UTF_8))
  val SaveError: Array[Byte] = Base64.getDecoder.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAACCAYAAACZgbYnAAAAEElEQVR42mP8/5+hnhFEAAAbegT9ML2/5wAAAABJRU5ErkJggg==".getBytes(StandardCharsets.UTF_8))
  val ScanError: Array[Byte] = Base64.getDecoder.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEklEQVR42mP8/5+hngEIGGEMADlqBP1mY/qhAAAAAElFTkSuQmCC".getBytes(StandardCharsets.UTF_8))

}
