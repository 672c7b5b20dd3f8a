/*
 * Blocks the caller on the handler's monitor until the device reports the transfer done, then
 * returns the received file or throws with the handler's error.
 */
package ch.dorraria.scanner

import java.io.File

import eu.almevik.morena.{Device, DeviceBase}

object SynchronousHelper {

  def scanFile(device: Device): File = scanFile(device, 0)

  def scanFile(device: Device, item: Int): File = {
    val th: FileTransferHandler = new FileTransferHandler
    th.synchronized {
      device.asInstanceOf[DeviceBase].startTransfer(th, item)
      // The loop re-checks the flag, so a wakeup before the transfer ends just waits again.
      while (!th.transferDone) {
        th.wait()
      }
    }
    if (th.imageFile != null) th.imageFile
    else throw new Exception(th.error)
  }
}
