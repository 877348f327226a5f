/*
 * Checks Main's start-up errors. With no argument it prints a usage line and returns without
 * throwing. With a config that lacks kafka.eventsOutputTopic it throws an IOException naming the
 * file's absolute path.
 */
package cz.renvovel

import java.io.{ByteArrayOutputStream, File, IOException}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

/**
  * Start-up error paths of Main
  */
class MainTest {
  @Test def noArgumentPrintsUsageAndReturns(): Unit = {
    val out = new ByteArrayOutputStream()
    // Console.withOut captures Scala Console output only during this call.
    Console.withOut(out)(Main.main(Array()))
    assertEquals("Missing argument containing config file path.", out.toString.trim)
  }

  @Test def missingKeyNamesTheConfigFile(): Unit = {
    val file = File.createTempFile("job", ".conf")
    Files.write(file.toPath, ("kafka { groupId = g, bootstrapServers = b, eventsInputTopic = i }\n" +
      "checkpointing { enabled = false, intervalMs = 1, path = p }").getBytes)
    val e = assertThrows(classOf[IOException], () => Main.main(Array(file.getPath)))
    assertEquals(s"Could not resolve config: ${file.getAbsolutePath}", e.getMessage)
  }
}
