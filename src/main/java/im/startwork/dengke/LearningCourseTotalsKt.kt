/*
 * Formats course totals for display, adding comma separators to counts and turning durations into
 * Chinese hour/minute or minute/second text.
 */
@file:JvmName("LearningCourseTotalsKt")

package im.startwork.dengke

/**
 * Separators are placed by grouping the reversed digits in threes, so 1234567 becomes "1,234,567".
 */
fun courseTotalCount(count: Long) = count.toString().reversed().chunked(3).joinToString(",").reversed()

fun courseTotalDuration(milliseconds: Long, hasUsage: Boolean): String {
    if (!hasUsage) return "暂无时长记录"
    val seconds = milliseconds / 1000
    // 3725000 ms gives "1 小时 2 分". Positive values under 1000 ms get their own "不足 1 秒" text
    // rather than "0 秒".
    return if (seconds >= 3600) "${seconds / 3600} 小时 ${seconds % 3600 / 60} 分" else if (seconds >= 60) "${seconds / 60} 分 ${seconds % 60} 秒" else if (milliseconds > 0 && seconds == 0L) "不足 1 秒" else "$seconds 秒"
}
