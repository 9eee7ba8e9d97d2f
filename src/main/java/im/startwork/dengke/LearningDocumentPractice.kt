/*
 * Decides whether new practice questions may be imported into a learning document, pairing each
 * with the existing question whose id sits at the same position in sources. Any failed rule
 * returns false at once; true needs every pair to pass.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun validImportedPractice(
    document: JSONObject,
    sources: List<String>,
    questions: List<JSONObject>,
): Boolean {
    // Accepts one to ten questions, with exactly one source id per question, so three questions
    // need three sources.
    if (sources.size !in 1..10 || questions.size != sources.size) return false
    val backgroundList = document.objects("questions").mapNotNull { it.optJSONObject("question") }
    // If existing questions share an id, associateBy keeps the last one.
    val backgrounds = backgroundList.associateBy { it.optString("id") }
    val ids = questions.map { it.optString("id") }
    if (ids.distinct().size != ids.size) return false
    // New ids must be well-formed, unused by existing questions and not reserved object keys
    if (!ids.all { it.matches(Regex("[a-z][a-z0-9-]{0,79}")) && it !in backgrounds && it !in listOf("constructor", "prototype", "__proto__") }) return false
    for (index in questions.indices) {
        val question = questions[index]
        // A source id that matches no existing question rejects the whole batch.
        val background = backgrounds[sources[index]] ?: return false
        val answer = question.optJSONObject("answer") ?: return false
        val options = question.objects("options"); val optionIds = options.map { it.optString("id") }; val correct = answer.strings("optionIDs"); val textAnswers = answer.strings("acceptedTexts")
        val type = question.optString("type")
        if (type != background.optString("type") || question.optString("skill") != background.optString("skill") || question.optString("knowledgePointID") != background.optString("knowledgePointID")) return false
        // The prompt must not repeat the prompt of any existing question
        if (question.optString("prompt").isBlank() || question.optString("prompt").length > 10000 || backgroundList.any { it.optString("prompt").trim() == question.optString("prompt").trim() }) return false
        // optJSONArray returns null when a key is missing or not an array, so every list field
        // must be present, even if empty for this type.
        if (question.optJSONArray("materialIDs") == null || question.optJSONArray("options") == null || answer.optJSONArray("optionIDs") == null || answer.optJSONArray("acceptedTexts") == null || !question.supportedPractice(document.objects("materials"))) return false
        if (optionIds.any(String::isBlank) || optionIds.distinct().size != optionIds.size || options.any { it.optString("text").isBlank() }) return false
        if (correct.distinct().size != correct.size || correct.any { it !in optionIds }) return false
        // Text questions need accepted texts and no options. Choice questions need at least two
        // options, with exactly one correct for singleChoice and at least one for multipleChoice.
        // In wordOrder, the distinct correct ids must cover every option, so they form a
        // permutation.
        when (type) {
            "text" -> if (options.isNotEmpty() || correct.isNotEmpty() || textAnswers.isEmpty() || textAnswers.any(String::isBlank)) return false
            "singleChoice" -> if (options.size < 2 || correct.size != 1 || textAnswers.isNotEmpty()) return false
            "multipleChoice" -> if (options.size < 2 || correct.isEmpty() || textAnswers.isNotEmpty()) return false
            "wordOrder" -> if (options.size < 2 || correct.toSet() != optionIds.toSet() || textAnswers.isNotEmpty()) return false
            else -> return false
        }
    }
    return true
}
