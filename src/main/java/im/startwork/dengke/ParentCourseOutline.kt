/*
 * Turns a course JSON into an ordered outline. Lessons are grouped by the units that list them, in
 * unit order, and any lessons no unit lists go into one trailing group. The init block builds both
 * the groups and the flat lesson order, and numbering, group selection and summaries all read from
 * them. currentGroup and initialGroup pick a group from the settings JSON, and summary builds a
 * short count line for a lesson.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class ParentCourseOutline(private val course: JSONObject) {
    data class Group(val id: String, val title: String?, val lessons: List<JSONObject>, val number: Int? = null) {
        /**
         * number is the 1-based unit position, so unit groups get it combined into the heading,
         * while the trailing group has no number and shows its plain title.
         */
        val heading: String? get() = title?.let { heading -> number?.let { courseUnitHeading(heading, it) } ?: heading }
    }

    val groups: List<Group>
    val lessons: List<JSONObject>

    init {
        val allLessons = objects(course, "lessons")
        // Keep the first lesson for each id.
        val firstLessonById = allLessons.groupBy { it.optString("id") }.mapValues { it.value.first() }
        val units = objects(course, "units")
        // assigned holds every lesson id that any unit lists, and lessons whose id is not in it
        // become ungrouped.
        val assigned = units.flatMap { strings(it, "lessonIDs") }.toSet()
        val ungrouped = allLessons.filter { it.optString("id") !in assigned }
        // Units A and B plus one unlisted lesson give groups numbered 1 and 2, then a group with
        // id "" titled 其他课时. With no units, that group's title is null. Listed ids with no
        // matching lesson are dropped, and a lesson listed by two units appears in both.
        groups = units.mapIndexed { index, unit ->
            Group(
                unit.optString("id"),
                unit.optString("title"),
                strings(unit, "lessonIDs").mapNotNull { firstLessonById[it] },
                index + 1
            )
        } + if (ungrouped.isEmpty()) emptyList() else listOf(Group("", if (units.isEmpty()) null else "其他课时", ungrouped))
        // A lesson in two groups appears twice here, and number returns its first position.
        lessons = groups.flatMap { it.lessons }
    }

    // 1-based position of the lesson in the outline; 1 if it is not found.
    fun number(lesson: JSONObject): Int = (lessons.indexOfFirst { it.optString("id") == lesson.optString("id") } + 1).coerceAtLeast(1)

    fun currentGroup(settings: JSONObject): Group? {
        fun firstWith(id: String) = groups.firstOrNull { group -> group.lessons.any { it.optString("id") == id } }
        // A non-empty current lesson id found in some group wins. Otherwise the code falls through
        // to the schedule and start lesson checks.
        settings.optJSONObject("lessonProgress")?.optString("currentLessonID")?.ifEmpty { null }?.let(::firstWith)?.let { return it }
        val unitID = settings.optJSONObject("schedule")?.optString("unitID")
        // With unit scheduling the scheduled unit decides, even when it is not found.
        if (strings(course, "capabilities").contains("unitSchedule@1") && unitID != null) {
            return groups.firstOrNull { it.id == unitID }
        }
        // The start lesson is used when there is no current lesson match and no unit scheduling.
        return firstWith(settings.optString("startLessonID"))
    }

    /**
     * When no group is chosen, the first group with lessons is used, or null if every group is
     * empty.
     */
    fun initialGroup(settings: JSONObject): Group? = currentGroup(settings) ?: groups.firstOrNull { it.lessons.isNotEmpty() }

    /**
     * Study items are counted by how often they list this lesson's id. The presence of the
     * practiceQuestions key changes how questions are labelled. For example, 2 study items, 3
     * practice questions and 1 question give "2 项学习内容 · 练习 3 题 · 挑战 1 题".
     */
    fun summary(lesson: JSONObject): String = buildList {
        val studyCount = objects(course, "studyItems").sumOf { item ->
            strings(item, "lessonIDs").count { it == lesson.optString("id") }
        }
        if (studyCount > 0) add("$studyCount 项学习内容")
        if (lesson.has("practiceQuestions")) {
            if (objects(lesson, "practiceQuestions").isNotEmpty()) add("练习 ${objects(lesson, "practiceQuestions").size} 题")
            if (objects(lesson, "questions").isNotEmpty()) add("挑战 ${objects(lesson, "questions").size} 题")
        } else if (objects(lesson, "questions").isNotEmpty()) add("题目 ${objects(lesson, "questions").size} 道")
    }.joinToString(" · ")
}
