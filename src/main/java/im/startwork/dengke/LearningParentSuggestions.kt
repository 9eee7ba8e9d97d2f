/*
 * Builds parent-facing advice text from challenge history and from usage over a day, week or
 * month. parentHistorySuggestion keeps revealed or immediate activities, pairs their tasks with
 * first-answer counts, and picks advice from the answered and wrong totals. parentPeriodLabel
 * names a period relative to today, and parentPeriodSuggestion puts that label before the
 * active-day count.
 */
package im.startwork.dengke

internal fun parentHistorySuggestion(
    activities: List<HistoryActivity>,
    evidence: Map<String, ParentFirstAnswerCounts>
): String {
    if (activities.isEmpty()) {
        return "今天还没有已揭晓的挑战记录。可以先按课程安排学习，再结合答题表现选择下一步。"
    }
    val revealed = activities.filter { it.firstRevealed || it.immediate }
    val tasks = revealed.flatMap(HistoryActivity::tasks)
    // A count is used only when its identity matches the task's, so a count stored under the same
    // id with another identity is dropped.
    val evidenceByTask = tasks.mapNotNull { task ->
        evidence[task.optString("id")]
            ?.takeIf { it.identity == ParentFirstAnswerCounts.identity(task) }
    }
    val answered = evidenceByTask.sumOf(ParentFirstAnswerCounts::answered)
    val wrong = evidenceByTask.sumOf(ParentFirstAnswerCounts::wrong)
    if (answered == 0) return "先完成本轮挑战，再结合首次答题情况选择下一步。仅凭用时长短，还不能判断难度是否合适。"
    // Wrong answers take precedence: 25 answered with 1 wrong gives the review advice, not the
    // harder-practice advice.
    if (wrong > 0) {
        return "已揭晓的挑战中，有 $wrong 题首次未答对。可以先看看这些题对应的学习内容，再用自由练习巩固。"
    }
    if (answered >= 20) {
        return "已揭晓的 $answered 题首次全部答对。可以先试少量更难的自由练习，结合之后几次的表现再调整课程难度。"
    }
    return "这次已揭晓的题目首次全部答对。继续观察几次挑战的表现，再决定是否调整难度。"
}

internal fun parentPeriodLabel(period: String, day: String, today: String): String {
    if (period == "day") return "这一天"
    val start = parentPeriodStart(period, day)
    val currentStart = parentPeriodStart(period, today)
    // Periods that are neither current nor previous fall back to a generic week or to the month
    // number, which is 0 if day fails to parse.
    return when {
        start == currentStart && period == "week" -> "本周"
        start == currentStart -> "本月"
        start == parentPeriodShift(period, today, -1) && period == "week" -> "上周"
        start == parentPeriodShift(period, today, -1) -> "上月"
        period == "week" -> "这一周"
        else -> "${ParentDay.parse(day)?.month ?: 0} 月"
    }
}

internal fun parentPeriodSuggestion(
    period: String,
    day: String,
    today: String,
    activeDays: Int
): String = "${parentPeriodLabel(period, day, today)}有 $activeDays 天留下使用记录。可以结合课程中的首次答题和错题情况安排练习；仅凭停留时间，还不能判断题目是否太简单。"
