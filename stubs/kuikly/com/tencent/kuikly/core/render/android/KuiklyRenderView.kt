/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.tencent.kuikly.core.manager.PagerHost
import com.tencent.kuikly.core.manager.RenderBridge
import com.tencent.kuikly.core.manager.RenderEvents
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter
import com.tencent.kuikly.core.render.android.adapter.IKRTextPostProcessorAdapter
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorInput
import com.tencent.kuikly.core.render.android.adapter.TextProps
import com.tencent.kuikly.core.render.android.css.ktx.applyLayoutSize
import com.tencent.kuikly.core.render.android.css.ktx.clearEvents
import com.tencent.kuikly.core.render.android.css.ktx.eventCallback
import com.tencent.kuikly.core.render.android.css.ktx.krBoolean
import com.tencent.kuikly.core.render.android.css.ktx.parseKRColor
import com.tencent.kuikly.core.render.android.css.ktx.reportFrames
import com.tencent.kuikly.core.render.android.css.ktx.resetCommonProp
import com.tencent.kuikly.core.render.android.css.ktx.setCommonProp
import com.tencent.kuikly.core.render.android.css.ktx.setLayoutSize
import com.tencent.kuikly.core.render.android.css.ktx.toImageFile
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.tencent.kuikly.core.render.android.expand.component.KRView
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView
import com.tencent.kuikly.core.render.android.expand.component.list.KRRefreshView
import com.tencent.kuikly.core.render.android.expand.component.text.FontWeightSpan
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewPropExternalHandler
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.net.URI
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The render host: a view that mirrors a page's view tree into Android views. Views named by
 * [registerView] are made by their creator; the others by kind: a text input, a text, an image, a
 * scrolling list, or else a container. Props go to the view's setProp, and those it does not take
 * to [propExternalHandler]; the page's event handlers become callbacks that the view invokes,
 * which go back to the page. Module calls go to the modules named by [registerModule], and their
 * answers reach the page on the main thread. Exceptions thrown while the page runs go to
 * [onException].
 */
class KuiklyRenderView(context: Context) : FrameLayout(context), RenderBridge {
    private val creators = HashMap<String, (Context) -> IKuiklyRenderViewExport>()
    private val moduleCreators = HashMap<String, () -> KuiklyRenderBaseModule>()
    private val modules = HashMap<String, KuiklyRenderBaseModule>()
    private val views = HashMap<Int, IKuiklyRenderViewExport>()
    private val tags = IdentityHashMap<View, Int>()
    private val main = Handler(Looper.getMainLooper())
    private var events: RenderEvents? = null

    var fontAdapter: IKRFontAdapter? = null
    var textPostProcessor: IKRTextPostProcessorAdapter? = null
    var propExternalHandler: IKuiklyRenderViewPropExternalHandler? = null
    var onException: ((Throwable, ErrorReason) -> Unit)? = null

    fun registerView(viewName: String, creator: (Context) -> IKuiklyRenderViewExport) {
        creators[viewName] = creator
    }

    fun registerModule(moduleName: String, creator: () -> KuiklyRenderBaseModule) {
        moduleCreators[moduleName] = creator
    }

    companion object {
        /**
         * Not Kuikly's: a stand-in of another client that hosts the page (stubs/harmony) sees each
         * host's launch params and module creators just before the page opens, and may change them.
         */
        var beforeOpen: ((Context, JSONObject, MutableMap<String, () -> KuiklyRenderBaseModule>) -> Unit)? = null
    }

    /**
     * Opens the page named [pageName] at the host's size (in dp), as Kuikly hosts open their pages by
     * name: the Pager class of that name in the host activity's package. The page reads [params] as
     * pagerData.params.
     */
    fun open(pageName: String, params: JSONObject) {
        beforeOpen?.invoke(context, params, moduleCreators)
        val density = resources.displayMetrics.density
        val width = (if (width > 0) width else resources.displayMetrics.widthPixels) / density
        val height = (if (height > 0) height else resources.displayMetrics.heightPixels) / density
        // The pager's root (tag 0) is a container filling the host, so the host keeps its own background.
        createView(0, "KRView")
        views[0]?.view()?.let { addView(it, LayoutParams(-1, -1)) }
        val pageData = JSONObject()
            .put("pageViewWidth", width.toDouble())
            .put("pageViewHeight", height.toDouble())
            .put("density", density.toDouble())
            .put("param", params)
        guard(ErrorReason.INITIALIZE) {
            val pager = Class.forName("${context.javaClass.`package`?.name}.$pageName").getDeclaredConstructor().newInstance() as Pager
            events = PagerHost.start(pager, pageData, this)
        }
    }

    /** A pager event, such as "onResume", "onPause" or the app's own, with its data. */
    fun sendEvent(event: String, data: Map<String, Any?>) {
        val text = JSONObject(data).toString()
        guard(ErrorReason.UPDATE) { events?.onPagerEvent(event, text) }
    }

    /** The host's activity came to the front, or left it. */
    fun resume() = sendEvent("onResume", emptyMap())

    fun pause() = sendEvent("onPause", emptyMap())

    fun destroy() {
        guard(ErrorReason.UPDATE) { events?.destroy() }
        events = null
        views.values.forEach { it.onDestroy() }
        views.clear()
        tags.clear()
        modules.values.forEach { it.onDestroy() }
        modules.clear()
        removeAllViews()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = resources.displayMetrics.density
        post { sendEvent("rootViewSizeDidChanged", mapOf("width" to w / density, "height" to h / density)) }
    }

    private fun guard(reason: ErrorReason, block: () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            onException?.invoke(error, reason) ?: throw error
        }
    }

    override fun createView(tag: Int, viewName: String) {
        // A native view that fails to build is reported, and a container stands in its place.
        val view = runCatching { creators[viewName]?.invoke(context) }
            .onFailure { error -> onException?.invoke(error, ErrorReason.UPDATE) }.getOrNull() ?: when {
            viewName.contains("TextField") || viewName.contains("TextArea") || viewName.contains("Input") -> InputView(context)
            viewName.contains("Text") -> TextLabel(context)
            viewName.contains("Image") -> Picture(context)
            viewName.contains("Switch") -> Toggle(context)
            (viewName.contains("List") || viewName.contains("Scroll")) && !viewName.contains("Content") -> KRRecyclerView(context, viewName == "KRPageListView")
            viewName == "KRRefreshView" -> KRRefreshView(context)
            else -> creators["KRView"]?.invoke(context) ?: KRView(context)
        }
        views[tag] = view
        tags[view.view()] = tag
    }

    override fun removeView(tag: Int) {
        val view = views[tag]?.view() ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        forget(view)
    }

    /** Destroys the view and every tagged view inside it. */
    private fun forget(view: View) {
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt).forEach(::forget) }
        val tag = tags.remove(view) ?: return
        views.remove(tag)?.onDestroy()
        view.clearEvents()
    }

    override fun insertSubview(parentTag: Int, childTag: Int, index: Int) {
        val parent = views[parentTag]?.view() ?: return
        val child = views[childTag]?.view() ?: return
        (child.parent as? ViewGroup)?.removeView(child)
        when (parent) {
            is KRRecyclerView -> parent.addItem(child, index)
            is ViewGroup -> parent.addView(child, if (index in 0..parent.childCount) index else parent.childCount)
        }
        child.applyLayoutSize()
    }

    override fun setProp(tag: Int, key: String, value: Any?) {
        val view = views[tag] ?: return
        if (key == "width" || key == "height") view.view().setLayoutSize(key, value)
        guard(ErrorReason.UPDATE) {
            if (value == null) {
                if (!view.resetProp(key)) propExternalHandler?.resetViewExternalProp(view, key)
            } else if (!view.setProp(key, value)) {
                propExternalHandler?.setViewExternalProp(view, key, value)
            }
        }
    }

    override fun setEvent(tag: Int, event: String) {
        val view = views[tag] ?: return
        view.setProp(event, { data: Any? -> fire(tag, event, data) })
        if (event == "layoutFrameDidChange") view.view().reportFrames { fire(tag, event, it) }
    }

    /** Sends a view's event to the page, its data as JSON text. */
    private fun fire(tag: Int, event: String, data: Any?) {
        val text = when (data) {
            null, Unit -> null
            is String -> data
            is JSONObject, is JSONArray -> data.toString()
            is Map<*, *> -> JSONObject(data).toString()
            else -> JSONObject().put("value", data).toString()
        }
        guard(ErrorReason.UPDATE) { events?.fireViewEvent(tag, event, text) }
    }

    override fun callViewMethod(tag: Int, method: String, params: String?, callback: ((Any?) -> Unit)?) {
        val view = views[tag] ?: return
        if (method == "toImage") return guard(ErrorReason.UPDATE) { callback?.invoke(view.view().toImageFile(tag, params, context.cacheDir)) }
        guard(ErrorReason.UPDATE) { view.call(method, params, callback) }
    }

    override fun callModule(
        moduleName: String,
        method: String,
        params: String?,
        callback: ((Any?) -> Unit)?,
        sync: Boolean,
    ): Any? {
        val module = modules[moduleName] ?: moduleCreators[moduleName]?.invoke()?.also { modules[moduleName] = it } ?: return null
        val answer = callback?.let { done ->
            { value: Any? ->
                val deliver = { guard(ErrorReason.UPDATE) { done(value) } }
                if (Looper.myLooper() == Looper.getMainLooper()) deliver() else main.post { deliver() }
                Unit
            }
        }
        return module.call(method, params, answer)
    }

    /** A text, or a rich text whose "values" prop holds its spans. */
    private inner class TextLabel(context: Context) : TextView(context), IKuiklyRenderViewExport {
        private var plain: CharSequence = ""
        private var values: JSONArray? = null
        private var fontWeight = "400"
        private var processor: String? = null

        override fun setProp(propKey: String, propValue: Any): Boolean {
            when (propKey) {
                "text" -> plain = propValue.toString()
                "spans", "values" -> values = propValue as? JSONArray ?: runCatching { JSONArray(propValue.toString()) }.getOrNull()
                "fontWeight" -> {
                    fontWeight = propValue.toString()
                    typeface = Typeface.create(typeface, (weight(fontWeight) ?: 400).coerceIn(1, 1000), false)
                }
                "textPostProcessor" -> processor = propValue.toString()
                "color" -> { parseKRColor(propValue)?.let(::setTextColor); return true }
                "fontSize" -> { (propValue as? Number)?.let { setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.toFloat()) }; return true }
                "fontFamily" -> { fontAdapter?.getTypeface(propValue.toString()) { it?.let(::setTypeface) }; return true }
                "lines", "numberOfLines" -> { (propValue as? Number)?.toInt()?.takeIf { it > 0 }?.let(::setMaxLines); return true }
                "textAlign" -> { gravity = alignment(propValue.toString()); return true }
                else -> return setCommonProp(propKey, propValue)
            }
            refresh()
            return true
        }

        override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)

        private fun refresh() {
            val spans = values
            val source: CharSequence = if (spans == null) plain else SpannableStringBuilder().also { text ->
                for (index in 0 until spans.length()) {
                    val span = spans.optJSONObject(index) ?: continue
                    val start = text.length
                    text.append(span.optString("text"))
                    val end = text.length
                    if (start == end) continue
                    parseKRColor(span.opt("color"))?.let { text.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                    (span.opt("fontSize") as? Number)?.let { text.setSpan(AbsoluteSizeSpan(it.toInt(), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                    weight(span.optString("fontWeight"))?.let { text.setSpan(FontWeightSpan(index, it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
            }
            val name = processor
            val adapter = textPostProcessor
            text = if (name == null || adapter == null) source
            else adapter.onTextPostProcess(TextPostProcessorInput(name, source, TextProps(spans != null, fontWeight, spans))).text
        }
    }

    /**
     * A text input: every change of its text goes to the page as {"text": ...}; its text and selection
     * are read and set by "getTextInputState" and "setTextInputState" (a set is not reported back).
     */
    private inner class InputView(context: Context) : EditText(context), IKuiklyRenderViewExport {
        private var applying = false

        init {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    if (applying) return
                    eventCallback("textDidChange")?.invoke(mapOf("text" to s.toString()))
                }
            })
            setOnFocusChangeListener { _, focused ->
                eventCallback(if (focused) "inputFocus" else "inputBlur")?.invoke(mapOf("text" to text.toString()))
            }
            setOnEditorActionListener { _, action, _ ->
                val callback = eventCallback("inputReturn") ?: return@setOnEditorActionListener false
                callback(mapOf("text" to text.toString(), "ime_action" to action))
                true
            }
        }

        override fun setProp(propKey: String, propValue: Any): Boolean {
            when (propKey) {
                "text" -> if (propValue.toString() != text.toString()) {
                    applying = true
                    setText(propValue.toString())
                    setSelection(length())
                    applying = false
                }
                "placeholder" -> hint = propValue.toString()
                "placeholderColor" -> parseKRColor(propValue)?.let(::setHintTextColor)
                "color" -> parseKRColor(propValue)?.let(::setTextColor)
                "fontSize" -> (propValue as? Number)?.let { setTextSize(TypedValue.COMPLEX_UNIT_DIP, it.toFloat()) }
                "editable" -> isEnabled = krBoolean(propValue)
                "autofocus" -> if (krBoolean(propValue)) requestFocus()
                "keyboardType" -> inputType = when (propValue) {
                    "number" -> InputType.TYPE_CLASS_NUMBER
                    "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    "phone" -> InputType.TYPE_CLASS_PHONE
                    else -> InputType.TYPE_CLASS_TEXT
                }
                "maxTextLength" -> (propValue as? Number)?.let { filters = arrayOf(android.text.InputFilter.LengthFilter(it.toInt())) }
                "textAlign" -> gravity = alignment(propValue.toString())
                else -> return setCommonProp(propKey, propValue)
            }
            return true
        }

        override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)

        override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
            when (method) {
                "focus" -> requestFocus()
                "blur" -> clearFocus()
                "setText" -> setProp("text", params?.let { org.json.JSONObject(it).optString("text") }.orEmpty())
                "getCursorIndex" -> callback?.invoke(mapOf("cursorIndex" to selectionStart))
                "getTextInputState" -> callback?.invoke(mapOf("text" to text.toString(), "selectionStart" to selectionStart, "selectionEnd" to selectionEnd))
                "setTextInputState" -> params?.let { org.json.JSONObject(it) }?.let { state ->
                    setProp("text", state.optString("text"))
                    setSelection(state.optInt("selectionStart").coerceIn(0, length()), state.optInt("selectionEnd").coerceIn(0, length()))
                }
            }
            return null
        }
    }

    /** A switch: its "value" prop is on or off, and a flip goes to the page as {"value": ...}. */
    private inner class Toggle(context: Context) : Switch(context), IKuiklyRenderViewExport {
        private var applying = false

        init {
            setOnCheckedChangeListener { _, on -> if (!applying) eventCallback("switchOnChanged")?.invoke(mapOf("value" to on)) }
        }

        override fun setProp(propKey: String, propValue: Any): Boolean {
            if (propKey != "value") return setCommonProp(propKey, propValue)
            applying = true
            isChecked = krBoolean(propValue)
            applying = false
            return true
        }

        override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)
    }

    /** An image from a file, a data URI or the app's assets (assets://PATH). */
    private inner class Picture(context: Context) : ImageView(context), IKuiklyRenderViewExport {
        override fun setProp(propKey: String, propValue: Any): Boolean {
            if (propKey != "src") return setCommonProp(propKey, propValue)
            val source = propValue.toString()
            // A src of any other form, such as an http URL, gives no bitmap in this stub, and
            // setImageBitmap(null) then clears the image; Kuikly's own image view loads network
            // images through an image adapter that the host supplies.
            val bitmap = runCatching {
                when {
                    source.startsWith("data:") -> Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    source.startsWith("file:") -> BitmapFactory.decodeFile(File(URI(source)).path)
                    source.startsWith("/") -> BitmapFactory.decodeFile(source)
                    source.startsWith("assets://") -> context.assets.open(source.removePrefix("assets://")).use(BitmapFactory::decodeStream)
                    else -> null
                }
            }.getOrNull()
            setImageBitmap(bitmap)
            return true
        }

        override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)
    }

    private fun alignment(value: String) = when (value) {
        "center" -> Gravity.CENTER_HORIZONTAL
        "right", "end" -> Gravity.END
        else -> Gravity.START
    }

    private fun weight(value: String): Int? = when (value) {
        "normal" -> 400
        "bold" -> 700
        else -> value.toIntOrNull()
    }
}
