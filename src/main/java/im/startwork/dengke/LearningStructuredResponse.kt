/*
 * Turns a text question's `interaction` block into one of four answer kinds: matching,
 * classification, sequence or blanks. It then checks, grades and describes answers. An answer is a
 * JSON array of strings with one slot per label. For blanks a slot holds free text. For the other
 * kinds a slot holds a 1-based index into `choices`.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningStructuredResponse private constructor(
  val kind: String,
  val labels: List<String>,
  val choices: List<String>,
) {
  val title: String
    get() = when (kind) {
      "matching" -> "配对"
      "classification" -> "分类"
      "blanks" -> "逐空填词"
      else -> "排序"
    }
  /**
   * Matching and sequence answers may use each choice only once. Classification answers may repeat
   * a choice.
   */
  val uniqueChoices: Boolean get() = kind == "matching" || kind == "sequence"

  /**
   * Raw input that cannot be parsed, or that is not an array of strings, becomes an empty list.
   */
  private fun values(raw: String): List<String> =
    runCatching { stringArray(mathJSONValue(raw)) ?: emptyList() }.getOrDefault(emptyList())

  /**
   * Pads or truncates to the label count. With 3 labels, `["a"]` gives `["a","",""]`.
   */
  fun draft(raw: String): List<String> {
    val values = values(raw)
    return labels.indices.map { values.getOrNull(it).orEmpty() }
  }

  /**
   * Only canonical positive decimals are accepted. "2" maps to `choices[1]`, while "02", "+2", "0"
   * and out-of-range numbers give null.
   */
  fun choice(value: String): String? =
    value.toIntOrNull()?.takeIf { it.toString() == value && it > 0 }?.let { choices.getOrNull(it - 1) }

  fun complete(raw: String): Boolean {
    val values = values(raw)
    if (values.size != labels.size) return false
    if (kind == "blanks") return values.all { it.length <= 120 && it.replace(whitespace, "").isNotEmpty() }
    if (!values.all { choice(it) != null }) return false
    return !uniqueChoices || values.toSet().size == values.size
  }

  /**
   * Both sides are normalised with `nfkc`, lowercased and stripped of whitespace. The answer is
   * correct if it equals any reference that is itself complete.
   */
  fun correct(raw: String, references: List<String>, nfkc: (String) -> String): Boolean {
    if (!complete(raw)) return false
    fun normal(value: String) = values(value).map { nfkc(it).lowercase().replace(whitespace, "") }
    val actual = normal(raw)
    return references.any { complete(it) && normal(it) == actual }
  }

  fun describe(raw: String): String {
    val values = draft(raw)
    return if (values.all { it.isBlank() }) "未作答"
    else labels.indices.joinToString("；") { index ->
      val value = if (kind == "blanks") values[index] else choice(values[index]).orEmpty()
      "${labels[index]}：${value.ifEmpty { "未作答" }}"
    }
  }

  companion object {
    private val whitespace = Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    private fun stringArray(value: Any?): List<String>? {
      val array = value as? JSONArray ?: return null
      // The `return null` leaves `stringArray` itself, so a single non-string element rejects the
      // whole array.
      return List(array.length()) { array.opt(it) as? String ?: return null }
    }

    /**
     * A list is valid with 2 to 8 entries, each non-blank, at most 120 characters long, and all
     * distinct.
     */
    private fun validLabels(values: List<String>) =
      values.size in 2..8 && values.all { it.isNotBlank() && it.length <= 120 } && values.toSet().size == values.size

    fun from(question: JSONObject): LearningStructuredResponse? {
      val info = question.optJSONObject("interaction") ?: return null
      // Questions carrying math or answer-input settings never get a structured response.
      if (question.optString("type") != "text" || question.has("math") || question.has("answerInput") ||
        question.has("inputPolicy") || question.has("resolvedAnswerInput")) return null
      val kind = info.optString("kind")
      val labels = stringArray(info.optJSONArray("labels"))?.takeIf(::validLabels) ?: return null
      if (kind == "blanks") {
        return if (info.has("choices")) null else LearningStructuredResponse(kind, labels, emptyList())
      }
      if (kind !in listOf("matching", "classification", "sequence")) return null
      val choices = stringArray(info.optJSONArray("choices"))?.takeIf(::validLabels) ?: return null
      // Classification allows a different number of choices than labels. Matching and sequence
      // need the counts to be equal.
      if (kind != "classification" && choices.size != labels.size) return null
      return LearningStructuredResponse(kind, labels, choices)
    }
  }
}
