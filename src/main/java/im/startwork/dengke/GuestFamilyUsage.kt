/*
 * Builds up to 62 daily usage rows ending at a given day from a sample whose "weekdays" array
 * holds seven lists of activity groups, then answers period, paging and per-course total queries
 * from those rows. Rows run newest first, so the last row is the earliest day and page cursors
 * step backward in time. bind rebuilds rows only when the day changes, and replace validates a new
 * sample, then forces a rebuild.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class GuestFamilyUsage(sample: JSONObject, today: String) {
    private var sample = sample
    private var through = ""
    private var rows = listOf<JSONObject>()

    init {
        bind(today)
    }

    fun bind(today: String) {
        // Returns early if the window already ends at this day; through stays empty until a bind
        // succeeds, so the call from init always tries.
        if (today == through) return
        // A failed parse or invalid sample leaves the old rows and through unchanged, so a later
        // call retries.
        val start = ParentDay.parse(today) ?: return
        val weeks = sample.optJSONArray("weekdays")
        if (weeks == null || weeks.length() != 7) return
        // Offset 0 is today and offset 61 is 61 days earlier; days whose shift or weekday fails
        // are skipped rather than stored empty.
        rows = (0 until 62).mapNotNull { offset ->
            val day = start.shift(-offset)?.toString() ?: return@mapNotNull null
            // The weekday is taken mod 7 to index the seven-entry array.
            val weekday = learningWeekday(day) ?: return@mapNotNull null
            obj(
                "day" to day,
                "recordIDs" to arr(emptyList<Any?>()),
                "groups" to weeks.optJSONArray(weekday % 7),
            )
        }
        // Recorded only after rows are rebuilt, so an early return never marks a day as bound.
        through = today
    }

    fun replace(value: JSONObject, today: String) {
        val weeks = value.optJSONArray("weekdays")
        if (weeks == null || weeks.length() != 7) return
        for (day in 0..6) {
            // Every weekday needs at least one group; one empty or missing day rejects the whole
            // value and keeps the old sample.
            if ((weeks.optJSONArray(day)?.length() ?: 0) == 0) return
        }
        sample = value
        // Clearing through defeats the same-day shortcut in bind, so the new sample is applied
        // even when today is unchanged.
        through = ""
        bind(today)
    }

    /**
     * An empty title is returned as null.
     */
    fun title(id: String): String? =
        sample.optJSONObject("courseTitles")?.optString(id)?.takeIf { it.isNotEmpty() }

    fun period(period: String, day: String): JSONObject? {
        val start = parentPeriodStart(period, day) ?: return null
        val end = parentPeriodShift(period, start, 1) ?: return null
        // Day strings are compared as text over the half-open range, start included and end
        // excluded.
        val days = rows.filter { it.optString("day") >= start && it.optString("day") < end }
        return projectActivityStatistics(
            obj("earliestDay" to rows.lastOrNull()?.optString("day"), "dailySummaries" to arr(days)),
            emptyList(),
            "",
            period,
            start,
            end,
        )
    }

    fun page(before: String, course: String): JSONObject {
        // before is an exclusive cursor and course a filter; an empty string turns either check
        // off.
        val matches = rows.filter { row ->
            (before.isEmpty() || row.optString("day") < before) &&
                (
                    course.isEmpty() || row.objects("groups").any { group ->
                        group.optString("courseID") == course
                    }
                )
        }
        // With 45 matches the page holds 30 and nextBefore is the 30th day; calling again with
        // that cursor returns the 15 older rows and a null nextBefore.
        val page = matches.take(30)
        return obj(
            "days" to arr(page.map { it.optString("day") }),
            "summaries" to arr(page),
            "nextBefore" to if (matches.size > page.size) page.last().optString("day") else null,
        )
    }

    fun courseTotals(course: String): JSONObject {
        val groups = rows.map { row ->
            row.objects("groups").filter { group -> group.optString("courseID") == course }
        }
        // Keeps only days with a group for this course; their count is usageDays.
        val filtered = groups.filter { it.isNotEmpty() }
        val courseGroups = filtered.flatten()
        val milliseconds = courseGroups.sumOf { it.optLong("usageMilliseconds") }
        val challengeActivities = obj()
        // Each challenge kind sums its activities' groups and counts the days that have at least
        // one of them.
        mapOf(
            "today" to setOf("formal", "vocabularyNew"),
            "review" to setOf("review", "vocabularyReview"),
            "speedrun" to setOf("speedrun"),
            "makeup" to setOf("makeup"),
        ).forEach { (kind, activities) ->
            val values = courseGroups.filter { activities.contains(it.optString("activity")) }
            challengeActivities.put(
                kind,
                obj(
                    "answerCount" to values.sumOf { it.optInt("answerCount") },
                    "milliseconds" to values.sumOf { it.optLong("usageMilliseconds") },
                    "usageDays" to filtered.count { days ->
                        days.any { activities.contains(it.optString("activity")) }
                    },
                ),
            )
        }
        // challengeMilliseconds is what remains after study and practice: 10000 total, 3000 study
        // and 2000 practice leave 5000.
        return obj(
            "answerCount" to courseGroups.sumOf { it.optInt("answerCount") },
            "learningMilliseconds" to milliseconds,
            "usageDays" to filtered.size,
            "studyMilliseconds" to courseGroups.duration("study"),
            "practiceMilliseconds" to courseGroups.duration("practice"),
            "challengeMilliseconds" to milliseconds -
                courseGroups.duration("study") -
                courseGroups.duration("practice"),
            "challengeActivities" to challengeActivities,
        )
    }

    /**
     * Sums usage milliseconds over groups with exactly this activity name.
     */
    private fun List<JSONObject>.duration(value: String) =
        filter { it.optString("activity") == value }.sumOf { it.optLong("usageMilliseconds") }
}
