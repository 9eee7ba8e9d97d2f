/*
 * Bridge that runs a named method on JSON data and replies through done.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

interface NativePort {
    fun call(method: String, data: JSONObject, done: (JSONObject) -> Unit)
}
