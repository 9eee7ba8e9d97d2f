/*
 * Formats course totals: comma-grouped counts and minute-based durations, or a placeholder when
 * there is no usage.
 */
package im.startwork.dengke

/**
 * For example, 1234567 reverses to 7654321, chunks into 765, 432, 1, and reverses to 1,234,567.
 */
fun courseTotalCount(count: Long): String =
    count.toString().reversed().chunked(3).joinToString(",").reversed()

fun courseTotalDurationParts(milliseconds: Long, hasUsage: Boolean): List<Pair<String, String>> {
    if (!hasUsage) return listOf("暂无时长记录" to "")
    return minuteParts(learningMinutes(milliseconds))
}

fun courseTotalDuration(milliseconds: Long, hasUsage: Boolean) =
    courseTotalDurationParts(milliseconds, hasUsage)
        .joinToString(" ") { (value, unit) -> if (unit.isEmpty()) value else "$value $unit" }
