/*
 * Provides reward helpers: a map from symbol keys to display labels, and a check that an order is
 * a manually handled reward.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

val customRewardSymbols = mapOf(
    "tv" to "电视", "gift" to "礼物", "book" to "阅读",
    "gamecontroller" to "游戏", "figure.walk" to "户外"
)

// A pending TV-minutes reward with no automated delivery attached
fun manuallyManageableReward(order: JSONObject): Boolean {
    val pendingReward = order.optString("status") == "pending" && order.optLong("tvMinutes") > 0
    // all() is true only when no listed key holds a JSON object.
    val fullyManual = listOf("tvDelivery", "appTime", "switchCode", "netTime", "netDelivery", "hook", "hookDelivery").all { order.optJSONObject(it) == null }
    return pendingReward && fullyManual
}
