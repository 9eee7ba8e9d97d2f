/*
 * Stand-in for Tencent Kuikly's rich text, which no package registry here serves. Written for this
 * project from its callers. A RichText holds spans (text pieces with their own style, and image
 * pieces); spans are not views of their own in the renderer: the RichText passes them as its
 * "spans" prop, a JSON array of objects holding each span's props (an image span has "src").
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

open class RichTextAttr : ContainerAttr()
open class RichTextEvent : Event()

open class RichTextView : ViewContainer<RichTextAttr, RichTextEvent>() {
    override fun createAttr() = RichTextAttr()
    override fun createEvent() = RichTextEvent()
    override fun viewName() = "KRRichTextView"

    override fun didInit() {
        super.didInit()
        updateSpans()
    }

    /** Sends the spans again as the "spans" prop. */
    fun updateSpans() {
        val array = JSONArray()
        children.forEach { child ->
            if (child is SpanView || child is ImageSpanView) {
                val json = JSONObject()
                child.attr.props.forEach { (k, v) -> json.put(k, DeclarativeBaseView.propValue(v) ?: JSONObject.NULL) }
                array.put(json)
            }
        }
        attr.setProp("spans", array.toString())
    }
}

fun ViewContainer<*, *>.RichText(init: RichTextView.() -> Unit) {
    addChild(createViewFromRegister("RichTextView") { RichTextView() }, init)
}

open class SpanView : DeclarativeBaseView<TextAttr, Event>(), TextStyle {
    override fun createAttr() = TextAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRSpan"
    override fun isRenderView() = false

    override fun setProp(key: String, value: Any?) {
        attr.setProp(key, value)
        (parent as? RichTextView)?.takeIf { it.children.contains(this) }?.updateSpans()
    }
}

fun RichTextView.Span(init: SpanView.() -> Unit) {
    addChild(SpanView(), init)
    updateSpans()
}

open class ImageSpanView : DeclarativeBaseView<ImageAttr, Event>() {
    override fun createAttr() = ImageAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRImageSpan"
    override fun isRenderView() = false

    private fun set(key: String, value: Any?) {
        attr.setProp(key, value)
        (parent as? RichTextView)?.takeIf { it.children.contains(this) }?.updateSpans()
    }

    fun src(src: String) = set("src", src)
    fun size(width: Float, height: Float) { set("width", width); set("height", height) }
    fun tintColor(color: Color) = set("tintColor", color)
    fun borderRadius(radius: Float) = set("borderRadius", radius)
    fun marginLeft(value: Float) = set("marginLeft", value)
    fun marginRight(value: Float) = set("marginRight", value)
}

fun RichTextView.ImageSpan(init: ImageSpanView.() -> Unit) {
    addChild(ImageSpanView(), init)
    updateSpans()
}
