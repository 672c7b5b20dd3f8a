package ch.dorraria.scanner

import java.io.File
import java.util.concurrent.LinkedBlockingQueue

import eu.almevik.morena.{Device, DeviceBase, TransferDoneListener}

/**
 * Scans a feeder batch: each page is handed out by getImageFile, which then has the device scan the
 * next one. The feeder's "empty" (code 0) is seen only by the getImageFile that waits for it.
 */
class ScanSession extends TransferDoneListener {

  private val results = new LinkedBlockingQueue[Either[(Int, String), File]]()

  private var device: Device = _

  @volatile private var emptyFeeder = false

  def startSession(device: Device, functionalUnit: Int): Unit = {
    this.device = device
    device.asInstanceOf[DeviceBase].startTransfer(this, functionalUnit)
  }

  def getImageFile: File = results.take() match {
    case Right(file) =>
      device.startTransfer()
      file
    case Left((code, error)) =>
      emptyFeeder = code == 0
      throw new Exception(if (emptyFeeder) "feeder empty" else error)
  }

  def isEmptyFeeder(): Boolean = emptyFeeder

  override def transferDone(file: File): Unit = results.put(Right(file))

  override def transferFailed(code: Int, error: String): Unit = results.put(Left((code, error)))
}
