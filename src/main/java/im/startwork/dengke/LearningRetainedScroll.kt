/*
 * Moves to the value from read while the view is visible and has not been dragged, and after
 * dragBegin passes finite offsets to save. Hiding turns restoring back on, and destroy disables
 * every method.
 */
package im.startwork.dengke

internal class LearningRetainedScroll(
    private val read: () -> Float,
    private val save: (Float) -> Unit,
    private val move: (Float) -> Unit,
) {
    private var active = false
    private var closed = false
    private var restoring = true

    fun sync(visible: Boolean) {
        if (closed) return
        // True only when the view goes from hidden to visible, so repeated visible calls do not
        // restore again.
        val shown = visible && !active
        active = visible
        if (!visible) restoring = true
        if (shown) layout()
    }

    fun layout() {
        if (closed || !active || !restoring) return
        // A stored value of -5 moves to 0.
        move(read().coerceAtLeast(0f))
    }

    fun dragBegin() {
        if (!closed && active) restoring = false
    }

    fun scroll(offset: Float) {
        if (!closed && active && !restoring && offset.isFinite()) {
            save(offset.coerceAtLeast(0f))
        }
    }

    fun destroy() {
        closed = true
    }
}
