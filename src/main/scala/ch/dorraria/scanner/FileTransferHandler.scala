/*
 * Records either the transferred image file or a failure code and message, then sets transferDone
 * and wakes a thread waiting on this handler's monitor.
 */
package ch.dorraria.scanner

import java.io.File

import eu.almevik.morena.TransferDoneListener

class FileTransferHandler extends TransferDoneListener {

  var imageFile: File = _

  var code = 0

  var error = ""

  var transferDone = false

  override def transferDone(file: File): Unit = {
    this.imageFile = file
    notifyRequester()
  }

  override def transferFailed(code: Int, error: String): Unit = {
    this.code = code
    this.error = error
    notifyRequester()
  }

  private def notifyRequester(): Unit = synchronized {
    transferDone = true
    notify()
  }
}
