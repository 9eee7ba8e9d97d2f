/*
 * Holds the latest blocked sample; its label prefers the app title and falls back to the domain
 * when the title is null.
 */
package im.startwork.dengke

/** 最近一次被拦样本。 */
internal data class RouterLastBlocked(
    val domain: String,
    val appTitle: String?,
    val at: String,
) {
    val label: String get() = appTitle ?: domain
}
