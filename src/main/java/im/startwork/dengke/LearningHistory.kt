/*
 * Turns stored learning-task JSON into history data. historyHeader copies a task and empties its
 * bulk arrays. taskCacheHeader validates the task first, and compactLearningCheckpoint uses it to
 * shrink matching task entries inside a checkpoint. courseHistoryProjection reparses checkpoint
 * entries into a ready flag, a task list keyed by historyActivityID and per-day scores. The
 * remaining functions read single task or activity objects to decide revealed points, whether
 * question details are present and which challenge status to show, and none of them keep state
 * between calls.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Non-vocabulary tasks return one field as is; vocabulary tasks join child, course, version, a day
 * key and an activity with slashes, so childID "c1", courseID "k", version 3, no assignments, day
 * "d5" and no vocabularyActivity give "c1/k/3/d5/mixed".
 */
fun historyActivityID(task: JSONObject): String = if (task.optString("kind") != "vocabulary") task.optString("") else listOf(
    task.optString("childID"), task.optString("courseID"), task.optInt("version").toString(),
    (task.optJSONObject("dailyAssignment")?.optString("") ?: "").ifEmpty { (task.optJSONObject("activityAssignment")?.optString("") ?: "").ifEmpty { task.optString("day") } },
    task.optString("vocabularyActivity").ifEmpty { "mixed" }
).joinToString("/")

/**
 * Works on a reparsed copy, so the caller's task is not modified, and marks the result
 * summaryOnly.
 */
fun historyHeader(task: JSONObject): JSONObject = JSONObject(task.toString()).apply {
    listOf("questions", "results", "materials", "gradingQuestions", "studyItems", "practiceQuestions", "activityTasks", "publishedFirstResults").forEach { put(it, arr(emptyList())) }
    put("summaryOnly", true); put("challengeContinuation", ""); put("dailyScore", null)
}

/**
 * Gives null when an identity field is blank, a number check fails or the phase is unknown. The
 * return inside the lambda leaves this function, so a missing or non-numeric version also yields
 * null, and version 2.5 fails because 2.5 differs from 2.0.
 */
fun taskCacheHeader(task: JSONObject): JSONObject? {
    // "version" and "revision" must be whole numbers within the Int range, with a lower bound of 1 and 0 respectively
    if (listOf("", "childID", "courseID").any { task.optString(it).isBlank() } || listOf("version", "revision").any { key ->
            val number = task.opt(key) as? Number ?: return null; !number.toDouble().isFinite() || number.toDouble() != number.toInt().toDouble() || number.toInt() !in (if (key == "version") 1 else 0)..Int.MAX_VALUE
        } || task.optString("phase") !in listOf("study", "first", "makeup", "complete")) return null
    // historyHeader clears dailyScore, so it is put back here to keep the score in cached headers.
    return historyHeader(task).apply { put("dailyScore", task.opt("dailyScore")) }
}

/**
 * Entries whose json does not parse, is not a task envelope, or belongs to another key, child or
 * course pass through unchanged.
 */
fun compactLearningCheckpoint(value: JSONObject): JSONObject = JSONObject(value.toString()).apply {
    val child = optString("childID"); val course = optString("courseID")
    put("entries", arr(objects(this, "entries").map { entry ->
        val envelope = runCatching { JSONObject(entry.optString("json")) }.getOrNull()
        val task = envelope?.optJSONObject("task")
        if (envelope != null && envelope.optString("kind") == "task" && task != null && entry.optString("key") == "task:${task.optString("")}" && task.optString("childID") == child && task.optString("courseID") == course)
            // A task that fails taskCacheHeader keeps its full body.
            taskCacheHeader(task)?.let { header -> envelope.put("task", header); entry.put("json", envelope.toString()) }
        entry
    }))
}

/**
 * Makeup tasks prefer settledPoints, then publishedFirstPoints, then points; others prefer points,
 * then settledPoints. The value goes through toString, so a stored 7.5 yields null.
 */
fun revealedHistoryPoints(task: JSONObject): Int? = if (task.optBoolean("localPending")) null
    else if (task.optString("kind") != "review" && task.optString("phase") !in listOf("complete", "makeup")) null
    else (if (task.optString("phase") == "makeup") task.opt("settledPoints") ?: task.opt("publishedFirstPoints") ?: task.opt("points") else task.opt("points") ?: task.opt("settledPoints"))?.toString()?.toIntOrNull()

/**
 * Both functions would otherwise share one JVM signature taking a single JSONObject.
 */
@JvmName("revealedHistoryPointsOf")
fun JSONObject.revealedHistoryPoints(): Int? = revealedHistoryPoints(this)

/**
 * Summary headers from historyHeader always fail the first check.
 */
fun hasHistoryQuestionDetails(head: JSONObject, task: JSONObject): Boolean {
    if (task.optBoolean("summaryOnly")) return false
    val required = strings(head, "questionIDs").toSet()
    val ids = objects(task, "questions").map { it.optString("") }
    // An empty questionIDs list is covered by any task.
    if (!ids.containsAll(required)) return false
    val results = objects(task, "results")
    // A makeup head accepts a makeup task only after its first round is complete and a results
    // array exists; head phases other than complete and makeup need only the question check.
    return when (head.optString("phase")) {
        "complete" -> task.optString("phase") == "complete" && results.map { it.optString("questionID") }.containsAll(required)
        "makeup" -> when (task.optString("phase")) {
            "makeup" -> task.optBoolean("firstComplete") && task.optJSONArray("results") != null
            "complete" -> results.map { it.optString("questionID") }.containsAll(required)
            else -> false
        }
        else -> true
    }
}

/**
 * The checks run in order: any makeup task, then an unrevealed first round, then null points
 * giving pending, then perfect or complete.
 */
fun historyChallengeEntry(activity: HistoryActivity): CourseChallengeEntry {
    val count = ChallengeEntryDetail("", activity.count, "")
    val maximum = ChallengeEntryDetail("", activity.maximum, "")
    val points = activity.points?.let { ChallengeEntryDetail("", it, "", "score") }
    if (activity.tasks.any { it.optString("phase") == "makeup" }) return CourseChallengeEntry(activity.title, "", "makeup", details = listOfNotNull(count, activity.points?.let { ChallengeEntryDetail("", it, "", "score") }, maximum), imageURL = "")
    if (!activity.firstRevealed) return CourseChallengeEntry(activity.title, "", "active", details = listOfNotNull(ChallengeEntryDetail("", activity.answered, ""), count, points, maximum), imageURL = "")
    // For a speedrun without speedrunPassed, accuracy falls back to total > 0, so 0 points gives
    // complete rather than perfect.
    val status = activity.points?.let { total ->
        val accurate = if (activity.first.optString("kind") == "speedrun") activity.first.optBoolean("speedrunPassed", total > 0)
        else activity.tasks.all { it.firstRoundAllCorrect() }
        // Speedruns show the maximum tagged as a reward in place of the points detail.
        val details = if (activity.first.optString("kind") == "speedrun") listOf(count, ChallengeEntryDetail("", activity.maximum, "", "reward"))
            else listOfNotNull(count, points, maximum)
        CourseChallengeEntry(activity.title, "", if (accurate) "perfect" else "complete", details = details, imageURL = if (accurate) "" else null)
    } ?: CourseChallengeEntry(activity.title, "", "pending", details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩"), maximum), imageURL = "")
    return status
}

// The second branch compares against yesterday, rolling back across month and year boundaries
fun historyDayTitle(day: String, today: String): String { val p = day.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }; val c = today.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }; if (p.size != 3 || c.size != 3 || p[1] !in 1..12 || c[1] !in 1..12) return day; var y = c[0]; var m = c[1]; var d = c[2]-1; if (d==0) { m--; if (m==0) { y--; m=12 }; d=when(m){2->if (y%4==0&&(y%100!=0||y%400==0)) 29 else 28;4,6,9,11->30;else->31} }; val prefix = if (day==today) "" else if (p==listOf(y,m,d)) "" else ""; val year = if (p[0]!=c[0]) "${p[0]}" else ""; return "$prefix$year${p[1]}${p[2]}" }

fun courseHistoryProjection(checkpoint: JSONObject, scores: List<JSONObject> = emptyList()): JSONObject {
    // Entries whose json fails to parse are dropped before any checks.
    val parsed = objects(checkpoint, "entries").mapNotNull { runCatching { JSONObject(it.optString("json")) }.getOrNull() }
    // Only a metadata entry with taskIndex true marks the projection ready.
    val ready = parsed.any { it.optString("kind") == "metadata" && it.optBoolean("taskIndex") }
    val listedChild = checkpoint.optString("childID")
    val listedCourse = checkpoint.optString("courseID")
    val generation = checkpoint.optInt("generation")
    // Passed-in scores come first, followed by the dailyScore of each parsed task.
    val index = CourseHistoryIndex(listedChild, listedCourse, generation,
        parsed.filter { it.optString("kind") == "task" }.mapNotNull { it.optJSONObject("task") },
        scores + parsed.filter { it.optString("kind") == "task" }.mapNotNull { it.optJSONObject("task")?.optJSONObject("dailyScore") })
    return obj("ready" to ready, "childID" to listedChild, "courseID" to listedCourse,
        "version" to checkpoint.optInt("version"), "generation" to generation, "revision" to checkpoint.optInt("revision"),
        "tasks" to arr(index.details.values.map { obj("" to it.optString(""), "activity" to historyActivityID(it)) }),
        "days" to arr(index.days.map { day -> obj("day" to day, "score" to index.day(day).score) }))
}
