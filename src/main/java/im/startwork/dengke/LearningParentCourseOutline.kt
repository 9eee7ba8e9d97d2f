/*
 * Builds the parent-facing outline of a course from its JSON: unit headings, the materials a
 * lesson uses, the study, practice and challenge sections listed for a lesson, labels for material
 * kinds and the correct options of choice questions. Each function reads the course or lesson
 * objects it is given and returns a new value without changing them.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Matches titles that already begin with a unit number, such as "第三章" or "Unit 2", ignoring case
 * and leading spaces.
 */
private val numberedUnitTitle = Regex(
    pattern = """^\s*(第\s*[0-9零〇一二两三四五六七八九十百]+\s*(单元|章|课|讲|节|部分)|(unit|module|chapter|lesson|part)\s*[0-9]+)""",
    option = RegexOption.IGNORE_CASE,
)

/**
 * With number 3, a title "Lesson 4" is kept as is, a blank title gives "第 3 单元" and "Animals"
 * gives "第 3 单元 · Animals".
 */
internal fun courseUnitHeading(title: String, number: Int): String =
    if (numberedUnitTitle.containsMatchIn(title)) title
    else if (title.isBlank()) "第 $number 单元"
    else "第 $number 单元 · ${title.trim()}"

internal fun parentLessonMaterials(
    course: JSONObject,
    lesson: JSONObject,
): List<JSONObject> {
    // The set merges material IDs from challenge and practice questions, so each material is
    // returned at most once per course entry, in the course's own order.
    val ids = (objects(lesson, "questions") + objects(lesson, "practiceQuestions"))
        .flatMap { strings(it, "materialIDs") }.toSet()
    return objects(course, "materials").filter { it.optString("id") in ids }
}

internal fun parentLessonEntries(
    course: JSONObject,
    lesson: JSONObject,
): List<ParentLessonSection> {
    val lessonID = lesson.optString("id")
    val entries = mutableListOf<ParentLessonSection>()
    val learn = objects(course, "studyItems").count { lessonID in strings(it, "lessonIDs") }
    if (learn > 0) entries += ParentLessonSection("study", "学一学", "$learn 项学习内容")
    val practice = objects(lesson, "practiceQuestions").size
    if (practice > 0) entries += ParentLessonSection(
        "practice",
        "练习题",
        "$practice 题 · 自由练习，不计分",
    )
    val challenge = objects(lesson, "questions").size
    // has() checks only that the key exists, so a lesson without a practiceQuestions key treats
    // its questions as shared practice and challenge, which changes the title and subtitle.
    if (challenge > 0) entries += ParentLessonSection(
        "challenge",
        if (lesson.has("practiceQuestions")) "挑战题" else "本课题目",
        "$challenge 题 · " + (
            if (lesson.has("practiceQuestions")) "含答案与解析"
            else "练习和挑战共用，含答案与解析"
            ),
    )
    return entries
}

internal fun parentMaterialKindTitle(material: JSONObject): String =
    when (material.optString("kind")) {
        "video" -> "视频"
        "image" -> "图片"
        "audio" -> if (material.has("asset") || material.has("base64")) "听力 · 录音"
        else "听力 · 设备朗读"
        else -> "短文"
    }

internal fun parentChoiceAnswerIDs(question: JSONObject): Set<String> {
    // Math questions and any type other than single or multiple choice give no option answers.
    if (question.optJSONObject("math") != null) return emptySet()
    if (question.optString("type") !in setOf("singleChoice", "multipleChoice")) return emptySet()
    return question.optJSONObject("answer")?.let { strings(it, "optionIDs") }.orEmpty().toSet()
}
