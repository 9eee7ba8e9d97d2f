/*
 * Stand-in for Tencent Kuikly's view events, which no package registry here serves. Written for
 * this project from its callers. An Event holds a view's handlers by event name; adding one tells
 * the renderer (RenderBridge.setEvent), and the renderer's report (RenderEvents.fireViewEvent)
 * runs it with the event's data turned into the params type the handler reads. Event names and
 * data fields are listed in manager/RenderBridge.kt.
 */
package com.tencent.kuikly.core.base.event

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

open class Event : PagerScope {
    internal var view: DeclarativeBaseView<*, *>? = null
    internal val handlers = LinkedHashMap<String, (Any?) -> Unit>()

    override val pagerId: String get() = view?.pagerId ?: ""

    fun getPager(): com.tencent.kuikly.core.pager.Pager = view?.getPager() ?: error("event is not on a view")
    val pager: com.tencent.kuikly.core.pager.Pager @JvmName("pagerValue") get() = getPager()

    /** Adds [handler] for [eventName]; the handler gets the event's data (a JSONObject, or null). */
    fun register(eventName: String, handler: (Any?) -> Unit) {
        handlers[eventName] = handler
        view?.sendEvent(eventName)
    }

    fun isEmpty() = handlers.isEmpty()

    fun hasHandler(eventName: String) = handlers.containsKey(eventName)

    /** Runs the handler for [eventName]; false when there is none. */
    fun onFireEvent(eventName: String, data: Any?): Boolean {
        val handler = handlers[eventName] ?: return false
        handler(data)
        return true
    }

    fun click(handler: (ClickParams) -> Unit) = register(CLICK) { handler(ClickParams.decode(it)) }
    fun doubleClick(handler: (ClickParams) -> Unit) = register(DOUBLE_CLICK) { handler(ClickParams.decode(it)) }
    fun longPress(handler: (LongPressParams) -> Unit) = register(LONG_PRESS) { handler(LongPressParams.decode(it)) }
    fun pan(handler: (PanGestureParams) -> Unit) = register(PAN) { handler(PanGestureParams.decode(it)) }
    fun touchDown(handler: (TouchParams) -> Unit) = register(TOUCH_DOWN) { handler(TouchParams.decode(it)) }
    fun touchMove(handler: (TouchParams) -> Unit) = register(TOUCH_MOVE) { handler(TouchParams.decode(it)) }
    fun touchUp(handler: (TouchParams) -> Unit) = register(TOUCH_UP) { handler(TouchParams.decode(it)) }
    fun touchCancel(handler: (TouchParams) -> Unit) = register(TOUCH_CANCEL) { handler(TouchParams.decode(it)) }

    companion object {
        const val CLICK = "click"
        const val DOUBLE_CLICK = "doubleClick"
        const val LONG_PRESS = "longPress"
        const val PAN = "pan"
        const val TOUCH_DOWN = "touchDown"
        const val TOUCH_MOVE = "touchMove"
        const val TOUCH_UP = "touchUp"
        const val TOUCH_CANCEL = "touchCancel"
        const val LAYOUT_FRAME_DID_CHANGE = "layoutFrameDidChange"
        const val RENDER_VIEW_DID_REMOVED = "renderViewDidRemoved"
        const val DID_APPEAR = "didAppear"
        const val WILL_APPEAR = "willAppear"
        const val DID_DISAPPEAR = "didDisappear"
    }
}

internal fun eventData(data: Any?): JSONObject = when (data) {
    is JSONObject -> data
    is String -> runCatching { JSONObject(data) }.getOrDefault(JSONObject())
    is Map<*, *> -> JSONObject(data)
    else -> JSONObject()
}

internal fun JSONObject.float(key: String) = optDouble(key, 0.0).toFloat()

class ClickParams(val x: Float, val y: Float, val params: JSONObject) {
    companion object {
        fun decode(data: Any?): ClickParams {
            val json = eventData(data)
            return ClickParams(json.float("x"), json.float("y"), json)
        }
    }
}

/** A long press step; [state] is "start", "move" or "end". */
class LongPressParams(val x: Float, val y: Float, val state: String, val pageX: Float, val pageY: Float, val params: JSONObject) {
    companion object {
        fun decode(data: Any?): LongPressParams {
            val json = eventData(data)
            return LongPressParams(json.float("x"), json.float("y"), json.optString("state"), json.float("pageX"), json.float("pageY"), json)
        }
    }
}

/** A pan step; [state] is "start", "move" or "end"; x/y are in the view, pageX/pageY in the page. */
class PanGestureParams(val x: Float, val y: Float, val state: String, val pageX: Float, val pageY: Float, val params: JSONObject) {
    companion object {
        fun decode(data: Any?): PanGestureParams {
            val json = eventData(data)
            return PanGestureParams(json.float("x"), json.float("y"), json.optString("state"), json.float("pageX"), json.float("pageY"), json)
        }
    }
}

class Touch(val x: Float, val y: Float, val pageX: Float, val pageY: Float, val pointerId: Int)

/** A touch step; [action] is "touchDown", "touchMove", "touchUp" or "touchCancel". */
class TouchParams(
    val x: Float,
    val y: Float,
    val pageX: Float,
    val pageY: Float,
    val pointerId: Int,
    val action: String,
    val touches: List<Touch>,
) {
    companion object {
        fun decode(data: Any?): TouchParams {
            val json = eventData(data)
            val array = json.optJSONArray("touches") ?: JSONArray()
            val touches = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                Touch(it.float("x"), it.float("y"), it.float("pageX"), it.float("pageY"), it.optInt("pointerId"))
            }
            return TouchParams(
                json.float("x"), json.float("y"), json.float("pageX"), json.float("pageY"),
                json.optInt("pointerId"), json.optString("action"), touches
            )
        }
    }
}

/** Runs [handler] with the view's frame: after creation when its props fix its size, and on each renderer report. */
fun Event.layoutFrameDidChange(handler: (Frame) -> Unit) = register(Event.LAYOUT_FRAME_DID_CHANGE) { data ->
    handler(if (data is Frame) data else eventData(data).let { Frame(it.float("x"), it.float("y"), it.float("width"), it.float("height")) })
}

/** Runs [handler] when the view leaves the tree. */
fun Event.renderViewDidRemoved(handler: () -> Unit) = register(Event.RENDER_VIEW_DID_REMOVED) { handler() }

/** The same, with the event given as an argument. */
@JvmName("renderViewDidRemovedOf")
fun renderViewDidRemoved(event: Event, handler: () -> Unit) = event.renderViewDidRemoved(handler)

/** Runs [handler] once the view is in the renderer, and on each renderer report. */
fun Event.didAppear(handler: () -> Unit) = register(Event.DID_APPEAR) { handler() }
fun Event.willAppear(handler: () -> Unit) = register(Event.WILL_APPEAR) { handler() }
fun Event.didDisappear(handler: () -> Unit) = register(Event.DID_DISAPPEAR) { handler() }
