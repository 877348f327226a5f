/*
 * Starts the job by loading a config from the one path argument, turning on checkpointing to the
 * configured filesystem path when the config enables it, and then running DetectOutliers on the
 * Flink environment.
 */
package cz.renvovel

import java.io.{File, IOException}

import org.apache.flink.runtime.state.filesystem.FsStateBackend
import org.apache.flink.streaming.api.environment.CheckpointConfig.ExternalizedCheckpointCleanup
import org.apache.flink.streaming.api.scala.StreamExecutionEnvironment

/**
  * Main class and entrypoint of the job
  */
object Main {
  def main(args: Array[String]): Unit = {

    // Any argument count other than one only prints a message and returns without running the job.
    if(args.length != 1) {
      println("Missing argument containing config file path.")
    } else {

      val cfgFile = new File(args(0))
      val cfg: Config = try {
        Config(cfgFile)
      } catch {
        // Any load failure becomes an IOException naming the absolute path, so a relative argument
        // shows where it was looked up.
        case e: Exception =>
          throw new IOException(s"Could not resolve config: ${cfgFile.getAbsolutePath}")
      }

      val env = StreamExecutionEnvironment.getExecutionEnvironment

      // configure checkpointing
      if(cfg.checkpointingConfig.enabled) {
        env.enableCheckpointing(cfg.checkpointingConfig.intervalMs)
        env.setStateBackend(new FsStateBackend(cfg.checkpointingConfig.path))
        // Checkpoints are kept when the job is cancelled.
        env.getCheckpointConfig.enableExternalizedCheckpoints(ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION)
      }

      new DetectOutliers(cfg.kafkaConfig).execute(env)
    }
  }
}
