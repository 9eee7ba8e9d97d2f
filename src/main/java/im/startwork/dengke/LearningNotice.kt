/*
 * Carries a dialog's text, button labels and styling; useInlineFallback can be changed only from
 * inside this module.
 */
package im.startwork.dengke

class LearningNotice(
    val message: String,
    val title: String = "提示",
    val button: String = "知道了",
    val cancelButton: String? = null,
    val destructive: Boolean = false,
    val liveID: String? = null,
) {
    var useInlineFallback: Boolean = false
        internal set
}
