/*
 * Captures finger handwriting and keeps each stroke as flat x, y, time triples in
 * density-independent units, then draws saved and in-progress strokes. setProp receives the stroke
 * callback and a JSON config, and a new session or canvas revision replaces all strokes with the
 * ones supplied. Touch events flow through handle into add, then into finish or cancel, and every
 * change is reported through send with the session and canvas revision attached. The stroke list,
 * current, pointer and origin are shared state that only the config and touch paths change, and
 * onDraw reads them back scaled by density.
 */
package im.startwork.dengke

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent

import com.tencent.kuikly.core.render.android.expand.component.KRView

import org.json.JSONArray
import org.json.JSONObject

/**
 * 答案手写画布：原始轨迹留在 Android 侧，每笔结束时只同步一份压缩轨迹。
 */
internal class LearningInkCanvasView(context: Context) : KRView(context) {

    /**
     * Converts between pixels and stored units: stored coordinates are pixels divided by this
     * value, and drawing multiplies them back.
     */
    private val density = resources.displayMetrics.density
    private var callback: ((Any) -> Unit)? = null
    private var session = ""
    private var canvasRevision = -1
    private var enabled = false
    private var guides = false
    /**
     * Finished strokes, each a flat array of x, y, time triples.
     */
    private val strokes = mutableListOf<FloatArray>()
    /**
     * The stroke being drawn, or null when no gesture is active; most touch handling checks this.
     */
    private var current: MutableList<Float>? = null
    private var pointer = MotionEvent.INVALID_POINTER_ID
    /**
     * Set by the first point ever added; stored times are offsets from it.
     */
    private var origin = -1L
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(19, 35, 28); style = Paint.Style.STROKE
        strokeWidth = 4f * density; strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val guide = Paint().apply {
        color = Color.argb(46, 30, 107, 78); strokeWidth = density
    }
    private val path = Path()

    init {
        setWillNotDraw(false)
        contentDescription = "答案手写区"
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        when (propKey) {
            "inkStroke" -> callback = propValue as? ((Any) -> Unit)
            "inkConfig" -> {
                val value = try {
                    JSONObject(propValue as String)
                } catch (_: Exception) { return true }
                val nextSession = value.optString("session")
                val nextCanvas = value.optInt("canvas", -1)
                enabled = value.optBoolean("enabled")
                guides = value.optBoolean("guides")
                // Only a change of session or canvas revision reloads strokes, so a config with
                // the same pair keeps local strokes, while enabled and guides always update.
                if (nextSession != session || nextCanvas != canvasRevision) {
                    session = nextSession
                    canvasRevision = nextCanvas
                    strokes.clear()
                    current = null
                    pointer = MotionEvent.INVALID_POINTER_ID
                    val list = value.optJSONArray("strokes") ?: JSONArray()
                    (0 until list.length().coerceAtMost(400)).forEach { index ->
                        val source = list.optJSONArray(index)
                        // At most 400 strokes are read, and an entry is kept only if it has 3 to
                        // 30,000 values, which matches the cap at which a live stroke is
                        // cancelled.
                        if (source != null && source.length() in 3..30_000) {
                            strokes.add(FloatArray(source.length())
                            { source.optDouble(it).toFloat() })
                        }
                    }
                }
                // Disabling the view mid-stroke drops the stroke and reports cancel.
                if (!enabled && this.current != null) cancel()
                invalidate()
            }
            else -> return super.setProp(propKey, propValue)
        }
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean = handle(event)

    private fun handle(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false declines the whole gesture, so no later events of it arrive
                // here.
                if (!enabled || session.isEmpty()) return false
                // Keeps an enclosing scroller from taking over the gesture while writing.
                parent?.requestDisallowInterceptTouchEvent(true)
                pointer = event.getPointerId(0)
                current = mutableListOf(); add(event.x, event.y, event.eventTime)
                send(JSONObject().put("phase", "begin")); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                val points = current ?: return false
                val index = event.findPointerIndex(pointer)
                // The tracked pointer is absent from this event, so the event is consumed and
                // ignored.
                if (index < 0) return true
                // Batched historical samples are added first so fast strokes keep their in-between
                // points in time order.
                repeat(event.historySize) {
                    add(event.getHistoricalX(index, it), event.getHistoricalY(index, it),
                        event.getHistoricalEventTime(it))
                }
                add(event.getX(index), event.getY(index), event.eventTime)
                // 30,000 floats is 10,000 points; a longer stroke is dropped, not saved.
                if (points.size > 30_000) cancel()
                invalidate(); return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only lifting the finger that started the stroke ends it; other fingers are
                // ignored.
                if (event.getPointerId(event.actionIndex) != pointer) return true
                finish(event.getX(event.actionIndex), event.getY(event.actionIndex),
                    event.eventTime)
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (current != null) finish(event.x, event.y, event.eventTime)
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture still commits the stroke drawn so far and reports end, not
                // cancel.
                if (current != null) finish(event.x, event.y, event.eventTime)
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Other actions are consumed only while a stroke is in progress.
        return current != null
    }

    private fun add(px: Float, py: Float, eventTime: Long) {
        val points = current ?: return
        // Points are clamped inside the view and then converted to density-independent units; at
        // density 2, x of 300 px becomes 150.
        val x = px.coerceIn(0f, width.toFloat()) / density
        val y = py.coerceIn(0f, height.toFloat()) / density
        // Each point takes three slots, so the last x and y sit at size-3 and size-2, and 0.25 is
        // 0.5 squared; a move of 0.3, 0.3 gives 0.18 and is dropped.
        if (points.size >= 3) {
            val dx = x - points[points.size - 3]; val dy = y - points[points.size - 2]
            // 与上一点距离不足 0.5 时丢弃。
            if (dx * dx + dy * dy < 0.25f) return
        }
        if (origin < 0) origin = eventTime
        points.add(x); points.add(y)
        // Times are milliseconds after origin, clamped to 0..16,000,000, which stays below 2^24 so
        // the Float holds whole milliseconds exactly.
        points.add((eventTime - origin).coerceIn(0L, 16_000_000L).toFloat())
    }

    private fun finish(px: Float, py: Float, eventTime: Long) {
        // The release point goes through the same spacing filter, so it may add nothing.
        add(px, py, eventTime)
        val points = current ?: return
        current = null; pointer = MotionEvent.INVALID_POINTER_ID
        // The full-precision stroke is kept locally; only the rounded copy built below is sent.
        val stored = points.toFloatArray(); strokes.add(stored)
        val payload = JSONArray()
        // 内部仍是 x,y,boundedTime。
        var index = 0
        while (index < stored.size) {
            // x and y are rounded to one decimal, so 12.345 becomes 12.3, and time is sent as a
            // whole number.
            payload.put(Math.round(stored[index] * 10f) / 10.0)
                .put(Math.round(stored[index + 1] * 10f) / 10.0)
                .put(stored[index + 2].toLong())
            index += 3
        }
        send(JSONObject().put("phase", "end").put("points", payload.toString()))
        invalidate()
    }

    private fun cancel() {
        current = null
        pointer = MotionEvent.INVALID_POINTER_ID
        send(JSONObject().put("phase", "cancel"))
        invalidate()
    }

    private fun send(value: JSONObject) {
        // Every message is tagged with the current session and canvas revision.
        callback?.invoke(value.put("session", session).put("canvas", canvasRevision))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Guide lines sit at 50% and 78% of the view height.
        if (guides) listOf(0.5f, 0.78f).forEach {
            val y = height * it; canvas.drawLine(0f, y, width.toFloat(), y, guide)
        }
        strokes.forEach { draw(canvas, it, it.size) }
        // The live stroke is copied on every frame because draw takes a FloatArray.
        current?.let { draw(canvas, it.toFloatArray(), it.size) }
    }

    private fun draw(canvas: Canvas, points: FloatArray, size: Int) {
        if (size < 3) return
        // A one-point stroke is drawn as a dot, since a path made of only a moveTo draws nothing.
        if (size == 3) {
            canvas.drawPoint(points[0] * density, points[1] * density, ink); return
        }
        path.reset(); path.moveTo(points[0] * density, points[1] * density)
        // Drawing starts at the second triple and steps by three, skipping every time slot.
        var index = 3
        while (index < size) {
            path.lineTo(points[index] * density, points[index + 1] * density)
            index += 3
        }
        canvas.drawPath(path, ink)
    }

    override fun onDestroy() { callback = null; super.onDestroy() }

    override val reusable: Boolean
        get() = false
}
