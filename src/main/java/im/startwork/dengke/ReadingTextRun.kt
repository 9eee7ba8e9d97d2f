/*
 * One span of reading text, flagged as highlighted or not.
 */
package im.startwork.dengke

data class ReadingTextRun(
    val text: String,
    val highlighted: Boolean,
)
