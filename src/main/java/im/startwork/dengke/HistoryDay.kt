/*
 * One history day: its key, an optional score object and activities.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class HistoryDay(val day: String, val score: JSONObject?, val activities: List<HistoryActivity>)
