/*
 * A plain value holding a lesson section's id, title and subtitle.
 */
package im.startwork.dengke

data class ParentLessonSection(val id: String, val title: String, val subtitle: String)
