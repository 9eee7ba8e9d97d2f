/*
 * Builds parent-facing reference answer text for a question, or null without an answer object.
 * Kinds are checked in order: math, interactive, text, word order, then choice.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun parentReferenceAnswer(question: JSONObject): String? {
    val answer = question.optJSONObject("answer") ?: return null
    if (question.has("math")) return answer.strings("acceptedTexts").joinToString(" / ") { LearningMath.describe(question, it, true) }
    val options = question.objects("options")
    if (question.has("interaction")) return resultAnswerText(question, answer, true)
    if (question.optString("type") == "text") return answer.strings("acceptedTexts").joinToString(" / ")
    if (question.optString("type") == "wordOrder") {
        // Keeps the answer's ID order and skips IDs with no matching option.
        return answer.strings("optionIDs").mapNotNull { id -> options.firstOrNull { it.optString("id") == id }?.optString("text") }.joinToString(" ")
    }
    // Choices follow the options' order, not the answer's.
    return options.filter { it.optString("id") in answer.strings("optionIDs") }.joinToString("、") { it.optString("text") }
}
