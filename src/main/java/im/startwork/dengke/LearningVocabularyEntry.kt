/*
 * Builds the vocabulary entry for one course: first a VocabularyEntryState from the course's tasks
 * and stored vocabulary status, then a CourseChallengeEntry card from that state.
 * vocabularyEntryState keeps the live vocabulary tasks for one course and activity and picks the
 * latest task and the assignment to show. It then chooses an action (resume, start, makeup or
 * results) and derives question totals, answered counts, points and makeup progress.
 * vocabularyCourseEntry turns that state into a titled card whose detail lines depend on the
 * state's status. The small helpers read task fields and accept numbers stored as strings.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Returns the task's activity assignment, or else its daily assignment, or null if it has neither;
 * the code below groups tasks by the ID of this object.
 */
internal fun vocabularyAssignment(task: JSONObject): JSONObject? =
    task.optJSONObject("activityAssignment") ?: task.optJSONObject("dailyAssignment")

/**
 * Accepts a number or numeric text; a missing key or text such as "3.0" gives null rather than
 * zero, so callers can chain fallbacks with ?:.
 */
private fun JSONObject.number(key: String): Int? = opt(key)?.toString()?.toIntOrNull()

/**
 * pendingTaskID marks one more task as awaiting confirmation, on top of tasks flagged
 * localPending.
 */
internal fun vocabularyEntryState(
    course: JSONObject,
    state: JSONObject,
    allTasks: List<JSONObject>,
    day: String,
    activity: String,
    pendingTaskID: String? = null,
): VocabularyEntryState {
    val courseID = course.optString("id")
    // A missing status becomes an empty object, so later opt reads return their defaults instead
    // of failing.
    val container = state.optJSONObject("vocabularyStatus") ?: obj()
    val activities = container.optJSONObject("activities")
    // Without an activities map, only new-word entries read the top-level status.
    val status = if (activities != null) {
        activities.optJSONObject(activity) ?: obj()
    } else if (activity == "new") {
        container
    } else {
        obj()
    }
    // Keeps non-reset vocabulary tasks of this course and activity; without an activities map,
    // new-word entries also take tasks that have no activity. distinctBy keeps the first copy of
    // each ID, and a missing sequence sorts as 0.
    val tasks = allTasks
        .filter { task -> !task.optBoolean("isReset") && task.optString("courseID") == courseID && task.optString("kind") == "vocabulary" &&
            (task.optString("vocabularyActivity") == activity ||
                (activities == null && activity == "new" && task.optString("vocabularyActivity").isEmpty())) }
        .distinctBy { it.optString("id") }
        .sortedBy { it.optInt("vocabularySequence") }
    // Uses the task named by latestTaskID, else the task with the highest sequence; null only when
    // no task matched.
    val latest = tasks.firstOrNull { it.optString("id") == status.optString("latestTaskID") } ?: tasks.lastOrNull()
    // The latest task ID points at a task that is not a live vocabulary task of this course.
    val latestIsForeign = status.optString("latestTaskID").isNotEmpty() && allTasks.any { candidate ->
        candidate.optString("id") == status.optString("latestTaskID") &&
            !(candidate.optString("courseID") == courseID && candidate.optString("kind") == "vocabulary" && !candidate.optBoolean("isReset"))
    }
    // The assignment is kept only if it belongs to this course or names none, and its day is not
    // after the given day; days are compared as strings, so they must share one sortable format.
    // An earlier, completed assignment survives only if one of its tasks was made up or first
    // completed on the given day.
    val assignment = (if (activities == null) {
        latest?.optJSONObject("activityAssignment") ?: status.optJSONObject("dailyAssignment") ?: latest?.optJSONObject("dailyAssignment")
    } else {
        status.optJSONObject("dailyAssignment") ?: latest?.let(::vocabularyAssignment)
    })?.takeIf { current ->
        (current.optString("currentCourseID").isEmpty() || current.optString("currentCourseID") == courseID) &&
            current.optString("day") <= day &&
            (current.optString("day") == day || !current.optBoolean("complete") ||
                tasks.any { task ->
                    vocabularyAssignment(task)?.optString("id") == current.optString("id") &&
                        (task.optString("makeupDay") == day || shanghaiDay(task.optString("firstCompletedAt")) == day)
                })
    }
    val latestAssignment = latest?.let(::vocabularyAssignment)
    // Prefer the latest task's own copy of the assignment once a makeup has expired.
    val displayAssignment = latestAssignment?.takeIf { assignment != null && it.optString("id") == assignment.optString("id") && tasks.any { task -> task.optBoolean("makeupExpired") } } ?: assignment
    // Without an assignment, the entry falls back to tasks dated the given day.
    val childTasks = if (displayAssignment != null) {
        tasks.filter { task -> vocabularyAssignment(task)?.optString("id") == displayAssignment.optString("id") }
    } else {
        tasks.filter { task -> task.optString("day") == day }
    }
    // Any unfinished task wins, and it is searched across all tasks, not just childTasks; then,
    // only without an activities map, the latest task if it is a child; then the last child.
    val preferred = tasks.lastOrNull { it.optString("phase") != "complete" }
        ?: latest?.takeIf { activities == null && childTasks.contains(it) }
        ?: childTasks.lastOrNull()
    val hasStudy = childTasks.any { it.optString("phase") == "first" || it.optString("phase") == "study" }
    val hasNext = displayAssignment?.optBoolean("hasNext") == true
    val availableWordCount = status.optInt("availableWordCount")
    var action = ""
    var displayTask = preferred
    // When latestIsForeign is true, no action is set and the complete flag passed below stays
    // false. Otherwise the checks run in priority order, so an unfinished task in makeup phase
    // still gives resume.
    if (!latestIsForeign) {
        if (preferred != null && preferred.optString("phase") != "complete") {
            action = "resume"
        } else if (if (displayAssignment != null) !displayAssignment.optBoolean("complete") && displayAssignment.optBoolean("hasNext") else availableWordCount > 0) {
            action = "start"
        } else if (childTasks.any { it.optBoolean("canMakeup") }) {
            action = "makeup"
            // The card then points at the first child task that allows makeup instead of the
            // preferred task.
            displayTask = childTasks.first { it.optBoolean("canMakeup") }
        } else if (preferred?.optString("phase") == "complete") {
            action = "results"
        }
    }
    val studyCount = childTasks.sumOf { strings(it, "questionIDs").size }
    val plannedQuestions = childTasks.flatMap { task -> objects(task, "studyItems") }.map { it.optString("id") }.toSet().size
    // Either key being present is enough; the missing one counts as 0. Otherwise a positive
    // available word count is used, and zero becomes null.
    val assignmentWords = if (displayAssignment != null && (displayAssignment.has("newWordCount") || displayAssignment.has("reviewWordCount"))) {
        displayAssignment.optInt("newWordCount") + displayAssignment.optInt("reviewWordCount")
    } else {
        availableWordCount.takeIf { it > 0 }
    }
    val studyExpected = displayAssignment?.number("questionCount") ?: status.number("questionCount")
    val maximum = displayAssignment?.number("maximum") ?: status.number("maximum") ?: latest?.number("maximum")
    // True when the child tasks hold every expected question. With questionCount 20 and children
    // listing 12 and 8 question IDs it is true. Without questionCount, the distinct study items
    // must equal the word count and the tasks' summed maxima must equal maximum.
    val explicitAllCurrent = childTasks.isNotEmpty() && (
        studyExpected?.let { it == studyCount } ?: (
            plannedQuestions > 0 && assignmentWords != null && plannedQuestions == assignmentWords && childTasks.sumOf { it.optInt("maximum") } == maximum
        )
    )
    // studyCount serves as the total only when the children are known to hold every question.
    val total = studyExpected ?: if (explicitAllCurrent) studyCount else null
    // Tasks still in first or study phase add their submitted count, and other tasks count all
    // their questions as answered. One finished task with 12 IDs and one study task with 3
    // submitted gives 15.
    val answered = when {
        explicitAllCurrent -> childTasks.sumOf { task ->
            when (task.optString("phase")) {
                "first", "study" -> task.optInt("submittedCount")
                else -> strings(task, "questionIDs").size
            }
        }
        displayAssignment != null -> displayAssignment.number("answeredCount")
        else -> null
    }
    // Finished needs no further batch, no child still in study, and, when a total is known, every
    // question present.
    val isFinished = !hasNext && !hasStudy && childTasks.isNotEmpty() && (total == null || studyCount == total)
    // Pending needs a child awaiting confirmation, and either the entry finished or every question
    // answered.
    val pending = childTasks.any { it.optBoolean("localPending") || it.optString("id") == pendingTaskID } &&
        (isFinished || total?.let { answered == it } == true)
    // Points appear only once finished and confirmed. The assignment's points come first;
    // otherwise the per-task revealed points are summed, and the result is null if any task has
    // none revealed.
    val points = if (isFinished && !pending) displayAssignment?.number("points") ?: childTasks
        .map(::revealedHistoryPoints).takeIf { points -> points.none { it == null } }?.sumOf { it ?: 0 } else null
    // A task in makeup phase counts its rounds, and any other task counts its first-round wrong
    // answers.
    val makeupTotal = childTasks.sumOf { task -> if (task.optString("phase") == "makeup") task.optInt("roundCount") else wrongCount(task) }
    // The upper bound is floored at 0 so coerceIn never gets a range with max below min, and
    // makeupTotal minus makeupAnswered stays non-negative.
    val makeupAnswered = childTasks.sumOf(::madeCount).coerceIn(0, makeupTotal.coerceAtLeast(0))
    // Arguments are positional, so their order must follow the VocabularyEntryState constructor.
    // The last flag is true only for a confirmed results action on a complete assignment.
    return VocabularyEntryState(
        activity,
        displayTask,
        childTasks,
        displayAssignment,
        action,
        latest?.optString("id")?.takeIf { it.isNotEmpty() },
        total,
        answered,
        maximum,
        assignmentWords,
        points,
        makeupTotal,
        makeupAnswered,
        pending,
        isFinished,
        !latestIsForeign && displayAssignment?.optBoolean("complete") == true && action == "results" && !pending,
    )
}

/**
 * A stored makeup question count wins; otherwise only results whose firstCorrect is exactly false
 * count, so results without that field are skipped.
 */
private fun wrongCount(task: JSONObject): Int =
    task.number("makeupQuestionCount") ?: objects(task, "results").count { it.opt("firstCorrect") == false }

/**
 * In makeup phase the submitted count is the progress; otherwise a stored count wins, or else
 * results carrying a makeup answer are counted.
 */
private fun madeCount(task: JSONObject): Int = when {
    task.optString("phase") == "makeup" -> task.optInt("submittedCount")
    task.number("makeupAnsweredCount") != null -> task.number("makeupAnsweredCount")!!
    else -> objects(task, "results").count { it.optJSONObject("makeupAnswer") != null }
}

/**
 * The card's ID is the display task's ID, or empty. prominent is set only on makeup and
 * active or ready cards.
 */
internal fun vocabularyCourseEntry(value: VocabularyEntryState, prominent: Boolean): CourseChallengeEntry {
    val noun = if (value.activity == "review") "复习单词" else "背单词"
    val base = value.task?.optString("id").orEmpty()
    val maximumDetails = value.maximum?.let { listOf(ChallengeEntryDetail("满分 ", it, " 分")) }.orEmpty()
    val totalDetails = value.total?.let { listOf(ChallengeEntryDetail("共 ", it, " 题")) }.orEmpty()
    return when (value.status) {
        "makeup" -> {
            // Resuming shows answered and total makeup questions; otherwise it shows the question
            // total. The summary counts what is left: a total of 5 with 2 answered gives 3.
            val resuming = value.action == "resume"
            CourseChallengeEntry(
                "$noun · ${if (resuming) "继续补答" else "补答错题"}",
                "",
                "makeup",
                base,
                prominent = prominent,
                details = buildList {
                    if (resuming) {
                        add(ChallengeEntryDetail("补答已答 ", value.makeupAnswered, " 题"))
                        add(ChallengeEntryDetail("共 ", value.makeupTotal, " 题"))
                    } else {
                        addAll(totalDetails)
                    }
                    value.points?.let { add(ChallengeEntryDetail(if (resuming) "已得 " else "得 ", it, " 分", "score")) }
                } + maximumDetails,
                badge = "${if (resuming) "剩余" else "可补答"} ${(value.makeupTotal - value.makeupAnswered).coerceAtLeast(0)} 题",
            )
        }
        "pending" -> CourseChallengeEntry(
            "${noun}成绩确认中",
            "",
            "pending",
            base,
            details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩")) + maximumDetails,
            badge = "确认中",
        )
        "complete" -> if (value.points == null) {
            // A complete state without points is shown the same way as a pending one.
            CourseChallengeEntry(
                "${noun}成绩确认中",
                "",
                "pending",
                base,
                details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩")) + maximumDetails,
                badge = "确认中",
            )
        } else {
            // Perfect only when every expected question was asked and each task's first round was all correct.
            val allCorrect = value.total != null &&
                value.tasks.sumOf { strings(it, "questionIDs").size } == value.total &&
                value.tasks.all { firstRoundAllCorrect(it) }
            // The card status is perfect only when allCorrect holds, and its summary text is set
            // only then.
            CourseChallengeEntry(
                "${noun}成绩",
                "",
                if (allCorrect) "perfect" else "complete",
                base,
                results = true,
                details = totalDetails + ChallengeEntryDetail("得 ", value.points, " 分", "score") + maximumDetails,
                badge = if (allCorrect) "全对" else null,
            )
        }
        "active", "ready" -> {
            // An active card shows answered and total when both are known. Without a total, it
            // shows the word count with a review or new-word unit, or just the noun.
            val active = value.status == "active"
            CourseChallengeEntry(
                "${if (value.activity == "review") { if (active) "继续复习" else "开始复习" } else { if (active) "继续背单词" else "开始背单词" }}",
                "",
                value.status,
                base,
                prominent = prominent,
                details = (if (active && value.answered != null && value.total != null) listOf(
                    ChallengeEntryDetail("已答 ", value.answered, " 题"),
                    ChallengeEntryDetail("共 ", value.total, " 题"),
                ) else if (value.total == null) listOf(value.words?.let {
                    ChallengeEntryDetail("", it, if (value.activity == "review") " 个复习词" else " 个新词")
                } ?: ChallengeEntryDetail(noun)) else totalDetails) + maximumDetails,
            )
        }
        else -> CourseChallengeEntry(
            noun,
            if (value.activity == "review") "暂无需要复习的单词。" else "今天没有待学新词，还可以学一学、练一练。",
            "unavailable",
            enabled = false,
        )
    }
}
