/*
 * Builds a browsable per-day history for one child and course from raw detail records and stored
 * score records. The constructor keeps the highest-revision copy of each record, groups the
 * records into activities, indexes each activity under the days it touches, and computes per-day
 * point totals. Stored scores for the given generation then replace those computed totals. `page`
 * and `day` only read the indexes built in `init`.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class CourseHistoryIndex(
    childID: String,
    courseID: String,
    generation: Int,
    values: List<JSONObject>,
    scores: List<JSONObject>
) {
    /**
     * Records flagged isReset are dropped before grouping, and each id then keeps its highest
     * "revision". For example, revisions 1 and 3 of one id leave only revision 3.
     */
    val details: Map<String, JSONObject> = values.filter { item ->
        item.optString("childID") == childID && item.optString("courseID") == courseID &&
            !item.optBoolean("isReset")
    }.groupBy { it.optString("id") }.mapValues { (_, copies) -> copies.maxBy { it.optInt("revision") } }
    /**
     * Tasks inside an activity are ordered by vocabularySequence and then by id, and the
     * activities themselves are sorted by id.
     */
    val activities: List<HistoryActivity> = details.values.groupBy { historyActivityID(it) }.map { (id, copies) ->
        HistoryActivity(id, copies.sortedWith(compareBy<JSONObject> { it.optInt("vocabularySequence") }.thenBy { it.optString("id") })
            .map(::historyHeader))
    }.sortedBy { it.id }
    private val activitiesByDay = mutableMapOf<String, MutableList<HistoryActivity>>()
    private val scoresByDay = mutableMapOf<String, JSONObject>()
    val days: List<String>

    init {
        // An activity is listed under each distinct yyyy-MM-dd string found in its tasks' day,
        // makeupDay or first-completion day, so it appears at most once per day. Empty or
        // malformed values fail the regex and are skipped.
        activities.forEach { activity ->
            activity.tasks.flatMap { listOf(it.optString("day"), it.optString("makeupDay"), shanghaiDay(it.optString("firstCompletedAt")).orEmpty()) }
                .filter { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }
                .distinct()
                .forEach { day -> activitiesByDay.getOrPut(day) { mutableListOf() }.add(activity) }
        }
        // Computed totals count only tasks with revealed points. Vocabulary activities also need
        // firstRevealed to count.
        activities.filter { it.first.optString("kind") != "vocabulary" || it.firstRevealed }
            .flatMap { it.tasks }
            .filter { revealedHistoryPoints(it) != null }
            .groupBy { earnedDay(it) }
            .forEach { (day, copies) ->
                // Score source a task counts towards
                fun sourceOf(entry: JSONObject): String = when (entry.optString("kind")) {
                    "speedrun" -> "speedrun"
                    "supplemental" -> "supplemental"
                    "review" -> "review"
                    "vocabulary" -> if (entry.optString("vocabularyActivity") == "review") "review" else "newWords"
                    else -> "challenge"
                }
                // Every computed day lists all five sources in a fixed order, with zero for any
                // unused source, and has sequence 0.
                scoresByDay[day] = obj(
                    "day" to day,
                    "points" to copies.sumOf { revealedHistoryPoints(it) ?: 0 },
                    "sources" to arr(listOf("challenge", "newWords", "review", "supplemental", "speedrun").map { source ->
                        obj(
                            "kind" to source,
                            "points" to copies.filter { sourceOf(it) == source }.sumOf { revealedHistoryPoints(it) ?: 0 }
                        )
                    }),
                    "sequence" to 0
                )
            }
        // Stored scores are applied in ascending sequence, so for a repeated day the highest
        // sequence overwrites both earlier entries and the computed total.
        scores.filter { it.optString("childID") == childID && it.optString("courseID") == courseID && it.optInt("generation") == generation }
            .sortedBy { it.optInt("sequence") }.forEach {
                // Re-parsing the string gives the index its own object rather than the caller's.
                scoresByDay[it.optString("day")] = JSONObject(it.toString())
            }
        // Days are ordered newest first by plain string comparison.
        days = (activitiesByDay.keys + scoresByDay.keys).distinct().sortedDescending()
    }

    /**
     * Only days strictly before today are returned. Passing the last day of one page as `before`
     * yields the next page.
     */
    fun page(today: String, before: String? = null, limit: Int = 30) = days.filter { it < today && (before == null || it < before) }
        .take(limit).map(::day)

    /**
     * An unindexed day gives a null score and no entries.
     */
    fun day(day: String) = HistoryDay(day, scoresByDay[day], courseDayEntries(activitiesByDay[day].orEmpty()))

    companion object {
        // Keeps one speedrun activity per childID, courseID and version. It then orders the rest
        // with plain activities first, review next and speedrun last, breaking ties by id.
        fun courseDayEntries(activities: List<HistoryActivity>): List<HistoryActivity> {
            // Orders speedrun attempts by outcome, completion time, attempt number and id
            fun rank(entry: JSONObject): String {
                val points = revealedHistoryPoints(entry)
                // Incomplete attempts rank 0 and passed ones rank 3. When speedrunPassed is
                // absent, an attempt counts as passed if its points are positive.
                val verdict = if (entry.optString("phase") != "complete") 0 else when {
                    entry.optBoolean("speedrunPassed", (points ?: 0) > 0) -> 3
                    points != null -> 2
                    else -> 1
                }
                val timestamp = entry.optString("firstCompletedAt").ifEmpty {
                    // With no completion time, midnight at +08:00 on the task's day is used.
                    entry.optString("day") + "T00:00:00+08:00"
                }
                // Zero-padding keeps the string order numeric, so attempt 7 becomes "0000000007"
                // and sorts below attempt 12.
                val sequence = entry.optInt("speedrunAttempt").toString().padStart(10, '0')
                // The largest key wins, comparing verdict first, then the timestamp order, then
                // the attempt number, then the id.
                return verdict.toString() + "|" + resultTimestampOrder(timestamp) + "|" + sequence + "|" + entry.optString("id")
            }
            val retained = activities.filter { it.first.optString("kind") == "speedrun" }
                .groupBy {
                    listOf(
                        it.first.optString("childID"),
                        it.first.optString("courseID"),
                        it.first.optInt("version").toString()
                    )
                }
                .values
                .map { attempts ->
                    attempts.maxBy { rank(it.first) }.id
                }
                .toSet()
            return activities.filter { it.first.optString("kind") != "speedrun" || it.id in retained }
                .sortedWith(
                    compareBy<HistoryActivity> {
                        when {
                            it.first.optString("kind") == "speedrun" -> 2
                            it.first.optString("kind") == "review" ||
                                it.first.optString("vocabularyActivity") == "review" -> 1
                            else -> 0
                        }
                    }.thenBy { it.id }
                )
        }
    }
}
