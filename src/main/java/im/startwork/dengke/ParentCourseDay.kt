/*
 * Summarizes one course's day for the parent view by totalling numbers across its JSON groups and
 * turning them into subtitle and time-range text.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class ParentCourseDay(
    val courseID: String,
    val groups: List<JSONObject>,
    val activities: List<HistoryActivity>,
) {
    val answerCount: Long get() = groups.sumOf { it.optLong("answerCount") }
    /**
     * Null unless at least one group has a numeric usageMilliseconds; groups without it add 0
     * through optLong.
     */
    val usage: Long? get() = if (groups.any { it.opt("usageMilliseconds") is Number }) groups.sumOf { it.optLong("usageMilliseconds") } else null
    val subtitle: String get() = buildList {
        // Study usage takes priority; without it, the summed elapsed answering time appears only
        // when positive, so groups with 3000 and 0 give 3000.
        usage?.let { add("学习 ${parentDuration(it)}") } ?: groups.sumOf { it.optLong("elapsedMilliseconds") }.takeIf { it > 0 }?.also { add("答题 ${parentDuration(it)}") }
        if (answerCount > 0) add("已答 $answerCount 题次") else if (activities.isNotEmpty()) add("${activities.size} 项挑战 · 共 ${activities.sumOf { it.count }} 题")
    }.joinToString(" · ").ifEmpty { "查看学习内容与使用情况" }
    // Earliest first activity and latest last activity among timestamps that resolve to a day
    val range: String? get() {
        val first = groups.map { it.optString("firstActiveAt") }.filter { shanghaiDay(it) != null }.minByOrNull(::resultTimestampOrder) ?: return null
        val last = groups.map { it.optString("lastActiveAt") }.filter { shanghaiDay(it) != null }.maxByOrNull(::resultTimestampOrder) ?: return null
        return "${reportTime(first)}–${reportTime(last)} 有学习记录"
    }
}
