/*
 * Draws the pull-to-refresh ring and arrow on a canvas and drives their animation with a 32 ms
 * timer loop. change() records the refresh state, and follow() records the pull progress. Each
 * change starts a new animation generation that stops older loops. draw() turns state, progress
 * and the frame counter into a ring, a spinner or an arrow, with simpler motion when reduced
 * motion is on.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.CanvasContext
import com.tencent.kuikly.core.views.RefreshViewState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private const val PI_F = 3.1415927f

internal class LearningHomeRefreshIndicator(
    private val pager: String,
    private val visible: () -> Boolean,
    private val reducedMotion: () -> Boolean,
    private val accent: Color,
    private val ink: Color,
) {
    /**
     * The setter is private: callers change it through change().
     */
    var state: RefreshViewState by observable(RefreshViewState.IDLE); private set
    private var progress: Float by observable(0f)
    private var frame: Int by observable(0)
    private var folding: Boolean by observable(false)
    /**
     * Each timer tick carries a generation number and stops when this value has moved on.
     */
    private var animation = 0
    private var mounted = true

    fun follow(value: Float) {
        if (!value.isFinite()) return
        progress = value.coerceIn(0f, 1.5f)
    }

    fun change(next: RefreshViewState) {
        if (state == next) return
        // Going from refreshing to idle keeps the spinner for a fold phase instead of clearing at
        // once.
        folding = state == RefreshViewState.REFRESHING && next == RefreshViewState.IDLE && !reducedMotion()
        state = next
        if (!folding) {
            frame = 0
            if (next == RefreshViewState.IDLE) progress = 0f
        }
        val generation = animation + 1
        animation = generation
        // Timers run only for refreshing, the fold phase, or pulling with motion allowed.
        if (next != RefreshViewState.REFRESHING && !folding && !(next == RefreshViewState.PULLING && !reducedMotion())) return
        animate(generation)
    }

    fun remove() {
        mounted = false
        animation += 1
    }

    private fun animate(generation: Int, elapsed: Int = 0) {
        setTimeout(pager, 32) {
            if (!mounted || animation != generation) return@setTimeout
            val nextElapsed = elapsed + 32
            // Frames advance only while visible, so hidden time does not move the animation
            // forward.
            if (visible()) frame += 1
            // The fold ends at the eighth tick, 256 ms, which clears progress so draw() shows
            // nothing.
            if (folding && nextElapsed >= 256) {
                folding = false
                progress = 0f
            }
            // A pull runs nine ticks, covering the 0.28 s breath and the 0.2 s arrow turn.
            if (state == RefreshViewState.REFRESHING || folding || (state == RefreshViewState.PULLING && nextElapsed < 288)) animate(generation, nextElapsed)
        }
    }

    fun draw(canvas: CanvasContext) {
        val refreshing = state == RefreshViewState.REFRESHING || folding
        val reduced = reducedMotion()
        val time = frame * 0.032f
        val value = progress.coerceAtMost(1f)
        if (!refreshing && value <= 0f) return

        // A sine bump that peaks at 0.14 at 0.14 s and returns to zero at 0.28 s.
        val breath = if (state == RefreshViewState.PULLING && !reduced) {
            sin(PI * (time / 0.28f).coerceIn(0f, 1f)).toFloat() * 0.14f
        } else {
            0f
        }
        // Overscroll beyond 1 widens the ring: progress 1.5 gives (1 + 0.5 × 0.24) × 11.75 ≈
        // 13.16.
        val arrivalScale = (1f + breath + if (!refreshing && !reduced) (progress - value) * 0.24f else 0f) * 11.75f
        drawArc(canvas, arrivalScale, -PI_F / 2, PI_F * 2, ink.opacity(0.1f))
        if (refreshing) {
            val cycle = ((1f - cos(time * PI_F * 2 / 1.6f)) / 2f).toFloat()
            if (reduced) {
                drawArc(canvas, arrivalScale, -PI_F / 2, PI_F * 2, accent.opacity(1f - cycle * 0.65f))
            } else {
                // The arc length swings between 0.18 and 0.72 of a turn every 1.5 s, and its start
                // makes one turn every 0.85 s.
                val length = (0.18f + ((1f - cos(time * PI_F * 2 / 1.5f)) * 0.54f / 2f)) * PI_F * 2
                drawArc(canvas, arrivalScale, -PI_F / 2 + ((time % 0.85f) * PI_F * 2) / 0.85f, length, accent)
            }
            return
        }

        drawArc(canvas, arrivalScale, -PI_F / 2, PI_F * 2 * value, accent)
        // The arrow points down, then eases out to point up over 0.2 s once pulling begins. With
        // reduced motion it flips at once.
        val rotation = if (state == RefreshViewState.PULLING && !reduced) {
            val eased = (time / 0.2f).coerceIn(0f, 1f)
            PI_F * (1f - (1f - eased) * (1f - eased))
        } else if (state == RefreshViewState.PULLING) {
            PI_F
        } else {
            0f
        }
        canvas.save()
        canvas.translate(16f, 16f)
        canvas.rotate(rotation)
        canvas.scale(value, value)
        canvas.beginPath()
        canvas.moveTo(0f, -5.5f)
        canvas.lineTo(0f, 5.5f)
        canvas.moveTo(-4.5f, 1f)
        canvas.lineTo(0f, 5.5f)
        canvas.lineTo(4.5f, 1f)
        // The arrow becomes fully opaque at two thirds of the pull.
        canvas.strokeStyle(accent.opacity((value * 1.5f).coerceAtMost(1f)))
        canvas.lineWidth(2.5f)
        canvas.lineCapRound()
        canvas.stroke()
        canvas.restore()
    }

    private fun drawArc(canvas: CanvasContext, radius: Float, start: Float, sweep: Float, color: Color) {
        canvas.beginPath()
        canvas.arc(16f, 16f, radius, start, start + sweep, false)
        canvas.lineWidth(2.5f)
        canvas.lineCapRound()
        canvas.strokeStyle(color)
        canvas.stroke()
    }
}
