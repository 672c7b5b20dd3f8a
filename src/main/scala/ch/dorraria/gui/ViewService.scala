/*
 * Builds the settings window of the card reader, with the user name, scanner choice and scan
 * options, a macOS autostart toggle and a debug window. Each control reads its first value from
 * PreferenceDAO and writes every change straight back. start turns off JavaFX implicit exit, so
 * hiding the stage does not end the program. Minimising hands the stage to hide on the AWT thread,
 * which adds a single tray icon and hides the window, and clicking the icon restores it. Closing
 * the window goes through CloseListener, which ends the process.
 */
package ch.dorraria.gui

import java.awt.image.BufferedImage
import java.awt.{SystemTray, TrayIcon}
import java.io.ByteArrayInputStream
import javafx.application.Platform
import javafx.beans.value.{ChangeListener, ObservableValue}
import javafx.collections.FXCollections
import javafx.embed.swing.SwingFXUtils
import javafx.geometry.Insets
import javafx.scene.Scene
import javafx.scene.control.{Button, TextArea, TextField, _}
import javafx.scene.layout.{StackPane, VBox}
import javafx.scene.text.{Font, Text}
import javafx.stage.Stage
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import javax.xml.bind.DatatypeConverter

import ch.dorraria.Logger
import ch.dorraria.preference.PreferenceDAO
import ch.dorraria.scanner.ImageScanner

import scala.collection.JavaConverters._
import scala.util.control.Exception.allCatch

class ViewService(imageScanner: ImageScanner, preferenceDAO: PreferenceDAO) {

  /**
   * Decodes the embedded Base64 text and reads it with ImageIO on every call. The result serves
   * both as the AWT tray image and, converted by SwingFXUtils, as the stage icon.
   */
  private def icon(): BufferedImage = {
    val imageBytes = DatatypeConverter.parseBase64Binary("iVBORw0KGgoAAAANSUhEUgAAABwAAAAdCAYAAAC5UQwxAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAACHgAAAh4Bk+OP1wAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAAAGoSURBVEiJ7daxS1tRFMfx77mJsQ06BMH+E50SOqeCGCOI0uLSoYamLwm4O7eruArGqEQHl9JihxIMhWZop2L+jiiEDA220dd3HPIiMaJom+tiftN53PvOh3uXcyXhFGvAI67PYyB0w3p3GsAhUFWkcrDxutS7QRJO8Q8wfMuGd82+q2e5r4W3R1dAgR+Kfu/9Q9X8xnit23Q3KuOqxBCiwEi7AXXP8KqcXyxfBkXfl/Kpd304FXPp7dHTYGBVlUwHDYT06Ze1VM30A+jN5603v0r5xayovgQUYcxzZQPACthJqZD6hLIOoMps0inOWAUBWqHwMnACoCJx6+C3tYUmUPU/owYI0uZdW6jAT7+MGSAA4IlaAz3RY7+MWL/S3gzAATgAHyjYgPa0vgfPNbQfPSg8uwfwr6FrdEwsfRixLRpFKn4dHj49WbEO+m/HfQCEXNIpvrAKArh6lkOpA6IiH5PZnfxcenvUBiiqCsBUdmfKeOwhjPlrTZSqCIddA/TfEE/iCNNA6wIEmHQ2nwRlaB2Y/x/ghlwGO0lkdpOCPgeiQAyI9As8B8TGktjexaH0AAAAAElFTkSuQmCC")
    ImageIO.read(new ByteArrayInputStream(imageBytes))
  }

  /**
   * Runs on the AWT thread, from the calls at 139 and 284. An icon is added only when the tray has
   * none, so minimising again adds no duplicate. Without tray support nothing happens and the
   * stage just stays minimised.
   */
  private def hide(stage: Stage): Unit = {
    if (SystemTray.isSupported) {
      val tray = SystemTray.getSystemTray
      if (tray.getTrayIcons.isEmpty) {
        val trayIcon = new TrayIcon(icon(), "Insurance Card Reader")
        // Scales the image to whatever icon size the tray uses.
        trayIcon.setImageAutoSize(true)
        // The action fires on the AWT thread, so stage calls are posted to the FX thread.
        // Deiconifying is needed because the stage was hidden after being minimised. It comes before
        // show, since a stage shown while still iconified comes up minimised and is hidden again.
        trayIcon.addActionListener(_ => Platform.runLater(() => {
          stage.setIconified(false)
          stage.show()
          stage.toFront()
        }))
        tray.add(trayIcon)
      }
      // Stage calls belong on the FX thread, and this method runs on the AWT thread.
      Platform.runLater(() => stage.hide())
    }
  }

  /**
   * The && short-circuits, so removal is attempted only when autostart is on, and the label flips
   * to "einschalten" only if removal reports success. In every other case setMacOSAutostart is
   * called, and the label changes to "ausschalten" only if it returns true; otherwise the text
   * stays as it was.
   */
  private def autoStartButton(btn: Button) = {
    if (preferenceDAO.isMacOSAutostart && preferenceDAO.removeMacOSAutostart) {
      btn.setText("Autostart einschalten")
    } else {
      if (preferenceDAO.setMacOSAutostart) {
        btn.setText("Autostart ausschalten")
      }
    }
  }

  /**
   * Replaces the list's items with imageScanner.listDevices, converted to a Java collection for
   * FXCollections. The old selection is dropped with the old items.
   */
  private def searchScanners(list: ListView[String], text: Text) = {
    val devices = imageScanner.listDevices
    val items = FXCollections.observableArrayList(asJavaCollection(devices))
    list.setItems(items)
  }

  /**
   * Each call opens a new stage and hands its fresh TextArea to Logger.debugOutput, replacing
   * whatever area was set before.
   */
  private def openDebugWindow() = {
    val secondWindow = new StackPane()

    val debugStage = new Stage()
    val debugScene = new Scene(secondWindow, 300, 300)
    debugStage.setTitle("Debugging")
    debugStage.setScene(debugScene)

    val debugOutput = new TextArea()
    Logger.debugOutput = debugOutput
    debugOutput.setEditable(false)
    debugOutput.setMinHeight(200)
    debugOutput.setMaxHeight(200)
    // The area starts out visible regardless of the stored flag; only a toggle of the checkbox
    // changes that.
    debugOutput.setVisible(true)

    val doDebugging = new CheckBox("Debugging aktivieren")
    doDebugging.setSelected(preferenceDAO.doDebugging)
    // The flag is saved first and then read back from the DAO, so visibility follows what the DAO
    // reports.
    doDebugging.setOnAction { _ =>
      preferenceDAO.setDebugging(doDebugging.isSelected)
      debugOutput.setVisible(preferenceDAO.doDebugging)
    }

    val vbox = new VBox()
    vbox.setPadding(new Insets(20, 10, 10, 10))
    vbox.setSpacing(20)
    vbox.getChildren.add(doDebugging)
    vbox.getChildren.add(debugOutput)
    secondWindow.getChildren.add(vbox)
    debugStage.show()
  }

  def start(primaryStage: Stage): Unit = {
    // Without this, JavaFX would exit once its last window was hidden, which is what minimising to
    // the tray does.
    Platform.setImplicitExit(false)

    primaryStage.setTitle("Insurance Card Reader")
    primaryStage.getIcons.add(SwingFXUtils.toFXImage(icon(), null))

    // add close listener
    val listener = new CloseListener
    // CloseListener exits the JVM, so closing the window ends the app rather than sending it to
    // the tray.
    primaryStage.setOnCloseRequest(listener.windowClosing)

    // minimize to tray
    primaryStage.iconifiedProperty().addListener(new ChangeListener[java.lang.Boolean]() {
      // Only a change to iconified (true) acts. SystemTray is an AWT API, so the work is handed to
      // the Swing/AWT thread, and restoring (false) does nothing here.
      override def changed(observable: ObservableValue[_ <: java.lang.Boolean], oldValue: java.lang.Boolean, newValue: java.lang.Boolean): Unit = {
        if (newValue) SwingUtilities.invokeLater(() => hide(primaryStage))
      }
    })

    // username labels
    val vboxLabels = new VBox()
    val labelDe = new Text("Geben Sie hier Ihren Benutzernamen von ePhysio/eLogo/eNutri ein und klicken Sie \"Speichern\":")
    val labelFr = new Text("Entrez votre nom d'utilisateur pour ePhysio/eLogo/eNutri ici et cliquez sur \"Enregistrer\":")
    vboxLabels.getChildren.add(labelDe)
    vboxLabels.getChildren.add(labelFr)

    // The stored user name also decides at 283 whether the app starts hidden.
    val textBox = new TextField(preferenceDAO.username)
    textBox.setMaxWidth(300)

    val btn = new Button()
    btn.setText("Speichern/Enregistrer")
    // Typed text is stored only when the button is pressed, not while typing.
    btn.setOnAction { _ =>
      preferenceDAO.save(textBox.getText)
    }

    // howTo
    val vboxHints = new VBox()
    vboxHints.setPadding(new Insets(40, 0, 0, 0))
    val howTo = new Text("Anleitung/Instructions:")
    howTo.setFont(Font.font(18))
    val hintDe = new Text("Gehen Sie innerhalb von ePhysio/eLogo/eNutri auf \"Neuer Patient erfassen\" und stecken Sie die Karte in den Leser.")
    val hintFr = new Text("Dans ePhysio/eLogo/eNutri, selectionnez \"Nouveau patient\" et insérez la carte dans le lecteur.")
    vboxHints.getChildren.add(howTo)
    vboxHints.getChildren.add(hintDe)
    vboxHints.getChildren.add(hintFr)

    val vbox = new VBox()
    vbox.setPadding(new Insets(20, 10, 10, 10))
    vbox.setSpacing(20)

    vbox.getChildren.add(vboxLabels)
    vbox.getChildren.add(textBox)
    vbox.getChildren.add(btn)
    vbox.getChildren.add(vboxHints)

    val vboxScanner = new VBox()
    vboxScanner.setPadding(new Insets(40, 0, 0, 0))
    vboxScanner.setSpacing(10)
    val scTitle = new Text("Scanner:")
    scTitle.setFont(Font.font(18))
    val scExplanation = new Text("Wählen Sie den gewünschten Scanner aus. / Veuillez sélectionner le scanner désiré.")
    // Shows the stored scanner until a list item is picked.
    val scText = new Text(preferenceDAO.getSelectedScanner)
    val scList = new ListView[String]()
    scList.setMinHeight(100)
    // The listener ignores its arguments and reads the current selection from the selection model.
    scList.getSelectionModel.selectedItemProperty.addListener { (_, _, _) =>
      val item = scList.getSelectionModel.getSelectedItem
      // A new list of scanners clears the selection, and getSelectedItem returns null.
      if (item != null) {
        preferenceDAO.setSelectedScanner(item)
        scText.setText(item)
      }
    }
    val scBtn = new Button()
    scBtn.setText("Scanner suchen.../Recherche scanner...")
    // The list stays empty until this button is pressed.
    scBtn.setOnAction { _ =>
      searchScanners(scList, scText)
    }
    val useFeeder = new CheckBox("Dokumenteneinzug benützen? / Utiliser le chargeur de documents?")
    // This checkbox and the three below each start from the stored value and save on every toggle.
    useFeeder.setSelected(preferenceDAO.doUseFeeder)
    useFeeder.setOnAction { _ =>
      preferenceDAO.setUseFeeder(useFeeder.isSelected)
    }
    val convertToPdf = new CheckBox("zu PDF konvertieren / Sauvegarder comme PDF")
    convertToPdf.setSelected(preferenceDAO.convertToPdf)
    convertToPdf.setOnAction { _ =>
      preferenceDAO.setPdf(convertToPdf.isSelected)
    }
    val withDuplex = new CheckBox("Duplex (wenn unterstützt) / Duplex (si possible)")
    withDuplex.setSelected(preferenceDAO.withDuplex)
    withDuplex.setOnAction { _ =>
      preferenceDAO.setDuplex(withDuplex.isSelected)
    }
    val showNativeUI = new CheckBox("Druckerdialog anzeigen / Montrer dialogue de l'imprimante")
    showNativeUI.setSelected(preferenceDAO.showNativeUI)
    showNativeUI.setOnAction { _ =>
      preferenceDAO.setNativeUI(showNativeUI.isSelected)
    }
    val resolutionText = new Text("Auflösung manuell anpassen (bitte leer lassen) / ajustement resolution manuel:")
    // An unset resolution shows an empty field, while for example Some(300) shows "300".
    val selectedResolution = new TextField(preferenceDAO.getSelectedResolution.map(_.toString).getOrElse(""))
    selectedResolution.setMaxWidth(300)
    selectedResolution.textProperty.addListener { (observable, oldValue, newValue) =>
      // Non-numeric input is ignored; clearing the field unsets the resolution (-1).
      // Typing "300" saves 3, then 30, then 300.
      allCatch.opt(newValue.toInt).orElse(if (newValue.isEmpty) Some(-1) else None).foreach { resolution =>
        preferenceDAO.setSelectedResolution(resolution)
      }
    }
    vboxScanner.getChildren.add(scTitle)
    vboxScanner.getChildren.add(scExplanation)
    vboxScanner.getChildren.add(scText)
    vboxScanner.getChildren.add(scBtn)
    vboxScanner.getChildren.add(scList)
    vboxScanner.getChildren.add(useFeeder)
    vboxScanner.getChildren.add(convertToPdf)
    vboxScanner.getChildren.add(withDuplex)
    vboxScanner.getChildren.add(showNativeUI)
    vboxScanner.getChildren.add(resolutionText)
    vboxScanner.getChildren.add(selectedResolution)
    vbox.getChildren.add(vboxScanner)

    // autostart macos
    if (System.getProperty("os.name").toLowerCase.contains("mac")) {
      val vboxMac = new VBox()
      vboxMac.setPadding(new Insets(40, 0, 0, 0))
      vboxMac.setSpacing(10)
      val asTitle = new Text("Autostart:")
      asTitle.setFont(Font.font(18))
      val asExplanation = new Text("Schalten Sie hier den Start der Applikation beim Systemstart ein oder aus.")
      vboxMac.getChildren.add(asTitle)
      vboxMac.getChildren.add(asExplanation)
      val btn = new Button()
      // The label is set from the state at build time; afterwards autoStartButton updates it from
      // the DAO's results.
      if (preferenceDAO.isMacOSAutostart) {
        btn.setText("Autostart ausschalten")
      } else {
        btn.setText("Autostart einschalten")
      }
      btn.setOnAction { _ =>
        autoStartButton(btn)
      }
      vboxMac.getChildren.add(btn)
      vbox.getChildren.add(vboxMac)
    }

    // debugging settings
    val vboxDebugging = new VBox()
    vboxDebugging.setPadding(new Insets(20, 10, 10, 10))
    vboxDebugging.setSpacing(20)
    val debuggingButton = new Button("Debugging")
    // Each press opens another debug window.
    debuggingButton.setOnAction(_ => openDebugWindow())
    vboxDebugging.getChildren.add(debuggingButton)
    vbox.getChildren.add(vboxDebugging)

    val root = new ScrollPane(vbox)
    // The vertical bar stays visible even when the content fits.
    root.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS)

    primaryStage.setScene(new Scene(root, 800, 800))

    // With a stored user name the app starts hidden in the tray, where there is one. Otherwise the
    // window is shown so the name can be entered.
    if (textBox.getText.nonEmpty && SystemTray.isSupported) {
      // The stage is never shown first; hide adds the tray icon and hides it via the AWT thread.
      SwingUtilities.invokeLater(() => hide(primaryStage))
    } else {
      primaryStage.show()
    }
  }
}
