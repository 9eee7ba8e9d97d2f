/*
 * Tracks a seek drag. begin starts it, and changed and end return progress clamped to 0..1, or
 * null when no drag is active.
 */
package im.startwork.dengke

class ListeningSeekGesture {
    var dragging = false
        private set

    fun begin(progress: Float) =
        progress.coerceIn(0f, 1f).also { dragging = true }

    fun changed(progress: Float) =
        if (dragging) progress.coerceIn(0f, 1f) else null

    fun end(progress: Float) =
        if (dragging) progress.coerceIn(0f, 1f).also { dragging = false } else null
}
