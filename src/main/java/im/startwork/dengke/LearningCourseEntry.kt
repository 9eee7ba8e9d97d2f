/*
 * Builds the display entries (`CourseChallengeEntry`) for a course's lesson challenge, daily
 * review and speedrun from task JSON objects. `switchableCourseChallengeTasks` picks one task per
 * lesson for a lesson switcher. `courseChallengeEntry` first asks `selectCourseChallengeEntry`
 * which task and state apply, then rebuilds the visible fields from that task.
 * `completedCourseEntry` and `confirmingCourseEntry` are shared by every path that shows finished
 * or unconfirmed scores. Points appear only when `revealedHistoryPoints` returns a value; when any
 * task lacks one, the shared builders fall back to the pending "confirming" entry.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Keeps ordinary challenge tasks, meaning not reset, no parent assignment, and not review,
 * speedrun or vocabulary, and returns at most one per lesson, in the order each lesson first
 * appears. A later task replaces an earlier one for the same lesson, with one exception: a
 * complete task never displaces an unfinished one. For example, for lesson L, the list [A active,
 * B complete] keeps A, while [A complete, B active] keeps B. Re-putting a key in the LinkedHashMap
 * keeps the lesson's original position.
 */
internal fun switchableCourseChallengeTasks(tasks: List<JSONObject>, day: String): List<JSONObject> {
    val challengeTasks = tasks
        .filter {
            !it.optBoolean("isReset") &&
                it.optJSONObject("parentAssignment") == null &&
                it.optString("kind") !in listOf("review", "speedrun", "vocabulary")
        }
    val latestByLesson = LinkedHashMap<String, JSONObject>()
    challengeTasks.forEach { task ->
        val lessonID = task.optString("lessonID")
        // Tasks without a lesson cannot be grouped and are dropped.
        if (lessonID.isEmpty()) return@forEach
        val complete = task.optString("phase") == "complete"
        // Unfinished tasks always qualify; a complete one qualifies only if it is dated today or
        // can be made up today.
        val currentOrMadeUp = !complete ||
            task.optString("day") == day ||
            (task.optBoolean("canMakeup") && task.optString("makeupDay") == day)
        // Completed tasks from other days stay listed while their challenge plan still has unfinished groups.
        val hasReachableUnfinishedGroup = hasUnfinishedChallengeGroup(task, challengeTasks)
        if (!currentOrMadeUp && !hasReachableUnfinishedGroup) return@forEach
        val previous = latestByLesson[lessonID]
        // A later complete task is skipped while the stored task for this lesson is still
        // unfinished.
        if (complete && previous != null && previous.optString("phase") != "complete") return@forEach
        latestByLesson[lessonID] = task
    }
    return latestByLesson.values.toList()
}

/**
 * True when at least one group selected by the task has no complete peer with the same plan,
 * course, lesson and group ID. A task without a plan ID, or with an empty group list, returns
 * false.
 */
private fun hasUnfinishedChallengeGroup(task: JSONObject, peers: List<JSONObject>): Boolean {
    val planID = task.optString("challengePlanID")
    if (planID.isEmpty()) return false

    return task.strings("challengeGroupIDs").any { selectedGroupID ->
        peers.none {
            it.optString("challengePlanID") == planID &&
                it.optString("courseID") == task.optString("courseID") &&
                it.optString("lessonID") == task.optString("lessonID") &&
                it.optString("challengeGroupID") == selectedGroupID &&
                it.optString("phase") == "complete"
        }
    }
}

/**
 * Joins the lesson heading, an optional score and a phase label. For example, phase "complete"
 * with canMakeup gives "可补答". The score part appears only when points are revealed, and the
 * maximum reads as 0 when the field is absent.
 */
internal fun courseLessonChoiceTitle(
    course: JSONObject,
    lesson: JSONObject,
    task: JSONObject,
): String {
    val phase = task.optString("phase")
    val phaseText = when {
        phase == "makeup" -> "补答中"
        phase == "complete" -> if (task.optBoolean("canMakeup")) "可补答" else "已完成"
        else -> "挑战中"
    }
    val scoreText = task.revealedHistoryPoints()?.let {
        " · 得 $it 分，满分 ${task.optInt("maximum")} 分"
    } ?: ""
    return lessonHeading(course, lesson) + scoreText + " · $phaseText"
}

/**
 * Requires a complete, non-reset task with at least one question.
 */
internal fun firstRoundAllCorrect(task: JSONObject): Boolean {
    val total = task.strings("questionIDs").size
    if (task.optString("phase") != "complete" || task.optBoolean("isReset") || total == 0) return false
    // The count may be stored as a number or a numeric string; anything unparsable counts as
    // missing.
    val count = task.opt("firstCorrectCount")?.toString()?.toIntOrNull()
    // Without a stored count, the result flags decide, but only when they cover every question.
    return count?.let { it == total } ?: task.objects("results").takeIf { it.size == total }?.all {
        it.optBoolean("firstCorrect")
    } ?: false
}

@JvmName("firstRoundAllCorrectOf")
internal fun JSONObject.firstRoundAllCorrect(): Boolean = firstRoundAllCorrect(this)

/**
 * Sums several finished tasks into one entry, or returns the confirming entry when any score is
 * still hidden. For example, two tasks with 10 questions each, points 8 and 10, and maxima 10 and
 * 10 give "共 20 题", "得 18 分" and "满分 20 分". In reward mode the score line is omitted and the
 * summed maximum is labelled as reward points instead.
 */
internal fun completedCourseEntry(
    title: String,
    tasks: List<JSONObject>,
    reward: Boolean = false,
): CourseChallengeEntry {
    val nonemptyTasks = tasks.takeIf { it.isNotEmpty() }
        ?: return confirmingCourseEntry(title, null)
    val questionCount = nonemptyTasks.sumOf { it.strings("questionIDs").size }
    val maximumValues = nonemptyTasks.map { task ->
        task.opt("maximum")?.toString()?.toIntOrNull()
    }
    // The total maximum is kept only when every task has a parseable maximum; one missing value
    // drops the whole line.
    val totalMaximum = maximumValues.takeIf { values -> values.none { it == null } }?.sumOf { it ?: 0 }
    val revealedPoints = nonemptyTasks.map { it.revealedHistoryPoints() }
    // A single unrevealed task turns the whole entry into the confirming state, still showing the
    // maximum if known.
    val totalPoints = revealedPoints.takeIf { points -> points.none { it == null } }?.sumOf { it ?: 0 }
        ?: return confirmingCourseEntry(title, totalMaximum)
    val perfect = nonemptyTasks.all {
        if (reward) {
            // When speedrunPassed is absent, earning any points counts as passed.
            it.optBoolean("speedrunPassed", totalPoints > 0)
        } else {
            firstRoundAllCorrect(it)
        }
    }
    return CourseChallengeEntry(
        title = title,
        note = "",
        status = if (perfect) "perfect" else "complete",
        details = listOf(ChallengeEntryDetail("共 ", questionCount, " 题")) +
            if (reward) {
                emptyList()
            } else {
                listOf(ChallengeEntryDetail("得 ", totalPoints, " 分", "score"))
            } +
            totalMaximum?.let {
                listOf(
                    ChallengeEntryDetail(
                        if (reward) "全对奖励 " else "满分 ",
                        it,
                        if (reward) " 积分" else " 分",
                        if (reward) "reward" else "secondary",
                    ),
                )
            }.orEmpty(),
        badge = if (perfect) "全对" else null,
    )
}

/**
 * Shared "answers saved, awaiting score" entry with status "pending"; the maximum line is added
 * only when one is known.
 */
private fun confirmingCourseEntry(title: String, maximum: Int?): CourseChallengeEntry {
    return CourseChallengeEntry(
        title = title,
        note = "",
        status = "pending",
        details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩")) +
            maximum?.let { listOf(ChallengeEntryDetail("满分 ", it, " 分")) }.orEmpty(),
        badge = "确认中",
    )
}

/**
 * Chooses by precedence: a complete task shows its scores, an in-progress task shows progress, due
 * questions offer a start, and otherwise a disabled entry explains nothing is due.
 */
internal fun reviewCourseEntry(
    status: JSONObject,
    task: JSONObject?,
    prominent: Boolean,
): CourseChallengeEntry {
    if (task != null && task.optString("phase") == "complete") {
        return completedCourseEntry("今日复习成绩", listOf(task))
    }
    if (task != null) {
        // The score line is omitted until points are revealed.
        val score = task.revealedHistoryPoints()?.let {
            listOf(ChallengeEntryDetail("得分 ", it, " 分", "score"))
        }.orEmpty()
        return CourseChallengeEntry(
            title = "继续复习",
            note = "",
            status = "active",
            prominent = prominent,
            details = listOf(
                ChallengeEntryDetail("已答 ", task.optInt("submittedCount"), " 题"),
                ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题"),
            ) + score + listOf(
                ChallengeEntryDetail("满分 ", task.optInt("maximum"), " 分"),
            ),
        )
    }
    if (status.optInt("questionCount") > 0) {
        return CourseChallengeEntry(
            title = "开始复习",
            note = "",
            status = "ready",
            prominent = prominent,
            details = listOf(
                ChallengeEntryDetail("共 ", status.optInt("questionCount"), " 题"),
                ChallengeEntryDetail("满分 ", status.optInt("maximum"), " 分"),
            ),
        )
    }
    return CourseChallengeEntry(
        title = "本课程今日复习",
        status = "unavailable",
        note = "暂时没有到期的复习",
        enabled = false,
    )
}

/**
 * Returns today's finished speedrun with revealed points, or null. Null makes
 * `speedrunCourseEntry` build its not-yet-run entry.
 */
internal fun courseSpeedrunResult(
    status: JSONObject,
    rounds: List<JSONObject>,
    day: String,
): JSONObject? {
    // Any non-empty taskID in the status yields no result.
    if (!status.optString("taskID").isNullOrEmpty()) return null
    return rounds.filter { task ->
        task.optString("kind") == "speedrun" &&
            !task.optBoolean("isReset") &&
            task.optString("phase") == "complete" &&
            task.earnedDay() == day &&
            task.revealedHistoryPoints() != null
    }.maxWithOrNull(
        compareBy<JSONObject>(
            { resultTimestampOrder(it.optString("firstCompletedAt").ifEmpty { "${it.optString("day")}T00:00:00+08:00" }) },
            { it.optInt("speedrunAttempt") },
        ).thenBy { it.optString("id") },
    )?.let { result ->
        if (
            status.optBoolean("supportsRetries") &&
            status.optBoolean("available") &&
            result.revealedHistoryPoints() == 0 &&
            !result.optBoolean("speedrunPassed")
        ) {
            // A failed zero-point run is hidden while another attempt is available and retries are
            // supported.
            null
        } else {
            result
        }
    }
}

/**
 * With a result, shows it as a reward-mode completed entry. Otherwise shows a start entry that is
 * enabled only when the status says the speedrun is available.
 */
internal fun speedrunCourseEntry(
    status: JSONObject,
    result: JSONObject?,
    prominent: Boolean,
): CourseChallengeEntry {
    val available = status.optBoolean("available")
    if (result != null) {
        val points = result.revealedHistoryPoints()
        // Without an explicit flag, any points earned count as a pass.
        val passed = result.optBoolean("speedrunPassed", (points ?: 0) > 0)
        val attemptLabel = result.optInt("speedrunAttempt").takeIf { it > 0 }?.let { "第 $it 次" }.orEmpty()
        return completedCourseEntry(
            "速通挑战 · ${attemptLabel}${if (passed) "通过" else "未通过"}",
            listOf(result),
            reward = true,
        )
    }

    val questionCount = status.optInt("questionCount")
    val settings = status.optJSONObject("settings")
    val candidateCount = status.opt("candidateCount")?.toString()?.toIntOrNull()
    val threshold = settings?.opt("threshold")?.toString()?.toIntOrNull()
    // When unavailable, the first matching reason wins: already done today, then a word scope too
    // large, then a challenge in progress, then too little content.
    val unavailableDetail = when {
        available -> null
        status.optBoolean("completedToday") -> "今天的速通已完成"
        settings?.optString("wordScope") == "all" && questionCount > 100 ->
            "全部单词超过 100 个，请家长调整速通设置"
        status.optBoolean("waitingForChallenge") ->
            "先完成本课程正在进行的挑战，完成后自动更新"
        // The threshold is shown plus one as the minimum needed. For example, candidateCount 3 and
        // threshold 4 read "目前 3 项，至少 5 项". Values outside 0..1000 fall through to the generic
        // message.
        candidateCount != null && candidateCount >= 0 && threshold != null && threshold in 0..1000 ->
            "可用内容还不够：目前 $candidateCount 项，至少 ${threshold + 1} 项才能开始"
        else -> "以前学过的可用内容还不够，可以先学一学"
    }
    // An attempt number of zero or less is omitted from the title.
    val nextAttempt = status.optInt("nextAttempt").takeIf { it > 0 }?.let { " · 第 $it 次" }.orEmpty()
    return CourseChallengeEntry(
        title = "速通挑战$nextAttempt",
        note = "",
        status = "speedrun",
        enabled = available,
        prominent = prominent && available,
        details = buildList {
            if (questionCount > 0) add(ChallengeEntryDetail("共 ", questionCount, " 题"))
            if (!unavailableDetail.isNullOrEmpty()) add(ChallengeEntryDetail(unavailableDetail))
            // The reward line appears only while the speedrun is available and the reward is
            // positive.
            status.optInt("rewardPoints").takeIf { available && it > 0 }?.let {
                add(ChallengeEntryDetail("全对奖励 ", it, " 积分", "reward"))
            }
        },
    )
}

/**
 * Menu entries from selection are returned unchanged. Otherwise the display fields are rebuilt
 * from the selected task. Fields not copied at the end, such as taskID, lessonID, enabled and
 * results, stay as selection set them.
 */
internal fun courseChallengeEntry(
    course: JSONObject,
    state: JSONObject,
    tasks: List<JSONObject>,
    day: String,
    focus: HomeCourseSummary,
    selectedLessonID: String,
    lesson: JSONObject?,
): CourseChallengeEntry {
    val selected = selectCourseChallengeEntry(
        course = course,
        state = state,
        tasks = tasks,
        day = day,
        focus = focus,
        selectedLessonID = selectedLessonID,
        lesson = lesson,
    )
    if (selected.menu) return selected

    // The selection sets a task ID only when it found an active task; entries without one fall
    // through to the branches that need no task.
    val task = tasks.firstOrNull { it.optString("id") == selected.taskID }
    val fallback = when {
        // Branch order matters: a pending complete task must show as confirming before the makeup
        // and results branches can claim it.
        task != null && selected.status == "pending" -> {
            val maximum = task.opt("maximum")?.toString()?.toIntOrNull()
            confirmingCourseEntry("挑战成绩确认中", maximum)
        }
        task != null && selected.status == "makeup" -> {
            val madeUp = task.optString("phase") == "makeup"
            // When the stored counts are absent, they are derived from results: wrong means not
            // firstCorrect, and answered-wrong also has a makeup answer.
            val wrongCount = task.opt("makeupQuestionCount")?.toString()?.toIntOrNull()
                ?: task.objects("results").count { !it.optBoolean("firstCorrect") }
            val answeredWrongCount = task.opt("makeupAnsweredCount")?.toString()?.toIntOrNull()
                ?: task.objects("results").count {
                    !it.optBoolean("firstCorrect") && it.opt("makeupAnswer") != null
                }
            CourseChallengeEntry(
                title = if (madeUp) "继续补答" else "补答错题",
                note = "",
                status = "makeup",
                prominent = true,
                details = (
                    if (madeUp) {
                        listOf(
                            ChallengeEntryDetail("补答已答 ", task.optInt("submittedCount"), " 题"),
                            ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题"),
                        )
                    } else {
                        listOf(ChallengeEntryDetail("共 ", task.strings("questionIDs").size, " 题"))
                    }
                    ) + (
                    task.revealedHistoryPoints()?.let {
                        listOf(ChallengeEntryDetail(if (madeUp) "已得 " else "得 ", it, " 分", "score"))
                    }.orEmpty()
                ) + task.opt("maximum")?.toString()?.toIntOrNull()?.let {
                    listOf(ChallengeEntryDetail("满分 ", it, " 分"))
                }.orEmpty(),
                badge = (if (madeUp) "剩余 " else "可补答 ") +
                    "${(if (madeUp) task.optInt("roundCount") - task.optInt("submittedCount") else wrongCount - answeredWrongCount).coerceAtLeast(0)} 题",
            )
        }
        // Complete tasks without pending confirmation or makeup show their scores.
        task != null && selected.results -> completedCourseEntry("本课挑战成绩", listOf(task))
        task != null -> CourseChallengeEntry(
            title = selected.title,
            note = "",
            status = selected.status,
            prominent = selected.prominent,
            details = listOf(
                ChallengeEntryDetail("已答 ", task.optInt("submittedCount"), " 题"),
                ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题"),
            ) + task.opt("maximum")?.toString()?.toIntOrNull()?.let {
                listOf(ChallengeEntryDetail("满分 ", it, " 分"))
            }.orEmpty(),
        )
        // A ready entry without a task shows the lesson challenge label and, if the focus activity
        // has one, its maximum.
        selected.status == "ready" -> {
            val activity = focus.activities.firstOrNull { it.kind == "challenge" }
            selected.copy(
                details = listOf(ChallengeEntryDetail("本课挑战")) +
                    activity?.maximum?.let { listOf(ChallengeEntryDetail("满分 ", it, " 分")) }.orEmpty(),
            )
        }
        else -> selected.copy(title = "课程挑战")
    }
    // Only the display fields come from the rebuilt entry; the selection's identity and flags are
    // kept.
    return selected.copy(
        title = fallback.title,
        note = fallback.note,
        status = fallback.status,
        prominent = fallback.prominent,
        details = fallback.details,
        badge = fallback.badge,
    )
}

/**
 * Decides which task, if any, drives the lesson challenge entry and what state it is in. Tasks
 * with challenge groups produce menu entries. Other tasks produce a single-task entry, and no task
 * produces a start or unavailable entry.
 */
private fun selectCourseChallengeEntry(
    course: JSONObject,
    state: JSONObject,
    tasks: List<JSONObject>,
    day: String,
    focus: HomeCourseSummary,
    selectedLessonID: String,
    lesson: JSONObject?,
): CourseChallengeEntry {
    // Uses the same challenge filter as `switchableCourseChallengeTasks`, restricted to this
    // course.
    val lessonTasks = tasks.filter {
        it.optString("courseID") == course.optString("id") &&
            !it.optBoolean("isReset") &&
            it.optJSONObject("parentAssignment") == null &&
            it.optString("kind") !in listOf("review", "speedrun", "vocabulary")
    }
    val activity = focus.activities.firstOrNull { it.kind == "challenge" }
    val activeTask = if (selectedLessonID.isEmpty()) {
        // Without a selected lesson, only the task named by the focus activity counts.
        lessonTasks.firstOrNull { it.optString("id") == activity?.taskID }
    } else {
        val selectedLessonTasks = lessonTasks.filter { it.optString("lessonID") == selectedLessonID }
        // Prefers the latest unfinished task, then the latest one still relevant today.
        selectedLessonTasks.lastOrNull { it.optString("phase") != "complete" }
            ?: selectedLessonTasks.lastOrNull {
                it.optString("day") == day ||
                    (it.optBoolean("canMakeup") && it.optString("makeupDay") == day) ||
                    hasUnfinishedChallengeGroup(it, selectedLessonTasks)
            }
    }
    if (activeTask != null) {
        val selectedGroupIDs = activeTask.strings("challengeGroupIDs")
        // A task with selected groups leads to a plan menu rather than a single-task entry.
        if (selectedGroupIDs.isNotEmpty()) {
            val planID = activeTask.optString("challengePlanID")
            val planTasks = lessonTasks.filter {
                // An empty plan ID matches no tasks, so every round lookup misses.
                planID.isNotEmpty() &&
                    it.optString("challengePlanID") == planID &&
                    it.optString("lessonID") == activeTask.optString("lessonID")
            }
            // Takes the latest task per selected group; groups with no task are dropped, so a size
            // mismatch means some group was never started.
            val allRounds = selectedGroupIDs.mapNotNull { groupID ->
                planTasks.lastOrNull { it.optString("challengeGroupID") == groupID }
            }
            val unfinished = activeTask.optString("phase") != "complete" || activeTask.optBoolean("canMakeup")
            val menuTitle = if (unfinished) "继续挑战" else "选择挑战"
            // A plan is complete only when every group has a round and all are complete with no
            // makeup pending.
            val completedSelectedPlan = allRounds.size == selectedGroupIDs.size &&
                allRounds.all { it.optString("phase") == "complete" && !it.optBoolean("canMakeup") }
            // Every group having a round with revealed points leads to the makeup menu. It is
            // checked only after the fully completed case.
            val makeupAllWrongRounds = allRounds.size == selectedGroupIDs.size &&
                allRounds.all { it.revealedHistoryPoints() != null }
            return when {
                completedSelectedPlan -> completedCourseEntry("本课挑战成绩", allRounds).copy(
                    lessonID = activeTask.optString("lessonID"),
                    menu = true,
                    challengePlanID = planID,
                )
                makeupAllWrongRounds -> completedCourseEntry(menuTitle, allRounds).copy(
                    status = "makeup",
                    prominent = true,
                    badge = "可补答",
                    lessonID = activeTask.optString("lessonID"),
                    menu = true,
                    challengePlanID = planID,
                )
                else -> CourseChallengeEntry(
                    title = menuTitle,
                    note = "",
                    status = if (unfinished) "active" else "ready",
                    prominent = true,
                    lessonID = activeTask.optString("lessonID"),
                    menu = true,
                    details = listOf(ChallengeEntryDetail("选择本课的挑战内容")),
                    challengePlanID = planID,
                )
            }
        }
        val title = when {
            activeTask.optString("phase") == "complete" && activeTask.optBoolean("canMakeup") -> "错题补答"
            activeTask.optString("phase") == "complete" -> "今日挑战"
            activeTask.optString("phase") == "makeup" -> "继续补答"
            else -> "继续挑战"
        }
        val detail = when {
            // Pending confirmation is tested before makeup, so an unconfirmed task shows the
            // saving message even if makeup is possible.
            activeTask.optBoolean("localPending") && activeTask.optString("phase") == "complete" ->
                "答案已保存 · 成绩确认中"
            activeTask.optString("phase") == "complete" && activeTask.optBoolean("canMakeup") ->
                "查看错题，确认后开始补答"
            activeTask.optString("phase") == "complete" -> "已完成 · 查看答案"
            else -> "已答 ${activeTask.optInt("submittedCount")} / ${activeTask.optInt("roundCount")} · 答完揭晓得分"
        }
        val entryStatus = when {
            // Status follows the same precedence: pending, then makeup, then complete, then
            // active.
            activeTask.optString("phase") == "complete" && activeTask.optBoolean("localPending") -> "pending"
            activeTask.optBoolean("canMakeup") || activeTask.optString("phase") == "makeup" -> "makeup"
            activeTask.optString("phase") == "complete" -> "complete"
            else -> "active"
        }
        return CourseChallengeEntry(
            title = title,
            note = detail,
            status = entryStatus,
            taskID = activeTask.optString("id"),
            lessonID = activeTask.optString("lessonID"),
            prominent = title != "今日挑战" || activeTask.optBoolean("canMakeup"),
            results = activeTask.optString("phase") == "complete",
        )
    }

    val fallbackLessonID = lesson?.optString("id").orEmpty()
    // Launchable requires a lesson that is unlocked and is also the lesson of the focus activity,
    // which must be "ready".
    val launchable = fallbackLessonID.isNotEmpty() &&
        fallbackLessonID in state.strings("unlockedLessonIDs") &&
        activity?.lessonID == fallbackLessonID &&
        activity?.status == "ready"
    // A launchable lesson with challenge groups opens the group menu instead of starting directly.
    if (launchable && lesson != null && lesson.objects("challengeGroups").isNotEmpty()) {
        return CourseChallengeEntry(
            title = "选择挑战",
            note = "",
            status = "ready",
            prominent = true,
            lessonID = fallbackLessonID,
            menu = true,
            details = listOf(ChallengeEntryDetail("选择本课的挑战内容")),
        )
    }
    // A non-launchable entry is disabled and uses the focus title as its note.
    return CourseChallengeEntry(
        title = if (launchable) "开始挑战" else "今日挑战",
        note = when {
            launchable -> activity?.maximum?.let { "满分 $it 分 · 答完揭晓得分" } ?: "答完揭晓得分"
            else -> focus.title
        },
        status = if (launchable) "ready" else "unavailable",
        lessonID = fallbackLessonID,
        enabled = launchable,
        prominent = launchable,
    )
}
