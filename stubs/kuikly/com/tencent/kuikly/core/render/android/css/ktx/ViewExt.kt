/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.css.ktx

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import java.util.WeakHashMap

/** Gesture event types, as [hasEventListener] takes them. */
const val EVENT_CLICK = 1
const val EVENT_DOUBLE_CLICK = 2
const val EVENT_LONG_PRESS = 3
const val EVENT_PAN = 4

private val gestureNames = mapOf(
    "click" to EVENT_CLICK,
    "doubleClick" to EVENT_DOUBLE_CLICK,
    "longPress" to EVENT_LONG_PRESS,
    "pan" to EVENT_PAN,
)

/** The event callbacks set on each view through setProp, by event name. */
private val viewEvents = WeakHashMap<View, MutableMap<String, (Any?) -> Unit>>()

/** Whether the page listens for the gesture [type] (1 click, 2 double click, 3 long press, 4 pan). */
fun View.hasEventListener(type: Int): Boolean =
    viewEvents[this]?.keys?.any { gestureNames[it] == type } == true

/** The callback that the page set for [event] on this view, if any. */
fun View.eventCallback(event: String): ((Any?) -> Unit)? = viewEvents[this]?.get(event)

/** The centre of the view in dp, the position that a tap reports. */
fun View.tapParams(): Map<String, Any> {
    val density = resources.displayMetrics.density
    return mapOf("x" to width / 2f / density, "y" to height / 2f / density)
}

/**
 * Colours come as "rgba(r, g, b, a)" (a from 0 to 1), "#RRGGBB"/"#AARRGGBB", or a number 0xAARRGGBB.
 */
fun parseKRColor(value: Any?): Int? = when (value) {
    is Number -> value.toLong().toInt()
    is String -> {
        val text = value.trim()
        val rgba = Regex("""rgba?\(\s*([\d.]+)\s*,\s*([\d.]+)\s*,\s*([\d.]+)\s*(?:,\s*([\d.]+)\s*)?\)""").matchEntire(text)
        when {
            rgba != null -> {
                val (r, g, b) = rgba.destructured
                val a = rgba.groupValues[4].toFloatOrNull() ?: 1f
                Color.argb((a * 255).toInt(), r.toFloat().toInt(), g.toFloat().toInt(), b.toFloat().toInt())
            }
            text.startsWith("#") -> runCatching { Color.parseColor(text) }.getOrNull()
            else -> text.toLongOrNull()?.toInt()
        }
    }
    else -> null
}

/** Booleans may come as true/false, 1/0 or their strings. */
fun krBoolean(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> false
}

private val touchEvents = setOf("touchDown", "touchMove", "touchUp", "touchCancel")

/**
 * Sends a touch step to the page's touch handler for it, in dp: the acting pointer's "x", "y"
 * (in the view), "pageX", "pageY" (in the window), "pointerId", and every pointer in "touches".
 */
private fun forwardTouch(view: View, event: MotionEvent): Boolean {
    val name = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "touchDown"
        MotionEvent.ACTION_MOVE -> "touchMove"
        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "touchUp"
        MotionEvent.ACTION_CANCEL -> "touchCancel"
        else -> return false
    }
    val density = view.resources.displayMetrics.density
    val window = IntArray(2).also(view::getLocationInWindow)
    val touches = (0 until event.pointerCount).map { i ->
        mapOf(
            "x" to event.getX(i) / density, "y" to event.getY(i) / density,
            "pageX" to (event.getX(i) + window[0]) / density, "pageY" to (event.getY(i) + window[1]) / density,
            "pointerId" to event.getPointerId(i),
        )
    }
    view.eventCallback(name)?.invoke(touches[event.actionIndex] + mapOf("action" to name, "timestamp" to event.eventTime, "touches" to touches))
    // A view that also takes taps goes on to its own touch handling, which makes the tap.
    return !view.isClickable
}

/**
 * The props that every rendered view takes: background colour, opacity, visibility, the
 * accessibility text, touch and enabled switches, and event callbacks (a function value): "click",
 * "longPress" and the touch steps are wired to the view's listeners, any other is kept for the view
 * to invoke.
 */
@Suppress("UNCHECKED_CAST")
fun View.setCommonProp(key: String, value: Any): Boolean {
    if (value is Function1<*, *>) {
        val callback = value as (Any?) -> Unit
        viewEvents.getOrPut(this) { mutableMapOf() }[key] = callback
        when (key) {
            "click" -> setOnClickListener { callback(tapParams()) }
            "doubleClick" -> if (!hasOnClickListeners()) setOnClickListener { callback(tapParams()) }
            "longPress" -> setOnLongClickListener { callback(tapParams() + ("state" to "end")); true }
            in touchEvents -> setOnTouchListener(::forwardTouch)
        }
        return true
    }
    when (key) {
        "backgroundColor" -> setBackgroundColor(parseKRColor(value) ?: Color.TRANSPARENT)
        "opacity" -> alpha = (value as? Number)?.toFloat() ?: value.toString().toFloatOrNull() ?: 1f
        "visibility" -> visibility = if (krBoolean(value)) View.VISIBLE else View.GONE
        "accessibility" -> contentDescription = value.toString()
        "touchEnable" -> isEnabled = krBoolean(value)
        "enabled" -> isEnabled = krBoolean(value)
        "disabled" -> isEnabled = !krBoolean(value)
        else -> return false
    }
    return true
}

fun View.resetCommonProp(key: String): Boolean {
    viewEvents[this]?.remove(key)?.let {
        when (key) {
            "click", "doubleClick" -> setOnClickListener(null)
            "longPress" -> setOnLongClickListener(null)
            in touchEvents -> if (viewEvents[this]?.keys?.none { it in touchEvents } != false) setOnTouchListener(null)
        }
        return true
    }
    when (key) {
        "backgroundColor" -> background = null
        "opacity" -> alpha = 1f
        "visibility" -> visibility = View.VISIBLE
        "accessibility" -> contentDescription = null
        "touchEnable", "enabled", "disabled" -> isEnabled = true
        else -> return false
    }
    return true
}

/** Drops every callback the page set on the view. */
fun View.clearEvents() {
    viewEvents.remove(this)
}
