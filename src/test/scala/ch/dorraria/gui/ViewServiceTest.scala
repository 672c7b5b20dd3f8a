/*
 * Drives the program's JavaFX window through DIContainer's viewService. Each test saves a
 * username, opens a new Stage on the FX thread, finds controls by type and label text, and acts on
 * them. It then checks the stored preferences, the debug window's log or the system tray. Every
 * access to an FX node goes through onFx, and tray icons are removed only on the AWT thread.
 */
package ch.dorraria.gui

import java.awt.SystemTray
import java.awt.event.ActionEvent
import javafx.application.Platform
import javafx.scene.control._
import javafx.scene.{Node, Parent}
import javafx.stage.{Stage, Window}
import javax.swing.SwingUtilities

import ch.dorraria.DIContainer.{preferenceDAO => prefs, viewService}
import ch.dorraria.Logger
import ch.dorraria.StandIns._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ViewServiceTest {
  /**
   * Depth-first walk that puts each node before its descendants. A ScrollPane's content is not
   * among its unmodifiable children, so the walk descends into it separately.
   */
  private def nodes(n: Node): Seq[Node] = n +: (n match {
    case s: ScrollPane => nodes(s.getContent)
    case p: Parent => p.getChildrenUnmodifiable.asScala.flatMap(nodes)
    case _ => Nil
  })

  /**
   * The username is saved before start, because the tests show that start reads it: with a stored
   * name the window goes to the tray when one exists, and otherwise it is shown.
   */
  private def window(username: String): Stage = {
    prefs.save(username)
    onFx { val stage = new Stage; viewService.start(stage); stage }
  }

  /**
   * Returns the first T in walk order whose text starts with label. An empty label takes the first
   * T of any text, and .get throws when nothing matches.
   */
  private def find[T <: Node](stage: Stage, label: String = "")(implicit t: reflect.ClassTag[T]): T =
    nodes(stage.getScene.getRoot).collectFirst {
      case n: T if label.isEmpty || (n match { case l: Labeled => l.getText.startsWith(label); case _ => false }) => n
    }.get

  @Test def theUsernameIsSavedAndAStoredOneStartsShownWithoutATray(): Unit = {
    val stage = window("")
    assertTrue(stage.isShowing)
    onFx {
      find[TextField](stage).setText("hans.meier")
      find[Button](stage, "Speichern").fire()
      stage.close()
    }
    assertEquals("hans.meier", prefs.username)
    // The second window must start without a tray, so the test first waits until SystemTray
    // reports that it is unsupported.
    assertTrue("no tray", eventually(!SystemTray.isSupported))
    val shown = window(prefs.username)
    // The pause gives the window time to hide itself if it were going to the tray.
    Thread.sleep(500)
    assertTrue(onFx { try shown.isShowing finally shown.close() })
  }

  @Test def theScannerAndItsSettingsAreStored(): Unit = {
    prefs.setUseFeeder(false)
    prefs.setSelectedResolution(300)
    val stage = window("")
    onFx {
      find[Button](stage, "Scanner suchen").fire()
      val list = find[ListView[String]](stage)
      list.getSelectionModel.select("WIA Stub Scanner")
      find[CheckBox](stage, "Dokumenteneinzug").fire()
      // The resolution field is the last TextField in walk order. Clearing it and then typing
      // "6OO" with letters must leave the last valid entry, 600, stored, as asserted below.
      val resolution = nodes(stage.getScene.getRoot).collect { case t: TextField => t }.last
      resolution.setText("")
      resolution.setText("600")
      resolution.setText("6OO")
      stage.close()
    }
    assertEquals("WIA Stub Scanner", prefs.getSelectedScanner)
    assertTrue(prefs.doUseFeeder)
    assertEquals(Some(600), prefs.getSelectedResolution)
  }

  @Test def theDebugWindowShowsTheLogWhileTicked(): Unit = {
    prefs.setDebugging(false)
    val stage = window("")
    val offFxChanges = new java.util.concurrent.atomic.AtomicInteger
    val (debug, box, output) = onFx {
      find[Button](stage, "Debugging").fire()
      val debug = Window.getWindows.asScala.collectFirst { case s: Stage if s.getTitle == "Debugging" => s }.get
      val output = find[TextArea](debug)
      // Counts text changes made off the FX thread; the final assertion requires that there are
      // none.
      output.textProperty.addListener((_, _, _) => if (!Platform.isFxApplicationThread) offFxChanges.incrementAndGet())
      val box = find[CheckBox](debug)
      box.fire()
      (debug, box, output)
    }
    Logger.log("shown while ticked")
    assertTrue(eventually(onFx(output.getText).contains("shown while ticked")))
    onFx(box.fire())
    // Once the box is unticked, new log lines must no longer reach the text area.
    Logger.log("not shown")
    val text = onFx { debug.close(); stage.close(); output.getText }
    assertTrue(text, !text.contains("not shown"))
    assertEquals("changes of the log off the FX thread", 0, offFxChanges.get)
  }

  @Test def aStoredUsernameStartsInTheTrayAndMinimisingHidesThereWhoseIconBringsTheWindowBack(): Unit = {
    // The tray program makes SystemTray supported; it is destroyed in finally, even when an
    // assertion fails.
    val trayer = new ProcessBuilder("trayer").start()
    lazy val tray = SystemTray.getSystemTray
    // On the AWT thread, where the program adds its icon: a remove beside an add can deadlock.
    def clearTray(): Unit = SwingUtilities.invokeAndWait(() => tray.getTrayIcons.foreach(tray.remove))
    try {
      assertTrue(eventually(SystemTray.isSupported))
      clearTray()
      val started = window("hans.meier")
      // With a stored username the window starts hidden, and an icon appears in the tray.
      assertTrue(eventually(!onFx(started.isShowing) && tray.getTrayIcons.nonEmpty))
      clearTray()
      val stage = window("")
      onFx(stage.setIconified(true))
      assertTrue(eventually(!onFx(stage.isShowing) && tray.getTrayIcons.nonEmpty))
      val icon = tray.getTrayIcons.head
      // Calls each of the icon's action listeners as a click would. The window must then be
      // showing and no longer iconified.
      icon.getActionListeners.foreach(_.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "")))
      Thread.sleep(1000)
      assertTrue(onFx(stage.isShowing && !stage.isIconified))
      onFx(stage.close())
    } finally {
      clearTray()
      trayer.destroy()
    }
  }
}
