/*
 * A block of full question bodies plus the round index of its first entry.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class HistoryQuestionWindow(
    val start: Int,
    val questions: List<JSONObject>,
)
