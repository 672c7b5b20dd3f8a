package ch.dorraria.reader

import javax.smartcardio.TerminalFactory

import ch.dorraria.Logger

import scala.util.Try

/**
 * javax.smartcardio keeps one PC/SC context for the whole process; once a reader has gone away it
 * stays unusable. Dropping it makes the next TerminalFactory.getDefault().terminals() establish a
 * new one (needs --add-opens java.smartcardio/sun.security.smartcardio=ALL-UNNAMED).
 */
class SmartCardUtils {

  def resetContext(): Unit = {
    // A context that still answers is kept: the old one can't be released, and pcscd gives out at
    // most 200 at a time.
    if (Try(TerminalFactory.getDefault.terminals.list()).isSuccess) return
    try {
      val pcscTerminals = Class.forName("sun.security.smartcardio.PCSCTerminals")
      val contextId = pcscTerminals.getDeclaredField("contextId")
      contextId.setAccessible(true)
      val terminals = pcscTerminals.getDeclaredField("terminals")
      terminals.setAccessible(true)
      val initContext = pcscTerminals.getDeclaredMethod("initContext")
      initContext.setAccessible(true)

      pcscTerminals.synchronized {
        contextId.setLong(null, 0L)
        terminals.get(null).asInstanceOf[java.util.Map[_, _]].clear()
        initContext.invoke(null)
      }
    } catch {
      // The PC/SC service is not (yet) there again; the reader's next pass tries once more.
      case _: java.lang.reflect.InvocationTargetException =>
      case t: Throwable => Logger.log("Could not reset the smart card context: " + t)
    }
  }
}
