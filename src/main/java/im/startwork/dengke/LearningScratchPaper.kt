/*
 * Records freehand ink strokes for one question and paints them over a ruled sheet on a Kuikly
 * canvas. bind resets the sheet when the question changes, and toggle and hide show or hide it.
 * begin, move and end feed one pointer's points into the newest stroke. Every change to the ink or
 * to visibility calls the changed callback so the owner can repaint through draw.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.CanvasContext

// Per-question pen-and-paper overlay.
class LearningScratchPaper(private val changed: () -> Unit = {}) {
    data class Point(val x: Float, val y: Float)

    private val strokes = mutableListOf<MutableList<Point>>()
    // Id of the pointer now drawing. Null means no stroke takes points, so only one pointer inks
    // at a time.
    private var pointer: Int? = null
    var open: Boolean = false
        private set
    var identity: String = ""
        private set

    val hasInk: Boolean get() = strokes.isNotEmpty()

    // A new question starts from a blank sheet; re-binding the same one keeps the ink.
    fun bind(question: String) {
        if (identity == question) return
        identity = question
        hide()
        clear()
    }

    fun toggle() {
        if (open) { hide() } else if (identity.isNotEmpty()) { open = true; changed() }
    }

    fun hide() {
        if (!open) return
        open = false
        pointer = null
        changed()
    }

    fun begin(id: Int, x: Float, y: Float) {
        // A second pointer is ignored while one is down. Non-finite coordinates never enter a
        // stroke.
        if (!open || pointer != null || !x.isFinite() || !y.isFinite()) return
        pointer = id
        strokes += mutableListOf(Point(x, y))
        changed()
    }

    fun move(id: Int, x: Float, y: Float) {
        // Only begin sets pointer, after appending a stroke, and undo and clear null it before
        // removing strokes, so last() here always finds a stroke.
        if (pointer != id || !x.isFinite() || !y.isFinite()) return
        val current = strokes.last()
        val last = current.last()
        val dx = x - last.x; val dy = y - last.y
        // Points closer than 1.5 to the previous one are dropped. For example, a step of (1, 1)
        // gives 2, which is below 2.25, so it is skipped.
        if (dx * dx + dy * dy < 2.25f) return
        current += Point(x, y)
        changed()
    }

    // With no id, any active stroke ends. With an id, only the matching pointer ends. No ink
    // changes here, so changed is not called.
    fun end(id: Int? = null) {
        if (id != null && pointer != id) return
        pointer = null
    }

    fun undo() {
        if (!hasInk) return
        pointer = null
        strokes.removeAt(strokes.lastIndex)
        changed()
    }

    fun clear() {
        pointer = null
        strokes.clear()
        changed()
    }

    // Ink that no longer fits a narrower canvas is scaled down in place to fit it.
    fun fit(width: Float, height: Float) {
        if (width < 120f || height < 80f || strokes.isEmpty()) return
        // Starting at 1 keeps the divisors positive. Ink reaching x=300 on a 200-wide canvas gives
        // a scale of 196/300, about 0.65, which is applied to both axes.
        var right = 1f; var bottom = 1f
        strokes.forEach { stroke -> stroke.forEach { right = maxOf(right, it.x); bottom = maxOf(bottom, it.y) } }
        val scale = minOf(1f, (width - 4f) / right, (height - 4f) / bottom)
        if (scale == 1f) return
        pointer = null
        strokes.forEach { stroke -> for (j in stroke.indices) stroke[j] = stroke[j].let { Point(it.x * scale, it.y * scale) } }
        changed()
    }

    // Ruled sheet plus the ink strokes. A lone pointer-down paints its dot.
    fun draw(canvas: CanvasContext, width: Float, height: Float) {
        canvas.beginPath()
        var y = 24f
        while (y < height) { canvas.moveTo(0f, y); canvas.lineTo(width, y); y += 24f }
        canvas.strokeStyle(Design.line)
        canvas.lineWidth(1f)
        canvas.stroke()
        canvas.strokeStyle(Design.ink)
        canvas.fillStyle(Design.ink)
        canvas.lineWidth(2.75f)
        canvas.lineCapRound()
        strokes.forEach { stroke ->
            val origin = stroke.first()
            canvas.beginPath()
            // A one-point stroke has no segment to stroke, so it is filled as a dot whose radius
            // is half the line width.
            if (stroke.size == 1) { canvas.arc(origin.x, origin.y, 1.375f, 0f, 6.2831855f, false); canvas.fill(); return@forEach }
            canvas.moveTo(origin.x, origin.y)
            for (i in 1..stroke.lastIndex) canvas.lineTo(stroke[i].x, stroke[i].y)
            canvas.stroke()
        }
    }
}
