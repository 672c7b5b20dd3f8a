/*
 * Runs an external command and returns everything it printed. Error output is merged into standard
 * output and read to the end, then the process is awaited and the text logged. Any exception is
 * logged and yields Left("error").
 */
package ch.dorraria.preference

import java.io.{BufferedReader, InputStreamReader}

import ch.dorraria.Logger

import scala.collection.JavaConverters._

object Executor {
  def run(args: Seq[String]): Either[String,String] = try {
    val pb = new ProcessBuilder(args.asJava)
    // Merging stderr into stdout lets the single reader below drain both streams.
    pb.redirectErrorStream(true)
    val process = pb.start()

    val in = new BufferedReader(new InputStreamReader(process.getInputStream))
    var line: String = ""
    var combined = ""

    do {
      line = in.readLine
      // Lines are joined with no separator, so output "a\nb" becomes "ab".
      if (line != null) combined = s"$combined$line"
    } while (line != null)

    process.waitFor
    in.close

    Logger.log(combined)

    Right(combined)
  } catch {
    case t: Throwable =>
      Logger.log(s"Could not execute command: ${args.mkString(" ")}")
      Logger.log(t.toString)
      Left("error")
  }
}
