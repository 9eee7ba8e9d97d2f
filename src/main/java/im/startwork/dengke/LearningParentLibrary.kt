/*
 * Builds display text for parent-facing course entries from JSON: a title with fallbacks, a
 * category label, a word or lesson count, and a deletion confirmation notice. Each function reads
 * only its arguments and keeps no state.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun parentCourseTitle(entry: JSONObject): String = entry.optString("displayTitle")
    .ifEmpty { entry.optJSONObject("enrolledContent")?.optString("title").orEmpty() }
    .ifEmpty { entry.optString("title") }

fun parentCourseCategory(entry: JSONObject): String {
    if (entry.optJSONObject("publicBank") == null) {
        // Entries without publicBank are bucketed by their first catalog grade, e.g. grade 7 falls
        // past 6 and within 9, giving 初中; with no grade they fall through to keyword matching.
        catalogGrades(entry).firstOrNull()?.let { grade ->
            return when {
                grade <= 6 -> "小学"
                grade <= 9 -> "初中"
                else -> "高中"
            }
        }
    }
    val bank = entry.optJSONObject("publicBank")
    // Lowercasing lets English keywords match in any case; branches are tried in order, so a title
    // containing both 图解 and 四级 yields 图解词汇.
    val title = "${entry.optString("title")} ${bank?.optString("grade").orEmpty()}".lowercase()
    val category = bank?.optString("category").orEmpty()
    return when {
        "图解" in title || "word atlas" in title -> "图解词汇"
        category == "textbook" || "time zones" in title || "教材同步" in title -> "教材同步"
        category in listOf("cet4", "cet6", "exam") || listOf(
            "四级", "六级", "cet4", "cet6", "cet-4", "cet-6", "雅思", "托福", "ielts", "toefl"
        ).any { it in title } -> "考试"
        category == "elementary" || "小学" in title -> "小学"
        "初中" in title -> "初中"
        "高中" in title -> "高中"
        else -> "其他"
    }
}

fun ownCourseDeletionNotice(title: String): LearningNotice = LearningNotice(
    "课程将从本家庭所有学员的列表移除，学习记录和积分会保留。已添加的亲友可继续学习。",
    "删除《$title》？",
    "删除课程",
    "取消",
    true
)

fun parentCourseMetric(entry: JSONObject, enrolled: Boolean): String {
    // For enrolled entries enrolledContent wins, falling back to the entry itself when absent.
    val content = if (enrolled) entry.optJSONObject("enrolledContent") ?: entry else entry
    return if (content.optString("mode") == "vocabulary") {
        "${content.optInt("studyItemCount")} 个单词"
    } else {
        "${content.optInt("lessonCount")} 课时"
    }
}

// Counts code points by skipping the low half of each surrogate pair.
fun String.codePointCount(): Int = indices.count { !this[it].isLowSurrogate() }
