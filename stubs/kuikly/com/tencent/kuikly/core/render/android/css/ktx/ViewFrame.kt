/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.css.ktx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import java.io.File
import java.util.WeakHashMap
import kotlin.math.roundToInt
import org.json.JSONObject

/** The "width" and "height" props (dp) each view was given. */
private val sizes = WeakHashMap<View, MutableMap<String, Float>>()

/** Where each view's frame is reported. */
private val frameReports = WeakHashMap<View, (Map<String, Float>) -> Unit>()

/** Keeps a "width" or "height" prop in dp; the view takes it as its size once it has a parent. */
fun View.setLayoutSize(key: String, value: Any?) {
    val size = (value as? Number)?.toFloat()?.takeIf { it.isFinite() && it >= 0f } ?: return
    sizes.getOrPut(this) { mutableMapOf() }[key] = size
    applyLayoutSize()
}

/** Gives the view the width and height it was given, where its parent's layout params allow. */
fun View.applyLayoutSize() {
    val params = layoutParams ?: return
    val size = sizes[this] ?: return
    val density = resources.displayMetrics.density
    size["width"]?.let { params.width = (it * density).roundToInt() }
    size["height"]?.let { params.height = (it * density).roundToInt() }
    layoutParams = params
}

/**
 * After each layout that moves or resizes the view, [report] gets its frame in dp: "x", "y" (in
 * its parent), "width", "height". The report is posted, so it runs after the layout pass.
 */
fun View.reportFrames(report: (Map<String, Float>) -> Unit) {
    if (frameReports.put(this, report) != null) return
    var last: Map<String, Float>? = null
    addOnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
        val density = view.resources.displayMetrics.density
        val frame = mapOf("x" to left / density, "y" to top / density, "width" to (right - left) / density, "height" to (bottom - top) / density)
        if (frame == last) return@addOnLayoutChangeListener
        last = frame
        view.post { frameReports[view]?.invoke(frame) }
    }
}

/**
 * Draws the view into a PNG file in [directory], scaled down by "sampleSize" ("toImage" with
 * {"type": "file", "sampleSize"}). Answers {"code": 0, "data": the file's file:// URI}, or a
 * nonzero code when the view has no size yet or another type is asked for.
 */
fun View.toImageFile(tag: Int, params: String?, directory: File): JSONObject {
    val input = params?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    if (input.optString("type") != "file") return JSONObject().put("code", -1).put("message", "unsupported image type")
    if (width <= 0 || height <= 0) return JSONObject().put("code", -2).put("message", "view not laid out")
    val sample = input.optInt("sampleSize", 1).coerceAtLeast(1)
    val file = File(directory, "kr_snapshot_${tag}_${System.currentTimeMillis()}.png")
    val written = runCatching {
        val bitmap = Bitmap.createBitmap((width / sample).coerceAtLeast(1), (height / sample).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.scale(bitmap.width / width.toFloat(), bitmap.height / height.toFloat())
            draw(canvas)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            bitmap.recycle()
        }
    }.getOrDefault(false)
    if (!written) {
        file.delete()
        return JSONObject().put("code", -3).put("message", "image not drawn")
    }
    return JSONObject().put("code", 0).put("data", Uri.fromFile(file).toString())
}
