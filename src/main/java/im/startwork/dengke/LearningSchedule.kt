/*
 * Builds a sorted list of day numbers from a schedule, using an explicit studyWeekdays array if
 * present, otherwise spreading sessionsPerWeek over days 1 to 7.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun learningWeekdays(schedule: JSONObject): List<Int> {
    val explicit = schedule.optJSONArray("studyWeekdays")
    if (explicit != null) {
        // Duplicate entries collapse to one.
        return (0 until explicit.length())
            .map { explicit.optInt(it) }
            .distinct()
            .sorted()
    }
    // A missing count defaults to 5 and is clamped to 1..7. For example, 3 gives 0/3+1, 7/3+1 and
    // 14/3+1, which is [1, 3, 5].
    val count = schedule.optInt("sessionsPerWeek", 5).coerceIn(1, 7)
    if (count == 5) return (1..5).toList()
    // Spread the sessions evenly over the seven days of the week.
    return (0 until count).map { index -> (index * 7) / count + 1 }
}
