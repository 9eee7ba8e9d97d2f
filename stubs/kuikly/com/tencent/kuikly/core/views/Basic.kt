/*
 * Stand-in for Tencent Kuikly's basic views (div, text, image, activity indicator, switch), which
 * no package registry here serves. Written for this project from its callers. Each DSL function
 * adds a view to the container it is called on; the view's name is what the renderer is asked to
 * create (see manager/RenderBridge.kt).
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.event.eventData
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

enum class SelectableOption(val value: Int) { ENABLE(1) }
enum class SelectionType(val value: Int) { WORD(0) }

open class DivAttr : ContainerAttr() {
    /** Lets the texts inside be selected ("selectable" prop). */
    fun selectable(option: SelectableOption) = setProp("selectable", option.value)
}

open class DivEvent : Event() {
    /** Text selection reports: "selectStart", "selectEnd", "selectCancel" (data as the renderer sends it). */
    fun selectStart(handler: (Any?) -> Unit) = register("selectStart", handler)
    fun selectEnd(handler: (Any?) -> Unit) = register("selectEnd", handler)
    fun selectCancel(handler: (Any?) -> Unit) = register("selectCancel", handler)
}

/** The texts selected in a view, as the renderer answers "getSelection" ({"content": [..]}). */
class SelectionResult(val content: List<String>)

open class DivView : ViewContainer<DivAttr, DivEvent>() {
    override fun createAttr() = DivAttr()
    override fun createEvent() = DivEvent()
    override fun viewName() = "KRView"

    /** Starts a text selection at ([x], [y]) in this view. */
    fun createSelection(x: Float, y: Float, type: SelectionType) {
        callRenderViewMethod("createSelection", JSONObject().put("x", x.toDouble()).put("y", y.toDouble()).put("type", type.value).toString())
    }

    fun clearSelection() = callRenderViewMethod("clearSelection")

    fun getSelection(callback: (SelectionResult) -> Unit) {
        callRenderViewMethod("getSelection") { result ->
            val content = when (result) {
                is Map<*, *> -> (result["content"] as? List<*>)?.filterIsInstance<String>()
                else -> eventData(result).optJSONArray("content")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            } ?: emptyList()
            callback(SelectionResult(content))
        }
    }
}

fun ViewContainer<*, *>.View(init: DivView.() -> Unit) {
    addChild(DivView(), init)
}

/** A View built by [init] and then [content]. */
fun ViewContainer<*, *>.View(init: DivView.() -> Unit, content: DivView.() -> Unit) {
    addChild(DivView()) {
        init()
        content()
    }
}

/** Text props of a span (texts, rich texts and inputs take them on their Attr). */
interface TextStyle {
    fun setProp(key: String, value: Any?)

    fun text(text: String) = setProp("text", text)
    fun color(color: Color) = setProp("color", color)
    fun fontSize(size: Float) = setProp("fontSize", size)
    fun fontWeightMedium() = setProp("fontWeight", "500")
    fun fontWeightSemisolid() = setProp("fontWeight", "600")
    fun fontWeightSemiBold() = setProp("fontWeight", "600")
    fun fontWeightBold() = setProp("fontWeight", "700")
    fun fontWeight400() = setProp("fontWeight", "400")
    fun fontWeight500() = setProp("fontWeight", "500")
    fun fontWeight600() = setProp("fontWeight", "600")
    fun fontWeight700() = setProp("fontWeight", "700")
    fun fontWeight800() = setProp("fontWeight", "800")
    fun fontWeight900() = setProp("fontWeight", "900")
    fun fontWeight(weight: Int) = setProp("fontWeight", weight.toString())
    fun fontFamily(family: String) = setProp("fontFamily", family)
    fun lineHeight(height: Float) = setProp("lineHeight", height)
    fun lineSpacing(spacing: Float) = setProp("lineSpacing", spacing)
    fun letterSpacing(spacing: Float) = setProp("letterSpacing", spacing)
    fun lines(lines: Int) = setProp("numberOfLines", lines)
    fun textAlignCenter() = setProp("textAlign", "center")
    fun textAlignRight() = setProp("textAlign", "right")
    fun textOverFlowWordWrapping() = setProp("lineBreakMode", "wordWrapping")
    fun textShadow(offsetX: Float, offsetY: Float, radius: Float, color: Color) = setProp("textShadow", "$offsetX $offsetY $radius $color")
    fun textPostProcessor(processor: String) = setProp("textPostProcessor", processor)
}

open class TextAttr : Attr()
open class TextEvent : Event()

open class TextView : DeclarativeBaseView<TextAttr, TextEvent>() {
    override fun createAttr() = TextAttr()
    override fun createEvent() = TextEvent()
    override fun viewName() = "KRTextView"

    /** The text's measuring side; there is no layout engine, so it estimates from the text and font size. */
    val shadow: TextShadow? get() = TextShadow(this)
}

class TextShadow(private val view: TextView) {
    fun calculateRenderViewSize(constraintWidth: Float, constraintHeight: Float): Size {
        val text = view.attr.getProp("text")?.toString().orEmpty()
        val fontSize = (view.attr.getProp("fontSize") as? Number)?.toFloat() ?: 15f
        // Wide (CJK) characters take about a full em, others a little over half of one.
        val width = text.sumOf { (if (it.code >= 0x2E80) 1.0 else 0.56) * fontSize }.toFloat()
        val lines = if (constraintWidth > 0f) kotlin.math.ceil(width / constraintWidth).coerceAtLeast(1f) else 1f
        return Size(width.coerceAtMost(constraintWidth), (lines * fontSize * 1.3f).coerceAtMost(constraintHeight))
    }
}

/** A Text, made by the creator the page registered as "TextView" if there is one. */
fun ViewContainer<*, *>.Text(init: TextView.() -> Unit) {
    addChild(createViewFromRegister("TextView") { TextView() }, init)
}

open class ImageAttr : Attr() {
    fun src(src: String) = setProp("src", src)
    fun src(src: String, isDotNineImage: Boolean) { setProp("src", src); setProp("dotNineImage", isDotNineImage) }
    fun resizeContain() = setProp("resize", "contain")
    fun resizeStretch() = setProp("resize", "stretch")
    fun tintColor(color: Color) = setProp("tintColor", color)
    fun blurRadius(radius: Float) = setProp("blurRadius", radius)
}

/** Load reports of an image; [src] is the source the renderer loaded or failed. */
class LoadSuccessParams(val src: String)
class LoadFailureParams(val src: String)

open class ImageEvent : Event() {
    fun loadSuccess(handler: (LoadSuccessParams) -> Unit) = register(LOAD_SUCCESS) { handler(LoadSuccessParams(eventData(it).optString("src"))) }
    fun loadFailure(handler: (LoadFailureParams) -> Unit) = register(LOAD_FAILURE) {
        val json = eventData(it)
        handler(LoadFailureParams(json.optString("src")))
    }

    companion object {
        const val LOAD_SUCCESS = "loadSuccess"
        const val LOAD_FAILURE = "loadFailure"
    }
}

open class ImageView : DeclarativeBaseView<ImageAttr, ImageEvent>() {
    override fun createAttr() = ImageAttr()
    override fun createEvent() = ImageEvent()
    override fun viewName() = "KRImageView"
}

fun ViewContainer<*, *>.Image(init: ImageView.() -> Unit) {
    addChild(ImageView(), init)
}

open class ActivityIndicatorAttr : Attr() {
    fun isGrayStyle(gray: Boolean) = setProp("isGrayStyle", gray)
}

open class ActivityIndicatorView : DeclarativeBaseView<ActivityIndicatorAttr, Event>() {
    override fun createAttr() = ActivityIndicatorAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRActivityIndicatorView"
}

fun ViewContainer<*, *>.ActivityIndicator(init: ActivityIndicatorView.() -> Unit) {
    addChild(ActivityIndicatorView(), init)
}

open class SwitchAttr : Attr() {
    fun isOn(on: Boolean) = setProp("value", on)
    fun onColor(color: Color) = setProp("onColor", color)
    fun unOnColor(color: Color) = setProp("unOnColor", color)
    fun thumbColor(color: Color) = setProp("thumbColor", color)
}

open class SwitchEvent : Event() {
    /** The switch was turned; data {"value": Boolean}. */
    fun switchOnChanged(handler: (Boolean) -> Unit) = register(SWITCH_ON_CHANGED) { handler(eventData(it).optBoolean("value")) }

    companion object {
        const val SWITCH_ON_CHANGED = "switchOnChanged"
    }
}

open class SwitchView : DeclarativeBaseView<SwitchAttr, SwitchEvent>() {
    override fun createAttr() = SwitchAttr()
    override fun createEvent() = SwitchEvent()
    override fun viewName() = "KRSwitchView"
}

fun ViewContainer<*, *>.Switch(init: SwitchView.() -> Unit) {
    addChild(SwitchView(), init)
}
