/*
 * Builds the day lists for the parent learning views from string day keys that are compared as
 * plain strings.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Seven days from the week start; empty when the start cannot be parsed. Days after today get
 * null. learningMilliseconds is used when hasUsage is set, otherwise elapsedMilliseconds; a zero
 * value is kept only if answerCount is positive, so a day with no time and no answers gives null.
 */
fun learningWeekDays(today: String, totals: Map<String, JSONObject>): List<LearningWeekDay> {
    val start = ParentDay.parse(parentPeriodStart("week", today).orEmpty()) ?: return emptyList()
    return (0..6).map { offset -> start.shift(offset).toString() }.map { day ->
        val summary = totals.takeIf { day <= today }?.get(day)
        val milliseconds = summary?.let {
            it.optLong(if (it.optBoolean("hasUsage")) "learningMilliseconds" else "elapsedMilliseconds")
                .takeIf { value -> value > 0 || it.optLong("answerCount") > 0 }
        }
        LearningWeekDay(day, milliseconds)
    }
}

/**
 * Empty until both sources report loaded. The boundary is the later non-empty cursor, and older
 * days are dropped because one source may not have paged that far. Example: with record cursor A
 * and a later report cursor B, only days from B up to today remain, merged without duplicates and
 * newest first.
 */
fun learningDataDays(
    records: List<String>,
    reports: List<String>,
    today: String,
    recordCursor: String?,
    reportCursor: String?,
    recordsLoaded: Boolean,
    reportsLoaded: Boolean,
): List<String> {
    if (!recordsLoaded || !reportsLoaded) return emptyList()
    val boundary = listOfNotNull(recordCursor, reportCursor).filter(String::isNotEmpty).maxOrNull().orEmpty()
    return (records + reports).distinct()
        .filter { ParentDay.parse(it) != null && it <= today && (boundary.isEmpty() || it >= boundary) }
        .sortedDescending()
}
