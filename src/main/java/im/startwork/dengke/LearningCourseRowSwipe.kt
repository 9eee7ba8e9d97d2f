/*
 * Classifies a one-finger horizontal drag on a row as a reveal or a close. begin records the start
 * point, and move locks the direction once movement reaches 8. end runs a final move and decides
 * from the total horizontal offset. A second pointer, a mismatched ID or a non-finite coordinate
 * cancels tracking. cancel resets state, so each gesture starts clean.
 */
package im.startwork.dengke

import kotlin.math.abs
import kotlin.math.max

/** Tracks a single-pointer swipe on a course row. */
class LearningCourseRowSwipe {
    private var pointer: Int? = null
    private var startX = 0f
    private var startY = 0f
    // 0 = undecided, 1 = horizontal, 2 = vertical
    private var direction = 0

    enum class Action { REVEAL, CLOSE }

    fun begin(id: Int, x: Float, y: Float, count: Int) {
        // A begin while already tracking cancels the current gesture instead of restarting it.
        if (pointer != null || count > 1 || !x.isFinite() || !y.isFinite()) return cancel()
        pointer = id
        startX = x
        startY = y
        direction = 0
    }

    fun move(id: Int, x: Float, y: Float, count: Int) {
        val current = pointer ?: return
        if (id != current || count > 1 || !x.isFinite() || !y.isFinite()) return cancel()
        // With dx 10 and dy 5, 10 ≥ 8 and 10 > 7.5, so the drag is horizontal. With dx 9 and dy 8,
        // 9 is not greater than 12, so it is vertical.
        if (direction == 0 && max(abs(x - startX), abs(y - startY)) >= 8f)
            direction = if (abs(x - startX) > abs(y - startY) * 1.5f) 1 else 2
    }

    fun end(id: Int, x: Float, y: Float, count: Int): Action? {
        move(id, x, y, count)
        // The ratio is re-checked with the final point, so a drag that locked horizontal but ended
        // steep yields no action. The pointer check fails if the final move cancelled.
        val action = if (pointer == id && direction == 1 && abs(x - startX) > abs(y - startY) * 1.5f)
            when {
                // The thresholds are asymmetric: dx -60 reveals, dx -48 exactly does nothing, and
                // dx 45 closes.
                x - startX < -48f -> Action.REVEAL
                x - startX > 40f -> Action.CLOSE
                else -> null
            } else null
        // State is reset on every end, whether or not an action was produced.
        cancel()
        return action
    }

    fun cancel() {
        pointer = null
        direction = 0
    }
}
