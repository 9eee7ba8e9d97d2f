/*
 * Stand-in for Tencent Kuikly's page modules, which no package registry here serves. Written for
 * this project from its callers. A Module is reached by name through Pager.acquireModule; its
 * toNative call goes to RenderBridge.callModule, and the answer comes back to the callback on the
 * page's thread as a JSONObject (null when there is none or it is not a JSON object).
 */
package com.tencent.kuikly.core.module

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager

typealias CallbackFn = (JSONObject?) -> Unit

abstract class Module {
    var pager: Pager? = null
        internal set

    abstract fun moduleName(): String

    val pagerId: String get() = pager?.pagerId ?: ""

    /**
     * Calls [methodName] of the native module named [moduleName] with [param] (a String, usually
     * JSON). [callback] gets the answer; with [keepCallbackAlive] it may get several. Returns what a
     * synchronous call ([syncCall]) answered.
     */
    fun toNative(
        keepCallbackAlive: Boolean,
        methodName: String,
        param: Any?,
        callback: CallbackFn? = null,
        syncCall: Boolean = false,
    ): Any? {
        val page = pager ?: return null
        val bridge = page.bridgeOrNull() ?: return null
        var answered = false
        val wrapped: ((Any?) -> Unit)? = callback?.let { cb ->
            { result: Any? ->
                if (keepCallbackAlive || !answered) {
                    answered = true
                    page.runOnPage { cb(toJSONObject(result)) }
                }
            }
        }
        return bridge.callModule(moduleName(), methodName, param?.toString(), wrapped, syncCall)
    }

    companion object {
        fun toJSONObject(result: Any?): JSONObject? = when (result) {
            null -> null
            is JSONObject -> result
            is String -> runCatching { JSONObject(result) }.getOrNull()
            is Map<*, *> -> runCatching { JSONObject(result) }.getOrNull()
            else -> null
        }
    }
}
