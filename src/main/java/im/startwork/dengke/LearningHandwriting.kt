/*
 * Holds text and input-mode helpers for answer entry. One counts the UTF-16 units taken by the
 * trailing character cluster by walking back from the end of the string. The other two narrow the
 * input modes by configuration and then pick the mode that starts selected.
 */
package im.startwork.dengke

/**
 * Returns the UTF-16 length of the trailing character cluster: the last code
 * point plus every code point before it that is joined by combining marks,
 * variation selectors or a zero-width joiner.
 */
fun lastCharacterLength(text: String): Int {
    if (text.isEmpty()) return 0
    var length = unitAt(text, text.length)
    while (length < text.length) {
        val current = text[text.length - length]
        val previous = text[text.length - length - 1]
        // Checking the previous unit for a zero-width joiner also pulls in the code point just
        // before it. In X ZWJ Y, the scan first adds the joiner and then X, so all three count as
        // one cluster.
        if (joins(current) || previous == '\u200d') {
            length += unitAt(text, text.length - length)
        } else {
            break
        }
    }
    return length.coerceAtMost(text.length)
}

/**
 * Returns 2 only for a well-formed high-then-low surrogate pair ending at end; a lone surrogate
 * counts as 1.
 */
private fun unitAt(text: String, end: Int): Int {
    return if (end >= 2 &&
        text[end - 1].isLowSurrogate() &&
        text[end - 2].isHighSurrogate()
    ) 2 else 1
}

private fun joins(value: Char): Boolean =
    value in '\u0300'..'\u036f' ||
        value in '\ufe00'..'\ufe0f' ||
        value == '\u200d' ||
        value == '\u20e3' ||
        value in '\u1ab0'..'\u1aff' ||
        value in '\u20d0'..'\u20ff'

/** Available input modes for one answer, in fixed `keyboard` ->
 * `handwriting` order. Handwriting is offered only when available and never
 * for freeText; required enforcement keeps only the configured mode. */
fun answerInputModes(
    configuration: AnswerInputConfiguration?,
    handwritingAvailable: Boolean
): List<String> =
    listOf("keyboard")
        .plus(if (handwritingAvailable) listOf("handwriting") else emptyList())
        .filter { mode ->
            configuration == null ||
                ((mode != "handwriting" || configuration.profile != "freeText") &&
                    (configuration.enforcement != "required" ||
                        configuration.mode == mode))
        }

/** The mode to select: the stored mode when not empty, else the configured
 * mode, else keyboard; when that mode is not allowed, the first allowed mode. */
fun selectedAnswerInputMode(
    stored: String,
    configuration: AnswerInputConfiguration?,
    allowed: List<String>
): String? {
    // A non-empty stored mode is taken as it is, even when unknown, whereas a configured mode is
    // used only if it is keyboard or handwriting.
    val selectedAnswerInputMode =
        stored.takeIf { it.isNotEmpty() }
            ?: configuration?.mode?.takeIf { it == "keyboard" || it == "handwriting" }
            ?: "keyboard"
    // If the chosen mode is not allowed, for example stored handwriting when only keyboard is
    // allowed, the first allowed mode is returned, and an empty list gives null.
    return if (selectedAnswerInputMode in allowed) selectedAnswerInputMode else allowed.firstOrNull()
}
