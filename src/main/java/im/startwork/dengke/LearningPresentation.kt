/*
 * Builds one course's home-screen summary for a given day from JSON task records, learning state,
 * and review and speedrun status. shanghaiDay turns ISO timestamps into UTC+8 calendar days, so a
 * task's first completion can be compared with the yyyy-MM-dd day strings; earnedDay applies this
 * to speedrun tasks. homeCourseSummary selects the course's tasks and builds a list of activities
 * and a parallel list of score maximums. It then picks the leading activity to choose a status and
 * its Chinese text, and passes the adjusted activities to homeChallengeCompletion for a done/total
 * count. taskActivity and pendingChallenge are shared helpers that read the same task fields.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 把 ISO 8601 时间换算成东八区（+08:00）的日期 yyyy-MM-dd，格式或取值不合法时返回 null。
internal fun shanghaiDay(instant: String): String? {
    // Seconds and any fraction must be present to match, but they are not captured, because only
    // the calendar day of the result matters.
    val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):\\d{2}(?:\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})$")
        .matchEntire(instant) ?: return null
    val values = match.groupValues
    var year = values[1].toInt()
    var month = values[2].toInt()
    var day = values[3].toInt()
    val hour = values[4].toInt()
    val minute = values[5].toInt()
    // Validation runs on the written local date before any shift, so an impossible date such as
    // 2023-02-29 returns null instead of rolling over.
    if (month !in 1..12 || day !in 1..daysInMonth(year, month) || hour !in 0..23 || minute !in 0..59) {
        return null
    }

    val zone = values[6]
    // The offset is turned into signed minutes; for example "-05:30" gives -(5*60 + 30) = -330,
    // with substring(4) reading the minutes after the colon.
    val offsetMinutes = if (zone == "Z") {
        0
    } else {
        val sign = if (zone[0] == '-') -1 else 1
        sign * ((zone.substring(1, 3).toInt() * 60) + zone.substring(4).toInt())
    }
    // Minutes since local midnight are moved to UTC and then to UTC+8. For example,
    // 2024-12-31T20:00:00Z gives 1200 - 0 + 480 = 1680, which is at least 1440, so day 32 rolls to
    // 1 January and month 13 rolls to year 2025, giving "2025-01-01".
    val minutes = hour * 60 + minute - offsetMinutes + 8 * 60
    when {
        minutes >= 24 * 60 -> {
            day += 1
            if (day > daysInMonth(year, month)) {
                day = 1
                month += 1
                if (month > 12) {
                    month = 1
                    year += 1
                }
            }
        }
        // Backward case: 2024-03-01T01:00:00+10:00 gives 60 - 600 + 480 = -60, so the day drops to
        // 0, the month becomes 2, and the day becomes daysInMonth(2024, 2) = 29, giving
        // "2024-02-29".
        minutes < 0 -> {
            day -= 1
            if (day < 1) {
                month -= 1
                if (month < 1) {
                    month = 12
                    year -= 1
                }
                day = daysInMonth(year, month)
            }
        }
    }
    // Zero padding keeps the output in the same shape as the stored day strings, so callers can
    // compare with plain string equality.
    return "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    // Gregorian leap rule: 2024 and 2000 get 29 days, while 1900 gets 28.
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

/**
 * Speedrun tasks count on the UTC+8 day of their first completion and fall back to "day" when that
 * timestamp is missing or does not parse; every other kind always uses "day".
 */
internal fun earnedDay(task: JSONObject): String =
    if (task.optString("kind") == "speedrun") shanghaiDay(task.optString("firstCompletedAt")) ?: task.optString("day") else task.optString("day")

@JvmName("earnedDayOf")
internal fun JSONObject.earnedDay(): String = earnedDay(this)

/**
 * Collects one Boolean per slot that counts toward today's progress and returns (true count, slot
 * count). It returns null when there is no course or when no slot was produced.
 */
private fun homeChallengeCompletion(
    course: JSONObject?,
    topTasks: List<JSONObject>,
    activities: List<CourseActivity>,
    day: String,
    speedrunStatus: JSONObject,
    speedrunOpen: Boolean,
    pendingAssignmentID: String?,
    fixedQuestionLimit: Int,
): HomeChallengeCompletion? {
    if (course == null) return null
    // 已完成、不能补答、没有本地待提交，也不是正在提交的任务。
    fun finished(task: JSONObject): Boolean =
        task.optString("phase") == "complete"
            && !task.optBoolean("canMakeup")
            && !task.optBoolean("localPending")
            && task.optString("id") != pendingAssignmentID

    val statuses = mutableListOf<Boolean>()
    val vocabulary = course.optString("mode") == "vocabulary"
    // In vocabulary mode, each new-words or word-review activity that is not unavailable becomes a
    // slot. An activity whose status is "complete" but whose complete flag is false is dropped.
    if (vocabulary) {
        activities
            .filter {
                (it.kind == "newWords" || it.kind == "wordReview")
                    && it.status != "unavailable"
                    && (it.status != "complete" || it.complete)
            }
            .forEach { statuses += it.complete }
    }

    // Review, vocabulary and speedrun tasks are handled separately below, so only challenge-style
    // tasks enter the per-group count.
    val challengeTasks = topTasks.filter { it.optString("kind") !in listOf("vocabulary", "review", "speedrun") }
    // 保留今天相关的任务，以及题组在同计划里找不到对应任务的旧任务。
    val keyedTasks = challengeTasks.filter { task ->
        task.optString("day") == day
            || shanghaiDay(task.optString("firstCompletedAt")) == day
            || task.optString("phase") != "complete"
            || (task.optBoolean("canMakeup") && task.optString("makeupDay") == day)
            || !strings(task, "challengeGroupIDs").all { groupID ->
                challengeTasks.any {
                    it.optString("challengePlanID") == task.optString("challengePlanID") && it.optString("challengeGroupID") == groupID
                }
            }
    }
    // Every challenge task whose id was kept, or which shares a plan with a kept task, is pulled
    // back in. This way a plan's groups are all counted even when some of its tasks are dated
    // other days. Tasks without a plan ID are grouped alone under a "task:<id>" key.
    val planIDs = keyedTasks.map { it.optString("challengePlanID") }.filter { it.isNotEmpty() }.toSet()
    val committedIDs = keyedTasks.map { it.optString("id") }.toSet()
    challengeTasks.filter { task -> task.optString("id") in committedIDs || task.optString("challengePlanID") in planIDs }
        .groupBy { it.optString("challengePlanID").ifEmpty { "task:${it.optString("id")}" } }
        .values
        .forEach { groupTasks ->
            val ids = groupTasks.flatMap {
                // A group's IDs are the union of the listed challengeGroupIDs and each task's own
                // challengeGroupID, with duplicates removed.
                strings(it, "challengeGroupIDs") + listOf(it.optString("challengeGroupID")).filter(String::isNotEmpty)
            }.distinct()
            // With no group IDs, the whole group is one slot, true only if every task in it is
            // finished.
            if (ids.isEmpty()) {
                statuses += groupTasks.all { finished(it) }
            } else {
                // Otherwise there is one slot per group ID. For example, for groups g1 and g2
                // where only g1's task is finished, this adds [true, false].
                ids.forEach { groupID ->
                    statuses += groupTasks.any { task ->
                        task.optString("challengeGroupID") == groupID && finished(task)
                    }
                }
            }
        }

    if (!vocabulary) {
        // 只有本地槽位可见（缺 taskID、带 lessonID）才需要用固定上限占位补齐题数。
        val localChallenge = activities.firstOrNull { it.kind == "challenge" && it.taskID.isNullOrEmpty() && !it.lessonID.isNullOrEmpty() }
        // The placeholder is added only when no kept task already covers that lesson. Its count is
        // the lesson's challengeGroups size clamped into 1..fixedQuestionLimit, so a missing
        // lesson still adds one false slot. fixedQuestionLimit must be at least 1 for coerceIn to
        // accept the range.
        if (localChallenge != null && keyedTasks.none { it.optString("lessonID") == localChallenge.lessonID }) {
            val lesson = objects(course, "lessons").find { it.optString("id") == localChallenge.lessonID }
            val count = (lesson?.let { objects(it, "challengeGroups") } ?: emptyList()).size.coerceIn(1, fixedQuestionLimit)
            repeat(count) { statuses += false }
        }
        // Review tasks count when dated today, first completed today in UTC+8, or not yet
        // complete.
        val reviewTasks = topTasks.filter { it.optString("kind") == "review" && (it.optString("day") == day || shanghaiDay(it.optString("firstCompletedAt")) == day || it.optString("phase") != "complete") }
        reviewTasks.forEach { statuses += finished(it) }
        // 没有当天的复习任务时才用复习活动兜底，避免重复计数。
        if (reviewTasks.isEmpty()) {
            activities.firstOrNull { it.kind == "review" }?.let { statuses += it.complete }
        }
    }

    val speedrunTasks = topTasks.filter { it.optString("kind") == "speedrun" }
    val fixedSpeedrunComplete = speedrunStatus.optBoolean("completedToday")
        || speedrunTasks.any { task -> finished(task) && earnedDay(task) == day }
    // 等待挑战且题数超过阈值（默认 10）、不超过 100 时占一个速通位。
    val settings = speedrunStatus.optJSONObject("settings")
    // For example, questionCount 12 with no threshold setting gives 12 > 10 and 12 ≤ 100, so a
    // waiting speedrun takes a slot.
    val fixedSpeedrunSlot = speedrunStatus.optBoolean("waitingForChallenge")
        && speedrunStatus.optInt("questionCount") > (settings?.optInt("threshold") ?: 10)
        && speedrunStatus.optInt("questionCount") <= 100
    // The speedrun slot exists when the speedrun is done, open or eligible. It is true only when
    // the speedrun is done, not open, and no speedrun task is locally pending or is the one being
    // submitted.
    if (fixedSpeedrunComplete || speedrunOpen || fixedSpeedrunSlot) statuses += fixedSpeedrunComplete && !speedrunOpen && speedrunTasks.none { it.optBoolean("localPending") || it.optString("id") == pendingAssignmentID }

    if (statuses.isEmpty()) return null
    return HomeChallengeCompletion(statuses.count { it }, statuses.size)
}

/**
 * Reads the value's text form, so 12 and "12" both give 12, while 12.5 or a null result gives
 * null. This keeps an unknown maximum distinct from zero.
 */
private fun JSONObject.intOrNull(key: String): Int? = opt(key)?.toString()?.toIntOrNull()

// 返回 yyyy-MM-dd 对应的星期：1=周一 … 7=周日。
internal fun learningWeekday(day: String): Int? {
    // Only the shape is checked, and the day is only limited to 1..31, so "2023-02-30" still
    // yields a weekday.
    if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(day)) return null
    val year = day.substring(0, 4).toInt()
    val month = day.substring(5, 7).toInt()
    val date = day.substring(8).toInt()
    if (month !in 1..12 || date !in 1..31) return null
    // Sakamoto 算法：0=周日…6=周六，1、2 月按上一年计算。
    val table = listOf(0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4)
    val adjustedYear = if (month < 3) year - 1 else year
    // Worked example for 2024-01-01: the adjusted year is 2023, and 505 + 2023 - 20 + 5 + 0 + 1 =
    // 2514, and 2514 % 7 = 1.
    val sunday = (adjustedYear / 4 + adjustedYear - adjustedYear / 100 + adjustedYear / 400 + table[month - 1] + date) % 7
    // Shifts Sunday from 0 to 7 and leaves the other days as 1..6. For example, 1 stays 1, which
    // is Monday.
    return ((sunday + 6) % 7) + 1
}

/**
 * Fills activities and maximums in parallel for the active mode, then adds child-task and speedrun
 * maximums. It derives the leading activity, the completion flag, the status text and the
 * challenge count from the same lists.
 */
internal fun homeCourseSummary(
    course: JSONObject?, metadata: JSONObject, state: JSONObject, allTasks: List<JSONObject>, day: String,
    score: JSONObject?,
    review: JSONObject, speedrun: JSONObject, pendingTaskID: String? = null,
): HomeCourseSummary {
    val courseID = metadata.optString("id")
    // Tasks are matched by the metadata id, reset tasks are dropped, and when ids repeat the first
    // occurrence is kept.
    val courseTasks = allTasks.filter { it.optString("courseID") == courseID && !it.optBoolean("isReset") }.distinctBy { it.optString("id") }
    // Tasks with a parentAssignment never become activities. They only add maximums further down.
    val topTasks = courseTasks.filter { it.optJSONObject("parentAssignment") == null }
    val vocabulary = (course?.optString("mode") ?: metadata.optString("mode")) == "vocabulary"
    val activities = mutableListOf<CourseActivity>()
    // One null entry makes todayMaximum null, so null here means the maximum is not known yet.
    val maximums = mutableListOf<Int?>()
    var completeReason = if (course == null) "missingContent" else "waitingForAvailability"
    val lessonMaximums = state.optJSONObject("lessonMaximums") ?: obj()
    var todayFinished = false

    if (vocabulary) {
        listOf("new", "review").forEach { kind ->
            val entry = vocabularyEntryState(course ?: metadata, state, topTasks, day, kind, pendingTaskID)
            val item = entry.homeActivity()
            activities += item
            if (item.status == "unavailable") return@forEach
            // 已完成但不是今天布置的词汇任务不计入今日满分。
            if (item.status != "complete" || entry.assignment?.optString("day") == day) maximums += entry.maximum
        }
        topTasks.filter { it.optString("kind") == "supplemental" && (it.optString("phase") != "complete" || it.optString("day") == day) }
            .forEach { task ->
                activities += taskActivity(pendingTaskID, "supplemental", task)
                maximums += task.intOrNull("maximum")
            }
        // Adds a placeholder supplemental activity with an unknown maximum, which makes
        // todayMaximum null.
        if (pendingSupplemental(topTasks, courseID, day) && activities.none { it.kind == "supplemental" && !it.complete }) {
            activities += CourseActivity("supplemental", "ready")
            maximums.add(null)
        }
        // The day counts as finished only if at least one activity is complete and none is still
        // open.
        todayFinished = activities.any { it.complete } && activities.all { it.status in listOf("complete", "unavailable") }
        completeReason = "noScoredWords"
    } else if (course != null) {
        val tasks = topTasks.filter { it.optJSONObject("parentAssignment") == null && it.optString("kind") !in listOf("review", "speedrun", "vocabulary") }
        val units = objects(course, "units")
        val lessons = objects(course, "lessons")
        val lessonsByID = lessons.associateBy { it.optString("id") }
        // Lesson order comes from the units' lessonIDs and falls back to the lessons array order
        // when the units list none.
        val orderedLessonIDs = units.flatMap { strings(it, "lessonIDs") }.ifEmpty { lessons.map { it.optString("id") } }
        val learning = state.optJSONObject("learningSettings") ?: obj()
        // indexOf gives -1 when the start lesson is unknown, and clamping turns that into starting
        // at the first lesson.
        val effectiveStartIndex = orderedLessonIDs.indexOf(learning.optString("startLessonID")).coerceAtLeast(0)
        // 已完成（含补答）且同计划题组都已完成的课。
        val completed = tasks.filter { it.optString("phase") in listOf("complete", "makeup") && strings(it, "challengeGroupIDs").all { id -> tasks.any { other -> other.optString("challengePlanID") == it.optString("challengePlanID") && other.optString("challengeGroupID") == id && other.optString("phase") in listOf("complete", "makeup") } } }
            .map { it.optString("lessonID") }.toMutableSet()
        completed += strings(state, "trialPrerequisiteLessonIDs")

        // A lesson that declares previousLessonIDs counts as completed once all of them are
        // completed. An empty array passes all(), so such a lesson counts as completed
        // immediately.
        lessonsByID.values.filter { lesson -> lesson.optJSONArray("previousLessonIDs") != null && strings(lesson, "previousLessonIDs").all { it in completed } }.forEach { completed += it.optString("id") }
        // Progress is used only when it was recorded for the same day.
        val progress = learning.optJSONObject("lessonProgress")?.takeIf { it.optString("day") == day }
        val unlocked = strings(state, "unlockedLessonIDs").toSet()
        // 今天的任务，不含起始课之前的课。
        val todaysTasks = tasks.filter { task ->
            val index = orderedLessonIDs.indexOf(task.optString("lessonID"))
            (task.optString("day") == day || shanghaiDay(task.optString("firstCompletedAt")) == day || (task.optBoolean("canMakeup") && task.optString("makeupDay") == day))
                && !(index >= 0 && index < effectiveStartIndex)
        }
        todayFinished = todaysTasks.isNotEmpty()
            && todaysTasks.all { it.optString("phase") == "complete" && !it.optBoolean("canMakeup") && !pendingChallenge(tasks, it) }
        // 有进度里的当前课时只在这一课里找任务。
        val progressLessonID = progress?.optString("currentLessonID").orEmpty()
        // Search order: the last task that is unfinished or still has uncompleted groups; then the
        // last of today's makeup-eligible tasks; then the last of today's tasks. Each step is
        // limited to the progress lesson when one is set.
        val lifecycleTask = tasks.lastOrNull { (progressLessonID.isEmpty() || it.optString("lessonID") == progressLessonID) && !(it.optString("phase") == "complete" && !pendingChallenge(tasks, it)) }
            ?: todaysTasks.lastOrNull { (progressLessonID.isEmpty() || it.optString("lessonID") == progressLessonID) && it.optBoolean("canMakeup") }
            ?: todaysTasks.lastOrNull { progressLessonID.isEmpty() || it.optString("lessonID") == progressLessonID }
        // A ready lesson is offered only without a lifecycle task. With progress,
        // availableLessonID is used, and the text "null" counts as none. Without progress and
        // without today's tasks, it is the first unlocked, uncompleted lesson from the start
        // index.
        val readyLessonID = if (lifecycleTask != null) {
            null
        } else if (progress != null) {
            progress.optString("availableLessonID").takeIf { it.isNotEmpty() && it != "null" }
        } else if (todaysTasks.isEmpty()) {
            orderedLessonIDs.drop(effectiveStartIndex).firstOrNull { it !in completed && it in unlocked }
        } else {
            null
        }
        if (lifecycleTask != null) {
            // Status precedence is makeup, then active, then ready while groups are still pending,
            // then complete. taskActivity still replaces this with "pending" for the submitting
            // task.
            activities += taskActivity(pendingTaskID, "challenge", lifecycleTask, if (lifecycleTask.optString("phase") == "makeup" || lifecycleTask.optBoolean("canMakeup")) "makeup" else if (lifecycleTask.optString("phase") != "complete") "active" else if (pendingChallenge(tasks, lifecycleTask)) "ready" else "complete")
        } else {
            readyLessonID?.let {
                activities += CourseActivity("challenge", "ready", lessonID = it, maximum = lessonMaximums.intOrNull(it))
            }
        }
        // In the filter below, && binds tighter than ||. A task is hidden if it is the lifecycle
        // task, or if it is done without a makeup for today and belongs to the current lesson or
        // has no pending groups. The shown tasks that read complete are turned into ready with
        // complete false.
        val currentLessonID = lifecycleTask?.optString("lessonID") ?: readyLessonID
        // 其余仍需处理的挑战任务；已完成且不在今天补答的，只有属于当前课或题组都已完成时才隐藏。
        tasks.filterNot { task ->
            task === lifecycleTask
                || (task.optString("phase") == "complete" && (!task.optBoolean("canMakeup") || (task.optString("day") != day && task.optString("makeupDay") != day)))
                && (task.optString("lessonID") == currentLessonID || !pendingChallenge(tasks, task))
        }.forEach { task ->
            activities += taskActivity(pendingTaskID, "otherChallenge", task).let { activity -> if (activity.status == "complete") activity.copy(status = "ready", complete = false) else activity }
        }
        // Unlike todaysTasks, this list keeps every unfinished task regardless of day, ignores
        // makeup days, and does not drop lessons before the start index.
        val todayTasks = tasks.filter { task ->
            task.optString("day") == day
                || shanghaiDay(task.optString("firstCompletedAt")) == day
                || task.optString("phase") != "complete"
        }
        // 每课的满分：题组齐全时按任务满分求和，否则用课程里记录的上限。
        (todayTasks.map { it.optString("lessonID") } + listOfNotNull(readyLessonID))
            .distinct()
            .forEach { lessonID ->
                val attempts = todayTasks.filter { it.optString("lessonID") == lessonID }
                // The task maximums are summed only when every listed group has an attempt in the
                // same plan. For example, g1 = 20 and g2 = 30 give 50. If g2 has no attempt, the
                // stored lesson maximum or null is used instead.
                val usesQuestionSum = attempts.isNotEmpty() && attempts.none { task ->
                    strings(task, "challengeGroupIDs").any { groupID ->
                        attempts.none { other ->
                            other.optString("challengePlanID") == task.optString("challengePlanID")
                                && other.optString("challengeGroupID") == groupID
                        }
                    }
                }
                maximums += if (usesQuestionSum) attempts.sumOf { it.optInt("maximum") } else lessonMaximums.intOrNull(lessonID)
            }
        val remaining = orderedLessonIDs.drop(effectiveStartIndex)
        // courseComplete needs at least one lesson from the start index onward, and all of those
        // lessons completed.
        completeReason = if (remaining.isNotEmpty() && remaining.all { it in completed }) "courseComplete" else "waitingForAvailability"

        // A matching review task supplies the activity and its maximum. Otherwise an activity is
        // built from the review object itself.
        if (review.optInt("questionCount") > 0 || review.optString("taskID").isNotEmpty()) {
            topTasks.lastOrNull { it.optString("id") == review.optString("taskID") }?.let {
                activities += taskActivity(pendingTaskID, "review", it)
                maximums += it.intOrNull("maximum") ?: review.intOrNull("maximum")
            } ?: run {
                activities += CourseActivity(
                    "review", if (review.optBoolean("complete")) "complete" else "ready", review.optString("taskID"),
                    total = review.optInt("questionCount"), maximum = review.intOrNull("maximum"), complete = review.optBoolean("complete"),
                )
                maximums += review.intOrNull("maximum")
            }
        }
    }

    // Child tasks add their maximum while unfinished, or when their first completion (else their
    // day) falls on today. This happens in both modes.
    courseTasks.filter { task ->
        task.optJSONObject("parentAssignment") != null
            && (task.optString("phase") != "complete" || (shanghaiDay(task.optString("firstCompletedAt")) ?: task.optString("day")) == day)
    }.forEach { task -> maximums += task.intOrNull("maximum") }
    // Speedrun maximum order: the latest open or today's task; else unknown when a task ID exists
    // or it was completed today; else reward points if unavailable but eligible as in
    // homeChallengeCompletion; else reward points when available.
    val speedrunTasks = topTasks.filter { it.optString("kind") == "speedrun" && (it.optString("phase") != "complete" || earnedDay(it) == day) }
    if (speedrunTasks.isNotEmpty()) maximums += speedrunTasks.last().intOrNull("maximum")
    else if (speedrun.optString("taskID").isNotEmpty() || speedrun.optBoolean("completedToday")) maximums.add(null)
    else if (!speedrun.optBoolean("available")) {
        // 等待挑战且题数超过阈值（默认 10）、不超过 100 时计入速通奖励分。
        val settings = speedrun.optJSONObject("settings")
        if (speedrun.optBoolean("waitingForChallenge") && speedrun.optInt("questionCount") > (settings?.optInt("threshold") ?: 10) && speedrun.optInt("questionCount") <= 100) maximums += speedrun.intOrNull("rewardPoints")
    }
    else maximums += speedrun.intOrNull("rewardPoints")

    // 题目已全部作答但还在进行中的活动视为已提交待处理。
    val rawItems = activities.map { activity ->
        if ((activity.status == "active" || activity.status == "makeup") && activity.total?.let { it > 0 } == true && activity.answered == activity.total) {
            // For example, an active activity with 5 of 5 answered becomes pending, and its counts
            // are cleared.
            activity.copy(status = "pending", answered = null, total = null, complete = false)
        } else activity
    }
    // Leading activity priority: active or a started makeup, then pending, then an unstarted
    // makeup, then ready.
    val activity = rawItems.firstOrNull { it.status == "active" || (it.status == "makeup" && it.answered != null) }
        ?: rawItems.firstOrNull { it.status == "pending" }
        ?: rawItems.firstOrNull { it.status == "makeup" }
        ?: rawItems.firstOrNull { it.status == "ready" }

    val speedrunOpen = speedrunTasks.any { it.optString("phase") != "complete" } || speedrun.optString("taskID").isNotEmpty()
        || (speedrun.optBoolean("available") && !speedrun.optBoolean("completedToday"))
    // Completion needs every item complete or unavailable and no open speedrun. It also needs some
    // finished work today: today's tasks, a completed review, or a speedrun completed today.
    // Without course content it is never complete.
    val complete = when {
        rawItems.any { it.status !in listOf("complete", "unavailable") } -> false
        speedrunOpen -> false
        !todayFinished && rawItems.none { it.kind == "review" && it.complete } && !speedrun.optBoolean("completedToday") -> false
        else -> course != null
    }
    // The leading activity's status wins. Then an open speedrun, then completion, and otherwise
    // "unavailable", whose text comes from completeReason.
    val summaryStatus = when {
        activity != null -> activity.status
        speedrunOpen -> "speedrun"
        complete -> "complete"
        else -> "unavailable"
    }
    val statusText = when (summaryStatus) {
        "complete" -> "今天已完成"
        "speedrun" -> "还有速通挑战"
        "pending" -> "答案已保存"
        "active" -> when (activity?.kind) {
            "newWords" -> "新词还没答完"
            "wordReview" -> "单词复习还没答完"
            "review" -> "复习还没答完"
            else -> "挑战还没答完"
        }
        "makeup" -> if (activity?.answered != null) "错题补答还没完成" else "还有错题可以补答"
        "ready" -> when (activity?.kind) {
            "newWords" -> "今天的新词还没开始"
            "wordReview" -> "还有单词要复习"
            "review" -> "今天的复习还没开始"
            else -> "今天还没开始"
        }
        else -> when (completeReason) {
            "noScoredWords" -> "今天没有新词"
            "courseComplete" -> "课程已学完"
            "unitComplete" -> "本单元已学完"
            "restDay" -> "今天没有学习安排"
            "missingContent" -> "课程内容暂时无法打开"
            else -> "今天的挑战还没开放"
        }
    }
    // rawItems is passed so that pending conversions are counted. The question limit falls back to
    // 50 when the settings yield none.
    val challengeCompletion = homeChallengeCompletion(
        course, topTasks, rawItems, day, speedrun, speedrunOpen, pendingTaskID,
        ParentCoursePlan.lessonQuestionLimit(state.optJSONObject("learningSettings")) ?: 50,
    )
    // A sum is given only when every maximum is known. For example, [20, null] gives null, while
    // an empty list with course content gives 0.
    val todayMaximum = if (course != null && maximums.all { it != null }) maximums.filterNotNull().sum() else null
    return HomeCourseSummary(summaryStatus, statusText, score?.intOrNull("points"), todayMaximum, activity, complete, completeReason, rawItems, challengeCompletion)
}

private fun taskActivity(
    pendingAssignmentID: String?,
    kind: String,
    task: JSONObject,
    status: String = if (task.optString("phase") == "makeup" || task.optBoolean("canMakeup")) "makeup" else if (task.optString("phase") != "complete") "active" else "complete",
): CourseActivity {
    // The submitting task always reads "pending". Submitted and round counts are passed only while
    // the phase is not complete, and complete is set only for a finished phase without a makeup.
    return CourseActivity(
        kind, if (pendingAssignmentID == task.optString("id")) "pending" else status, task.optString("id"), task.optString("lessonID"),
        if (task.optString("phase") != "complete") task.optInt("submittedCount") else null, if (task.optString("phase") != "complete") task.optInt("roundCount") else null,
        task.intOrNull("maximum"), task.optString("phase") == "complete" && !task.optBoolean("canMakeup"),
    )
}

// 任务的题组里是否还有同计划中没有已完成任务的题组。
private fun pendingChallenge(tasks: List<JSONObject>, task: JSONObject): Boolean =
    strings(task, "challengeGroupIDs").any { id ->
        tasks.none {
            // A task with no listed groups is never pending, and only the "complete" phase
            // satisfies a group here; "makeup" does not.
            it.optString("challengePlanID") == task.optString("challengePlanID")
                && it.optString("challengeGroupID") == id
                && it.optString("phase") == "complete"
        }
    }
