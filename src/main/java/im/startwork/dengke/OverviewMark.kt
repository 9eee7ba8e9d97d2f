/*
 * File-private value that pairs an icon and caption with an idle flag and an optional tone.
 */
package im.startwork.dengke

internal data class OverviewMark(
    val icon: String,
    val caption: String,
    val idle: Boolean = false,
    val tone: ParentOverviewPresentation.Tone? = null,
)
