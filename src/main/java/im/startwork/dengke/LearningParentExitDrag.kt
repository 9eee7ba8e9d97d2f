/*
 * Tracks a one-finger horizontal drag that leaves the screen when pulled far enough. begin records
 * the origin and viewport width, move locks the direction and reports progress to draw, and end or
 * cancel animate the progress to 1, then call exit, or back to 0 through frames scheduled by tick.
 * A revision counter makes a running animation stop whenever reset or a new settle starts, and
 * current() is checked so the drag stops once the screen is no longer current.
 */
package im.startwork.dengke

import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class LearningParentExitDrag(
    private val draw: (Float) -> Unit,
    private val tick: ((() -> Unit) -> Unit),
    private val haptic: () -> Unit,
    private val current: () -> Boolean,
    private val exit: () -> Unit,
) {
    private var pointer: Int? = null
    private var originX = 0f
    private var originY = 0f
    private var width = 0f
    private var progress = 0f; private var armed = false
    private var horizontal = false; private var revision = 0; private var settling = false

    fun reset() {
        revision++
        pointer = null
        settling = false
        horizontal = false
        armed = false
        update(0f)
    }

    fun begin(id: Int, x: Float, y: Float, count: Int, viewport: Float) {
        // Touches are ignored while the settle animation runs.
        if (settling) return
        if (pointer != null || count > 1 || viewport <= 0f || !current()) {
            reset()
            return
        }
        originX = x
        originY = y
        width = viewport
        pointer = id
        horizontal = false
        armed = false
    }

    fun move(id: Int, x: Float, y: Float, count: Int) {
        val active = pointer ?: return
        if (active != id || count > 1 || !current()) {
            reset()
            return
        }
        val dx = x - originX
        if (!horizontal) {
            val dy = abs(y - originY)
            // Until either axis has moved 8, the direction stays undecided.
            if (max(abs(dx), dy) < 8f) return
            // Mostly vertical or leftward movement cancels the drag, since a negative dx is never
            // larger than dy.
            if (dx <= dy) {
                reset()
                return
            }
            horizontal = true
        }
        // The threshold is the smaller of 100 and about 21% of the width; a width of 300 gives 64.
        val ready = dx >= minOf(100f, width * .32f * 2f / 3f)
        // Haptic feedback fires only when the drag first crosses the threshold.
        if (ready && !armed) haptic()
        armed = ready
        update((dx / width).coerceIn(0f, 1f))
    }

    fun end(id: Int, x: Float, y: Float, count: Int, reducedMotion: Boolean) {
        move(id, x, y, count)
        // move may have reset the drag and cleared the pointer, in which case end does nothing.
        if (pointer != id) return
        pointer = null
        settle(armed, reducedMotion)
    }

    fun cancel(reducedMotion: Boolean) {
        if (pointer == null) return
        pointer = null
        settle(false, reducedMotion)
    }

    private fun update(value: Float) {
        progress = value
        draw(value)
    }

    private fun settle(commit: Boolean, reducedMotion: Boolean) {
        val start = progress
        val target = if (commit) 1f else 0f
        // Frame count grows with the distance: settling from 0.6 to 0 takes 9 frames, and reduced
        // motion jumps in one.
        val steps = if (reducedMotion) 1 else (abs(target - start) * 15).toInt().coerceAtLeast(1)
        val token = ++revision
        settling = true
        fun frame(step: Int) {
            // A frame from an older settle or one started before a reset stops here.
            if (revision != token) return
            if (!current()) {
                reset()
                return
            }
            val progress = step.toFloat() / steps
            // Ease from the start value towards the target, reaching it on the last step.
            update((start - target) * (1 - progress) * (1 - progress) + target)
            if (step < steps) tick { frame(step + 1) }
            else {
                settling = false
                if (commit) exit()
            }
        }
        frame(1)
    }
}
