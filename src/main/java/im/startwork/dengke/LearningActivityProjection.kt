/*
 * Merges a child's learning records into per-day summaries and derives statistics for a date
 * window. The baseline's daily summaries are copied first. Each matching record is then folded
 * into a group keyed by course and activity on its day, either as an increase in cumulative usage
 * time or as one counted answer. A second pass sums the groups of days inside [start, end) into
 * per-day and overall totals. The result holds the full rebuilt summaries, the earliest day and
 * the window statistics.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Reads any value through its string form, so a missing key or a non-integer such as "12.5" yields
 * 0.
 */
private fun JSONObject.number(key: String): Long = this.opt(key)?.toString()?.toLongOrNull() ?: 0L

fun projectActivityStatistics(
    baseline: JSONObject?,
    records: List<JSONObject>,
    childID: String,
    period: String,
    start: String,
    end: String
): JSONObject? {
    // A baseline that has no dailySummaries array is returned as is, and the records are ignored.
    if (baseline != null && baseline.optJSONArray("dailySummaries") == null) return baseline
    val rebuilt = linkedMapOf<String, JSONObject>()
    for (day in (baseline?.objects("dailySummaries") ?: emptyList()))
        // The string round trip gives an independent copy, so the edits below leave the baseline
        // untouched. A later entry with the same day replaces an earlier one.
        rebuilt[day.optString("day")] = JSONObject(day.toString())
    for (record in records) {
        if (record.optString("childID") != childID) continue
        val usage = record.optString("measurement") == "usageTotal"
        // Usage records are dated by startedAt and the others by submittedAt. Records whose
        // timestamp shanghaiDay cannot turn into a day are skipped.
        val day = shanghaiDay(record.optString(if (usage) "startedAt" else "submittedAt")) ?: continue
        // Days are compared as strings, with start inclusive and end exclusive.
        if (day < start || day >= end) continue
        val daily = rebuilt.getOrPut(day) { obj("day" to day, "recordIDs" to arr(emptyList<String>()), "groups" to arr(emptyList<JSONObject>())) }
        val id = record.optString("operationID")
        val recordIDs = daily.strings("recordIDs")
        var elapsed = record.number("elapsedMilliseconds")
        if (usage) {
            val totals = daily.optJSONObject("usageTotals") ?: obj().also { daily.put("usageTotals", it) }
            val previous = totals.optJSONObject(id)
            // Usage totals are cumulative per operation: skip stale revisions and count only the increase.
            if (previous != null && previous.optInt("revision") >= record.optInt("usageRevision")) continue
            // An operation already listed for this day but without a usage entry is skipped.
            if (previous == null && id in recordIDs) continue
            // Example: the stored entry is revision 2 with 300000 ms and the new record is
            // revision 3 with 450000 ms. That adds 150000 ms, and the stored entry becomes 450000
            // ms.
            elapsed -= (previous?.number("milliseconds") ?: 0L)
            // A decrease adds nothing, and the stored total stays at the old revision.
            if (elapsed < 0) continue
            totals.put(id, obj("revision" to record.optInt("usageRevision"), "milliseconds" to record.number("elapsedMilliseconds")))
            if (id !in recordIDs) daily.put("recordIDs", arr(recordIDs + id))
        } else {
            // Other records are de-duplicated by operationID per day, and each one counts as one
            // answer.
            if (id in recordIDs) continue
            daily.put("recordIDs", arr(recordIDs + id))
        }
        val groups = daily.objects("groups").toMutableList()
        val course = record.optString("courseID")
        val activity = record.optString("activity")
        // A new group is appended to the local list, which is written back to the day at the end
        // of the loop.
        val remaining = groups.firstOrNull { it.optString("courseID") == course && it.optString("activity") == activity }
            ?: obj("courseID" to course, "activity" to activity, "answerCount" to 0, "elapsedMilliseconds" to 0).also { groups += it }
        // Usage records add only usageMilliseconds. They leave answerCount and elapsedMilliseconds
        // unchanged.
        if (usage) remaining.put("usageMilliseconds", remaining.number("usageMilliseconds") + elapsed)
        else {
            remaining.put("answerCount", remaining.number("answerCount") + 1)
            remaining.put("elapsedMilliseconds", remaining.number("elapsedMilliseconds") + elapsed)
        }
        val started = record.optString(if (usage) "startedAt" else "submittedAt")
        val submitted = record.optString("submittedAt")
        // Keeps the earliest parseable start time and the latest parseable submittedAt. The value
        // is null if neither one parses.
        remaining.put("firstActiveAt", listOf(remaining.optString("firstActiveAt"), started).filter { shanghaiDay(it) != null }.minByOrNull { resultTimestampOrder(it) })
        remaining.put("lastActiveAt", listOf(remaining.optString("lastActiveAt"), submitted).filter { shanghaiDay(it) != null }.maxByOrNull { resultTimestampOrder(it) })
        val operation = record.optString("taskID")
        if (operation.isNotEmpty() && operation !in remaining.strings("taskIDs")) remaining.put("taskIDs", arr(remaining.strings("taskIDs") + operation))
        daily.put("groups", arr(groups))
    }
    // Null is returned only when there is no baseline and no record matched.
    if (baseline == null && rebuilt.isEmpty()) return null
    val totals = obj(
        "answerCount" to 0,
        "elapsedMilliseconds" to 0,
        "appMilliseconds" to null,
        "learningMilliseconds" to 0,
        "studyMilliseconds" to 0,
        "practiceMilliseconds" to 0,
        "challengeMilliseconds" to 0,
        "hasUsage" to false
    )
    val daysInRange = mutableListOf<JSONObject>()
    val courseDays = linkedMapOf<String, MutableSet<String>>()
    // Baseline days outside the window stay in dailySummaries but are left out of these
    // statistics.
    for ((day, value) in rebuilt.entries.sortedBy { it.key }) {
        if (day < start || day >= end) continue
        val current = obj(
            "answerCount" to 0,
            "elapsedMilliseconds" to 0,
            "appMilliseconds" to null,
            "learningMilliseconds" to 0,
            "studyMilliseconds" to 0,
            "practiceMilliseconds" to 0,
            "challengeMilliseconds" to 0,
            "hasUsage" to false
        )
        for (group in value.objects("groups")) {
            current.put("answerCount", current.number("answerCount") + group.number("answerCount"))
            current.put("elapsedMilliseconds", current.number("elapsedMilliseconds") + group.number("elapsedMilliseconds"))
            // Only groups with a numeric usageMilliseconds count as usage. Any activity other than
            // app, study or practice is counted as challenge time.
            if (group.opt("usageMilliseconds") is Number) {
                current.put("hasUsage", true)
                val ms = group.number("usageMilliseconds")
                // appMilliseconds starts empty, and number() reads it as 0, so the first addition
                // starts from zero.
                if (group.optString("activity") == "app") current.put("appMilliseconds", current.number("appMilliseconds") + ms)
                else {
                    current.put("learningMilliseconds", current.number("learningMilliseconds") + ms)
                    val field = when (group.optString("activity")) { "study" -> "studyMilliseconds"; "practice" -> "practiceMilliseconds"; else -> "challengeMilliseconds" }
                    current.put(field, current.number(field) + ms)
                }
            }
            val course = group.optString("courseID")
            // A course is recorded for a day even when its group has answers only.
            if (course.isNotEmpty()) courseDays.getOrPut(course) { linkedSetOf() }.add(day)
        }
        // Only days with at least one group are listed, and activeDays counts these days.
        if (value.objects("groups").isNotEmpty()) daysInRange += JSONObject(current.toString()).apply { put("day", day) }
        for (field in listOf("answerCount", "elapsedMilliseconds", "learningMilliseconds", "studyMilliseconds", "practiceMilliseconds", "challengeMilliseconds"))
            totals.put(field, totals.number(field) + current.number(field))
        // App time stays null in the totals unless some day recorded it.
        if (current.opt("appMilliseconds") is Number) totals.put("appMilliseconds", totals.number("appMilliseconds") + current.number("appMilliseconds"))
        if (current.optBoolean("hasUsage")) totals.put("hasUsage", true)
    }
    return obj(
        "earliestDay" to listOfNotNull(baseline?.optString("earliestDay"), rebuilt.keys.minOrNull()).filter { it.isNotEmpty() }.minOrNull(),
        "dailySummaries" to arr(rebuilt.entries.sortedBy { it.key }.map { it.value }),
        "statistics" to obj(
            "period" to period,
            "start" to start,
            "end" to end,
            "totals" to totals,
            "days" to arr(daysInRange),
            "activeDays" to daysInRange.size,
            "courses" to arr(courseDays.entries.sortedBy { it.key }.map { obj("courseID" to it.key, "days" to arr(it.value.sorted())) })
        )
    )
}
