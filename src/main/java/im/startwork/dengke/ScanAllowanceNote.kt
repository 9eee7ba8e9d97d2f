/*
 * Holds a note with an optional short title; plain joins them as "title。note" and gives the note
 * alone when the title is null.
 */
package im.startwork.dengke

internal class ScanAllowanceNote(
    val shortTitle: String?,
    val note: String,
) {
    /** 单行文本用：首段与正文以句号拼接。 */
    val plain: String
        get() = shortTitle?.let { "$it。$note" } ?: note
}
