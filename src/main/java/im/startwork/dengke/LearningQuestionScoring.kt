/*
 * Reads a question's point value from the task's questionPoints object and keeps it only when it
 * is a whole number from 1 to Int.MAX_VALUE.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun questionPointsNow(task: JSONObject, questionID: String): Int? {
    val points = task.optJSONObject("questionPoints")?.opt(questionID) as? Number ?: return null
    val exact = points.toDouble()
    // For example, 3.0 gives 3, while 2.5, 0, NaN or a non-numeric value give null.
    return if (exact.isFinite() && exact % 1.0 == 0.0 && exact in 1.0..Int.MAX_VALUE.toDouble()) {
        exact.toInt()
    } else {
        null
    }
}
