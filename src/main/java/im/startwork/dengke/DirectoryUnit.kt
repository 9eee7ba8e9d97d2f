/*
 * Groups lessons into a unit and derives the unit's completion from them.
 */
package im.startwork.dengke

data class DirectoryUnit(
    val id: String,
    val number: Int,
    val title: String,
    val lessons: List<DirectoryLesson>,
) {
    val completedCount: Int get() = lessons.count { it.completed }
    /**
     * A unit with no lessons is never completed.
     */
    val completed: Boolean get() = lessons.isNotEmpty() && completedCount == lessons.size
}
