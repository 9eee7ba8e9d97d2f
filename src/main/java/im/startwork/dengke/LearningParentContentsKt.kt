/*
 * Turns a question's JSON into a readable reference answer: accepted texts for text questions,
 * option texts in answer order for word-order questions, and otherwise the selected options' texts
 * in the order the options are listed.
 */
@file:JvmName("LearningParentContentsKt")

package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun parentReferenceAnswer(question: JSONObject): String? {
    val answer = question.optJSONObject("answer") ?: return null
    val options = question.objects("options")
    return when (question.optString("type")) {
        "text" -> answer.strings("acceptedTexts").joinToString(" / ")
        "wordOrder" -> answer.strings("optionIDs").mapNotNull { identifier -> options.firstOrNull { it.optString("id") == identifier }?.optString("text") }.joinToString(" ")
        else -> options.filter { answer.strings("optionIDs").contains(it.optString("id")) }.joinToString("、") { it.optString("text") }
    }
}
