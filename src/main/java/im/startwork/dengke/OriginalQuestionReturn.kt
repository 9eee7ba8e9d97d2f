/*
 * Stores a question and offset, found again by scope and navigation.
 */
package im.startwork.dengke

data class OriginalQuestionReturn(
    val scope: String,
    val navigation: Int,
    val question: String,
    val offset: Float,
) {
    /**
     * Checks only scope and navigation, and ignores question and offset.
     */
    fun matches(scope: String, navigation: Int) =
        this.scope == scope && this.navigation == navigation
}
