package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * True when the course still has supplemental work: a non-reset supplemental task that is
 * unfinished, was finished on the given day with makeup still allowed, or was finished while a
 * group of its challenge plan has no finished task. An empty list gives false.
 */
fun pendingSupplemental(tasks: List<JSONObject>, courseID: String, day: String): Boolean {
    val active = tasks.filter {
        it.optString("courseID") == courseID && it.optString("kind") == "supplemental" && !it.optBoolean("isReset")
    }
    return active.any { task ->
        if (task.optString("phase") != "complete" || (task.optString("day") == day && task.optBoolean("canMakeup"))) true
        else task.optString("challengePlanID").isNotEmpty() && strings(task, "challengeGroupIDs").any { groupID ->
            active.none {
                // Only the filtered tasks can close a group, so a reset task or one from another
                // course never counts as finishing it.
                it.optString("challengePlanID") == task.optString("challengePlanID") &&
                    it.optString("challengeGroupID") == groupID &&
                    it.optString("phase") == "complete"
            }
        }
    }
}

/**
 * Checks run in order. No task or a reset one shows the choice as ready. A finished task saved
 * locally shows as pending even when makeup is allowed. Then come makeup, finished and active.
 */
fun challengeChoiceEntry(choice: JSONObject, task: JSONObject?): CourseChallengeEntry {
    val title = choice.optString("title")
    if (task == null || task.optBoolean("isReset")) {
        return CourseChallengeEntry(
            title, "", "ready",
            details = listOf(
                ChallengeEntryDetail("共 ", choice.optInt("questionCount"), " 题"),
                ChallengeEntryDetail("满分 ", choice.optInt("maximum"), " 分")
            )
        )
    }
    val taskID = task.optString("id")
    val full = listOf(ChallengeEntryDetail("满分 ", task.optInt("maximum"), " 分"))
    if (task.optBoolean("localPending") && task.optString("phase") == "complete") {
        return CourseChallengeEntry(
            "$title · 成绩确认中", "", "pending", taskID,
            details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩")) + full,
            badge = "确认中"
        )
    }
    val makeup = task.optString("phase") == "makeup"
    if (makeup || task.optBoolean("canMakeup")) {
        // A stored count is used only if it reads as an integer. Otherwise misses are counted from
        // results, and only an explicit firstCorrect of false counts.
        val makeupQuestionCount = task.opt("makeupQuestionCount")?.toString()?.toIntOrNull()
            ?: objects(task, "results").count { it.opt("firstCorrect") == false }
        val makeupAnsweredCount = task.opt("makeupAnsweredCount")?.toString()?.toIntOrNull()
            ?: objects(task, "results").count { it.optJSONObject("makeupAnswer") != null }
        val progress = if (makeup) {
            listOf(
                ChallengeEntryDetail("补答已答 ", task.optInt("submittedCount"), " 题"),
                ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题")
            )
        } else listOf(ChallengeEntryDetail("共 ", strings(task, "questionIDs").size, " 题"))
        val score = revealedHistoryPoints(task)
            ?.let { listOf(ChallengeEntryDetail(if (makeup) "已得 " else "得 ", it, " 分", "score")) }
            .orEmpty()
        val details = progress + score + full
        // For example, roundCount 5 with 7 submitted gives 0, not -2.
        val remaining = (if (makeup) task.optInt("roundCount") - task.optInt("submittedCount") else makeupQuestionCount - makeupAnsweredCount).coerceAtLeast(0)
        return CourseChallengeEntry(
            title, "", "makeup", taskID,
            details = details,
            badge = "${if (makeup) "剩余" else "可补答"} $remaining 题"
        )
    }
    return if (task.optString("phase") == "complete") {
        // The finished layout is reused but tied to this task's id.
        completedCourseEntry(title, listOf(task)).copy(taskID = taskID)
    } else CourseChallengeEntry(
        title, "", "active", taskID,
        details = listOf(ChallengeEntryDetail("已答 ", task.optInt("submittedCount"), " 题"), ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题")) + full
    )
}
