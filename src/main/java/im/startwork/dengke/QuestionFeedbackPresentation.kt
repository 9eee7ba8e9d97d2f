/*
 * Bundles what question feedback shows: the question, its materials and details, whether the
 * answer was correct, and the titles.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal data class QuestionFeedbackPresentation(
    val identity: String,
    val question: JSONObject,
    val materials: List<JSONObject>,
    val details: JSONObject,
    val correct: Boolean,
    val title: String,
    val continueTitle: String
)
