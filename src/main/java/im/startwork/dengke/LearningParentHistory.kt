/*
 * Finds the first day of the day, week or month that holds a given day and steps periods forward
 * or back, returning null for unknown periods or unreadable days.
 */
package im.startwork.dengke

internal fun parentPeriodStart(period: String, day: String): String? {
    val selected = ParentDay.parse(day) ?: return null
    return when (period) {
        "day" -> selected.toString()
        "week" -> selected.shift(1 - (learningWeekday(day) ?: return null))?.toString()
        "month" -> selected.copy(day = 1).toString()
        else -> null
    }
}

internal fun parentPeriodShift(period: String, day: String, delta: Int): String? {
    val start = ParentDay.parse(parentPeriodStart(period, day).orEmpty()) ?: return null
    if (period == "month") {
        // Months are counted as year*12+month-1; the range 12..119999 limits results to years 1
        // through 9999.
        val ordinal = start.year * 12 + start.month - 1 + delta
        if (ordinal !in 12..119_999) return null
        return ParentDay(ordinal / 12, ordinal % 12 + 1, 1).toString()
    }
    val simple = start.shift(delta * if (period == "week") 7 else 1)
    return simple?.toString()
}

internal fun parentDuration(milliseconds: Long?): String =
    when (milliseconds) {
        // Negative durations also show as no record.
        null -> "暂无记录"
        in 0L..Long.MAX_VALUE -> learningDuration(milliseconds)
        else -> "暂无记录"
    }
