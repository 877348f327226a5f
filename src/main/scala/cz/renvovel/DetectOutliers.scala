/*
 * Builds and runs a Flink streaming job that reads text records from one Kafka topic and parses
 * each into an Event. It keys the events by id, passes them through StatAggregate and writes each
 * result's toString to a second topic. Source and sink share the broker list from KafkaConfig, and
 * env.execute blocks until the job ends.
 */
package cz.renvovel

import org.apache.flink.api.common.eventtime.WatermarkStrategy
import org.apache.flink.api.common.serialization.SimpleStringSchema
import org.apache.flink.connector.kafka.sink.{KafkaRecordSerializationSchema, KafkaSink}
import org.apache.flink.connector.kafka.source.KafkaSource
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer
import org.apache.flink.streaming.api.scala._
import org.apache.kafka.clients.consumer.OffsetResetStrategy

/**
  * The pipeline: events from the input topic, stats per event id, result lines to the output topic
  */
class DetectOutliers(kafkaConfig: KafkaConfig) {
  def execute(env: StreamExecutionEnvironment): Unit = {
    // Reading starts from the group's committed offsets and falls back to the earliest offset, so
    // a group with nothing committed reads the topic from its start.
    val source = KafkaSource.builder[String]()
      .setBootstrapServers(kafkaConfig.bootstrapServers)
      .setGroupId(kafkaConfig.groupId)
      .setTopics(kafkaConfig.eventsInputTopic)
      .setStartingOffsets(OffsetsInitializer.committedOffsets(OffsetResetStrategy.EARLIEST))
      .setValueOnlyDeserializer(new SimpleStringSchema())
      .build()

    val sink = KafkaSink.builder[String]()
      .setBootstrapServers(kafkaConfig.bootstrapServers)
      .setRecordSerializer(KafkaRecordSerializationSchema.builder[String]()
        .setTopic(kafkaConfig.eventsOutputTopic)
        .setValueSerializationSchema(new SimpleStringSchema())
        .build())
      .build()

    // No watermarks are generated, so event time never advances. keyBy sends every event of one id
    // to the same StatAggregate instance.
    env.fromSource(source, WatermarkStrategy.noWatermarks[String](), "events")
      .map(Event(_))
      .keyBy(_.id)
      .flatMap(new StatAggregate())
      .map(_.toString)
      .sinkTo(sink)

    env.execute("DetectOutliers")
  }
}
