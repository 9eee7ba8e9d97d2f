/*
 * Formats course totals: comma-grouped counts and minute-based durations, or a placeholder when
 * there is no usage.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * For example, 1234567 reverses to 7654321, chunks into 765, 432, 1, and reverses to 1,234,567.
 */
fun courseTotalCount(count: Long): String =
    count.toString().reversed().chunked(3).joinToString(",").reversed()

fun courseTotalDurationParts(milliseconds: Long, hasUsage: Boolean): List<Pair<String, String>> {
    if (!hasUsage) return listOf("暂无时长记录" to "")
    return minuteParts(learningMinutes(milliseconds))
}

fun courseTotalDuration(milliseconds: Long, hasUsage: Boolean) =
    courseTotalDurationParts(milliseconds, hasUsage)
        .joinToString(" ") { (value, unit) -> if (unit.isEmpty()) value else "$value $unit" }

/**
 * Reads the learner's totals for the course on screen from the local activity store
 * ("activityTotals") for the course overview card. value stays null until a reply for the same
 * owner and course arrives; failed marks a reply that could not be read, so the card offers a
 * retry through open().
 */
class LearningCourseTotals(
    private val model: LearningController,
    private val port: NativePort,
    private val changed: () -> Unit,
) {
    var value: JSONObject? = null
        private set
    var failed = false
        private set
    private var key = ""
    // Bumped by every open, so only the newest read may change state.
    private var revision = 0

    fun open() {
        val scope = model.rewardScope
        val courseID = model.course.optString("id")
        val next = "$scope|$courseID"
        if (next != key) value = null
        key = next
        failed = false
        val current = ++revision
        port.call("activityTotals", obj("scope" to scope, "courseID" to courseID)) { response ->
            if (current != revision || key != "${model.rewardScope}|${model.course.optString("id")}") return@call
            val totals = response.takeIf { it.optBoolean("ok") }
                ?.let { runCatching { JSONObject(it.optString("value")) }.getOrNull() }
            if (totals == null) failed = value == null else value = totals
            changed()
        }
    }
}
