/*
 * Summarises one activity built from task JSON objects. From the tasks it derives question counts,
 * maximum and earned points, a reveal state, a status label and a title. Every property is a
 * getter recomputed on each access: points and status depend on firstRevealed, which depends on
 * assignment, count and answered. presentationTasks returns display copies of the tasks, each
 * marked complete.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class HistoryActivity(val id: String, val tasks: List<JSONObject>) {
    /**
     * Throws NoSuchElementException on an empty task list, so title does too.
     */
    val first get() = tasks.first()
    /**
     * Searches from the last task backwards and takes that task's activityAssignment, else its
     * dailyAssignment; null if no task has either.
     */
    val assignment get() = tasks.asReversed().firstNotNullOfOrNull {
        it.optJSONObject("activityAssignment") ?: it.optJSONObject("dailyAssignment")
    }
    /**
     * Takes the larger of the two totals, so questionCount 10 with tasks holding 3 and 4 IDs gives
     * 10.
     */
    val count get() = maxOf(
        assignment?.optInt("questionCount") ?: 0,
        tasks.sumOf { strings(it, "questionIDs").size },
    )
    val maximum get() = maxOf(
        assignment?.optInt("maximum") ?: 0,
        tasks.sumOf { it.optInt("maximum") },
    )
    /**
     * Complete or makeup tasks count all their question IDs, and other tasks count only
     * submittedCount.
     */
    val answered get() = tasks.sumOf {
        if (it.optString("phase") in listOf("complete", "makeup")) {
            strings(it, "questionIDs").size
        } else it.optInt("submittedCount")
    }
    // All tasks finished or in makeup, no further assignment, and every question answered.
    val firstRevealed get() = tasks.isNotEmpty() &&
            tasks.all { it.optString("phase") in listOf("complete", "makeup") } &&
            (assignment?.optBoolean("hasNext") != true) &&
            answered >= count
    /**
     * True for an empty task list, so points then sums to 0.
     */
    val immediate get() = tasks.all { it.optString("kind") == "review" }
    // Total points, only when every task has revealed points.
    val points get(): Int? =
        if (!(firstRevealed || immediate)) null
        else tasks.all { revealedHistoryPoints(it) != null }
            .takeIf { it }
            ?.let { tasks.sumOf { t -> revealedHistoryPoints(t) ?: 0 } }
    /**
     * Checks run in order, so any makeup phase wins, and points is only consulted once
     * firstRevealed holds.
     */
    val status get(): String = when {
        tasks.any { it.optString("phase") == "makeup" } -> "补答中"
        !firstRevealed -> "未完成"
        points == null -> "成绩确认中"
        tasks.any { it.optBoolean("canMakeup") } -> "可补答"
        else -> "已完成"
    }
    val title get() = when (first.optString("kind")) {
        "speedrun" -> {
            val attempt = first.optInt("speedrunAttempt")
            val state = points?.let {
                if (first.optString("phase") == "complete") {
                    // Without speedrunPassed, the result falls back to points above 0, so 0 points
                    // gives the second label.
                    if (first.optBoolean("speedrunPassed", it > 0)) "通过" else "未通过"
                } else "挑战"
            } ?: "挑战"
            "速通挑战 · 第 $attempt 次$state"
        }
        "vocabulary" -> if (first.optString("vocabularyActivity") == "new") "背单词" else "复习单词"
        "review" -> "复习挑战"
        else -> first.optString("title").ifEmpty { "今日挑战" }
    }
    fun presentationTasks(details: Map<String, JSONObject>): List<JSONObject> {
        // Yields no tasks until the activity is revealed or consists only of review tasks.
        if (!firstRevealed && !immediate) return emptyList()
        return tasks.map { task ->
            val detail = details[task.optString("id")] ?: task
            // Rebuilds from the JSON string so the edits below land on a copy, not on the detail
            // or task objects.
            JSONObject(detail.toString()).apply {
                if (task.optString("phase") == "makeup") {
                    // Makeup tasks use results when publishedFirstResults is empty, have their
                    // makeup fields cleared, and score 0 points where firstCorrect is false.
                    val firstResults = objects(this, "publishedFirstResults")
                        .ifEmpty { objects(this, "results") }
                    put("results", arr(firstResults.map { result ->
                        JSONObject(result.toString()).apply {
                            put("makeupAnswer", null)
                            put("makeupCorrect", null)
                            if (!optBoolean("firstCorrect")) put("points", 0)
                        }
                    }))
                }
                // Every returned task is shown as complete, with makeup disabled.
                put("phase", "complete")
                put("canMakeup", false)
            }
        }
    }
}
