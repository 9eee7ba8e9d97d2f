/*
 * Stand-in for Tencent Kuikly's canvas, which no package registry here serves. Written for this
 * project from its callers. The page's draw function records drawing commands into a
 * CanvasContext; the canvas passes them to the renderer as its "drawCommands" prop, a JSON array of
 * [name, args...] arrays (names as the CanvasContext methods, colours in the rgba form). The draw
 * function runs again when the canvas gets a new frame or an observable it read changes.
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.BuildScope
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray

class CanvasContext internal constructor() {
    internal val commands = JSONArray()

    private fun add(name: String, vararg args: Any) {
        val command = JSONArray().put(name)
        args.forEach { command.put(if (it is Float) it.toDouble() else if (it is Color) it.toString() else it) }
        commands.put(command)
    }

    fun beginPath() = add("beginPath")
    fun closePath() = add("closePath")
    fun moveTo(x: Float, y: Float) = add("moveTo", x, y)
    fun lineTo(x: Float, y: Float) = add("lineTo", x, y)
    fun arc(centerX: Float, centerY: Float, radius: Float, startAngle: Float, endAngle: Float, counterclockwise: Boolean) =
        add("arc", centerX, centerY, radius, startAngle, endAngle, counterclockwise)
    fun quadraticCurveTo(controlPointX: Float, controlPointY: Float, pointX: Float, pointY: Float) =
        add("quadraticCurveTo", controlPointX, controlPointY, pointX, pointY)
    fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float) = add("bezierCurveTo", cp1x, cp1y, cp2x, cp2y, x, y)
    fun stroke() = add("stroke")
    fun fill() = add("fill")
    fun strokeStyle(color: Color) = add("strokeStyle", color)
    fun fillStyle(color: Color) = add("fillStyle", color)
    fun lineWidth(width: Float) = add("lineWidth", width)
    fun lineCapRound() = add("lineCap", "round")
    fun save() = add("save")
    fun restore() = add("restore")
    fun translate(x: Float, y: Float) = add("translate", x, y)
    fun rotate(angle: Float) = add("rotate", angle)
    fun scale(x: Float, y: Float) = add("scale", x, y)
    fun clearRect(x: Float, y: Float, width: Float, height: Float) = add("clearRect", x, y, width, height)
}

open class CanvasView : ViewContainer<ContainerAttr, Event>() {
    internal var draw: ((CanvasContext, Float, Float) -> Unit)? = null

    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRCanvasView"

    /** Replaces the draw function and draws again. */
    fun setDrawCallback(draw: (CanvasContext, Float, Float) -> Unit) {
        this.draw = draw
        redraw()
    }

    override fun frameChanged() = redraw()

    internal fun redraw() {
        val draw = draw ?: return
        val context = CanvasContext()
        val size = if (frame.width > 0f || frame.height > 0f) frame else propFrame()
        draw(context, size.width, size.height)
        attr.setProp("drawCommands", context.commands.toString())
    }
}

/** A canvas built by [init] whose content [draw] paints with the canvas's width and height. */
fun ViewContainer<*, *>.Canvas(init: CanvasView.() -> Unit, draw: (CanvasContext, Float, Float) -> Unit) {
    val view = CanvasView()
    view.draw = draw
    addChild(view) {
        init()
        BuildScope.observe(this) { redraw() }
    }
}
