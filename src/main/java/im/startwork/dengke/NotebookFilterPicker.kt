/*
 * Holds one filter picker's title, dimension, option pairs and current selection.
 */
package im.startwork.dengke

data class NotebookFilterPicker(
    val identity: Int,
    val dimension: String,
    val title: String,
    val options: List<Pair<String, String>>,
    val selected: String,
)
