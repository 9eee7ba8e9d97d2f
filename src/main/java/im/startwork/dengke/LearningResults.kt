/*
 * Turns stored task records (JSON objects) into the rows and labels of a results screen.
 * resultPresentation flattens completed tasks into numbered ResultEntry rows grouped by outcome.
 * The question-count, title and answer-text helpers read the same task, question and result
 * objects. For speedrun tasks, previousSpeedrunTasks picks earlier same-day attempts ordered by
 * resultTimestampOrder, then attempt number, then id. previousSpeedrunMistakes then renumbers the
 * questions missed in those attempts into a fresh list.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * questionCount counts every listed question ID, including IDs dropped from entries because they
 * lack a question or a result.
 */
internal data class ResultPresentation(
    val entries: List<ResultEntry>,
    val questionCount: Int,
) {
    /** The entries of one outcome, in their order. */
    fun entries(outcome: ResultOutcome): List<ResultEntry> = entries.filter { it.outcome == outcome }

    /** True when there are entries and every one was right at the first try. */
    val allFirstCorrect: Boolean
        get() = entries.isNotEmpty() && entries.all { it.outcome == ResultOutcome.FIRST_CORRECT }
}

internal fun resultMaterialTitle(material: JSONObject): String = if (material.optString("kind") == "audio") "听一听" else "看一看"

internal fun resultScoreTitle(task: JSONObject): String = when (task.optString("kind")) {
    "speedrun" -> {
        val attempt = task.optInt("speedrunAttempt")
        val score = task.opt("points") as? Number
        // An attempt of zero or below gives the bare label. Otherwise the attempt suffix gets a
        // pass or fail word only when the task is complete, not pending locally and has numeric
        // points, with speedrunPassed defaulting to points above zero. In every other case the
        // challenge word is appended.
        if (attempt <= 0) "速通奖励" else "速通奖励 · 第 $attempt 次" + if (task.optString("phase") == "complete" && !task.optBoolean("localPending") && score != null) (if (task.optBoolean("speedrunPassed", score.toInt() > 0)) "通过" else "未通过") else "挑战"
    }
    "review" -> "复习得分"
    "vocabulary" -> when (task.optString("vocabularyActivity")) { "new" -> "新词得分"; "review" -> "复习得分"; else -> "今日得分" }
    else -> "本课挑战得分"
}

internal fun resultQuestionCount(task: JSONObject, tasks: List<JSONObject>, presentation: ResultPresentation, maximum: Int): Int? {
    if (task.optString("kind") != "vocabulary") return presentation.questionCount
    val explicit = vocabularyAssignment(task)?.opt("questionCount") as? Number
    if (explicit != null) return explicit.toInt()
    // Without an explicit count, the presentation total is used only when the tasks' maximum
    // values add up to the given maximum, e.g. tasks of 5 and 5 against 10. Otherwise the result
    // is null.
    return presentation.questionCount.takeIf { tasks.isNotEmpty() && tasks.sumOf { it.optInt("maximum") } == maximum }
}

internal fun resultPresentation(tasks: List<JSONObject>): ResultPresentation {
    // Reset or unfinished tasks add neither rows nor count.
    val completedTasks = tasks.filter { it.optString("phase") == "complete" && !it.optBoolean("isReset") }
    var offset = 0
    val entries = completedTasks.flatMap { task ->
        val questions = objects(task, "questions").associateBy { it.optString("id") }
        val results = objects(task, "results").associateBy { it.optString("questionID") }
        val ids = strings(task, "questionIDs")
        ids.mapIndexedNotNull { localIndex, questionID ->
            val question = questions[questionID] ?: return@mapIndexedNotNull null
            val result = results[questionID] ?: return@mapIndexedNotNull null
            // firstCorrect takes precedence. After that, makeupCorrect true or false picks
            // corrected or repeated mistake, and a missing or non-boolean makeupCorrect counts as
            // unanswered makeup.
            ResultEntry(task, question, result, offset + localIndex + 1, when { result.optBoolean("firstCorrect") -> ResultOutcome.FIRST_CORRECT; result.opt("makeupCorrect") == true -> ResultOutcome.CORRECTED; result.opt("makeupCorrect") == false -> ResultOutcome.REPEATED_MISTAKE; else -> ResultOutcome.UNANSWERED_MAKEUP })
        }.also { offset += ids.size }
    }.sortedBy { it.outcome.ordinal }
    return ResultPresentation(entries, offset)
}

internal fun previousSpeedrunTasks(task: JSONObject, related: List<JSONObject>): List<JSONObject> {
    if (task.optString("kind") != "speedrun" || task.optString("phase") != "complete" || task.optBoolean("isReset")) return emptyList()
    // Earlier attempts must share child, course, version and Shanghai day with this task and sort
    // strictly before it. The result is oldest first.
    return related.filter {
        it.optString("kind") == "speedrun" && it.optString("phase") == "complete" && !it.optBoolean("isReset") &&
            it.optString("childID") == task.optString("childID") && it.optString("courseID") == task.optString("courseID") &&
            it.optInt("version") == task.optInt("version") && shanghaiDay(completionTime(it)) == shanghaiDay(completionTime(task)) &&
            it.optString("id") != task.optString("id") && compareCompletion(it, task) < 0
    }.sortedWith { first, second -> compareCompletion(first, second) }
}

/**
 * Ties on the timestamp key fall back to attempt number, then to the id string.
 */
private fun compareCompletion(first: JSONObject, second: JSONObject): Int =
    resultTimestampOrder(completionTime(first)).compareTo(resultTimestampOrder(completionTime(second)))
        .takeIf { it != 0 } ?: first.optInt("speedrunAttempt").compareTo(second.optInt("speedrunAttempt")).takeIf { it != 0 } ?: first.optString("id").compareTo(second.optString("id"))

/**
 * Tasks without firstCompletedAt sort at midnight of their day in UTC+8.
 */
private fun completionTime(task: JSONObject): String = task.optString("firstCompletedAt").ifEmpty { "${task.optString("day")}T00:00:00+08:00" }

internal fun previousSpeedrunMistakes(task: JSONObject, related: List<JSONObject>): List<ResultEntry> {
    val previous = previousSpeedrunTasks(task, related)
    val seen = mutableSetOf<String?>()
    // Each prior task is presented alone, so its indices restart from 1; they are replaced below.
    return previous.flatMap { prior -> resultPresentation(listOf(prior)).entries }
        .filterNot { it.result.optBoolean("firstCorrect") }
        .filter { seen.add(it.question.optString("id")) }
        .mapIndexed { index, entry -> entry.copy(number = index + 1, outcome = ResultOutcome.UNANSWERED_MAKEUP) }
}

// Sortable key: Shanghai day, minute of day in UTC+8, seconds and nine-digit fraction.
internal fun resultTimestampOrder(value: String): String {
    val day = shanghaiDay(value) ?: return value
    val hour = value.substring(11, 13).toIntOrNull() ?: return value
    val minute = value.substring(14, 16).toIntOrNull() ?: return value
    val offset = Regex("([+-])(\\d{2}):(\\d{2})$").find(value)?.let {
        (it.groupValues[2].toInt() * 60 + it.groupValues[3].toInt()) * if (it.groupValues[1] == "+") 1 else -1
    } ?: 0
    // Subtracts the offset to reach UTC, adds 480 for UTC+8 and wraps into 0..1439. For example,
    // 20:00-05:00 gives 1200+300+480=1980, which wraps to 540. A missing offset, such as Z, counts
    // as zero.
    val utcMinute = (((hour * 60 + minute - offset + 480) % 1440) + 1440) % 1440
    val second = value.substring(17, 19)
    // The fraction is cut or zero-padded to nine digits, so ".5" becomes 500000000 and keys have
    // equal width for string comparison.
    val nanoseconds = Regex("\\.(\\d+)").find(value)?.groupValues?.get(1).orEmpty().take(9).padEnd(9, '0')
    return "$day|${utcMinute.toString().padStart(4, '0')}:$second.$nanoseconds"
}

internal fun resultAnswerText(q: JSONObject, answer: JSONObject?, correctAnswer: Boolean = false): String {
    if (answer == null) return "未作答"
    // Structured responses render through describe, and correct-answer mode joins every accepted
    // text with " / ".
    LearningStructuredResponse.from(q)?.let { return if (correctAnswer) strings(answer, "acceptedTexts").joinToString(" / ") { text -> it.describe(text) }.ifEmpty { "未作答" } else it.describe(answer.optString("text")) }
    // Math answers follow the same pattern through LearningMath, and a blank learner text counts
    // as unanswered.
    if (q.has("math")) return if (correctAnswer) strings(answer, "acceptedTexts").joinToString(" / ") { LearningMath.describe(q, it, true) }.ifEmpty { "未作答" } else answer.optString("text").takeIf { it.isNotBlank() }?.let { LearningMath.describe(q, it) } ?: "未作答"
    if (correctAnswer && strings(answer, "acceptedTexts").isNotEmpty()) return strings(answer, "acceptedTexts").joinToString(" / ")
    if (q.optString("type") == "text") return answer.optString("text").ifBlank { "未作答" }
    val ids = strings(answer, "optionIDs")
    val options = objects(q, "options")
    // Word order keeps the learner's ID order, while other types list the chosen options in the
    // question's option order. Unknown IDs are dropped.
    val selected = if (q.optString("type") == "wordOrder") ids.mapNotNull { id -> options.find { it.optString("id") == id }?.optString("text") } else options.filter { ids.contains(it.optString("id")) }.map { it.optString("text") }
    return selected.joinToString(if (q.optString("type") == "wordOrder") " " else "、").ifEmpty { "未作答" }
}

internal fun resultPronunciation(q: JSONObject, result: JSONObject, subject: String): List<String> {
    // Only English questions without interaction get pronunciation targets.
    if (subject != "english" || q.has("interaction")) return emptyList()
    val answer = result.optJSONObject("answer") ?: return emptyList()
    val candidates = when (q.optString("type")) {
        "text" -> strings(answer, "acceptedTexts").take(1)
        "wordOrder" -> listOf(resultAnswerText(q, answer, correctAnswer = true))
        else -> objects(q, "options").filter { strings(answer, "optionIDs").contains(it.optString("id")) }.map { it.optString("text") }
    }.filter { it.isEnglishWord() }
    // When no candidate is an English word, meaning questions fall back to spokenText.
    return candidates.ifEmpty { if (q.optString("skill") == "meaning") listOf(q.optString("spokenText")).filter { it.isEnglishWord() } else emptyList() }
}

private fun String.isEnglishWord(): Boolean = any { it in 'a'..'z' || it in 'A'..'Z' } && all { !it.isLetter() || it in 'a'..'z' || it in 'A'..'Z' }
