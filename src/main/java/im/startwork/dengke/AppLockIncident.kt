/*
 * Pairs an app-lock event kind with its time and writes both as JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** One app-lock event of a given kind at a given time. */
class AppLockIncident(val kind: String, val at: Long) {
    fun json(): JSONObject = obj("kind" to kind, "at" to at)
}
