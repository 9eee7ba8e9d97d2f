/*
 * Builds a learning mistake notebook and formats its entries for display. projectNotebook starts
 * from copies of stored entries keyed by knowledge point and skill, replays pending local practice
 * events in time order to add attempts and recompute status and counts, then applies remove
 * actions and, after them, restore actions to each entry's visibility. notebookRemoved hides
 * entries whose removal still covers their latest wrong answer, and the rest are sorted by status.
 * All timestamp comparisons go through timestampOrder. The remaining helpers turn an entry into
 * Chinese labels, counts, attempt ordinals, relative days and time-range checks.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONException
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

    /**
     * Order used when sorting entries: stuck first, then pending, working and solid; an unknown
     * status ranks with pending.
     */
    val notebookStatuses = listOf("stuck", "pending", "working", "solid")

/**
 * Entries and events with equal knowledgePointID and skill share one key, and missing fields
 * become empty parts of it.
 */
fun notebookKey(question: JSONObject): String =
    "${question.optString("knowledgePointID")}/${question.optString("skill")}"

// Pads the fractional seconds of UTC timestamps so they compare correctly as strings.
fun timestampOrder(value: String): String {
    // Values without a trailing Z are returned unchanged, so they compare as raw strings.
    if (!value.endsWith("Z")) return value
    val body = value.removeSuffix("Z")
    // Without padding, "10:00:00Z" sorts after "10:00:00.5Z" because 'Z' is above '.'; padded,
    // they become "10:00:00.000000000" and "10:00:00.500000000".
    val fraction = body.substringAfter('.', "").padEnd(9, '0')
    return "${body.substringBefore('.')}.$fraction"
}

fun notebookRemoved(entry: JSONObject): Boolean {
    val visibility = entry.optJSONObject("notebookVisibility") ?: return false
    // A removal with a restoreID, or with no removedAt, never hides the entry.
    if (visibility.optString("removedAt").isEmpty() || visibility.optString("restoreID").isNotEmpty()) return false
    val notebook = entry.optJSONObject("notebook")
    // An empty result maps to "" and is always <= removedAt, so the entry stays hidden; a wrong
    // answer later than removedAt brings the entry back.
    val lastIndependent = notebook?.optString("lastIndependentWrongAt").orEmpty().ifEmpty { entry.optString("lastWrongAt") }
    return timestampOrder(lastIndependent) <= timestampOrder(visibility.optString("removedAt"))
}

fun notebookStatusTitle(status: String): String = when (status) {
    "solid" -> "已掌握"
    "stuck" -> "仍然答错"
    "working" -> "练习中"
    else -> "待练习"
}

fun questionTypeTitle(q: JSONObject): String {
    // Structured responses win over math, and math wins over the plain type field.
    LearningStructuredResponse.from(q)?.let { return it.title }
    q.optJSONObject("math")?.let { return LearningMath.title(it) }
    return when (q.optString("type")) {
        "singleChoice" -> "单选"
        "multipleChoice" -> "多选"
        "wordOrder" -> "组句"
        "text" -> if (q.optString("skill") == "dictation" || q.optString("skill") == "spelling" && q.optString("spokenText").isNotEmpty()) "听写" else if (q.optString("skill") == "spelling") "拼写" else "填空"
        else -> "其他题型"
    }
}

fun notebookAnswerText(q: JSONObject, answer: JSONObject?, correctAnswer: Boolean = false): String {
    if (answer == null) return "未记录原始答案"
    // correctAnswer only reaches this call; the branches below treat learner and correct answers
    // alike.
    if (q.has("math") || q.has("interaction")) return resultAnswerText(q, answer, correctAnswer)
    fun fallback(): String = "未作答"
    if (q.optString("type") == "text") {
        // Typed text is preferred; otherwise all accepted texts are listed with " / " between
        // them.
        val text = answer.optString("text").ifEmpty { strings(answer, "acceptedTexts").joinToString(" / ") }
        return text.ifEmpty { fallback() }
    }
    val options = objects(q, "options").associateBy { it.optString("id") }
    // Option IDs with no matching option are dropped, so an answer made only of unknown IDs shows
    // as unanswered.
    val labels = strings(answer, "optionIDs").mapNotNull { options[it]?.optString("text") }
    val separator = if (q.optString("type") == "wordOrder") " " else "、"
    return labels.joinToString(separator).ifEmpty { fallback() }
}

fun notebookCorrectText(entry: JSONObject): String {
    val question = entry.optJSONObject("question") ?: return ""
    // The last attempt's stored text wins, even when empty, so the notebook shows what was correct
    // when the learner answered.
    objects(entry, "history").lastOrNull()?.let { return it.optString("correctText") }
    val answer = question.optJSONObject("answer")
    return answer?.let { resultAnswerText(question, it, true) } ?: ""
}


fun notebookPronunciation(entry: JSONObject, subject: String): List<String> {
    if (subject != "english") return emptyList()
    val question = entry.optJSONObject("question") ?: return emptyList()
    val attempt = objects(entry, "history").lastOrNull() ?: return resultPronunciation(question, question, subject)
    val currentCorrectText = question.optJSONObject("answer")?.let { resultAnswerText(question, it, true) }.orEmpty()
    // The current question is used only when the last attempt's prompt and correct text still
    // match it; otherwise the attempt's own text is used.
    val sourceIsCurrent = attempt.optString("prompt") == question.optString("prompt") && attempt.optString("correctText") == currentCorrectText
    if (sourceIsCurrent) return resultPronunciation(question, question, subject)
    // Keep only words whose letters are all ASCII.
    val responseWords = attempt.optString("correctText").substringBefore(" / ")
        .split("、")
        .filter { word -> word.filter { it.isLetter() }.let { letters -> letters.isNotEmpty() && letters.all { it in 'a'..'z' || it in 'A'..'Z' } } }
    return responseWords
}

@Throws(JSONException::class)
fun projectNotebook(base: List<JSONObject>, rows: List<JSONObject>, covered: Set<String>): List<JSONObject> {
    // Round-tripping through a string copies each entry, so the put calls below never touch the
    // caller's objects; with duplicate keys the later entry wins.
    val records = base.map { JSONObject(it.toString()) }.associateBy { notebookKey(it.optJSONObject("question") ?: obj()) }.toMutableMap()
    // Rows whose IDs are in covered are skipped.
    val pendingRows = rows.filter { it.optBoolean("learning") && (it.optString("state") == "pending" || it.optString("state") == "accepted") && !covered.contains(it.optString("id")) }
    pendingRows
        .sortedWith(
            compareBy<JSONObject> { timestampOrder(JSONObject(it.optString("payload")).optString("occurredAt")) }
        ).forEach { event ->
            val payload = JSONObject(event.optString("payload"))
            val occurredAt = payload.optString("occurredAt")
            // A payload that is not valid JSON throws JSONException here, which is why the
            // function declares it.
            if (payload.optString("kind") != "practice") return@forEach
            val question = event.optJSONObject("question") ?: return@forEach
            val key = notebookKey(question)
            val correct = event.optBoolean("localCorrect")
            val existing = records[key]
            // A correct answer on a question that has no entry creates nothing; only mistakes open
            // an entry.
            if (existing == null && correct) return@forEach
            val attemptID = "event:${event.optString("id")}"
            // Replaying an event already in the retained history is a no-op.
            if (existing?.let { objects(it, "history") }?.any { it.optString("id") == attemptID } == true) return@forEach
            val notebook = existing?.optJSONObject("notebook") ?: obj()
            val previous = existing?.let { objects(it, "history") } ?: emptyList()
            val attempt = obj(
                "id" to attemptID, "at" to occurredAt, "day" to shanghaiDay(occurredAt), "correct" to correct,
                "isMakeup" to false, "kind" to "practice", "prompt" to question.optString("prompt"),
                "responseText" to notebookAnswerText(question, payload.optJSONObject("answer")),
                "correctText" to notebookAnswerText(question, question.optJSONObject("answer"), true),
                "explanation" to question.optString("explanation")
            )
            val history = (previous + attempt).sortedBy { timestampOrder(it.optString("at")) }
            val card = existing ?: obj(
                "id" to payload.optString("mistakeSourceID").ifEmpty { attemptID }, "courseID" to payload.optString("courseID"),
                "version" to payload.optInt("version"), "question" to question, "materials" to arr(objects(event, "materials")),
                "lessonID" to event.optString("lessonID"), "lessonTitle" to event.optString("lessonTitle"),
                "firstWrongAt" to occurredAt, "firstWrongDay" to shanghaiDay(occurredAt)
            )
            // For a new card lastWrongAt is empty, so its first wrong answer always passes; later,
            // only the newest wrong answer refreshes the question snapshot.
            if (!correct && timestampOrder(occurredAt) >= timestampOrder(card.optString("lastWrongAt"))) {
                card.put("id", payload.optString("mistakeSourceID").ifEmpty { attemptID })
                card.put("version", payload.optInt("version"))
                card.put("question", question)
                card.put("materials", arr(objects(event, "materials")))
                card.put("lessonID", event.optString("lessonID"))
                card.put("lessonTitle", event.optString("lessonTitle"))
                card.put("lastWrongAt", occurredAt)
                card.put("lastWrongDay", shanghaiDay(occurredAt))
            }
            val latest = history.last()
            // Once firstWrongID is stored it is kept, even after that attempt leaves the five-item
            // history.
            val originalWrong = notebook.optString("firstWrongID").ifEmpty { history.firstOrNull { !it.optBoolean("correct") }?.optString("id").orEmpty() }
            // Example: wrong, correct, correct, correct gives streak 3 and "solid"; a wrong latest
            // attempt gives 0.
            val streak = history.asReversed().takeWhile { it.optBoolean("correct") }.size.coerceAtMost(3)
            val status = when {
                // The latest attempt being the original mistake means nothing has been practised
                // since it, so the status is pending.
                latest.optString("id") == originalWrong -> "pending"
                streak >= 3 -> "solid"
                latest.optBoolean("correct") -> "working"
                else -> "stuck"
            }
            // The untrimmed history is searched, and the stored value is kept when every attempt
            // in it was correct.
            val lastWrongAt = history.lastOrNull { !it.optBoolean("correct") }?.optString("at").orEmpty().ifEmpty { notebook.optString("lastIndependentWrongAt") }
            val priorWrongCount = previous.count { !it.optBoolean("correct") }
            card.put("notebook", obj(
                "status" to status, "correctStreak" to streak, "firstWrongID" to originalWrong,
                "firstWrongAt" to card.optString("firstWrongAt"), "lastIndependentWrongAt" to lastWrongAt,
                "attemptCount" to notebook.optInt("attemptCount", previous.size) + 1,
                "wrongCount" to notebook.optInt("wrongCount", priorWrongCount) + if (correct) 0 else 1,
                "countsComplete" to notebook.optBoolean("countsComplete")
            ))
            // Only the five newest attempts are kept, which is why the display helpers cap at
            // five.
            card.put("history", arr(history.takeLast(5)))
            records[key] = card
        }

    pendingRows.filter { JSONObject(it.optString("payload")).optString("kind") == "notebook" }.sortedWith(
        compareBy<JSONObject> { timestampOrder(JSONObject(it.optString("payload")).optString("occurredAt")) }.thenBy { it.optString("id") }
    ).forEach { event ->
        val action = JSONObject(event.optString("payload")).optJSONObject("notebookAction") ?: return@forEach
        if (action.optString("action") != "remove") return@forEach
        val key = "${action.optString("knowledgePointID")}/${action.optString("skill")}"
        // An entry not in the notebook is taken from a copy of the event's own notebookEntry.
        val resource = records[key] ?: event.optJSONObject("notebookEntry")?.let { JSONObject(it.toString()) } ?: return@forEach
        val payload = JSONObject(event.optString("payload"))
        val current = resource.optJSONObject("notebookVisibility") ?: obj()
        val occurredAt = payload.optString("occurredAt")
        val eventID = event.optString("id")
        // A removal replaces the current one only if it is later, or if it has the same time and a
        // larger event ID, so event order does not change the result.
        if (timestampOrder(occurredAt) > timestampOrder(current.optString("at")) || timestampOrder(occurredAt) == timestampOrder(current.optString("at")) && eventID > current.optString("id")) {
            val throughWrongAt = action.optString("throughWrongAt")
            // removedAt is the later of throughWrongAt and occurredAt, and the new visibility
            // carries no restoreID, so a newer removal undoes an earlier restore.
            resource.put("notebookVisibility", obj("id" to eventID, "at" to occurredAt, "removedAt" to if (timestampOrder(throughWrongAt) <= timestampOrder(occurredAt)) occurredAt else throughWrongAt))
        }
        records[key] = resource
    }
    pendingRows.filter { JSONObject(it.optString("payload")).optString("kind") == "notebook" }.sortedWith(
        compareBy<JSONObject> { timestampOrder(JSONObject(it.optString("payload")).optString("occurredAt")) }.thenBy { it.optString("id") }
    ).forEach { event ->
        val action = JSONObject(event.optString("payload")).optJSONObject("notebookAction") ?: return@forEach
        if (action.optString("action") != "restore") return@forEach
        // Restores run after every removal and only mark the removal now in place, so a restore
        // aimed at a superseded removal has no effect.
        records[action.optString("knowledgePointID") + "/" + action.optString("skill")]?.optJSONObject("notebookVisibility")?.takeIf {
            it.optString("id") == action.optString("targetRemovalID")
        }?.put("restoreID", event.optString("id"))
    }
    val statusOrder = compareBy<JSONObject> { notebookStatuses.indexOf(it.optJSONObject("notebook")?.optString("status").orEmpty()).let { index -> if (index < 0) 1 else index } }
        .thenByDescending { timestampOrder(it.optString("lastWrongAt")) }
    // Ties in status fall to the most recent lastWrongAt, then to id.
    return records.values.filter { !notebookRemoved(it) }.sortedWith(statusOrder.thenBy { it.optString("id") })
}

fun notebookTimeIncludes(day: String, today: String, time: String): Boolean {
    // Any value other than "all", "today" or "week" is treated as a 30-day window.
    if (time == "all") return true
    // Days since 0000-03-01 in the proleptic Gregorian calendar.
    fun civilDay(value: String): Int {
        val year = value.take(4).toIntOrNull() ?: return 0
        val month = value.substring(5, 7).toIntOrNull() ?: return 0
        val day = value.takeLast(2).toIntOrNull() ?: return 0
        // Counting years from March puts February, and any leap day, at the end of the year.
        val adjustedYear = year - if (month <= 2) 1 else 0
        val era = adjustedYear / 400
        val yearOfEra = adjustedYear - era * 400
        val monthOfYear = month + if (month > 2) -3 else 9
        // Example: March gives monthOfYear 0 and dayOfYear day - 1; January gives (153 * 10 + 2) /
        // 5 = 306 plus day - 1.
        val dayOfYear = (153 * monthOfYear + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        // One 400-year era holds 146097 days.
        return era * 146097 + dayOfEra
    }
    // Dates are compared as strings first, so a future day or a wrongly sized value is excluded
    // before any arithmetic.
    if (day.length != 10 || today.length != 10 || day > today) return false
    val elapsed = civilDay(today) - civilDay(day)
    return when (time) {
        "today" -> elapsed == 0
        "week" -> elapsed in 0..7
        else -> elapsed in 0..30
    }
}

fun notebookMasteryPercent(solid: Int, total: Int): Int =
    if (total <= 0) 0 else Math.floor(solid * 100.0 / total + 0.5).toInt()

fun notebookCountText(entry: JSONObject): String {
    val notebook = entry.optJSONObject("notebook")
    if (notebook?.optString("status") == "pending") return "还没练过"
    return if (notebook?.optBoolean("countsComplete") == true) {
        "错 ${notebook.optInt("wrongCount")} 次"
    } else {
        "已有 ${objects(entry, "history").takeLast(5).size} 次记录"
    }
}

fun notebookAttemptLabel(entry: JSONObject, index: Int): String {
    val notebook = entry.optJSONObject("notebook")
    val retainedCount = objects(entry, "history").takeLast(5).size
    if (notebook?.optBoolean("countsComplete") != true) return "记录 ${index + 1}"
    // index counts within the five retained attempts; with 12 attempts and 5 kept, index 0 is
    // attempt 8, and the result is never below 1.
    val ordinal = (notebook.optInt("attemptCount", retainedCount) - retainedCount + index + 1).coerceAtLeast(1)
    return "第 $ordinal 次"
}

fun notebookResponseText(attempt: JSONObject): String {
    // A missing or non-string value means not recorded, while an empty string means the learner
    // gave no answer.
    if (attempt.opt("responseText") !is String) return "当时答案未记录"
    return attempt.optString("responseText").ifEmpty { "未作答" }
}

fun notebookRelativeDay(day: String, today: String): String {
    // Days since 0000-03-01 for a valid yyyy-MM-dd date, otherwise null.
    fun ordinal(value: String): Int? {
        if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(value)) return null
        val year = value.take(4).toInt(); val month = value.substring(5, 7).toInt(); val date = value.takeLast(2).toInt()
        // Calendar checks reject values such as month 13 or February 30, and the raw day string is
        // then shown.
        if (year < 1 || month !in 1..12) return null
        val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val length = when (month) { 2 -> if (leap) 29 else 28; 4, 6, 9, 11 -> 30; else -> 31 }
        if (date !in 1..length) return null
        val civilYear = year - if (month <= 2) 1 else 0
        val era = civilYear / 400; val yearOfEra = civilYear - era * 400
        val monthOfYear = month + if (month > 2) -3 else 9
        val dayOfYear = (153 * monthOfYear + 2) / 5 + date - 1
        return era * 146097 + yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
    }
    val todayOrdinal = ordinal(today) ?: return day
    val targetOrdinal = ordinal(day) ?: return day
    return when (val difference = todayOrdinal - targetOrdinal) {
        0 -> "今天"
        1 -> "昨天"
        else -> if (difference > 1) "$difference 天前" else day
    }
}
