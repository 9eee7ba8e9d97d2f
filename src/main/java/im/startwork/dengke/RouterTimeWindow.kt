/*
 * One window of a router schedule day, from start to end as HH:MM (24:00 may end a day), the form
 * that the rule editor reads and writes under "start" and "end".
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class RouterTimeWindow(val start: String, val end: String) {
    // Shown in day summaries, e.g. 18:00–21:00.
    val text: String get() = "$start–$end"

    fun json(): JSONObject = JSONObject().put("start", start).put("end", end)
}
