/*
 * Builds the display data for a draft course from its JSON: an outline that groups lessons under
 * units, a summary of each lesson's content counts, its position in the outline, and the skills
 * its questions cover. The lesson number is taken from the same outline, so both always agree on
 * lesson order.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun draftOutlineSections(course: JSONObject): List<DraftOutlineSection> {
    val lessons = course.objects("lessons")
    // A lesson is listed only under the first unit that references it.
    val consumed = mutableSetOf<String>()
    // Unit indexes come from the original unit list, so skipped units still take a number. For
    // units A(l1,l2), B(l2), C(l3): B is left out and C gets heading number 3.
    val sections = course.objects("units").mapIndexedNotNull { unitIndex, unit ->
        val unitLessons = unit.strings("lessonIDs")
            .mapNotNull { lessonID -> lessons.firstOrNull { it.optString("id") == lessonID } }
            .filter { consumed.add(it.optString("id")) }
        unitLessons.takeIf { it.isNotEmpty() }?.let {
            DraftOutlineSection(
                unit.optString("title"),
                unitLessons,
                courseUnitHeading(unit.optString("title"), unitIndex + 1)
            )
        }
    }
    // Lessons that no unit references go into one last section, in their original order.
    val looseLessons = lessons.filterNot { consumed.contains(it.optString("id")) }
    return sections + looseLessons.takeIf { it.isNotEmpty() }?.let {
        listOf(DraftOutlineSection(if (sections.isEmpty()) "课时" else "其他课时", it))
    }.orEmpty()
}

fun draftLessonContents(course: JSONObject, lesson: JSONObject, trial: Boolean = false): String {
    // Counts the study items that list this lesson's ID.
    val studyCount = course.objects("studyItems").count { studyItem ->
        studyItem.strings("lessonIDs").contains(lesson.optString("id"))
    }
    val practiceCount = lesson.practiceQuestions().size
    // Trial mode leaves out challenge questions. If every count is zero, the result is an empty
    // string.
    val challengeCount = if (trial) 0 else lesson.objects("questions").size
    return listOfNotNull(
        studyCount.takeIf { it > 0 }?.let { "$it 项学习内容" },
        practiceCount.takeIf { it > 0 }?.let { "练习 $it 题" },
        challengeCount.takeIf { it > 0 }?.let { "挑战 $it 题" }
    ).joinToString(" · ")
}

/**
 * Returns the lesson's 1-based position in the flattened outline, or 0 if it is absent. The whole
 * outline is rebuilt on each call.
 */
fun draftLessonNumber(course: JSONObject, lesson: JSONObject): Int =
    draftOutlineSections(course)
        .flatMap { it.lessons }
        .indexOfFirst { it.optString("id") == lesson.optString("id") } + 1

fun draftLessonFocus(lesson: JSONObject): String {
    // The set removes duplicate skills. The labels keep a fixed order, and the meaning and
    // spelling skills both map to one label.
    val skills = (lesson.objects("questions") + lesson.practiceQuestions()).map { it.optString("skill") }.toSet()
    return listOfNotNull(
        "阅读理解".takeIf { skills.contains("reading") },
        "听力理解".takeIf { skills.contains("listening") },
        "词汇".takeIf { skills.contains("meaning") || skills.contains("spelling") }
    ).joinToString(" · ")
}
