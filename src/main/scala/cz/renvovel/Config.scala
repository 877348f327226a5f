/*
 * Parses a HOCON file with Typesafe Config and maps its "kafka" and "checkpointing" sections into
 * case classes, each built by a companion apply that reads its own keys.
 */
package cz.renvovel

import java.io.File

import com.typesafe.config.{ConfigFactory, Config => TypeSafeConfig}

case class Config(kafkaConfig: KafkaConfig, checkpointingConfig: CheckpointingConfig)

object Config {
  def apply(file: File): Config = {
    val conf = ConfigFactory.parseFile(file)
    // Prints the whole parsed config to stdout before any section is read.
    print(conf.toString())
    // A missing section or key, or a wrongly typed value, makes the getters throw ConfigException,
    // so loading fails immediately.
    Config(
      KafkaConfig.apply(conf.getConfig("kafka")),
      CheckpointingConfig.apply(conf.getConfig("checkpointing"))
    )
  }
}

case class KafkaConfig(
                        groupId: String,
                        bootstrapServers: String,
                        eventsInputTopic: String,
                        eventsOutputTopic: String)

object KafkaConfig {
  def apply(conf: TypeSafeConfig): KafkaConfig = {
    KafkaConfig(
      conf.getString("groupId"),
      conf.getString("bootstrapServers"),
      conf.getString("eventsInputTopic"),
      conf.getString("eventsOutputTopic")
    )
  }
}

case class CheckpointingConfig(enabled: Boolean, intervalMs: Long, path: String)

object CheckpointingConfig {
  def apply(conf: TypeSafeConfig): CheckpointingConfig = {
    CheckpointingConfig(
      conf.getBoolean("enabled"),
      conf.getLong("intervalMs"),
      conf.getString("path"))
  }
}
