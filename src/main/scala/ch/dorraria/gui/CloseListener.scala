/*
 * On a window close request, removes the first tray icon except on macOS or without tray support,
 * then terminates DIContainer.system and exits the JVM whether termination succeeds or fails.
 */
package ch.dorraria.gui

import java.awt.SystemTray
import javafx.stage.WindowEvent

import ch.dorraria.DIContainer

class CloseListener {

  import concurrent.ExecutionContext.Implicits.global

  def windowClosing(e: WindowEvent): Unit = {
    if (SystemTray.isSupported && !System.getProperty("os.name").toLowerCase.contains("mac")) {
      val tray = SystemTray.getSystemTray
      if (tray.getTrayIcons.headOption.isDefined) {
        tray.remove(tray.getTrayIcons.head)
      }
    }
    DIContainer.system.terminate().map { _ =>
      System.exit(0)
    }.recover { case _: Throwable => System.exit(0) }
  }
}
