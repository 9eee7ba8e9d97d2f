/*
 * Holds answer input settings as plain strings.
 */
package im.startwork.dengke

data class AnswerInputConfiguration(
    val profile: String,
    val mode: String,
    val enforcement: String,
) {
    /**
     * True only when both strings match exactly, case included.
     */
    val requiresHandwriting: Boolean
        get() = mode == "handwriting" && enforcement == "required"
}
