/*
 * Stand-in for Tencent Kuikly's text inputs (Input, TextArea), which no package registry here
 * serves. Written for this project from its callers. The renderer reports typing as
 * "textDidChange" with data {"text": ...}; focus, blur and the return key as "inputFocus",
 * "inputBlur" and "inputReturn"; the view's methods (focus, blur, setText) go to the renderer
 * through RenderBridge.callViewMethod.
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.event.eventData
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

open class InputAttr : Attr() {
    fun placeholder(text: String) = setProp("placeholder", text)
    fun placeholderColor(color: Color) = setProp("placeholderColor", color)
    fun tintColor(color: Color) = setProp("tintColor", color)
    fun selectionColor(color: Color) = setProp("selectionColor", color)
    fun editable(editable: Boolean) = setProp("editable", editable)
    fun autofocus(focus: Boolean) = setProp("autofocus", focus)
    fun maxTextLength(length: Int) = setProp("maxTextLength", length)
    fun keyboardTypeNumber() = setProp("keyboardType", "number")
    fun keyboardTypePassword() = setProp("keyboardType", "password")
    fun keyboardTypePhone() = setProp("keyboardType", "phone")
    fun returnKeyTypeDone() = setProp("returnKeyType", "done")
    fun returnKeyTypeNext() = setProp("returnKeyType", "next")
}

class TextInputState(val text: String, val selectionStart: Int, val selectionEnd: Int)

/** What an input reported: its whole [text]. */
class InputParams(val text: String, val length: Int = text.length)

class KeyboardParams(val height: Float, val duration: Float)

open class InputEvent : Event() {
    fun textDidChange(handler: (InputParams) -> Unit) = register(TEXT_DID_CHANGE) { handler(inputParams(it)) }
    fun inputFocus(handler: (InputParams) -> Unit) = register(INPUT_FOCUS) { handler(inputParams(it)) }
    fun inputBlur(handler: (InputParams) -> Unit) = register(INPUT_BLUR) { handler(inputParams(it)) }
    fun inputReturn(handler: (InputParams) -> Unit) = register(INPUT_RETURN) { handler(inputParams(it)) }
    fun textLengthBeyondLimit(handler: (InputParams) -> Unit) = register(TEXT_LENGTH_BEYOND_LIMIT) { handler(inputParams(it)) }
    fun keyboardHeightChange(handler: (KeyboardParams) -> Unit) = register(KEYBOARD_HEIGHT_CHANGE) {
        val json = eventData(it)
        handler(KeyboardParams(json.optDouble("height", 0.0).toFloat(), json.optDouble("duration", 0.0).toFloat()))
    }

    private fun inputParams(data: Any?): InputParams {
        val json = eventData(data)
        return InputParams(json.optString("text"))
    }

    companion object {
        const val TEXT_DID_CHANGE = "textDidChange"
        const val INPUT_FOCUS = "inputFocus"
        const val INPUT_BLUR = "inputBlur"
        const val INPUT_RETURN = "inputReturn"
        const val TEXT_LENGTH_BEYOND_LIMIT = "textLengthBeyondLimit"
        const val KEYBOARD_HEIGHT_CHANGE = "keyboardHeightChange"
    }
}

open class InputView : DeclarativeBaseView<InputAttr, InputEvent>() {
    override fun createAttr() = InputAttr()
    override fun createEvent() = InputEvent()
    override fun viewName() = "KRTextFieldView"

    fun focus() = callRenderViewMethod("focus")

    /** Asks the renderer for the text and selection ("getTextInputState", answered {"text","selectionStart","selectionEnd"}). */
    fun getTextInputState(callback: (TextInputState) -> Unit) {
        callRenderViewMethod("getTextInputState") { result ->
            val json = eventData(result)
            val text = json.optString("text")
            callback(TextInputState(text, json.optInt("selectionStart", text.length), json.optInt("selectionEnd", text.length)))
        }
    }

    fun setTextInputState(state: TextInputState) {
        attr.props["text"] = state.text
        callRenderViewMethod("setTextInputState", JSONObject().put("text", state.text).put("selectionStart", state.selectionStart).put("selectionEnd", state.selectionEnd).toString())
    }
    fun blur() = callRenderViewMethod("blur")

    /** Sets the shown text without a textDidChange report for it. */
    fun setText(text: String) {
        attr.props["text"] = text
        callRenderViewMethod("setText", JSONObject().put("text", text).toString())
    }
}

fun ViewContainer<*, *>.Input(init: InputView.() -> Unit) {
    addChild(InputView(), init)
}

open class TextAreaView : InputView() {
    override fun viewName() = "KRTextAreaView"
}

fun ViewContainer<*, *>.TextArea(init: TextAreaView.() -> Unit) {
    addChild(TextAreaView(), init)
}
