/*
 * Tracks a learning day in UTC+8 from an ISO-8601 timestamp, moving it forward by the time the
 * injected clock reports since the timestamp was received. synchronize parses a timestamp and
 * records when it arrived. restore sets the timestamp without a receive time, so day() stays on
 * that timestamp's own day. rebase shifts the receive time, and reset clears both.
 */
package im.startwork.dengke

internal class LearningDayClock(
    private val now: () -> Long,
) {
    private var stamp: Stamp? = null
    private var receivedAt: Long? = null

    val snapshotDay: String
        get() = stamp?.day?.toString().orEmpty()

    fun reset() {
        stamp = null
        receivedAt = null
    }

    fun restore(value: String) {
        stamp = parse(value)
        receivedAt = null
    }

    fun synchronize(value: String) {
        // An unparsable value returns early and keeps the previous stamp and receive time.
        stamp = parse(value) ?: return
        receivedAt = now()
    }

    fun rebase(delta: Long) {
        receivedAt = receivedAt?.plus(delta)
    }

    fun day(): String {
        val current = stamp ?: return ""
        // A clock that moved backwards counts as zero elapsed time.
        val elapsed = receivedAt?.let { (now() - it).coerceAtLeast(0L) } ?: 0L
        // Split the division so that adding the stamp's time of day cannot overflow.
        val days = elapsed / DAY + (elapsed % DAY + current.milliseconds) / DAY
        // Example: 30 h elapsed with a stamp at 20:00 gives days = 1 + (6 h + 20 h) / 24 h = 2.
        if (days > 3_652_058L) return ""
        return current.day.shift(days.toInt())?.toString().orEmpty()
    }

    private fun parse(value: String): Stamp? {
        val match =
            Regex(
                """^(\d{4}-\d{2}-\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""",
            ).matchEntire(value) ?: return null
        val day = ParentDay.parse(match.groupValues[1]) ?: return null
        val hour = match.groupValues[2].toInt()
        val minute = match.groupValues[3].toInt()
        val second = match.groupValues[4].toInt()
        if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
        val zone = match.groupValues[6]
        val zoneOffset =
            if (zone == "Z") {
                0
            } else {
                val hours = zone.substring(1, 3).toInt()
                val minutes = zone.substring(4).toInt()
                if (hours !in 0..23 || minutes !in 0..59) return null
                val sign = if (zone[0] == '-') -1 else 1
                sign * (hours * 60 + minutes)
            }
        // Convert to UTC+8 wall-clock time.
        val shanghaiMinute = hour * 60L + minute - zoneOffset + 480
        // Fractional seconds are cut or zero-padded to exactly three digits.
        val milliseconds = (shanghaiMinute * 60 + second) * 1000L +
            match.groupValues[5].take(3).padEnd(3, '0').toInt()
        // Example: 23:30+00:00 gives 1890 minutes, so floorDiv moves the date forward by 1 and
        // floorMod keeps 07:30; negative totals move the date back.
        val days = Math.floorDiv(milliseconds, DAY)
        return Stamp(day.shift(days.toInt()) ?: return null, Math.floorMod(milliseconds, DAY))
    }

    private data class Stamp(
        val day: ParentDay,
        val milliseconds: Long,
    )

    private companion object {
        const val DAY = 24L * 60L * 60L * 1000L
    }
}
