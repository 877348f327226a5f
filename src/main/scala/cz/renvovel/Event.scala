/*
 * Event(line) splits the line on ';' and throws when a field is missing or not numeric.
 */
package cz.renvovel

case class Event(id: Long, eventTimestamp: Long, value: Double)

object Event {
  /**
   * Reads one input record "id;eventTimestamp;value".
   */
  def apply(line: String): Event = {
    val fields = line.split(";")
    Event(fields(0).toLong, fields(1).toLong, fields(2).toDouble)
  }
}
