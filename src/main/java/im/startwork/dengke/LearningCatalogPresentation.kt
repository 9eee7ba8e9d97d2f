/*
 * Produces the display text and ordering for learning-catalog entries stored as JSON objects:
 * tags, grade labels with optional name overrides, age ranges, device support, trial titles and a
 * unit/lesson outline. Most grade-related helpers go through catalogGrades, so its whole-number
 * 1..12 filter governs the labels, the age range and the grade ordering. Availability combines the
 * required capabilities, a per-platform status and minimum version, and access fields, and returns
 * an empty string when nothing blocks the entry. The functions keep no state of their own and read
 * only their arguments plus the ClientIdentity and LearningController.capabilities defaults.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private val catalogDefaultGrades = listOf(
    "一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
    "七年级", "八年级", "九年级", "高一", "高二", "高三",
)

fun catalogTags(entry: JSONObject): List<String> {
    // A publicBank object takes precedence: its grade, book and unit strings become the tags with
    // blanks dropped, and capabilities are never consulted.
    entry.optJSONObject("publicBank")?.let { bank ->
        return listOf(bank.optString("grade"), bank.optString("book"), bank.optString("unit")).filter { it.isNotEmpty() }
    }
    val capabilities = strings(entry, "capabilities")
    val categories = mutableListOf<String>()
    if ("unitSchedule@1" in capabilities) categories.add("教材同步")
    // With continuous vocabulary, due review is always added after the choice and spelling tags
    // that the question-type capabilities allow, so [continuousVocabulary@1, text@1] yields
    // spelling then due review; otherwise challenge scoring is always added, preceded by due
    // review only when spacedReview@1 is present.
    if ("continuousVocabulary@1" in capabilities) {
        if ("singleChoice@1" in capabilities) categories.add("认词")
        if ("text@1" in capabilities) categories.add("拼写")
        categories.add("到期复习")
    } else {
        if ("spacedReview@1" in capabilities) categories.add("到期复习")
        categories.add("挑战计分")
    }
    return categories
}

fun catalogGrades(entry: JSONObject): List<Int> {
    val values = entry.optJSONArray("grades") ?: return emptyList()
    // Only numbers that are whole and in 1..12 survive: 3.0 becomes 3, 3.5 is dropped because 3 !=
    // 3.5, and 13 or a string is dropped; the result is deduplicated ascending, so [9, 7, 7] gives
    // [7, 9].
    return (0 until values.length())
        .mapNotNull { index -> (values.opt(index) as? Number)?.toDouble()?.let { value -> value.toInt().takeIf { it in 1..12 && it.toDouble() == value } } }
        .distinct()
        .sorted()
}

/** 空值、超长文本或换行都按未命名处理。 */
private fun catalogNameOverride(value: Any?): String? {
    val text = value as? String ?: return null
    val trimmed = text.trim()
    // Length and line-break checks apply after trimming, so padded text up to 8 visible characters
    // is still accepted.
    return trimmed.takeIf { it.isNotEmpty() && it.length <= 8 && '\n' !in it && '\r' !in it }
}

/** 未配置名称时使用默认中文年级名。 */
fun catalogGradeName(grade: Int, names: JSONObject?): String =
    catalogNameOverride(names?.optJSONObject("grades")?.opt(grade.toString())) ?: catalogDefaultGrades.getOrElse(grade - 1) { "" }

/**
 * Group ranges are fixed and listed in order primary 1..6, middle 7..9, high 10..12; only the
 * label can be replaced, through names.groups.
 */
fun catalogGradeGroups(names: JSONObject?): List<Pair<String, IntRange>> = listOf(
    "primary" to "小学", "middle" to "初中", "high" to "高中",
).map { (key, label) -> (catalogNameOverride(names?.optJSONObject("groups")?.opt(key)) ?: label) to when (key) {
    "middle" -> 7..9
    "high" -> 10..12
    else -> 1..6
} }

private fun catalogGradeLabelName(names: JSONObject?, grade: Int): String = catalogGradeName(grade, names)

fun catalogGradeLabel(entry: JSONObject, names: JSONObject? = null): String {
    // Public-bank entries show their raw grade string and ignore names.
    entry.optJSONObject("publicBank")?.let { return it.optString("grade") }
    val grades = catalogGrades(entry)
    // A contiguous run of two or more grades becomes first～last, e.g. [7, 8, 9]; gaps or a single
    // grade are joined with 、, e.g. [7, 9]; no grades gives an empty string.
    return if (grades.size > 1 && grades.last() - grades.first() == grades.size - 1)
        "${catalogGradeLabelName(names, grades.first())}～${catalogGradeLabelName(names, grades.last())}"
    else grades.joinToString("、") { catalogGradeLabelName(names, it) }
}

/** 年级只影响排序，不隐藏任何条目；没有年级信息的条目排在中间。 */
fun catalogOrderedForGrade(entries: List<JSONObject>, pick: CatalogGradePick): List<JSONObject> {
    val grades = pick.grades
    val matching = ArrayList<JSONObject>()
    val unknown = ArrayList<JSONObject>()
    val other = ArrayList<JSONObject>()
    entries.forEach { entry ->
        val entryGrades = catalogGrades(entry)
        when {
            entryGrades.isEmpty() -> unknown.add(entry)
            entryGrades.any { it in grades } -> matching.add(entry)
            else -> other.add(entry)
        }
    }
    // Each bucket keeps the input order, so the result is stable within matching, unknown and
    // other.
    return matching + unknown + other
}

/** 返回学科、年级与适龄标签，空白项省略。 */
fun catalogFactLabels(entry: JSONObject, showGrades: Boolean, names: JSONObject?): List<String> {
    val grades = if (showGrades) catalogGrades(entry) else emptyList()
    // A single grade counts as contiguous, since its difference is 0 and its size minus 1 is 0;
    // grade g maps to about g+5 to g+6 years, so grades 1..3 give 6～9 and grade 7 gives 12～13.
    val age = if (grades.isNotEmpty() && grades.last() - grades.first() == grades.size - 1) "约 ${grades.first() + 5}～${grades.last() + 6} 岁" else ""
    val grade = if (showGrades) catalogGradeLabel(entry, names) else ""
    return listOf(subjectTitle(entry.optString("subject")), grade, age).filter { it.isNotBlank() }
}

fun catalogFacts(entry: JSONObject, showGrades: Boolean = true, names: JSONObject? = null, includeLength: Boolean = true): String {
    val labels = catalogFactLabels(entry, showGrades, names)
    // The length metric goes last and only when it is not blank.
    val metric = if (includeLength) parentCourseMetric(entry, false) else ""
    return (if (metric.isBlank()) labels else labels + metric).joinToString(" · ")
}

fun catalogSupportedDevices(entry: JSONObject): String {
    val platforms = entry.optJSONObject("clientSupport")?.optJSONObject("platforms") ?: return ""
    // Platforms missing from the policy are skipped; any status other than supported reports
    // unsupported, whatever minVersion says.
    return listOf("ios" to "iPhone／iPad", "android" to "Android").mapNotNull { (key, label) ->
        val item = platforms.optJSONObject(key)
        when {
            item == null -> null
            item.optString("status") != "supported" -> "$label 暂不支持"
            item.optString("minVersion").isNotBlank() -> "$label 需 ${item.optString("minVersion")} 以上"
            else -> "$label 可用"
        }
    }.joinToString(" · ")
}

/**
 * All wins over lessons; a lessons value of 0 or a missing one falls through to the partial-words
 * title.
 */
fun catalogTrialTitle(trial: JSONObject): String = when {
    trial.optBoolean("all") -> "查看课程内容"
    trial.optInt("lessons") > 1 -> "试看前 ${trial.optInt("lessons")} 课"
    trial.optInt("lessons") == 1 -> "试看第一课"
    else -> "试看部分单词"
}

fun catalogUnits(course: JSONObject): List<CatalogUnit> {
    // If a unit has a lessons array it is used even when empty; otherwise lessonIDs are resolved
    // against the course list, and IDs with no match are dropped.
    val lessonsByID = objects(course, "lessons").associateBy { it.optString("id") }
    return objects(course, "units").map { unit ->
        val directLessons = unit.optJSONArray("lessons")
        val lessons = if (directLessons != null) objects(unit, "lessons")
        else strings(unit, "lessonIDs").mapNotNull { lessonsByID[it] }
        CatalogUnit(unit.optString("title"), lessons)
    }
}

/** 按原始内容顺序列出单元与课，课序号跨单元连续编号。 */
fun catalogOutline(course: JSONObject): List<CatalogOutlineRow> {
    val rows = ArrayList<CatalogOutlineRow>()
    // Lesson numbers run across units, so units with 2 and 3 lessons number them 1 to 5, while the
    // headings use the 1-based unit index.
    var ordinal = 0
    catalogUnits(course).forEachIndexed { unitIndex, unit ->
        rows.add(CatalogOutlineRow(courseUnitHeading(unit.title, unitIndex + 1), true))
        unit.lessons.forEach { lesson ->
            ordinal += 1
            rows.add(CatalogOutlineRow("第 $ordinal 课 · ${lesson.optString("title")}", false))
        }
    }
    return rows
}

/** 取开头的数字与点号部分解析版本号，不足三段补 0；任一段无法解析时返回 null。 */
private fun versionNumbers(version: String): List<Int>? {
    // "2.10-beta" keeps "2.10" and gives [2, 10, 0]; "v1.2" and "" keep nothing and give null, as
    // does "1..2" because of its empty segment.
    val parts = version.takeWhile { it.isDigit() || it == '.' }.split(".")
    val core = parts.mapNotNull { it.toIntOrNull() }
    return if (core.size == parts.size && core.isNotEmpty()) core + List(maxOf(3 - core.size, 0)) { 0 } else null
}

fun clientSupportIssue(entry: JSONObject, platform: String = ClientIdentity.platform, version: String = ClientIdentity.version): String {
    val policy = entry.optJSONObject("clientSupport")?.optJSONObject("platforms")?.optJSONObject(platform) ?: return ""
    if (policy.optString("status") != "supported") return "本设备暂不支持"
    val minimum = versionNumbers(policy.optString("minVersion")) ?: return ""
    val current = versionNumbers(version) ?: return ""
    // The first differing segment decides: installed 2.9.0 against a minimum of 2.10 stops at 9 <
    // 10 and asks for an update; equal versions give an empty string.
    for (index in 0 until maxOf(minimum.size, current.size)) {
        val installed = current.getOrElse(index) { 0 }
        val required = minimum.getOrElse(index) { 0 }
        if (installed != required) return if (installed < required) "需更新 App" else ""
    }
    return ""
}

/** 能力、设备或开通状态不满足时返回原因，否则返回空串。 */
fun catalogUnavailable(entry: JSONObject): String = when {
    // The capability check runs first, so an unknown capability reports an update even on an
    // unsupported device.
    strings(entry, "capabilities").any { it !in LearningController.capabilities } -> "需更新 App"
    clientSupportIssue(entry).isNotEmpty() -> clientSupportIssue(entry)
    // A restricted entry counts as not open only when it has no point price, family version or
    // removed version and is not private.
    entry.optString("access") == "restricted" &&
        entry.optInt("pointPrice") <= 0 &&
        entry.optInt("familyVersion") <= 0 &&
        entry.optInt("removedVersion") <= 0 &&
        !entry.optBoolean("isPrivate") -> "尚未开通"
    else -> ""
}

/** 先按 order 排列，未列出的条目保持原顺序排在后面。 */
fun catalogOrdered(entries: List<JSONObject>, order: List<String>): List<JSONObject> {
    // IDs in order with no matching entry are skipped, and entries whose ID is listed take their
    // position from order.
    val byID = entries.associateBy { it.optString("id") }
    val ordered = order.toHashSet()
    val sorted = order.mapNotNull { byID[it] }
    val remainder = entries.filter { it.optString("id") !in ordered }
    return sorted + remainder
}

/** The points a catalog entry lists under 课程亮点, blank ones left out. */
internal fun catalogHighlights(entry: JSONObject): List<String> =
    entry.strings("highlights").filter { it.isNotBlank() }
