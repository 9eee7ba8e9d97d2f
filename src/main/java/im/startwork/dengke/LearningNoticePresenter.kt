/*
 * Keeps at most one native notice dialog in step with the current target. sync dismisses the shown
 * notice when the target vanishes, its owner or host changes, or a cancellable notice is replaced,
 * and then shows the new target. Each reply is matched to its own request. Acknowledgement, cancel
 * or failure then triggers another sync; a failure switches the notice to inline fallback and
 * calls changed.
 */
package im.startwork.dengke

internal class LearningNoticePresenter(
    private val port: NativePort,
    private val current: () -> LearningNoticeTarget?,
    private val changed: () -> Unit,
) {
    private var visible = true
    private var destroyed = false
    private var sequence = 0
    private var displayed: Pending? = null

    fun sync() {
        // A hidden or destroyed presenter treats the target as absent, so any shown notice is
        // dismissed.
        var display = if (visible && !destroyed) current() else null
        val shown = displayed
        if (shown != null) {
            // A notice without a cancel button stays shown even if the notice object changes,
            // provided owner and host match.
            if (
                display == null ||
                display.owner !== shown.target.owner ||
                display.host != shown.target.host ||
                shown.target.notice.cancelButton != null && display.notice !== shown.target.notice
            ) {
                displayed = null
                port.call("dismissNotice", obj("noticeID" to shown.id)) {}
            } else {
                return
            }
        }
        val target = display
        if (target == null || target.notice.useInlineFallback) return
        val id = ++sequence
        val pending = Pending(id, target)
        displayed = pending
        val request = obj(
            "noticeID" to id,
            "title" to target.notice.title,
            "message" to target.notice.message,
            "button" to target.notice.button,
        )
        target.notice.cancelButton?.let {
            request.put("cancelButton", it)
            request.put("destructive", target.notice.destructive)
        }
        port.call("showNotice", request) { response ->
            if (displayed != pending) return@call
            displayed = null
            if (response.optBoolean("ok") && response.optBoolean("acknowledged")) {
                target.acknowledge()
            } else if (response.optBoolean("ok") && target.cancel != null) {
                target.cancel.invoke()
            } else {
                target.notice.useInlineFallback = true
                changed()
            }
            sync()
        }
    }

    fun setVisible(value: Boolean) {
        visible = value
        sync()
    }

    fun destroy() {
        destroyed = true
        sync()
    }

    private class Pending(val id: Int, val target: LearningNoticeTarget)
}
