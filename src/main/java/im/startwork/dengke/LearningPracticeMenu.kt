/*
 * Orders practice questions so that ones sharing passage or audio materials sit together. It also
 * builds the practice menu's groups and composes short Chinese labels for a lesson's learning
 * focus and heading. Each function reads only the JSON it is given, keeps no state and can be
 * called in any order.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Questions that share the same passage/audio materials are kept together, in first-seen order.
fun groupPracticeQuestions(
    questions: List<JSONObject>,
    materials: List<JSONObject>,
): List<JSONObject> {
    // Only materials of kind passage or audio count, so ids of any other material are ignored when
    // deciding which questions belong together.
    val passages = materials.filter { it.optString("kind") in listOf("passage", "audio") }
        .map { it.optString("id") }.toSet()
    val groups = mutableListOf<MutableList<JSONObject>>()
    val indexed = mutableMapOf<Set<String>, MutableList<JSONObject>>()
    questions.forEach { question ->
        val ids = question.strings("materialIDs").filter { it in passages }.toSet()
        // A question without such materials stays alone at its own position. Questions keyed by
        // the same id set join the group made at the first sighting, so q1{A}, q2{}, q3{A} comes
        // out as q1, q3, q2.
        if (ids.isEmpty()) groups += mutableListOf(question)
        else indexed.getOrPut(ids) { mutableListOf<JSONObject>().also { groups += it } } += question
    }
    return groups.flatten()
}

fun practiceMenuGroups(
    lesson: JSONObject?,
    questions: List<JSONObject>,
    materials: List<JSONObject>,
): List<PracticeMenuGroup> {
    // Configured groups win outright, and the grouping by passage below runs only when the lesson
    // lists none.
    val configured = lesson?.objects("practiceGroups").orEmpty()
    if (configured.isNotEmpty())
        return configured.map {
            PracticeMenuGroup(it.optString("id"), it.optString("title"), it.strings("questionIDs"))
        }
    // Only passages are used here, unlike the grouping above, so a question tied only to audio or
    // to nothing gets no menu group.
    val passages = materials.filter { it.optString("kind") == "passage" }
    val grouped = LinkedHashMap<List<String>, MutableList<JSONObject>>()
    questions.forEach { question ->
        val ids = passages.filter { it.optString("id") in question.strings("materialIDs") }
            .map { it.optString("id") }
            .sorted()
        // Sorted ids make the key independent of materialIDs order, and the LinkedHashMap keeps
        // groups in first-seen order.
        if (ids.isNotEmpty()) grouped.getOrPut(ids) { mutableListOf() }.add(question)
    }
    return grouped.map { (materialIDs, group) ->
        val title = passages.filter { it.optString("id") in materialIDs }
            .joinToString("、") { it.optString("title") }
        // The group borrows its first question's id, and its title joins passage titles in the
        // order of the materials list.
        PracticeMenuGroup(group.first().optString("id"), "阅读 · $title", group.map { it.optString("id") }, true)
    }
}

fun practiceLearningFocus(lesson: JSONObject?): String {
    // The set collapses skills repeated across both question lists, and the labels below come out
    // in a fixed order, or as an empty string if none match.
    val skills = ((lesson?.objects("questions").orEmpty() + practiceQuestions(lesson))
        .map { it.optString("skill") }).toSet()
    return listOf(
        "阅读理解".takeIf { "reading" in skills },
        "听力理解".takeIf { "listening" in skills },
        "词汇".takeIf { "meaning" in skills || "spelling" in skills },
    ).filterNotNull().joinToString(" · ")
}

fun practiceLessonHeading(
    course: JSONObject,
    lesson: JSONObject,
    supplemental: Boolean = false,
): String {
    if (supplemental) {
        // This is a 1-based position in the course's whole lesson list. If the lesson is not
        // found, the result is -1 + 1 = 0.
        val lessonNumber = course.objects("lessons").indexOfFirst {
            it.optString("id") == lesson.optString("id")
        } + 1
        val detail = directoryLessonDetail("拓展学习", lessonNumber, lesson.optString("title"))
        return "拓展学习 · 第 $lessonNumber 课 · $detail"
    }
    // A lesson listed in no unit falls back to its bare title.
    val unit = course.objects("units").firstOrNull { lesson.optString("id") in it.strings("lessonIDs") }
        ?: return lesson.optString("title")
    val lessonNumber = unit.strings("lessonIDs").indexOf(lesson.optString("id")) + 1
    val detail = directoryLessonDetail(unit.optString("title"), lessonNumber, lesson.optString("title"))
    // Blank parts are dropped and identical parts merged, so a detail equal to the heading appears
    // only once.
    return listOf(lessonHeading(course, lesson), detail)
        .filter(String::isNotBlank).distinct().joinToString(" · ")
}
