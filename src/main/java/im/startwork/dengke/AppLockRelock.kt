/*
 * A named relock time with its token list, writable as JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class AppLockRelock(val name: String, val at: Long, val tokens: List<String>) {
    fun json() = obj("name" to name, "at" to at, "tokens" to arr(tokens))
}
