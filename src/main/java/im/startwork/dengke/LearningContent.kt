/*
 * Immutable record of one learning item: its study item, lessons, progress flags, level and
 * skills.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class LearningContent(
    val id: String,
    val title: String,
    val detail: String,
    val studyItemID: String,
    val lessonIDs: Set<String>,
    val learned: Boolean,
    val practiced: Boolean,
    val level: String,
    val skills: List<ContentSkill>
)

/*
 * Chooses the lesson a learner should see, selects its study items, turns vocabulary items into
 * meaning and spelling questions, screens practice questions, and derives word mastery and lesson
 * headings, all over course and state JSON. contentLesson tries four sources in order: an explicit
 * selection, a challenge activity, saved progress for the same day, and finally the first
 * uncompleted lesson in curriculum order. dailyStudyItems and vocabularyPractice then work on the
 * chosen lesson's items, while learningWords and visibleLearningWords feed word lists.
 */
fun contentLesson(
    course: JSONObject,
    state: JSONObject,
    tasks: List<JSONObject>,
    day: String,
    focus: HomeCourseSummary,
    selectedID: String = ""
): JSONObject? {
    val lessons = course.objects("lessons")
    val lessonByID = lessons.associateBy { it.optString("id") }
    if (selectedID.isNotEmpty()) {
        // An ID that is not a lesson resolves to the lesson that lists it as a previous lesson. If
        // none does, the result is null with no further fallback.
        return lessonByID[selectedID] ?: lessons.firstOrNull { it.strings("previousLessonIDs").contains(selectedID) }
    }
    focus.activities.firstOrNull { it.kind == "challenge" }?.let { activity ->
        val lessonID = activity.lessonID.ifEmpty {
            tasks.firstOrNull { it.optString("id") == activity.taskID }?.optString("lessonID").orEmpty()
        }
        lessonByID[lessonID]?.let { return it }
        // Returns here even when no successor exists, so the result can be null. Without a task
        // ID, the later fallbacks still apply.
        if (lessonID.isNotEmpty() && activity.taskID.isNotEmpty()) {
            // Unknown challenge lesson: continue with the lesson that follows it.
            return lessons.firstOrNull { it.strings("previousLessonIDs").contains(lessonID) }
        }
    }
    val units = course.objects("units")
    val curriculumOrder = units
        .flatMap { it.strings("lessonIDs") }
        .ifEmpty { lessons.map { it.optString("id") } }
    // Only this course's tasks that are not reset, have no parent assignment and are not review,
    // speedrun or vocabulary kinds count toward completion.
    val scopedTasks = tasks.filter {
        it.optString("courseID") == course.optString("id") &&
            it.optBoolean("isReset").not() && it.optJSONObject("parentAssignment") == null &&
            it.optString("kind") !in listOf("review", "speedrun", "vocabulary")
    }
    // A task completes its lesson only if its phase is complete or makeup and every challenge
    // group it lists has a complete or makeup task in the same plan. An empty group list passes.
    val completedLessons = scopedTasks
        .filter { it.optString("phase") in listOf("complete", "makeup") &&
            it.strings("challengeGroupIDs").all { groupID ->
            scopedTasks.any { item ->
                item.optString("challengePlanID") == it.optString("challengePlanID") &&
                    item.optString("challengeGroupID") == groupID &&
                    item.optString("phase") in listOf("complete", "makeup") }
            } }.map { it.optString("lessonID") }
        .toMutableSet().apply {
            addAll(state.strings("trialPrerequisiteLessonIDs"))
            // One pass only: a lesson counts when all its previous lessons are already in the set.
            // A lesson whose predecessors are added by this same pass is not included.
            val introduced = lessons.filter { lesson ->
                val previous = lesson.strings("previousLessonIDs")
                previous.isNotEmpty() && previous.all { contains(it) }
            }.map { it.optString("id") }
            addAll(introduced)
        }
    val settings = state.optJSONObject("learningSettings") ?: obj()
    // Saved progress is ignored unless it was recorded for the requested day.
    val progress = settings.optJSONObject("lessonProgress")?.takeIf { it.optString("day") == day }
    progress?.optString("currentLessonID")?.let(lessonByID::get)?.let { return it }
    val start = settings.optString("startLessonID")
    // An empty or unknown start gives index -1, which is coerced to 0. For order [a,b,c], start
    // "b" leaves [b,c], while start "x" leaves [a,b,c].
    val remaining = curriculumOrder.drop(curriculumOrder.indexOf(start).coerceAtLeast(0))
    // When every remaining lesson is complete, the last one is returned. An empty order yields
    // null.
    return lessonByID[remaining.firstOrNull { it !in completedLessons } ?: remaining.lastOrNull()]
}

fun dailyStudyItems(course: JSONObject, state: JSONObject, lesson: JSONObject?, activity: String): List<JSONObject> {
    val items = course.objects("studyItems")
    if (course.optString("mode") != "vocabulary") {
        return items.filter { it.strings("lessonIDs").contains(lesson?.optString("id")) }
    }
    val status = state.optJSONObject("vocabularyStatus")
        ?: return items
    // If an activities map exists, only the entry for this activity is used. A missing entry
    // becomes an empty object and ends in returning all items.
    val current = status.optJSONObject("activities")?.let { it.optJSONObject(activity) ?: obj() } ?: status
    val identifiers = when {
        // studyItemIDs take precedence over previewItemIDs.
        current.optJSONArray("studyItemIDs") != null -> current.strings("studyItemIDs")
        current.optJSONArray("previewItemIDs") != null -> current.strings("previewItemIDs")
        else -> return items
    }
    val byID = items.associateBy { it.optString("id") }
    // Order follows the ID list, repeated IDs appear once, and IDs without a study item are
    // skipped.
    return identifiers.distinct().mapNotNull(byID::get)
}

/**
 * Splits on Chinese and ASCII separators and brackets, keeping only CJK ideographs in each piece.
 * For example, "苹果；水果" gives {苹果, 水果}.
 */
private fun vocabularySenses(content: String): Set<String> =
    content.split(Regex("[；;，,、/（）()]"))
        .map { it.filter { character -> character.code in 0x3400..0x9FFF || character.code in 0xF900..0xFAFF } }
        .filter(String::isNotEmpty).toSet()

/**
 * All meaning questions come before all spelling questions in the result.
 */
fun vocabularyPractice(course: JSONObject, items: List<JSONObject>): List<JSONObject> {
    val allMeanings = course.objects("studyItems").map { it.optString("content") }.distinct()
    val meaning = mutableListOf<JSONObject>()
    val spelling = mutableListOf<JSONObject>()
    items.forEach { item ->
        val correctMeaning = item.optString("content")
        val associatedSenses = vocabularySenses(correctMeaning).toMutableSet()
        val options = mutableListOf(correctMeaning)
        // Collect up to three distractors whose senses don't overlap the ones already chosen.
        allMeanings.firstOrNull { candidate ->
            candidate != correctMeaning &&
                vocabularySenses(candidate).none(associatedSenses::contains) &&
                options.add(candidate).also { associatedSenses.addAll(vocabularySenses(candidate)) } &&
                options.size == 4
        }
        val base = obj("knowledgePointID" to item.optString("id"), "materialIDs" to arr(emptyList<String>()),
            "explanation" to "${item.optString("title")}：$correctMeaning")
        // Items with no usable distractor get only a spelling question.
        if (options.size > 1) {
            val rendered = options.mapIndexed { index, content ->
                obj("id" to "o$index", "text" to content)
            }
            // Summing the ID's bytes modulo the option count gives a stable rotation per item. For
            // 4 options and offset 1, the order becomes o1,o2,o3,o0, so the answer o0 moves last.
            val offset = item.optString("id").encodeToByteArray().fold(0) { total, value ->
                (total + (value.toInt() and 0xFF)) % rendered.size
            }
            // Each question starts from its own parse of base, so the puts on one question do not
            // change the other.
            JSONObject(base.toString())
                .put("id", "meaning-${item.optString("id")}").put("type", "singleChoice").put("skill", "meaning")
                .put("prompt", item.optString("title")).put("spokenText", item.optString("title"))
                .put("options", arr(rendered.drop(offset) + rendered.take(offset)))
                .put("answer", obj("optionIDs" to arr(listOf("o0")), "acceptedTexts" to arr(emptyList<String>())))
                .also(meaning::add)
        }
        val spell = JSONObject(base.toString())
        spell.put("id", "spelling-${item.optString("id")}").put("type", "text").put("skill", "spelling")
            .put("prompt", "用英文写出：$correctMeaning").put("options", arr(emptyList<String>()))
            .put("answer", obj("optionIDs" to arr(emptyList<String>()),
                "acceptedTexts" to arr(listOf(item.optString("title")))))
            .put("answerInput", course.optJSONObject("answerInput") ?: obj("profile" to "englishWord", "preferredMode" to "automatic"))
        spelling.add(spell)
    }
    return meaning + spelling
}

fun practiceQuestions(lesson: JSONObject?): List<JSONObject> {
    // A practiceQuestions array wins over questions. A null lesson yields an empty list.
    if (lesson?.optJSONArray("practiceQuestions") != null) return lesson.objects("practiceQuestions")
    return lesson?.objects("questions") ?: emptyList()
}

fun supportedPractice(q: JSONObject, materials: List<JSONObject>): Boolean {
    // A question is rejected if its interaction or math configuration is unusable, its type is
    // unsupported, any referenced material is missing or unsupported, or it references more than
    // one video.
    if (q.has("interaction") &&
        LearningStructuredResponse.from(q) == null) return false
    if (q.has("math") && !LearningMath.validPublicConfiguration(q)) return false
    return q.optString("type") in listOf("singleChoice", "multipleChoice", "text", "wordOrder") &&
        questionMaterialIDs(q).all { id ->
            materials.any { it.optString("id") == id && supportedMaterial(it) }
        } && materials.count { q.strings("materialIDs").contains(it.optString("id")) && it.optString("kind") == "video" } <= 1
}

internal fun learningWords(course: JSONObject, evidence: List<JSONObject>): List<LearningWord> {
    val contents = learningSituation(course, evidence).contents.groupBy { it.studyItemID }
    return course.objects("studyItems").map { item ->
        val matches = contents[item.optString("id")].orEmpty()
        // Precedence: any "需加强" wins, then all "已掌握", then any learned gives "一般". Items without
        // matches are "新学".
        val level = when {
            matches.any { it.level == "需加强" } -> "需加强"; matches.isNotEmpty() && matches.all { it.level == "已掌握" } -> "已掌握"
            matches.any { it.learned } -> "一般"; else -> "新学"
        }
        LearningWord(item, matches.any { it.learned }, level, matches.any { it.practiced })
    }
}

internal fun visibleLearningWords(words: List<LearningWord>, query: String, filter: String, alphabetical: Boolean): List<LearningWord> {
    // The query is trimmed and matched case-insensitively against title or content. A blank query
    // matches every word.
    val filtered = words.filter {
        (query.trim().isEmpty() || it.item.optString("title").lowercase().contains(query.trim().lowercase()) ||
            it.item.optString("content").lowercase().contains(query.trim().lowercase())) &&
            learningFilterIncludes(filter, it.practiced, it.level)
    }
    // A leading "the " is ignored when sorting.
    return if (alphabetical) filtered.sortedBy { it.item.optString("title").lowercase().removePrefix("the ") }
    else filtered
}

fun lessonHeading(course: JSONObject, lesson: JSONObject): String {
    val identifier = lesson.optString("id")
    // Lessons outside every unit show their own title.
    val unit = course.objects("units").firstOrNull { it.strings("lessonIDs").contains(identifier) } ?: return lesson.optString("title")
    // Uses the unit title before " · " plus the 1-based position. Unit "Unit 3 · Food" with the
    // lesson second gives "Unit 3 · 第 2 课".
    return "${unit.optString("title").substringBefore(" · ")} · 第 ${unit.strings("lessonIDs").indexOf(identifier) + 1} 课"
}
