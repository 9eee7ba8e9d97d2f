/*
 * A menu group listing its question IDs, with reading defaulting to false.
 */
package im.startwork.dengke

data class PracticeMenuGroup(
    val id: String,
    val title: String,
    val questionIDs: List<String>,
    val reading: Boolean = false,
)
