/*
 * Finds a scanner device and scans one page from the flatbed, or a batch from the feeder, into
 * image files. It picks the mode, resolution, frame and duplex from what the device reports,
 * unless the native-UI preference hands those choices to the device's own dialog. Errors come back
 * as Left messages instead of being thrown. The manager is created lazily, so listDevices or scan
 * can be called before initialize.
 */
package ch.dorraria.scanner

import java.io.File

import ch.dorraria.Logger
import ch.dorraria.preference.PreferenceDAO
import eu.almevik.morena.{Camera, Configuration, Manager, Scanner}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class ImageScanner(preferenceDAO: PreferenceDAO) {

  // The device-type pattern is registered in the class body, so it runs once for each ImageScanner
  // built.
  Configuration.addDeviceType(".*fficejet.*", true)
  private var manager: Manager = _
  import scala.collection.JavaConverters._

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * manager stays null if getInstance throws, so later calls retry. The native-UI mode only takes
   * effect if it is set before the first getInstance. Errors are printed, not rethrown.
   */
  def initialize(): Unit = {
    try {
      if (manager == null) {
        if(preferenceDAO.showNativeUI) {
          Configuration.setMode(Configuration.MODE_NATIVE_UI)
        }
        manager = Manager.getInstance()
      }
    } catch {
      case t: Throwable => t.printStackTrace()
    }
  }

  /**
   * Returns only Scanner devices by name; any failure, including a manager that could not be
   * created, gives an empty list.
   */
  def listDevices: Seq[String] = {
    try {
      if (manager == null) {
        initialize()
      }
      manager.listDevices.asScala.toList.filter(_.isInstanceOf[Scanner]).map(_.toString)
    } catch {
      case _: Throwable =>
        Seq.empty
    }
  }

  def scan(scanner: String, useFeeder: Boolean, selectedResolution: Option[Int]): Either[String, Seq[File]] = {
    try {
      if (manager == null) {
        initialize()
      }
      val devices = manager.listDevices
      if (devices.size() > 0) {
        // If no device name matches, the first device is used, and it may not be a Scanner.
        val device = devices.asScala.find(_.toString == scanner).getOrElse(devices.get(0))
        if (device != null) {
          Logger.log(s"Device selected: ${device.toString}")

          // A value below zero means the device could not be set up, and it turns into Left("Could
          // not initialize scanner").
          val functionalUnit = device match {
            case scanner: Scanner => {
              //it seems that under certain circumstances, the modes are not available directly, so wait till they show up
              val modes = (1 to 50).foldLeft(Seq.empty[Integer])((m, _) => {
                if (m == null || m.isEmpty) {
                  Thread.sleep(100)
                  scanner.getSupportedModes.asScala.toSeq
                } else {
                  m
                }
              })

              Logger.log(s"modes found: ${modes.mkString(", ")}")

              // Mode preference: in native-UI mode the first reported mode is taken; otherwise 8,
              // then 16, then the first mode.
              val mode =
                if(modes == null || modes.isEmpty) None
                else {
                    if(preferenceDAO.showNativeUI) {
                      modes.headOption.map(_.toInt)
                    } else if (modes.contains(8)) {
                      Some(8)
                    } else if (modes.contains(16)) {
                      Some(16)
                    } else modes.headOption.map(_.toInt)
                }

              // Same polling as for the modes: about 100 ms per empty attempt, for at most 50
              // attempts, and it stops sleeping once a list appears.
              val resolutions = (1 to 50).foldLeft(Seq.empty[Integer])((r, _) => {
                if (r == null || r.isEmpty) {
                  Thread.sleep(100)
                  scanner.getSupportedResolutions.asScala.toSeq
                } else r
              })

              Logger.log(s"resolutions found: ${resolutions.mkString(", ")}")

              val resolution =
                if(resolutions == null || resolutions.isEmpty) None
                else {
                  if(preferenceDAO.showNativeUI) {
                    resolutions.headOption.map(_.toInt)
                  } else {
                    // Example: reported [75, 150, 300, 600, 1200] keeps [150, 300, 600] and takes
                    // index 1, so 300; if only [75, 1200] is reported, the smallest value above
                    // 100 gives 1200.
                    val usefulResolutions = resolutions.filter(r => r > 100 && r <= 600)
                    val minimalResolutions = resolutions.filter(r => r > 100)
                    if(usefulResolutions.nonEmpty) {
                      Some(usefulResolutions(usefulResolutions.length / 2).toInt)
                    } else if(minimalResolutions.nonEmpty) {
                      Some(minimalResolutions.minBy(_.toInt).toInt)
                    } else None
                  }
                }

              // Both a mode and a resolution are needed, or the result is -1. The caller's
              // selectedResolution wins unless the native UI is shown.
              mode.flatMap(m => (if(preferenceDAO.showNativeUI) resolution else selectedResolution.orElse(resolution)).map(r => (m, r))).map {
                case (mode, resolution) =>
                  scanner.setMode(mode)
                  scanner.setResolution(resolution)
                  // The frame scales with the resolution: at 300 it is 2490 by 3510.
                  val x = (8.3 * resolution).toInt
                  val y = (11.7 * resolution).toInt
                  if(!preferenceDAO.showNativeUI) {
                    scanner.setFrame(0, 0, x, y)
                  }
                  // Duplex is turned on only if the device supports it, the native UI is off and
                  // the preference asks for it.
                  if (scanner.isDuplexSupported && !preferenceDAO.showNativeUI && preferenceDAO.withDuplex) {
                    scanner.setDuplexEnabled(true)
                  }
                  Logger.log("selected resolution: " + resolution)
                  Logger.log("selected mode: " + mode)
                  Logger.log("frame set: " + x + "x" + y)
                  Logger.log("Duplex enabled: " + scanner.isDuplexEnabled)
                  Logger.log("Use feeder: " + useFeeder)
                  // The functional unit index is returned; a negative value means setup failed.
                  if (useFeeder) {
                    scanner.getFeederFunctionalUnit
                  } else {
                    scanner.getFlatbedFunctionalUnit
                  }
              }.getOrElse(-1)

            }
            case _: Camera => Logger.log("Cameras are not supported!"); -1
            case _ => Logger.log("Unknown device type!"); -1
          }

          if (functionalUnit >= 0) {
            if (useFeeder) {
              Logger.log("Starting scan session...")
              val session = new ScanSession
              try {
                session.startSession(device, functionalUnit)
                // A null first image gives None, which ends the batch at once with no pages.
                val file = Option(session.getImageFile)

                @scala.annotation.tailrec
                def getFiles(file: Option[File], files: Seq[File] = Seq.empty, counter: Int = 0): Seq[File] = {
                  // Collection stops at a missing page, an empty feeder, or after 100 pages.
                  if (file.isEmpty || session.isEmptyFeeder() || counter == 100) {
                    files
                  } else {
                    // Each next page gets 3 seconds; a timeout or an error becomes None and ends
                    // the batch.
                    val next = Try {
                      Await.result(Future {
                        session.getImageFile
                      }, 3 seconds)
                    }.toOption
                    getFiles(next, files ++ file, counter + 1)
                  }
                }

                val files = getFiles(file)

                println(files)

                // A batch whose first page is missing has nothing to hand on.
                Right(files).filterOrElse(_.nonEmpty, "Could not scan batch: no page")
              } catch {
                case ex: Exception =>
                  if (!session.isEmptyFeeder) ex.printStackTrace()
                  else System.out.println("No more sheets in the document feeder")
                  Left("Could not scan batch:" + ex.getMessage)
              }
            } else {
              Logger.log("Starting simple scan...")
              // The flatbed path returns exactly one file and has no session or timeout.
              val file = SynchronousHelper.scanFile(device, functionalUnit)
              Right(Seq(file))
            }
          } else Left("Could not initialize scanner")
        } else Left("Devices undefined")
      } else Left("No devices found")
    } catch {
      // Anything thrown outside the feeder session, including a null manager, ends up here as this
      // single message.
      case t: Throwable => t.printStackTrace()
        Left("Could not create manager")
    }
  }

}
