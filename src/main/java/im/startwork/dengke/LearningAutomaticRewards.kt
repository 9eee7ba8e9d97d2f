/*
 * Finds the hook endpoint an offer targets, decides whether it counts as connected, and produces a
 * user-facing reason when an automatic reward offer cannot be redeemed, or null when it can. The
 * reason check calls the endpoint lookup and the connection test, and also uses the daily
 * allowance maximum. Hook settings are validated against an item catalogue, and settings that
 * match the saved original are always accepted.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// An empty device ID selects the single built-in hook; otherwise look it up among the hook devices.
internal fun hookEndpoint(state: JSONObject?, deviceID: String): JSONObject? {
  if (deviceID.isEmpty()) return state?.optJSONObject("hook")
  return state?.objects("hookDevices")?.firstOrNull { it.optString("id") == deviceID }
}

/**
 * An endpoint needs a URL. One with an id also needs a testedAt, so the id-less built-in hook
 * counts as connected once it has a URL.
 */
internal fun hookConnected(endpoint: JSONObject?): Boolean =
  endpoint != null &&
    endpoint.optString("url").isNotEmpty() &&
    (endpoint.optString("id").isEmpty() || endpoint.optString("testedAt").isNotEmpty())

internal fun hookDisplayName(endpoint: JSONObject?): String =
  endpoint?.optString("name").orEmpty().ifEmpty { "自己接入的设备" }

internal fun hookEndpoints(state: JSONObject?): List<JSONObject> {
  val board = hookEndpoint(state, "")
  // The built-in hook is listed first and only when connected; hook devices are appended without
  // any connection check.
  return listOfNotNull(if (hookConnected(board)) board else null) + (state?.objects("hookDevices") ?: emptyList())
}

internal fun rewardUsesDailyAllowance(offer: JSONObject): Boolean =
  offer.optLong("tvMinutes") > 0L || offer.optJSONObject("netTime") != null

internal fun automaticRewardReason(offer: JSONObject, state: JSONObject): String? {
  val netTime = offer.optJSONObject("netTime")
  val hook = offer.optJSONObject("hook")
  if (netTime == null && hook == null) return null
  // When an offer has both netTime and hook, netTime decides which preflight and which support
  // flag are read.
  val preflight = offer.optJSONObject(if (netTime != null) "netReady" else "hookReady")
  val supported = if (netTime != null) state.optBoolean("supportsNetTimeRedemption") else state.optBoolean("supportsHookRedemption")
  if (!supported) return "请先更新学习服务或完成设备接入"
  // Only an explicit ready=false blocks here; a missing preflight or a missing flag passes.
  if (preflight?.optBoolean("ready") == false) return preflight.optString("reason").ifEmpty { "暂时不能兑换" }
  // The allowance shortfall is reported only when the available points already cover the cost.
  if (netTime != null && rewardMaximum(offer, state) < 1L && state.optLong("availablePoints") >= offer.optLong("cost")) {
    return "今天的剩余额度不足一份"
  }
  return if (hook != null && !hookConnected(hookEndpoint(state, hook.optString("deviceID")))) {
    "这项奖励还没有接好，请家长先完成接入"
  } else {
    null
  }
}

internal fun hookSettingsValid(
  settings: JSONObject,
  items: List<JSONObject>,
  original: JSONObject? = null
): Boolean {
  // An absent minutes value becomes null, so it stays distinct from an explicit zero.
  val minutes = if (settings.opt("minutes") != null) settings.optLong("minutes") else null
  val itemID = settings.optString("item")
  val beforeItem = original?.optString("item").orEmpty()
  val beforeMinutes = if (original?.opt("minutes") != null) original.optLong("minutes") else null
  // Unchanged settings are always accepted.
  if (
    original != null &&
    itemID == beforeItem &&
    minutes == beforeMinutes &&
    settings.optString("deviceID") == original.optString("deviceID")
  ) {
    return true
  }
  // Without a catalogue, no item may be chosen, and minutes, if present, must be 1..600.
  if (items.isEmpty()) return itemID.isEmpty() && (minutes == null || minutes in 1..600)
  val selected = items.firstOrNull { it.optString("id") == itemID } ?: return false
  // Items counted in times accept no minutes.
  if (selected.optString("unit") == "times") return minutes == null
  val step = selected.optLong("step").coerceAtLeast(1L)
  // Example: min 5, step 5, max 60 accepts 15 and rejects 12 (not a step multiple) and 65 (over
  // max). A max of 0 or below leaves only the 600 cap.
  return minutes != null &&
    minutes in selected.optLong("min").coerceAtLeast(1L)..600L &&
    minutes % step == 0L &&
    (selected.optLong("max") <= 0L || minutes <= selected.optLong("max"))
}

internal fun rewardNetNames(value: JSONObject): String =
  value.objects("devices").joinToString("、") { it.optString("name") }

/**
 * The minutes rule of one hook item as hookSettingsValid checks it: from min (at least 1) to max
 * (600 when unset), in steps of step. Example: min 5, step 5, max 60 reads "每份可设 5～60 分钟，按 5 分钟递增".
 */
internal fun hookItemRule(item: JSONObject): String {
  val min = item.optLong("min").coerceAtLeast(1L)
  val max = item.optLong("max").takeIf { it > 0L }?.coerceAtMost(600L) ?: 600L
  val step = item.optLong("step").coerceAtLeast(1L)
  return "每份可设 $min～$max 分钟" + if (step > 1L) "，按 $step 分钟递增" else ""
}
