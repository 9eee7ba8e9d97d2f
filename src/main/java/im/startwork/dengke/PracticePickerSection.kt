/*
 * A titled picker section that groups positions given as integer indices.
 */
package im.startwork.dengke

data class PracticePickerSection(
    val title: String,
    val indices: List<Int>,
)
