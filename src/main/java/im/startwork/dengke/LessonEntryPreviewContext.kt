/*
 * Identifies a lesson by owner, course ID, course version and lesson ID.
 */
package im.startwork.dengke

data class LessonEntryPreviewContext(
    val owner: String,
    val courseID: String,
    val version: Int,
    val lessonID: String
)
