/*
 * File-private action with a title, an icon, an enabled flag that defaults to true, and an open
 * callback.
 */
package im.startwork.dengke

internal data class ParentCourseAction(
    val title: String,
    val icon: String,
    val enabled: Boolean = true,
    val open: () -> Unit,
)
