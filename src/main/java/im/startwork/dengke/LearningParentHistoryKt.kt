/*
 * Finds period start dates, steps between periods and formats durations for parent history.
 * parentPeriodShift snaps to the period start before stepping, and an unparsable day or unknown
 * period gives null.
 */
@file:JvmName("LearningParentHistoryKt")

package im.startwork.dengke

fun parentPeriodStart(period: String, day: String): String? {
    val current = ParentDay.parse(day) ?: return null
    return when (period) {
        "day" -> current
        "week" -> learningWeekday(day)?.let { current.shift(1 - it) }
        "month" -> current.copy(day = 1)
        else -> null
    }?.toString()
}

fun parentPeriodShift(period: String, day: String, delta: Int): String? {
    val base = ParentDay.parse(parentPeriodStart(period, day) ?: "") ?: return null
    if (period != "month") return base.shift(delta * if (period == "week") 7 else 1)?.toString()
    // Counts months from year zero so that steps carry across years: March 2024 with delta -3
    // gives 24287, which is December 2023.
    val month = base.year * 12 + base.month - 1 + delta
    return if (month !in 12..<120000) null else ParentDay(month / 12, month % 12 + 1, 1).toString()
}

fun parentDuration(milliseconds: Long?): String {
    if (milliseconds == null || milliseconds < 0) return "暂无记录"
    val seconds = milliseconds / 1000
    return when {
        milliseconds > 0 && seconds == 0L -> "不足 1 秒"
        seconds < 60 -> "$seconds 秒"
        seconds < 3600 -> {
            val minutes = seconds / 60
            val remainder = seconds % 60
            if (remainder > 0) "$minutes 分 $remainder 秒" else "$minutes 分钟"
        }
        else -> "${seconds / 3600} 小时" + if (seconds / 60 % 60 > 0) " ${seconds / 60 % 60} 分" else ""
    }
}
