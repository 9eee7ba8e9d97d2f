/*
 * Holds a notice with its owner, host, an optional cancel action and a required acknowledge
 * callback.
 */
package im.startwork.dengke

internal class LearningNoticeTarget(
    val owner: Any,
    val host: String,
    val notice: LearningNotice,
    val cancel: (() -> Unit)? = null,
    val acknowledge: () -> Unit,
)
