/*
 * Stores user settings in the Java Preferences node for SmartCardReader's package and manages a
 * macOS login item by running AppleScript through Executor. Missing keys fall back to fixed
 * defaults.
 */
package ch.dorraria.preference

import java.util.prefs.Preferences

import ch.dorraria.SmartCardReader

class PreferenceDAO {
  private val prefs = Preferences.userNodeForPackage(SmartCardReader.getClass)

  private val usernameKey = "username"
  private val selectedResolutionKey = "selectedResolution"

  def username: String = {
    prefs.get(usernameKey, "")
  }

  def save(username: String) {
    prefs.put(usernameKey, username)
  }

  def isMacOSAutostart: Boolean = {
    val command = Seq("osascript", "-e", "tell application \"System Events\" to get the name of every login item")
    // A failed run counts as not autostarting. Otherwise the concatenated login item names are
    // searched as one string, so this is a substring match.
    Executor.run(command).fold(_ => false, _.contains("InsuranceCardReader"))
  }

  def removeMacOSAutostart: Boolean = {
    val command = Seq("osascript", "-e", "tell application \"System Events\" to delete login item \"InsuranceCardReader\"")
    // True whenever Executor returns Right, meaning the command ran without throwing.
    Executor.run(command).fold(_ => false, _ => true)
  }

  def setMacOSAutostart: Boolean = {
    val command = Seq("osascript", "-e", "tell application \"System Events\" to make login item at end with properties " +
      "{path:\"/Applications/InsuranceCardReader.app\", hidden:false}")
    Executor.run(command).fold(_ => false, _ => true)
  }

  def getSelectedScanner: String = {
    // This German placeholder is returned until a scanner has been saved.
    prefs.get("scanner", "Kein Scanner ausgewählt")
  }

  def setSelectedScanner(scanner: String): Unit = {
    prefs.put("scanner", scanner)
  }

  def doUseFeeder: Boolean = {
    prefs.getBoolean("useFeeder", false)
  }

  def setUseFeeder(useFeeder: Boolean): Unit = {
    prefs.putBoolean("useFeeder", useFeeder)
  }

  def doDebugging: Boolean = {
    prefs.getBoolean("debugging", false)
  }

  def setDebugging(doDebugging: Boolean): Unit = {
    prefs.putBoolean("debugging", doDebugging)
  }

  def setSelectedResolution(selectedResolution: Int) {
    prefs.putInt(selectedResolutionKey, selectedResolution)
  }

  def getSelectedResolution: Option[Int] = {
    val r = prefs.getInt(selectedResolutionKey, -1)
    // A missing key reads as -1. Any value of zero or below becomes None, so 0 gives None and 300
    // gives Some(300).
    if (r <= 0) None else Some(r)
  }

  def setPdf(convertToPdf: Boolean) {
    prefs.putBoolean("convertToPdf", convertToPdf)
  }

  def convertToPdf: Boolean = {
    prefs.getBoolean("convertToPdf", false)
  }

  def setDuplex(withDuplex: Boolean) {
    prefs.putBoolean("withDuplex", withDuplex)
  }

  def withDuplex: Boolean = {
    prefs.getBoolean("withDuplex", false)
  }

  def setNativeUI(showNativeUI: Boolean) {
    prefs.putBoolean("showNativeUI", showNativeUI)
  }

  def showNativeUI: Boolean = {
    prefs.getBoolean("showNativeUI", false)
  }
}
