/*
 * Turns a course's parent-assigned tasks into display groups and summary entries.
 * assignedLearningGroups filters task JSON and groups it by assignment id.
 * assignedLearningProgress builds a progress line. parentAssignmentEntry turns one group into a
 * challenge entry whose state, label and details depend on whether any task is still open and
 * whether every completed score is known.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 只保留该课程下未重置的家长布置任务并按布置分组；整组已完成且与当天无关的不再展示。
internal fun assignedLearningGroups(tasks: List<JSONObject>, courseID: String, day: String): List<List<JSONObject>> =
    tasks.filter {
        it.optString("courseID") == courseID &&
            !it.optBoolean("isReset") &&
            it.optJSONObject("parentAssignment") != null
    }.groupBy { it.optJSONObject("parentAssignment")!!.optString("id") }
        .values
        .map { group -> group.sortedBy { it.optJSONObject("parentAssignment")!!.optInt("number") } }
        .filter { group ->
            group.any {
                // A group is kept if any task is unfinished, or was assigned or first completed on
                // the given day. A fully complete group with neither date matching is dropped.
                it.optString("phase") != "complete" ||
                    it.optString("day") == day ||
                    shanghaiDay(it.optString("firstCompletedAt")) == day
            }
        }
        // 按布置日期 day 逆序；day 相同按 id 逆序。
        .sortedWith(compareByDescending<List<JSONObject>> { it.first().optString("day") }
            .thenByDescending { it.first().optJSONObject("parentAssignment")!!.optString("id") })

// 有总词数时按词统计进度，否则按题数统计。
internal fun assignedLearningProgress(assignment: JSONObject, completed: List<JSONObject>): String {
    val words = assignment.optInt("totalWordCount")
    if (words > 0) {
        val doneWords = completed.sumOf { it.optJSONObject("parentAssignment")?.optInt("wordCount") ?: 0 }
        // The done count is capped at the total, so 12 completed words against a total of 10 shows
        // 10.
        return "共 ${words} 个词，已完成 ${doneWords.coerceAtMost(words)} 个"
    }
    val total = assignment.optInt("totalQuestionCount")
    val done = completed.sumOf { it.strings("questionIDs").size }
    return "共 ${total} 题，已完成 ${done.coerceAtMost(total)} 题"
}

// 总词数大于 0 时按词计量，否则按题计量。
internal fun parentAssignmentEntry(group: List<JSONObject>, assignment: JSONObject): CourseChallengeEntry {
    // This is the first unfinished task in sorted order; null means every task in the group is
    // complete.
    val opened = group.firstOrNull { it.optString("phase") != "complete" }
    val completed = group.filter { it.optString("phase") == "complete" }
    val title = assignment.optString("title").ifEmpty { "家长布置的练习" }
    val inWords = assignment.optInt("totalWordCount") > 0
    val unit = if (inWords) " 个词" else " 题"
    val totalAward = group.sumOf { it.optInt("maximum") }
    val points = completed.map { it.revealedHistoryPoints() }
    // The score stays unknown if any completed task is still pending locally or has no revealed
    // points, and an unknown score gives the pending state.
    val score = if (completed.any { it.optBoolean("localPending") } || points.any { it == null }) {
        null
    } else {
        points.sumOf { it ?: 0 }
    }
    fun amount(tasks: List<JSONObject>): Int = tasks.sumOf { task ->
        if (inWords) {
            task.optJSONObject("parentAssignment")?.optInt("wordCount") ?: 0
        } else {
            task.strings("questionIDs").size
        }
    }
    val details = buildList {
        // The completed amount is shown only while work is still open and something has been done;
        // a fully complete group shows just the total.
        if (opened != null && (completed.isNotEmpty() || opened.optInt("submittedCount") > 0))
            add(ChallengeEntryDetail("已完成 ", amount(completed), unit))
        add(ChallengeEntryDetail("共 ", amount(group), unit))
        if (score != null && completed.isNotEmpty()) add(ChallengeEntryDetail("得 ", score, " 分", "score"))
        if (totalAward > 0) add(ChallengeEntryDetail("满分 ", totalAward, " 分", "reward"))
    }

    if (opened == null) {
        // Perfect needs a known score and every completed task correct in its first round.
        val allCorrect = completed.isNotEmpty() && score != null && completed.all {
            it.firstRoundAllCorrect()
        }
        return CourseChallengeEntry(
            title = title,
            subtitle = "",
            state = when {
                score == null -> "pending"
                allCorrect -> "perfect"
                else -> "complete"
            },
            done = true,
            details = details,
            label = when {
                score == null -> "成绩确认中"
                allCorrect -> "全对"
                else -> null
            },
        )
    }

    val startedWork = completed.isNotEmpty() || opened.optInt("submittedCount") > 0
    return CourseChallengeEntry(
        title = title,
        subtitle = "",
        state = if (startedWork) "active" else "ready",
        active = true,
        details = details,
        label = if (startedWork) "进行中" else "待开始",
    )
}
