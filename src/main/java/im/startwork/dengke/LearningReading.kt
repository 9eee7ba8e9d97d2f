/*
 * Selects the passage and audio materials a question refers to and builds the reading surface for
 * the current screen. readingMaterials filters the referenced materials. readingMaterialKey turns
 * that set into a string, which is used to group questions that share materials and forms part of
 * a surface identity. readingSurface chooses the source, question and materials by screen, and
 * returns null when no reading material applies. readingEvidence and readingTextRuns then split
 * passage text into highlighted and plain runs for quotes found in it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun readingMaterials(q: JSONObject, materials: List<JSONObject>): List<JSONObject> {
    // Duplicate IDs collapse in the set. Materials keep their list order, and one is kept only if
    // its id is listed and its kind is passage or audio.
    val ids = strings(q, "materialIDs").toSet()
    return materials.filter { ids.contains(it.optString("id")) && listOf("passage", "audio").contains(it.optString("kind")) }
}

internal fun questionReadingPanels(surface: ReadingSurface, practice: Boolean): List<JSONObject> {
    val panels = readingMaterials(surface.question, surface.materials)
    // Outside practice, audio hides passages: one passage plus one audio shows only the audio,
    // while practice shows both.
    return if (practice || panels.isEmpty() || panels.none { it.optString("kind") == "audio" }) {
        panels
    } else {
        panels.filter { it.optString("kind") == "audio" }
    }
}

/**
 * Sorting by id makes the key independent of material order. Joining full JSON means any content
 * change alters the key. It is empty when no reading material matches.
 */
internal fun readingMaterialKey(q: JSONObject, materials: List<JSONObject>): String =
    readingMaterials(q, materials)
        .sortedBy { it.optString("id") }
        .joinToString("|") { it.toString() }

internal fun readingGroup(q: JSONObject, questions: List<JSONObject>, materials: List<JSONObject>): List<JSONObject> {
    val key = readingMaterialKey(q, materials)
    // A question without reading materials belongs to no group.
    if (key.isEmpty()) return emptyList()
    // The fallback returns q alone when no listed question shares its key, such as when q is
    // absent from questions.
    return questions.filter { readingMaterialKey(it, materials) == key }.ifEmpty { listOf(q) }
}

internal fun readingTaskQuestions(task: JSONObject): List<JSONObject> {
    val questions = objects(task, "questions").associateBy { it.optString("id") }
    // Published first results win, and plain results count only when that array is empty.
    val results = objects(task, "publishedFirstResults").ifEmpty { objects(task, "results") }
    val wrong = results.filter { !it.optBoolean("firstCorrect") }.map { it.optString("questionID") }.toSet()
    // In the makeup phase, only questions whose first attempt was wrong remain. Order follows
    // questionIDs, and IDs with no question object are dropped.
    return strings(task, "questionIDs")
        .filter { task.optString("phase") != "makeup" || wrong.contains(it) }
        .mapNotNull { questions[it] }
}

internal fun readingSurface(m: LearningController): ReadingSurface? {
    if (m.questionVideo.watching) return null
    val source: JSONObject
    val question: JSONObject
    val materials: List<JSONObject>
    when (m.screen) {
        "task" -> {
            // The task screen needs no pending or conflict state, plus either a first or makeup
            // phase or existing review feedback.
            if (
                m.pending ||
                m.conflict ||
                !(m.task.optString("phase") in listOf("first", "makeup") || m.reviewFeedback != null)
            ) return null
            source = m.task
            question = m.currentQuestion() ?: return null
            materials = objects(source, "materials")
        }
        "practice" -> {
            source = m.practiceReadingSource()
            question = m.freeQuestion() ?: return null
            materials = m.currentPracticeMaterials()
        }
        "resultOriginal", "notebookOriginal", "parent", "learningDataHistory" -> {
            source = when (m.screen) {
                "parent", "learningDataHistory" -> m.parentResultOriginal() ?: return null
                else -> if (m.screen == "notebookOriginal") m.notebookOriginal else m.resultOriginal
            }
            question = source.optJSONObject("question") ?: return null
            materials = objects(source, "materials")
        }
        else -> return null
    }
    if (readingMaterials(question, materials).isEmpty()) return null
    // Any change in account, child, screen, course (falling back to the current course id), source
    // version, generation, phase or materials yields a new identity.
    val identity = listOf(
        m.baseURL,
        m.profile.optString("familyID"),
        m.childID,
        m.screen,
        source.optString("courseID").ifEmpty { m.course.optString("id") },
        source.optString("id"),
        source.optInt("version").toString(),
        source.optInt("learningGeneration").toString(),
        source.optString("phase"),
        readingMaterialKey(question, materials),
    ).joinToString("|")
    // The last flag is true only for the four result-viewing screens.
    return ReadingSurface(question, materials, identity, m.screen in listOf("notebookOriginal", "resultOriginal", "parent", "learningDataHistory"))
}

/**
 * A missing narration object still allows narration; only practice "off" blocks it.
 */
internal fun allowsReadingNarration(material: JSONObject) =
    material.optString("kind") == "passage" &&
        material.optJSONObject("narration")?.optString("practice") != "off" &&
        material.optString("text").isNotBlank()

internal fun readingEvidence(q: JSONObject, materials: List<JSONObject>, details: JSONObject): List<JSONObject> =
    objects(details, "evidence").filter { evidence ->
        evidence.optString("quote").isNotEmpty() &&
            evidence.optString("translation").isNotEmpty() &&
            readingMaterials(q, materials).any { it.optString("id") == evidence.optString("materialID") && it.optString("text").contains(evidence.optString("quote")) }
    }

internal fun readingVisibleDetails(m: LearningController): JSONObject? =
    when {
        // Order matters here. Practice with feedback wins first, then any available parent result
        // original regardless of screen.
        m.screen == "practice" && m.practiceFeedback.isNotEmpty() -> m.freeQuestion()
        m.parentResultOriginal() != null -> m.parentResultOriginal()?.optJSONObject("result")
        m.screen == "resultOriginal" -> m.resultOriginal.optJSONObject("result")
        m.screen == "notebookOriginal" -> m.notebookOriginal.optJSONObject("question")
        else -> null
    }

internal fun readingTextRuns(text: String, quotes: List<String>): List<ReadingTextRun> {
    // Only the first occurrence of each quote counts. Touching or overlapping ranges merge. For
    // text "abcdef" with quotes "bc", "cd" and "ef", the ranges (1,3), (2,4) and (4,6) become
    // (1,6), giving "a" plain and "bcdef" highlighted.
    val ranges = quotes
        .filter { it.isNotEmpty() }
        .mapNotNull { quote ->
            val start = text.indexOf(quote)
            if (start < 0) null else start to start + quote.length
        }
        .sortedBy { it.first }
        .fold(mutableListOf<Pair<Int, Int>>()) { merged, range ->
            val previous = merged.lastOrNull()
            if (previous == null || range.first > previous.second) {
                merged.add(range)
            } else {
                merged[merged.lastIndex] = previous.first to maxOf(previous.second, range.second)
            }
            merged
        }
    val result = mutableListOf<ReadingTextRun>()
    var cursor = 0
    ranges.forEach { range ->
        if (range.first > cursor) {
            result += ReadingTextRun(text.substring(cursor, range.first), false)
        }
        result += ReadingTextRun(text.substring(range.first, range.second), true)
        cursor = range.second
    }
    // Trailing text stays plain. Empty text yields an empty list.
    if (cursor < text.length) {
        result += ReadingTextRun(text.substring(cursor), false)
    }
    return result
}
