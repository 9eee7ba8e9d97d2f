/*
 * Filters state messages from the math host for one session. Messages for another session, after
 * close, or while inactive are dropped. The rest are reduced to a clamped height plus, only when
 * editable, a validated focus range and the draft text.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningMathInputSession(val id: String, private val readOnly: Boolean) {
    var mounted = true
        private set
    var locked = readOnly

    fun close() { mounted = false }

    fun accept(value: JSONObject, active: Boolean): JSONObject? {
        if (!mounted || !active || value.optString("session") != id) return null
        // A missing or non-finite height rejects the whole message, while a finite one is clamped:
        // 150 becomes 200 and 2000 becomes 1600.
        val height = (value.opt("height") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return null
        val response = obj("height" to height.coerceIn(200.0, 1600.0))
        if (!locked && !readOnly) {
            val top = (value.opt("focusTop") as? Number)?.toDouble()
            val bottom = (value.opt("focusBottom") as? Number)?.toDouble()
            val width = (value.opt("viewportWidth") as? Number)?.toDouble()
            if (top != null && bottom != null && width != null && top.isFinite() && bottom.isFinite() && width.isFinite() && top >= 0 && bottom > top && bottom <= 1600 && width > 0 && width <= 4096) {
                response.put("focusTop", top)
                response.put("focusBottom", bottom)
                response.put("viewportWidth", width)
            }
        }
        // Text and ready must both have the right types, or neither is forwarded.
        if (!locked && !readOnly && value.opt("text") is String && value.opt("ready") is Boolean && value.optString("text").length <= 2000) {
            response.put("text", value.optString("text"))
            response.put("ready", value.optBoolean("ready"))
        }
        return response
    }
}
