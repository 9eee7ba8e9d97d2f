/*
 * Builds report date ranges from presets and checks whether fetched report JSON has anything to
 * show. reportPeriod returns null if today fails to parse, a date shift fails, or the built period
 * fails valid(today).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun reportPeriod(preset: PeriodPreset, today: String): ReportPeriod? {
    val current = ParentDay.parse(today) ?: return null
    val weekStart = parentPeriodStart("week", today).orEmpty()
    return when (preset) {
        PeriodPreset.THIS_WEEK -> ReportPeriod(weekStart, today)
        PeriodPreset.LAST_WEEK -> {
            val start = parentPeriodShift("week", weekStart, -1).orEmpty()
            // Last week ends on the day before this week's start.
            ReportPeriod(start, ParentDay.parse(weekStart)?.shift(-1)?.toString().orEmpty())
        }
        PeriodPreset.THIS_MONTH -> ReportPeriod(current.copy(day = 1).toString(), today)
        PeriodPreset.LAST_MONTH -> {
            // Stepping back one day from this month's first gives last month's final day, and
            // setting that day to 1 gives last month's start.
            val end = current.copy(day = 1).shift(-1) ?: return null
            ReportPeriod(end.copy(day = 1).toString(), end.toString())
        }
        PeriodPreset.CUSTOM -> {
            // CUSTOM defaults to seven days, from six days back through today.
            val start = current.shift(-6) ?: return null
            ReportPeriod(start.toString(), today)
        }
    }?.takeIf { it.valid(today) }
}

fun periodReportHasData(report: JSONObject): Boolean =
    if (report.optString("focus") == "points") {
        val points = report.optJSONObject("points")
        (points?.optInt("earned") ?: 0) > 0 || (points?.optJSONArray("redeemed")?.length() ?: 0) > 0
    } else {
        (report.optJSONObject("totals")?.optInt("activeDays") ?: 0) > 0 ||
            (report.optJSONObject("rewards")?.optInt("earned") ?: 0) > 0
    }
