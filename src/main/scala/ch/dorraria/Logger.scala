/*
 * Timestamps each message and prints it to stdout. It also appends the message to a JavaFX text
 * area, but only when debugging is enabled and that area has been set.
 */
package ch.dorraria

import javafx.application.Platform
import javafx.scene.control.TextArea

import org.joda.time.DateTime
import DIContainer.preferenceDAO

object Logger {
  var debugOutput: TextArea = _

  def log(msg: String): Unit = {
    val date = new DateTime()
    // Fields are not zero-padded, so 9:05:03 prints as 9:5:3.
    val dateString = s"[${date.getYear}-${date.getMonthOfYear}-${date.getDayOfMonth} ${date.getHourOfDay}:${date.getMinuteOfHour}:${date.getSecondOfMinute}]   "

    if (preferenceDAO.doDebugging && debugOutput != null) {
      // Log may run on non-FX threads such as the card reader loop, so the append is queued onto
      // the JavaFX thread.
      Platform.runLater(() => debugOutput.appendText(dateString + msg + "\r\n"))
    }
    println(dateString + msg)
  }
}
