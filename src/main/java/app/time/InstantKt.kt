package app.time

import java.time.Instant
import datetime.Timestamp

/** Конвертация Timestamp → java.time.Instant. */
fun Timestamp.toInstant(): Instant = Instant.ofEpochSecond(this.seconds, this.nanos.toLong())

/** Конвертация Instant → Timestamp. */
fun Instant.toTimestamp(): Timestamp = Timestamp.of(this.epochSecond, this.nano)
