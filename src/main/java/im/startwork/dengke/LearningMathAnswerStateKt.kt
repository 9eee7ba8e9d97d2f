/*
 * Builds the list of texts a grader compares against: accepted answers, the given text and option
 * texts. For math questions it also adds every string found inside each of those values once
 * parsed as math JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun gradingNormalizationTexts(question: JSONObject?, text: String): List<String> {
    val fallback = question?.optJSONObject("answer")?.strings("acceptedTexts").orEmpty()
    val options = (question?.objects("options").orEmpty()).map { it.optString("text") }
    val values = fallback + text + options
    if (question == null || !question.has("math")) return values
    // Collects every string nested anywhere inside a parsed math JSON value.
    fun visit(value: Any?, output: MutableList<String>) {
        when (value) {
            is String -> output.add(value)
            is JSONArray -> for (index in 0 until value.length()) visit(value.opt(index), output)
            is JSONObject -> value.keys().forEach { visit(value.opt(it), output) }
        }
    }
    return (values + buildList {
        for (value in values) {
            // A value whose parse throws adds nothing; distinct then drops repeats, such as an
            // option equal to the typed text.
            val parsed = try { value.mathJSONValue() } catch (_: Exception) { null }
            visit(parsed, this)
        }
    }).distinct()
}
