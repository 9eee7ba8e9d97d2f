/*
 * Converts a timestamp such as 2024-01-02T03:04:05.6+08:00 into Unix epoch milliseconds, returning
 * 0 for input it rejects.
 */
package im.startwork.dengke

fun practiceTimestampMillis(value: String): Long {
    val match = Regex(
        """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""",
    ).matchEntire(value) ?: return 0
    // The value is also rejected when shanghaiDay returns null.
    shanghaiDay(value) ?: return 0
    val year = match.groupValues[1].toInt()
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    val second = match.groupValues[6].toInt()
    if (second >= 60) return 0
    // Years start in March here; tracing 1970-01-01 gives era 4, year400 369 and dayOfYear 307, so
    // days = 584388 + 135081 - 719469 = 0.
    val comparable = year - if (month <= 2) 1 else 0
    val era = comparable / 400
    val year400 = comparable - era * 400
    val comparableMonth = month + if (month > 2) -3 else 9
    val dayOfYear = (153 * comparableMonth + 2) / 5 + day
    val dayOfEra = 365L * year400 + year400 / 4 - year400 / 100 + dayOfYear
    val days = era * 146097L + dayOfEra - 719_469L
    // An offset of +08:00 is 480 minutes and is subtracted to reach UTC.
    val offset = match.groupValues[8].takeIf { it != "Z" }?.let {
        val sign = if (it.first() == '-') -1 else 1
        sign * (it.substring(1, 3).toInt() * 60 + it.substring(4).toInt())
    } ?: 0
    val minutes = ((days * 24 + match.groupValues[4].toInt()) * 60 + match.groupValues[5].toInt()) -
        offset
    // The fraction is cut or padded to three digits, so ".5" becomes 500 and ".123456" becomes
    // 123.
    val milliseconds = match.groupValues[7].take(3).padEnd(3, '0').toInt()
    return minutes * 60_000 + second * 1_000L + milliseconds
}
