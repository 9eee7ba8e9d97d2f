/*
 * Formats byte counts and computes the history cleaning cutoff day.
 */
@file:JvmName("LearningStorageKt")

package im.startwork.dengke

fun storageSize(bytes: Long): String {
    if (bytes < 1_000) { return "$bytes B" }
    val unit = if (bytes < 1_000_000) 1_000L else if (bytes < 1_000_000_000) 1_000_000L else 1_000_000_000L
    val label = if (unit == 1_000L) "KB" else if (unit == 1_000_000L) "MB" else "GB"
    // Truncates to one decimal: 1,234,567 bytes gives 12 tenths of a megabyte, printed as 1.2 MB.
    val tenths = bytes / (unit / 10)
    return "${tenths / 10}.${tenths % 10} $label"
}

// Same day three months earlier, moved back to the last valid date of that month.
fun historyCacheCutoff(day: String): String {
    val parsed = ParentDay.parse(day) ?: return ""
    // With 1-based months, month 5 maps to month 2 of the same year, and month 2 to month 11 of
    // the previous year.
    val monthIndex = parsed.year * 12 + parsed.month - 4
    if (monthIndex < 12) { return "" }
    return (parsed.date downTo 1).firstNotNullOf { ParentDay.parse(ParentDay(monthIndex / 12, monthIndex % 12 + 1, it).toString()) }.toString()
}
