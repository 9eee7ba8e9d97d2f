/*
 * Checks learner answers and recognises link and URL forms, and also holds small JSON build and
 * read helpers that the checks use. validAnswer only decides whether an answer is complete enough
 * to submit, while practiceCorrect decides whether it is right. Both route a question the same
 * way: "interaction" questions go first, then "math", then plain option or text types. Structured
 * and math questions are passed to LearningStructuredResponse and LearningMath. The objects and
 * strings readers turn missing arrays into empty lists, so absent fields never throw.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal const val productionLearningOrigin = "https://learning.example"

private const val legacyProductionLearningOrigin = "https://legacy-learning.example"

internal const val RESET_ANSWERS_MESSAGE = "家长已重新安排这门课，这台设备上还没上传的作答不再计分，请按新的安排继续。"

// Returns null when the URL is not a recognised bind link form.
internal fun routerBindLink(url: String): Boolean? {
    val match = Regex("""^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)([^?#]*)""")
        .find(url.trim()) ?: return null
    val host = match.groupValues[2].lowercase()
    val path = match.groupValues[3]
    return when (match.groupValues[1].lowercase()) {
        "https" -> if (host == "beta.learning.example" && (path == "" || path == "/")) true else null
        "duiduiti" -> host == "router" && path == "/bind"
        else -> null
    }
}

/**
 * matches() must cover the whole string, so any path, even a trailing slash, is rejected. Plain
 * http is only allowed for a fixed set of local hosts.
 */
internal fun validBaseURL(url: String): Boolean =
    Regex("""https://[A-Za-z0-9.-]+(?::[0-9]+)?""").matches(url) ||
        Regex("""http://(?:127\.0\.0\.1|localhost|10\.0\.2\.2)(?::[0-9]+)?""").matches(url)

internal fun validAnswer(q: JSONObject, text: String, selected: List<String>): Boolean {
    // Interaction questions take only free text, so any selected option makes the answer
    // incomplete.
    if (q.has("interaction")) {
        if (selected.isEmpty()) {
            val response = LearningStructuredResponse.from(q)
            if (response != null && response.complete(text)) return true
        }
        return false
    }
    if (q.has("math")) return LearningMath.complete(q, text, selected)
    // Options without an "id" contribute "", which then counts as a legal selection.
    val legalIDs = q.objects("options").map { it.optString("id") }
    // For options a, b and c, the selection [a, a, c] fails the distinct check and [a, x] fails
    // the membership check before the type is considered.
    if (selected.distinct().size != selected.size || selected.any { it !in legalIDs }) return false
    return when (q.optString("type")) {
        "text" -> text.isNotBlank() && selected.isEmpty()
        "multipleChoice" -> selected.isNotEmpty()
        "wordOrder" -> selected.size == legalIDs.size && selected.isNotEmpty()
        "singleChoice" -> selected.size == 1
        else -> false
    }
}

internal fun practiceCorrect(
    q: JSONObject,
    text: String,
    selected: List<String>,
    nfkc: (String) -> String,
): Boolean {
    if (q.has("interaction")) {
        if (selected.isNotEmpty()) return false
        val response = LearningStructuredResponse.from(q) ?: return false
        return response.correct(
            text,
            q.optJSONObject("answer")?.strings("acceptedTexts") ?: emptyList(),
            nfkc,
        )
    }
    if (q.has("math")) {
        return LearningMath.validPublicConfiguration(q) && LearningMath.correct(q, text, selected, nfkc)
    }
    val answer = q.optJSONObject("answer") ?: return false
    // Submitted and accepted texts go through the same form, so only their normalised shapes are
    // compared.
    fun form(raw: String): String {
        // For example, "Hello  World" collapses to "hello world" and then loses its ASCII spaces,
        // becoming "helloworld".
        var normalized = practiceCorrectNormalized(nfkc, raw).replace(" ", "")
        if (q.optJSONObject("answerInput")?.optString("profile") == "math") {
            normalized = normalizeMathAnswerText(normalized)
        }
        return normalized
    }
    return if (q.optString("type") == "text") {
        val submitted = form(text)
        answer.strings("acceptedTexts").any { form(it) == submitted }
    } else if (q.optString("type") == "wordOrder") {
        val expected = answer.strings("optionIDs")
        val labels = q.objects("options").associate { it.optString("id") to it.optString("text") }
        // The check compares option texts rather than IDs, so two options with the same label are
        // interchangeable at any position.
        expected.size == selected.size && expected.indices.all {
            val required = labels[expected[it]] ?: return@all false
            val chosen = labels[selected[it]] ?: return@all false
            practiceCorrectNormalized(nfkc, required) ==
                practiceCorrectNormalized(nfkc, chosen)
        }
    } else {
        val expected = answer.strings("optionIDs")
        // Order is ignored, and equal sizes plus equal sets make a duplicated selection fail
        // against distinct expected IDs.
        expected.size == selected.size && expected.toSet() == selected.toSet()
    }
}

/**
 * Trimming happens before runs of Unicode whitespace are collapsed to one space. practiceCorrect
 * later removes even that space for text answers.
 */
private fun practiceCorrectNormalized(nfkc: (String) -> String, text: String): String =
    nfkc(text).trim().lowercase().replace(
        Regex("[\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+"),
        " ",
    )

internal fun requiresHandwriting(question: JSONObject): Boolean {
    val answerInput = question.optJSONObject("resolvedAnswerInput")
    // Both conditions must hold, and a missing resolvedAnswerInput gives false.
    return answerInput?.optString("mode") == "handwriting" &&
        answerInput.optString("enforcement") == "required"
}

internal fun obj(vararg values: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    values.forEach { (key, value) -> result.put(key, value) }
    return result
}

internal fun arr(values: Iterable<Any?>): JSONArray {
    val result = JSONArray()
    values.forEach(result::put)
    return result
}

internal fun JSONObject.objects(name: String): List<JSONObject> {
    val array = optJSONArray(name) ?: return emptyList()
    // Entries that are not objects are skipped, so the result can be shorter than the array.
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

internal fun JSONObject.strings(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    // The list keeps the array's length and uses "" wherever optString yields null.
    return List(array.length()) { array.optString(it) ?: "" }
}
