/*
 * A practice picker row is either a titled heading with a count or a group of question indices.
 */
package im.startwork.dengke

sealed class PracticePickerRow {
    data class Heading(val title: String, val count: Int) : PracticePickerRow()
    data class Questions(val indices: List<Int>) : PracticePickerRow()
}
