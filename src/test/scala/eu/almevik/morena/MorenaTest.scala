/*
 * Tests the morena scanner layer on the first listed device as a WIAScanner. Its Swing setup
 * dialog is driven from the test while setupDevice waits on another thread. The property dump is
 * captured from System.out, and Configuration's name matching and SupportedPropertyValues' list
 * and range decoding are checked directly.
 */
package eu.almevik.morena

import java.awt.Window
import java.io.{ByteArrayOutputStream, PrintStream}
import javax.swing.{JButton, JComboBox, JComponent, JDialog, SwingUtilities}

import ch.dorraria.StandIns.eventually
import eu.almevik.morena.wia.{SupportedPropertyValues, WIAScanner}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class MorenaTest {
  /**
   * A def, so each call fetches the device from Manager again. The first test relies on a newly
   * fetched device starting at 300 dpi after an earlier one was changed to 600.
   */
  private def scanner = Manager.getInstance.listDevices.get(0).asInstanceOf[WIAScanner]

  private def components(c: java.awt.Container): Seq[java.awt.Component] =
    c.getComponents.toSeq.flatMap(child => child +: (child match {
      case container: java.awt.Container => components(container)
      case _ => Nil
    }))

  /** Opens the setup dialog, lets the user act on it, returns what setupDevice returned. */
  private def setup(device: WIAScanner)(user: JDialog => Unit): Boolean = {
    // setupDevice blocks until the dialog closes, so it runs in a Future. The test polls for the
    // showing JDialog and acts on it on the Swing event thread.
    val result = Future(device.setupDevice(null))
    var dialog: Option[JDialog] = None
    eventually(dialog.isDefined, { Thread.sleep(100); dialog = Window.getWindows.collectFirst { case d: JDialog if d.isShowing => d } })
    SwingUtilities.invokeAndWait(() => user(dialog.get))
    Await.result(result, 10.seconds)
  }

  private def named(dialog: JDialog, name: String) = components(dialog).collectFirst {
    case c: JComponent if c.getName == name => c
  }.get

  private def button(dialog: JDialog, text: String) =
    components(dialog).collectFirst { case b: JButton if b.getText == text => b }.get

  @Test def theSetupDialogAppliesTheChoicesOnScanAndNotOnCancel(): Unit = {
    val device = scanner
    assertTrue(setup(device) { dialog =>
      // Index 1 of the "fu" box selects the feeder, as the assertion below confirms.
      named(dialog, "fu").asInstanceOf[JComboBox[_]].setSelectedIndex(1)
      named(dialog, "resolution").asInstanceOf[JComboBox[Any]].setSelectedItem(600)
      button(dialog, "Scan").doClick()
    })
    assertEquals(device.getFeederFunctionalUnit, device.getFunctionalUnit)
    assertEquals(600, device.getResolution)

    val other = scanner
    assertFalse(setup(other) { dialog =>
      named(dialog, "resolution").asInstanceOf[JComboBox[Any]].setSelectedItem(150)
      button(dialog, "Cancel").doClick()
    })
    // Cancel makes setupDevice return false, and the resolution chosen in the dialog is not
    // applied.
    assertEquals(300, other.getResolution)

    val typed = scanner
    assertTrue(setup(typed) { dialog =>
      // "6OO" is typed with letters, so Scan still returns true but the resolution stays at 300.
      named(dialog, "resolution").asInstanceOf[JComboBox[Any]].setSelectedItem("6OO")
      button(dialog, "Scan").doClick()
    })
    assertEquals("a resolution that is not a number keeps the current one", 300, typed.getResolution)
  }

  @Test def theNativeUiModeSkipsTheSetupDialog(): Unit = {
    Configuration.setMode(Configuration.MODE_NATIVE_UI)
    // In native UI mode setupDevice returns true without opening the dialog; the mode is reset to
    // 0 even if that fails.
    try assertTrue(scanner.setupDevice(null))
    finally Configuration.setMode(0)
  }

  @Test def displayPropertiesPrintsTheRootAndEachItem(): Unit = {
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(out))
    try scanner.displayProperties() finally System.setOut(stdout)
    val printed = out.toString
    assertTrue(printed, printed.contains("Item Root") && printed.contains("Item Flatbed") && printed.contains("Item Feeder"))
    // A list property prints its values with the default in parentheses; a range property prints
    // its bounds, step and default.
    assertTrue(printed, printed.contains("list [75, 150, 300, 600, 1200] (300)") && printed.contains("range from -1000 to 1000 step 1 (0)"))
  }

  @Test def isScannerMatchesTheWholeNameElseTakesTheDefault(): Unit = {
    Configuration.addDeviceType("Canon", false)
    // A registered name matches only the whole device name. The exact name gets the registered
    // false, a longer name falls back to the passed default true, and an unknown name gets the
    // passed default false.
    assertFalse(Configuration.isScanner("Canon", true))
    assertTrue(Configuration.isScanner("Canon LiDE", true))
    assertFalse(Configuration.isScanner("Epson", false))
  }

  @Test def propertyValuesAreReadAsListsOrRanges(): Unit = {
    // With the list flag 0x20 the first value is a count, 3, and the list is the last three
    // values, 150, 300 and 600. The minimum and maximum are the list's ends, and the default is
    // 300.
    val list = new SupportedPropertyValues(1, "list", true, 300, 0x20, Array(3, 300, 150, 300, 600))
    assertEquals(java.util.Arrays.asList(150, 300, 600), list.getList)
    assertEquals((150, 600, 300), (list.getMinValue, list.getMaxValue, list.getDefaultValue))
    // With the range flag 0x10, 100 to 300 in steps of 100 gives 100, 200 and 300. The same range
    // with a step of 0 gives an empty list.
    val range = new SupportedPropertyValues(2, "range", true, 0, 0x10, Array(100, 200, 300, 100))
    assertEquals(java.util.Arrays.asList(100, 200, 300), range.getList)
    assertTrue(new SupportedPropertyValues(3, "step 0", true, 0, 0x10, Array(100, 200, 300, 0)).getList.isEmpty)
    // A list header with a count of 0 does not count as a list, and its maximum falls back to
    // Integer.MAX_VALUE.
    val headerOnly = new SupportedPropertyValues(4, "empty list", true, 0, 0x20, Array(0, 0))
    assertFalse(headerOnly.isList)
    assertEquals(Integer.MAX_VALUE, headerOnly.getMaxValue)
  }
}
