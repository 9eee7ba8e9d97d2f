/*
 * Holds one lesson's identity, titles, progress flags and points, which may be null.
 */
package im.startwork.dengke

data class DirectoryLesson(
    val id: String,
    val number: Int,
    val title: String,
    val accessibilityTitle: String,
    val completed: Boolean,
    val current: Boolean,
    val beforeStart: Boolean,
    val points: Int?,
)
