/*
 * Indexes a course's practice questions by question ID and builds a practice pack from a learner's
 * recorded progress. Construction assigns each question to the first lesson that lists it and
 * wraps each metadata entry in a Candidate. pack merges three progress sources into one Progress
 * per knowledge/skill key, in this order: stored entries, legacy records, then learning rows
 * sorted by time. It then keeps the candidates that are in scope and orders them with wrong
 * answers first. Views of older course versions are resolved by building a nested index from
 * previousContent, which is cached per version for the life of this instance.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LocalPracticeIndex(
    val course: JSONObject,
    private val previousContent: (Int) -> JSONObject? = { null },
) {
    // If the metadata repeats an ID, associate keeps the last entry, so a later duplicate replaces
    // an earlier one.
    internal val byID: Map<String, Candidate>
    private val candidates: List<Candidate>
    private val previousIndices = mutableMapOf<Int, LocalPracticeIndex>()

    init {
        val lessons = objects(course, "lessons")
        // The first lesson that lists a question owns it.
        val lessonIDs = mutableMapOf<String, String>()
        lessons.forEach { lesson ->
            practiceQuestions(lesson).forEach { question ->
                val id = question.optString("id")
                if (lessonIDs[id] == null) lessonIDs[id] = lesson.optString("id")
            }
        }
        // Precomputed localIndex practiceMetadata is used when present. Otherwise vocabulary items
        // come first and lesson questions follow. The lesson falls back to the entry's own
        // lessonID when no lesson lists the question.
        val metadata = course.optJSONObject("localIndex")?.let { objects(it, "practiceMetadata") } ?: (
            (if (course.optString("mode") == "vocabulary") {
                vocabularyPractice(course, objects(course, "studyItems"))
            } else {
                emptyList()
            }) + lessons.flatMap(::practiceQuestions)
        )
        byID = metadata.associate { it.optString("id") to Candidate(it, lessonIDs[it.optString("id")] ?: it.optString("lessonID")) }
        candidates = byID.values.toList()
    }

    // Unknown IDs are dropped silently and the input order is kept.
    fun questions(ids: List<String>) = ids.mapNotNull { byID[it]?.question }
    fun fixedQuestions(ids: List<String>): List<JSONObject>? {
        // For example, ["a","a"] has a distinct size of 1, not 2, so the result is null. Empty
        // input and unknown IDs also return null.
        if (ids.isEmpty() || ids.distinct().size != ids.size || ids.any { it !in byID }) return null
        // The copy means later changes to the caller's list can't alter the view. getValue can't
        // miss because every ID was checked above.
        val stableIDs = ids.toList()
        return object : AbstractList<JSONObject>() {
            override val size: Int get() = stableIDs.size
            override fun get(index: Int) = byID.getValue(stableIDs[index]).question
        }
    }

    fun pack(
        entries: List<JSONObject>,
        legacy: List<JSONObject>,
        rows: List<JSONObject>,
        covered: Set<String>,
        childID: String,
        generation: Int,
        scope: String = "recommended",
        day: String = "",
        lessonID: String = "",
        knowledgeIDs: Set<String>? = null,
    ): JSONObject {
        // progress is keyed "knowledge/skill". answered holds the newest attempt time per question
        // ID, as a Double in timestamp millis.
        val progress = mutableMapOf<String, Progress>()
        val answered = mutableMapOf<String, Double>()
        fun key(knowledge: String, skill: String) = "$knowledge/$skill"
        fun attempt(
            questionID: String,
            question: JSONObject,
            at: String,
            correct: Boolean,
        ) {
            // An attempt whose timestamp yields no day is ignored entirely, including for
            // answered.
            val day = shanghaiDay(at) ?: return
            val item = progress.getOrPut(key(question.optString("knowledgePointID"), question.optString("skill"))) { Progress() }
            item.days += day
            // Only the latest attempt decides the stored result.
            if (practiceTimestampMillis(at) >= practiceTimestampMillis(item.at)) {
                item.at = at; item.correct = correct
            }
            answered[questionID] = maxOf(answered[questionID] ?: 0.0, practiceTimestampMillis(at).toDouble())
        }
        // A "knowledge" entry replaces the whole Progress for its key. A "variant" entry stores
        // its numeric at, or 0.0 when at is missing.
        entries.forEach {
            when (it.optString("kind")) {
                "knowledge" -> progress[key(it.optString("knowledgePointID"), it.optString("skill"))] = Progress(
                    it.optString("dueAt"),
                    it.optString("lastPracticedAt"),
                    it.opt("lastCorrect") as? Boolean,
                    strings(it, "days").toMutableSet(),
                )
                "variant" -> answered[it.optString("questionID")] = (it.opt("at") as? Number)?.toDouble() ?: 0.0
            }
        }
        // Legacy records run after entries, so they overwrite any entry with the same key. Their
        // days come from seenAt and lastPracticedAt.
        legacy.forEach {
            val item = Progress(
                it.optString("dueAt"),
                it.optString("lastPracticedAt"),
                it.opt("lastCorrect") as? Boolean,
                listOf("seenAt", "lastPracticedAt").mapNotNull { field -> shanghaiDay(it.optString(field)) }.toMutableSet(),
            )
            progress[key(it.optString("knowledgePointID"), it.optString("skill"))] = item
        }
        // Only learning rows that are pending or accepted and not in covered are kept. A payload
        // that fails to parse drops its row.
        rows.asSequence()
            .filter {
                it.optBoolean("learning") &&
                    it.optString("state") in listOf("pending", "accepted") &&
                    it.optString("id") !in covered
            }
            .mapNotNull { row ->
                runCatching { row to JSONObject(row.optString("payload")) }.getOrNull()
            }
            .filter {
                it.second.optString("childID") == childID &&
                    it.second.optString("courseID") == course.optString("id") &&
                    it.second.optInt("learningGeneration") == generation
            }
            .sortedWith(compareBy<Pair<JSONObject, JSONObject>> { practiceTimestampMillis(it.second.optString("occurredAt")) }.thenBy { it.first.optString("id") })
            .forEach { (row, payload) ->
                val occurredAt = payload.optString("occurredAt")
                val occurredDay = shanghaiDay(occurredAt) ?: return@forEach
                when (payload.optString("kind")) {
                    "view" -> {
                        val version = payload.optInt("version", course.optInt("version"))
                        // Views of older course versions are resolved against that version's content.
                        val item = when {
                            // A view of the current version resolves against this index, so no
                            // nested index is built.
                            version == course.optInt("version") -> this
                            else -> previousIndices[version] ?: previousContent(version)?.let { previous ->
                                if (previous.optString("id") != course.optString("id") || previous.optInt("version") != version) return@forEach
                                LocalPracticeIndex(previous).also { previousIndices[version] = it }
                            } ?: return@forEach
                        }
                        val studyItems = (
                            item.course.optJSONObject("localIndex")?.let { objects(it, "studyMetadata") }
                                ?: objects(item.course, "studyItems")
                        )
                        // A study item's knowledge is its knowledgePointIDs array when present,
                        // otherwise its own ID. An unknown study item skips the row.
                        val knowledge = studyItems.firstOrNull { it.optString("id") == payload.optString("studyItemID") }
                            ?.let { study -> if (study.optJSONArray("knowledgePointIDs") != null) strings(study, "knowledgePointIDs") else listOf(study.optString("id")) }
                            ?: return@forEach
                        // A view adds only a day to each matching key. It uses the older version's
                        // candidates and never sets due or correct.
                        item.candidates.filter { it.knowledge in knowledge }.forEach {
                            progress.getOrPut(it.key) { Progress() }.days += occurredDay
                        }
                    }
                    "practice" -> {
                        // A question stored on the row takes precedence. Otherwise only questions
                        // from the current course version can be resolved.
                        val question = row.optJSONObject("question") ?: run {
                            if (payload.optInt("version") != course.optInt("version")) return@forEach
                            byID[payload.optString("questionID")]?.question ?: return@forEach
                        }
                        // A row without a Boolean localCorrect is skipped, so it records neither a
                        // day nor an answer.
                        val correct = (row.opt("localCorrect") as? Boolean) ?: return@forEach
                        attempt(payload.optString("questionID"), question, occurredAt, correct)
                    }
                }
            }

        // A candidate with no progress is dropped unless the scope is "lesson" and it belongs to
        // lessonID. The Triple holds its days, its lesson and whether it is in scope.
        val selected = candidates.mapNotNull { candidate ->
            val state = progress[candidate.key]
            when {
                (state == null && !(scope == "lesson" && candidate.lesson == lessonID)) ||
                    (knowledgeIDs != null && candidate.knowledge !in knowledgeIDs) -> null
                else -> {
                    val days = state?.days ?: emptySet()
                    candidate to Triple(days, candidate.lesson,
                        when (scope) { "day" -> day in days; "lesson" -> candidate.lesson == lessonID; else -> true })
                }
            }
        }
        // Days come from every selected candidate, not just the in-scope ones, and are listed in
        // descending string order.
        val availableDays = selected.flatMap { it.second.first }.distinct().sorted().reversed()
        val selectedLessons = selected.mapNotNull { (it.second.second.takeIf(String::isNotEmpty)) }.toMutableSet()
        // The order is: last answer wrong first, then earliest due (empty sorts first), then least
        // recently answered, then ID.
        val scoped = selected.filter { it.second.third }.map { it.first }
            .sortedWith(compareBy<Candidate> { if (progress[it.key]?.correct == false) 0 else 1 }
                .thenBy { progress[it.key]?.due ?: "" }
                .thenBy { answered[it.id] ?: 0.0 }
                .thenBy { it.id })
            .let { sorted ->
                val seen = mutableSetOf<String>()
                // Only the top-ranked candidate for each knowledge/skill key survives.
                val unique = sorted.filter { seen.add(it.key) }
                if (scope != "recommended") unique else {
                    // One question per skill first, then the rest, capped at 20.
                    val skills = mutableSetOf<String>()
                    // For example, skills [listen, listen, speak] give samples listen and speak,
                    // followed by the second listen; the result is then cut to 20.
                    val samples = unique.filter { skills.add(it.skill) }
                    val sampleIDs = samples.map(Candidate::id).toSet()
                    (samples + unique.filterNot { item -> item.id in sampleIDs }).take(20)
                }
            }.run { filter { it.skill != "spelling" } + filter { it.skill == "spelling" } }
        // Spelling questions have already been moved to the end. questionIDs lists all of them,
        // but questions carries only the first 32, which matters for scopes other than the
        // 20-capped recommended scope.
        return obj("courseID" to course.optString("id"), "version" to course.optInt("version"),
            "questionIDs" to arr(scoped.map(Candidate::id)), "questions" to arr(scoped.take(32).map(Candidate::question)),
            "materials" to course.optJSONArray("materials"), "availableDays" to arr(availableDays),
            "lessons" to arr(objects(course, "lessons").filter { it.optString("id") in selectedLessons }
                .map { obj("id" to it.optString("id"), "title" to it.optString("title")) }))
    }

    // The properties re-read the question on every access, and key uses the same "knowledge/skill"
    // format as pack's progress map.
    internal data class Candidate(val question: JSONObject, val lesson: String) {
        val id get() = question.optString("id")
        val knowledge get() = question.optString("knowledgePointID")
        val skill get() = question.optString("skill")
        val key get() = "$knowledge/$skill"
    }

    // correct stays null when no result is known. The LinkedHashSet keeps days in insertion order.
    internal data class Progress(
        var due: String = "",
        var at: String = "",
        var correct: Boolean? = null,
        val days: MutableSet<String> = LinkedHashSet(),
    )
}
