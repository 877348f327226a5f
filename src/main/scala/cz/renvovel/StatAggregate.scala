package cz.renvovel

import org.apache.flink.api.common.functions.RichFlatMapFunction
import org.apache.flink.api.common.state.{ValueState, ValueStateDescriptor}
import org.apache.flink.configuration.Configuration
import org.apache.flink.metrics.Counter
import org.apache.flink.streaming.api.scala.createTypeInformation
import org.apache.flink.util.Collector

// Defining case classes
case class Result(id: Long, eventTimestamp: Long, avg: Double, std: Double, flag : String) {
  /**
   * Semicolon-separated output in field order.
   */
  override def toString: String = s"$id;$eventTimestamp;$avg;$std;$flag"
}

/**
  * Internal state for collecting event stats
  * @param avg average value
  * @param dSquared running sum of squared differences from the average
  * @param count count of elements in the state
  */
case class EventStats(count: Long, avg: Double, dSquared: Double)

class StatAggregate() extends RichFlatMapFunction[Event, Result] {

  // State handler object
  private var statsState :ValueState[EventStats] = _
  // A counter for outliers
  @transient private var outlierCount: Counter = _

  override def flatMap(input: Event, out: Collector[Result]): Unit = {

    // Read the current state value, if exists.
    // State is bound to the key
    val tmpStats = statsState.value

    val stats = if (tmpStats != null) {
      tmpStats
    } else {
      // When there is no previous state, first event is the beginning of the state
      EventStats(0, 0.0, 0.0)
    }

    // Compute some agregates
    val updatedCount: Long = 1 + stats.count
    // Welford update of mean and sum of squares, e.g. count 1, avg 2, input 4 gives count 2, avg
    // 3, dSquared 0 + (4-3)*(4-2) = 2.
    val updatedAvg: Double = stats.avg + (input.value - stats.avg) / updatedCount
    val updatedDSquared: Double = stats.dSquared + (input.value - updatedAvg) * (input.value - stats.avg)
    val updatedStats: EventStats = EventStats(updatedCount, updatedAvg, updatedDSquared)

    // Compute result values
    val result: Result = if (updatedStats.count >= 10) {
      // Population variance: divides by count, not count - 1.
      val variance: Double = updatedStats.dSquared / updatedStats.count
      val std = math.sqrt(variance)
      // Outlier means more than two std from the average, which already includes this value.
      val flag = if (input.value > (updatedStats.avg + 2 * std) || input.value < (updatedStats.avg - 2 * std)) {
        "outlier"
      } else {
        "ok"
      }
      if (flag == "outlier") {
        outlierCount.inc()
      }
      Result(id = input.id, eventTimestamp = input.eventTimestamp, avg = updatedStats.avg, std = std, flag = flag)
    } else {
      // Under 10 events per key, avg and std are reported as 0 rather than computed.
      Result(id = input.id, eventTimestamp = input.eventTimestamp, avg = 0d, std = 0d, flag = "incomplete_data")
    }

    out.collect(result)
    // The state is updated only after the result is emitted, so a failing collect leaves the
    // previous stats in place.
    statsState.update(updatedStats)
  }

  override def open(parameters: Configuration): Unit = {

    // Creating state descriptor object
    val descriptor = new ValueStateDescriptor[EventStats](
      // state name
      "stats",
      // type information of state
      createTypeInformation[EventStats])

    statsState = getRuntimeContext.getState[EventStats](descriptor)

    // Register a metric for counting occurences of the flag outlier
    outlierCount = getRuntimeContext.getMetricGroup.counter("outlierCount")
  }
}
