/*
 * Adds and removes the macOS login item, starting from a deleted OSASCRIPT_LOGIN_ITEMS file, and
 * checks isMacOSAutostart after each step.
 */
package ch.dorraria.preference

import java.io.File

import org.junit.Assert._
import org.junit.Test

class PreferenceDAOTest {
  @Test def theMacOSLoginItemIsAddedAndRemoved(): Unit = {
    new File(sys.env("OSASCRIPT_LOGIN_ITEMS")).delete()
    val dao = new PreferenceDAO
    assertFalse(dao.isMacOSAutostart)
    assertTrue(dao.setMacOSAutostart)
    assertTrue(dao.isMacOSAutostart)
    assertTrue(dao.removeMacOSAutostart)
    assertFalse(dao.isMacOSAutostart)
  }
}
