/*
 * Tests the job end to end. It starts ZooKeeper and a Kafka broker inside the JVM, writes twelve
 * events, then starts Main on a background thread with a config that points at that broker. It
 * reads the results topic until it has twelve lines and a finished checkpoint exists, or until two
 * minutes pass. Then it checks the output lines for each id.
 */
package cz.renvovel

import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.{Collections, Properties}

import scala.collection.JavaConverters._
import scala.util.Try

import kafka.server.KafkaServer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.apache.kafka.common.utils.Time
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.Test

/**
  * The job as Main starts it, against a real Kafka broker in this JVM
  */
class DetectOutliersTest {
  @Test def flagsEventsPerId(): Unit = {
    val dir = Files.createTempDirectory("detect-outliers")
    val zkDir = dir.resolve("zk").toFile
    val zk = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 10)
    zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000))
    val props = new Properties()
    props.put("zookeeper.connect", s"localhost:${zk.getLocalPort}")
    props.put("listeners", "PLAINTEXT://localhost:0")
    props.put("log.dirs", dir.resolve("kafka").toString)
    // The default replication factor for the internal offsets topic cannot be met by a single
    // broker, so committing consumer offsets would fail.
    props.put("offsets.topic.replication.factor", "1")
    val broker = new KafkaServer(kafka.server.KafkaConfig.fromProps(props), Time.SYSTEM, None, false)
    broker.startup()
    val servers = s"localhost:${broker.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT))}"

    // Ten ordinary values and one far off for id 1, then one event for id 2
    val producer = new KafkaProducer[String, String](
      Map[String, AnyRef]("bootstrap.servers" -> servers).asJava, new StringSerializer, new StringSerializer)
    ((1 to 10).map(i => s"1;$i;$i") ++ Seq("1;11;100", "2;12;7")).foreach(
      line => producer.send(new ProducerRecord[String, String]("events", line)).get())

    val chk = dir.resolve("chk")
    val conf = dir.resolve("job.conf")
    Files.write(conf, (s"""kafka { groupId = job, bootstrapServers = "$servers", eventsInputTopic = events, """ +
      s"""eventsOutputTopic = results }\ncheckpointing { enabled = true, intervalMs = 500, path = "${chk.toUri}" }""").getBytes)
    val job = new Thread(() => Main.main(Array(conf.toString)))
    // A daemon thread keeps the endless job from holding the JVM open after the test.
    job.setDaemon(true)
    job.start()

    val consumer = new KafkaConsumer[String, String](Map[String, AnyRef]("bootstrap.servers" -> servers,
      "group.id" -> "reader", "auto.offset.reset" -> "earliest").asJava, new StringDeserializer, new StringDeserializer)
    consumer.subscribe(Collections.singletonList("results"))
    var lines = Vector.empty[String]
    var checkpointed = false
    val deadline = System.currentTimeMillis + 120000
    // The loop waits for both conditions, because output can arrive before the first checkpoint
    // completes.
    while ((lines.size < 12 || !checkpointed) && System.currentTimeMillis < deadline) {
      lines ++= consumer.poll(Duration.ofMillis(500)).asScala.map(_.value)
      // Try covers the time before the chk directory exists. A checkpoint counts as finished only
      // once a chk-N directory holds its _metadata file.
      checkpointed = Try(Files.walk(chk).anyMatch(p =>
        p.endsWith("_metadata") && p.getParent.getFileName.toString.startsWith("chk-"))).getOrElse(false)
    }

    val first = lines.filter(_.startsWith("1;"))
    // Each of the first nine events for id 1 is expected to yield zero stats and incomplete_data.
    assertEquals((1 to 9).map(i => s"1;$i;0.0;0.0;incomplete_data"), first.take(9))
    val tenth = first(9).split(";")
    // The mean of 1..10 is 55/10 = 5.5. The variance is 385/10 − 5.5² = 8.25.
    assertEquals(5.5, tenth(2).toDouble, 1e-9)
    // Population standard deviation of 1..10
    assertEquals(math.sqrt(8.25), tenth(3).toDouble, 1e-9)
    assertEquals("ok", tenth(4))
    // The line itself is the failure message, so a failed check shows what was produced.
    assertTrue(first(10), first(10).endsWith(";outlier"))
    assertEquals(Seq("2;12;0.0;0.0;incomplete_data"), lines.filter(_.startsWith("2;")))
    assertTrue("no completed checkpoint", checkpointed)
  }
}
