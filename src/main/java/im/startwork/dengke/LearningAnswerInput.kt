/*
 * Decides how a text question takes its answer, and cleans up handwritten math answers.
 * resolveAnswerInput picks a profile from the question's own setting, its stored resolution or the
 * course default, then fills in mode and enforcement from the course rules. englishAnswerKeyboard
 * uses that result, or falls back to the question's skill when there is none.
 * correctMathRecognition turns misread ink glyphs into symbols and digits, and
 * normalizeMathAnswerText then reduces operator variants to plain ASCII.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun answersMathAsText(question: JSONObject) = question.optString("type") == "text" && !question.has("interaction") && question.optJSONObject("math")?.optString("kind") == "number"

fun resolveAnswerInput(
  question: JSONObject,
  course: JSONObject,
  rules: List<JSONObject>,
  useCourseDefault: Boolean,
): AnswerInputConfiguration? {
  if (question.optString("type") != "text" || question.has("interaction")) return null
  val mathFamily = question.optJSONObject("math")?.optString("kind") == "number"
  if (mathFamily && course.optString("subject") != "math") return null
  val stored = question.optJSONObject("resolvedAnswerInput")
  val requested = question.optJSONObject("answerInput")
    ?: (useCourseDefault && stored == null).takeIf { it }?.let { course.optJSONObject("answerInput") }
  // Precedence is the explicit answerInput, then the stored resolution; with neither, no
  // configuration is produced.
  val resolved = requested ?: stored ?: return null
  val profile = resolved.optString("profile")
  if (profile !in setOf("englishWord", "englishText", "chineseText", "freeText", "math")) return null
  if (profile == "freeText") return AnswerInputConfiguration(profile, "keyboard", "preferred")
  // An already resolved input is taken as it is; explicit settings go through the course rules.
  if (requested == null) {
    return AnswerInputConfiguration(
      profile,
      resolved.optString("mode"),
      resolved.optString("enforcement", "preferred"),
    )
  }
  // For example, an explicit "math" profile with no matching rule gets the mode from
  // preferredMode, or "automatic", and enforcement "preferred".
  val rule = rules.firstOrNull { it.optString("profile") == profile }
  return AnswerInputConfiguration(
    profile,
    rule?.optString("mode") ?: resolved.optString("preferredMode", if (profile == "math") "automatic" else "handwriting"),
    rule?.optString("enforcement", "preferred") ?: "preferred",
  )
}

fun englishAnswerKeyboard(question: JSONObject, configuration: AnswerInputConfiguration?): Boolean =
  question.optString("type") == "text" && if (configuration != null) configuration.profile in setOf("englishWord", "englishText")
  else question.optString("skill") in setOf("spelling", "dictation")

/**
 * Maps characters that ink recognition returns to the math symbols or digits used in its place;
 * letters here are only applied through whole-word checks below.
 */
private val mathInkCorrections = mapOf(
  'x' to '×', 'X' to '×', '✕' to '×', '✖' to '×', '*' to '×', '∗' to '×',
  'O' to '0', 'o' to '0', 'l' to '1', 'I' to '1', '|' to '1',
  '−' to '-', '–' to '-', '—' to '-', '﹣' to '-', '‐' to '-',
  '。' to '.',
)

/**
 * Multiplication, division and dash variants collapse to '*', '/' and '-', so a '×' produced by
 * correctMathRecognition also ends as '*'.
 */
fun normalizeMathAnswerText(normalized: String): String = normalized.map {
  when (it) {
    '·', '⋅', '∗', '×', '✕', '✖' -> '*'
    '÷', '⁄', '∕' -> '/'
    '−', '﹣', '‐', '‑', '–', '—' -> '-'
    '。' -> '.'
    else -> it
  }
}.joinToString("")

fun correctMathRecognition(normalized: String): String {
  val visible = normalized.filterNot(Char::isWhitespace)
  val text = StringBuilder()
  var index = 0
  while (index < visible.length) {
    val character = visible[index]
    if (!character.isLetter()) {
      // Non-letters such as '*' or '|' are always replaced on their own.
      text.append(mathInkCorrections[character] ?: character)
      index += 1
      continue
    }
    val wordStart = index
    // Example: "2x3" keeps '2', converts the run "x" to '×' and gives "2×3". "lo" becomes "10",
    // but "box" stays unchanged because 'b' has no mapping.
    while (index < visible.length && visible[index].isLetter()) index += 1
    val word = visible.substring(wordStart, index)
    // A run of letters is only converted when every letter is a known misread symbol.
    text.append(
      if (word.all(mathInkCorrections::containsKey)) word.map(mathInkCorrections::getValue).joinToString("")
      else word,
    )
  }
  return text.toString()
}
