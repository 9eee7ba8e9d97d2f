/*
 * Turns reward ledger data into display strings: period captions, day labels, signed point totals
 * and order details. Dates come from the server time through shanghaiDay and ParentDay. Whenever
 * parsing fails, the code falls back to a fixed caption or to the raw text.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun rewardLedgerPeriod(range: String, serverTime: String): String = when (range) {
    "all" -> "全部时间"
    "week" -> shanghaiDay(serverTime)?.let { parentPeriodStart(range, it) }?.let { start ->
        ParentDay.parse(start)?.shift(6)?.let { "${start.replace('-', '.')}—${it.toString().replace('-', '.')}" }
    } ?: "自然周 · 周一至周日"
    else -> {
        val start = shanghaiDay(serverTime)?.let { parentPeriodStart(range, it) }
        // The month end is the start shifted one month and then back one day, so it is the last
        // day of the start's month.
        val end = start?.let { parentPeriodShift("month", it, 1)?.let(ParentDay::parse)?.shift(-1)?.toString() }
        if (start != null && end != null) "${start.replace('-', '.')}—${end.replace('-', '.')}"
        else "自然月 · 每月1日至月末"
    }
}

internal fun rewardLedgerDay(day: String, serverTime: String): String {
    val current = ParentDay.parse(day) ?: return day
    val today = shanghaiDay(serverTime)?.let(ParentDay::parse)
    return when (current) {
        // If serverTime does not parse, today is null and neither branch matches, so the day is
        // shown with slashes.
        today -> "今天"
        today?.shift(-1) -> "昨天"
        else -> day.replace('-', '/')
    }
}

/**
 * Kinds other than "earn" get a "−" prefix on the stored value, and zero is shown unsigned.
 */
internal fun rewardLedgerPoints(entry: JSONObject): String = entry.optLong("points").let { total ->
    when {
        total == 0L -> "0"
        entry.optString("kind") == "earn" -> "+$total"
        else -> "−$total"
    }
}

internal fun rewardLedgerDetail(entry: JSONObject): String {
    // Entries without an order show their subtitle instead.
    val order = entry.optJSONObject("order") ?: return entry.optString("subtitle")
    val redemptionMinutes = rewardUnitMinutes(order)
    return (if (order.has("quantity")) "${order.optLong("quantity")} 份 · " else "") +
        (if (redemptionMinutes > 0) "$redemptionMinutes 分钟 · " else "") +
        rewardOrderStatus(order) +
        if (order.optString("status") == "cancelled") " · 原用 ${order.optLong("cost")} 积分" else ""
}

internal fun rewardLedgerManageable(entry: JSONObject): Boolean =
    entry.optJSONObject("order")?.let(::manuallyManageableReward) == true
