/*
 * Turns learning report data into display text and filtered lists. Durations flow from seconds to
 * milliseconds to rounded minutes to hour and minute parts, timestamps are shifted into UTC+8
 * wall-clock time, and days become absolute or relative labels. The list helpers keep ready
 * reports with parseable days, take the highest revision per day and sort newest first.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

private const val LEGACY_REPORT_BENEFIT =
    "会员日报还会结合答题过程，分析哪些内容需要巩固，并给出复习建议。"

internal fun reportChildName(value: String): String? {
    val name = value.trim()
    return name.ifEmpty { null }?.takeUnless { it in setOf("孩子", "学员") }
}

/** Rounds a positive duration to the nearest minute, but never below one minute. */
internal fun learningMinutes(milliseconds: Long): Long =
    if (milliseconds > 0L) maxOf(1L, (milliseconds + 30_000L) / 60_000L) else 0L

/**
 * Under an hour this gives a single minutes part. Otherwise it gives hours, plus minutes only when
 * they are nonzero, so 125 gives 2 and 5 but 120 gives just 2. Negative input counts as zero.
 */
internal fun minuteParts(minutes: Long): List<Pair<String, String>> {
    val total = minutes.coerceAtLeast(0L)
    if (total < 60L) return listOf(total.toString() to "分钟")
    val parts = mutableListOf("${total / 60L}" to "小时")
    (total % 60L).takeIf { it > 0L }?.let { parts.add("$it" to "分") }
    return parts
}

internal fun minutesText(minutes: Long): String =
    minuteParts(minutes).joinToString(" ") { "${it.first} ${it.second}" }

/** Formats a learning duration as rounded hours and minutes. */
internal fun learningDuration(milliseconds: Long): String =
    minutesText(learningMinutes(milliseconds))

/**
 * Widens to Long before multiplying, so large second counts cannot overflow Int; 90 seconds rounds
 * to 2 minutes.
 */
internal fun reportDuration(seconds: Int): String =
    learningDuration(seconds.toLong() * 1000L)

internal fun periodDurationParts(seconds: Long): List<Pair<String, String>> =
    minuteParts(learningMinutes(seconds * 1000L))

internal fun reportPercent(value: Double): String {
    val tenths = (value * 10).roundToInt()
    // Works in rounded tenths, and abs keeps the decimal digit unsigned: 12.34 gives 123 tenths
    // and 12.3%, while -12.34 gives -12.3%.
    return "${tenths / 10}.${abs(tenths % 10)}%"
}

internal fun reportDayLabel(day: String): String =
    ParentDay.parse(day)?.let { "${it.month} 月 ${it.date} 日" } ?: day

internal fun reportRelativeDayLabel(day: String, today: String): String {
    val requested = ParentDay.parse(day) ?: return day
    val current = ParentDay.parse(today) ?: return day
    // The age is the first backward shift of 0 to 6 days that lands on the requested day. Older or
    // future days get the absolute label, with the year added only when it differs from today's
    // year.
    val age = (0..6).firstOrNull { current.shift(-it) == requested } ?: return (
        if (requested.year == current.year) "" else "${requested.year} 年 "
        ) + reportDayLabel(day)
    return when (age) {
        0 -> "今天"
        1 -> "昨天"
        2 -> "前天"
        else -> "$age 天前"
    }
}

/**
 * Returns the input unchanged when shanghaiDay returns null for it or when it lacks an ISO time
 * ending in Z or a ±hh:mm offset.
 */
internal fun reportTime(at: String, seconds: Boolean = false): String {
    if (shanghaiDay(at) == null) return at
    val match = Regex(
        "T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})$"
    ).find(at) ?: return at
    val offset = match.groupValues[4].takeIf { it != "Z" }?.let {
        (it.substring(1, 3).toInt() * 60 + it.substring(4).toInt()) * if (it[0] == '-') -1 else 1
    } ?: 0
    // Subtracts the offset to reach UTC, adds 480 minutes for UTC+8, and applies a double modulo
    // so negative values wrap into 0..1439: 23:30Z gives 1410+480=1890, which wraps to 450, shown
    // as 07:30.
    val minute = ((match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt() - offset + 480) %
        1_440 + 1_440) % 1_440
    return "${(minute / 60).toString().padStart(2, '0')}:${
        (minute % 60).toString().padStart(2, '0')
    }${if (seconds) ":${match.groupValues[3]}" else ""}"
}

internal fun reportCoverage(report: JSONObject): String {
    val coverage = report.optJSONObject("coverage") ?: return report.optString("day")
    val from = reportTime(coverage.optString("from"))
    val until = reportTime(coverage.optString("until"))
    // A range ending at midnight is shown as 24:00 rather than 00:00.
    return if (Regex("\\d{2}:\\d{2}").matches(from) && Regex("\\d{2}:\\d{2}").matches(until)) {
        "统计范围 $from—${if (until == "00:00") "24:00" else until} · 北京时间"
    } else report.optString("day")
}

internal fun reportRecent(items: List<JSONObject>, today: String): List<JSONObject> {
    val current = ParentDay.parse(today) ?: return emptyList()
    // The window is the ten days before today, with today excluded, and day strings are compared
    // lexically.
    val lower = current.shift(-10)?.toString() ?: return emptyList()
    return items
        .filter {
            it.optString("state") == "ready" &&
                ParentDay.parse(it.optString("day")) != null &&
                it.optString("day") >= lower && it.optString("day") < today
        }
        .groupBy { it.optString("day") }
        .values
        .map { day -> day.maxBy { it.optInt("revision") } }
        .sortedByDescending { it.optString("day") }
}

internal fun reportListing(items: List<JSONObject>, today: String): List<JSONObject> =
    items.filter {
        it.optString("state") == "ready" &&
            ParentDay.parse(it.optString("day")) != null &&
            it.optString("day") <= today
    }
        .groupBy { it.optString("day") }
        .values
        .map { day -> day.maxBy { it.optInt("revision") } }
        .sortedByDescending { it.optString("day") }

/**
 * Assumes items are sorted newest first, and yields the top day only when nothing has been seen
 * yet or that day is later; otherwise it yields empty text.
 */
internal fun reportNewDay(items: List<JSONObject>, seen: String): String =
    items.firstOrNull()?.optString("day")
        ?.takeIf { seen.isEmpty() || it > seen }.orEmpty()

/**
 * Prefers the first adjacent pair of wrong answers, so [true, false, false] gives [1, 2]. Without
 * such a pair it falls back to the first two indices, or fewer when the list is shorter.
 */
internal fun reportAttemptIndices(attempts: List<JSONObject>): List<Int> {
    for (index in 1 until attempts.size) {
        if (!attempts[index - 1].optBoolean("correct") && !attempts[index].optBoolean("correct")) {
            return listOf(index - 1, index)
        }
    }
    return attempts.indices.take(2)
}

internal fun reportSummaryText(headline: String): String {
    if (!headline.startsWith(LEGACY_REPORT_PREFIX)) return headline
    return headline
        .removePrefix(LEGACY_REPORT_PREFIX)
        .removeSuffix(LEGACY_REPORT_BENEFIT)
}

/**
 * Only basic-source reports qualify: either flagged directly, or facts-v1 reports whose headline
 * still ends with the legacy benefit sentence.
 */
internal fun showsReportMembershipNotice(report: JSONObject): Boolean {
    val source = report.optJSONObject("source") ?: return false
    if (source.optString("kind") != "basic") return false
    return source.optBoolean("membershipNotice") ||
        (source.optString("version") == "facts-v1" &&
            report.optString("headline").endsWith(LEGACY_REPORT_BENEFIT))
}

/**
 * Null unless the nested report is format 1, belongs to the requested day, has a positive revision
 * and has every required section present.
 */
internal fun supportedReport(value: JSONObject?, day: String): JSONObject? {
    val report = value?.optJSONObject("report") ?: return null
    return report.takeIf {
        it.optInt("formatVersion") == 1 && it.optString("day") == day &&
            it.optInt("revision") > 0 && it.optJSONObject("metrics") != null &&
            it.optJSONObject("coverage") != null && it.optJSONObject("source") != null &&
            it.optJSONArray("abilities") != null && it.optJSONArray("insights") != null &&
            it.optJSONArray("actions") != null && it.optJSONArray("timeline") != null
    }
}

private const val LEGACY_REPORT_PREFIX = "简版日报 · "
