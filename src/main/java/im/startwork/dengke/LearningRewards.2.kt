/*
 * Turns reward offers, orders and account state, all JSON objects, into the text, limits and costs
 * the reward screens show. The kind of an offer or order depends on which object it carries:
 * switchTime, appTime, netTime, hook, or a positive tvMinutes. These are tested in a fixed
 * priority, and rewardUnitMinutes uses the same order to pick the unit length. rewardTerms checks
 * a requested quantity against integer-safety limits and per-kind caps. rewardMaximum runs it at
 * quantity 1, then narrows the result by points, device item limits and the daily TV allowance.
 * The order helpers read the *Delivery status objects to choose a notice title and summary, and
 * fall back to rewardOrderStatus.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Largest integer a double can represent exactly (2^53 - 1).
private const val SAFE_REWARD_INTEGER = 9007199254740991L

/**
 * The summary takes the first case that matches, so a switchCode wins over any pending delivery.
 * The title reflects only pending states and checks TV first. For example, a tvDelivery status of
 * "cancelling" gives the TV title even when netDelivery is also pending.
 */
fun rewardResultNotice(order: JSONObject, liveID: String? = null): LearningNotice {
    val delivery = order.optJSONObject("tvDelivery")
    // For TV, "cancelling" also counts as pending. Network and hook deliveries count as pending
    // only on exactly "pending".
    val pending = listOf("pending", "cancelling").contains(delivery?.optString("status"))
    val networkDelivery = order.optJSONObject("netDelivery")
    val networkPending = networkDelivery?.optString("status") == "pending"
    val hookDelivery = order.optJSONObject("hookDelivery")
    val hookPending = hookDelivery?.optString("status") == "pending"
    val switchCode = order.optJSONObject("switchCode")
    val summary = if (switchCode != null) {
        "兑换码：${switchCode.optString("code")}\n在 Switch 输入，可玩 ${switchCode.optLong("minutes")} 分钟。"
    } else if (networkPending) {
        "正在等待设备确认，请稍等。可以在「积分账单」中查看。"
    } else if (hookPending) {
        "正在等待对方确认，请稍等。可以在「积分账单」中查看。"
    } else if (order.optJSONObject("hook") != null) {
        val code = hookDelivery?.optString("code")
        // A missing or empty code falls through to the generic status line rather than showing an
        // empty code.
        if (code?.isNotEmpty() == true) {
            "兑换码：$code\n之后可以在「积分账单」里找到。"
        } else {
            rewardOrderStatus(order)
        }
    } else if (order.optJSONObject("netTime") != null) {
        rewardOrderStatus(order)
    } else if (pending) {
        "正在等待电视连接确认，请稍等。可以在「积分账单」中查看。"
    } else if (
        delivery == null &&
        order.optJSONObject("appTime") == null &&
        order.optLong("tvMinutes") <= 0
    ) {
        // This branch covers orders with no TV delivery, no appTime and no positive tvMinutes.
        // Only a cancelled one gets the status text; any other status gets the parent-handoff
        // message.
        if (order.optString("status") == "cancelled") {
            rewardOrderStatus(order)
        } else {
            "已兑换，请和家长约好怎么领这份奖励。"
        }
    } else {
        rewardOrderStatus(order)
    }
    val title = if (pending) {
        "正在解锁电视"
    } else if (networkPending) {
        "正在确认上网时间"
    } else if (hookPending) {
        "正在确认兑换"
    } else {
        "兑换结果"
    }
    return LearningNotice(summary, title, liveID = liveID)
}
/**
 * Returns null when there is no tvDaily object or the offer has no positive minutes. Otherwise it
 * tells an exhausted quota (remaining exactly 0) apart from one smaller than a single unit, e.g. a
 * 30-minute offer with 20 minutes remaining.
 */
fun rewardTVLimitReason(offer: JSONObject, state: JSONObject): String? {
    val minutes = offer.optLong("tvMinutes")
    val daily = state.optJSONObject("tvDaily")
    if (daily != null) {
        val remaining = daily.optLong("remainingMinutes")
        if (minutes > 0 && minutes > remaining) {
            return if (remaining == 0L) "今天的电视额度已用完" else "剩余时长不足一份"
        }
    }
    return null
}
fun rewardOfferDetail(
    offer: JSONObject,
    state: JSONObject,
    appReason: String? = "请在已支持的设备兑换 App 时间"
): String {
    // Kinds are tested in the same priority as in rewardUnitMinutes. Passing a null appReason
    // selects the default app-time text.
    return if (offer.optJSONObject("switchTime") != null) {
        "按份兑换 · 输入兑换码生效"
    } else if (offer.optJSONObject("appTime") != null) {
        appReason ?: "兑换后开始计时，离开 App 仍会计时"
    } else if (offer.optJSONObject("netTime") != null) {
        automaticRewardReason(offer, state) ?: "按份兑换 · 自动解锁上网"
    } else if (offer.optJSONObject("hook") != null) {
        automaticRewardReason(offer, state) ?: "按份兑换 · 兑换后自动开通"
    } else if (offer.optLong("tvMinutes") > 0) {
        // A daily-limit reason takes precedence over device readiness. An unready control shows
        // its own reason if that reason is non-empty.
        rewardTVLimitReason(offer, state) ?: run {
            val control = state.optJSONObject("tvControl")
            if (control?.optBoolean("ready") == true) {
                if (state.optBoolean("supportsRewardQuantities")) "按份兑换 · 自动解锁电视" else "兑换后自动解锁电视"
            } else {
                control?.optString("reason")?.takeIf { it.isNotEmpty() } ?: "电视暂时无法连接"
            }
        }
    } else {
        "由家长兑现"
    }
}
/**
 * Takes minutes from the first kind object present. Otherwise it falls back to tvMinutes, which
 * optLong gives as 0 when the key is absent.
 */
fun rewardUnitMinutes(offer: JSONObject): Long {
    val time = offer.optJSONObject("switchTime") ?: offer.optJSONObject("appTime") ?:
        offer.optJSONObject("netTime") ?: offer.optJSONObject("hook")
    return time?.optLong("minutes") ?: offer.optLong("tvMinutes")
}
fun rewardTerms(offer: JSONObject, quantity: Long): RewardTerms? {
    val unitCost = offer.optLong("cost")
    val unit = rewardUnitMinutes(offer)
    // Each bound keeps the products below SAFE_REWARD_INTEGER so they stay exact. Quantity at most
    // SAFE/unitCost protects the cost, and the unit checks protect the minutes. For example, a
    // cost of 1_000_000 allows a quantity up to 9007199254. A quantity of zero or below is always
    // rejected.
    if (
        unitCost !in 1..1_000_000 ||
        quantity !in 1..(SAFE_REWARD_INTEGER / unitCost) ||
        unit !in 0..SAFE_REWARD_INTEGER ||
        (unit > 0 && quantity > SAFE_REWARD_INTEGER / unit)
    ) {
        return null
    }
    // switchTime units must be multiples of 5 from 5 to 240, and the total must stay at or under
    // 240 minutes. For example, a 30-minute unit allows a quantity of at most 8.
    if (offer.optJSONObject("switchTime") != null && (unit !in 5..240 || unit % 5 != 0L || quantity > 240 / unit)) {
        return null
    }
    // netTime totals are capped at 600 minutes, so a 60-minute unit allows a quantity of at most
    // 10.
    if (offer.optJSONObject("netTime") != null && (unit !in 1..600 || quantity > 600 / unit)) {
        return null
    }
    return RewardTerms(cost = unitCost * quantity, minutes = unit * quantity)
}
fun rewardMaximum(offer: JSONObject, state: JSONObject): Long {
    // If the single-unit terms are invalid, the maximum is 0.
    val terms = rewardTerms(offer, 1) ?: return 0L
    // Points are clamped to be non-negative, so a negative balance gives 0. For example, 250
    // points at a cost of 100 gives 2.
    var limit = state.optLong("availablePoints").coerceIn(0L, SAFE_REWARD_INTEGER) / terms.cost
    if (terms.minutes > 0) {
        limit = minOf(limit, SAFE_REWARD_INTEGER / terms.minutes)
    }
    if (offer.optJSONObject("switchTime") != null) {
        limit = minOf(limit, 240 / terms.minutes)
    }
    if (offer.optJSONObject("netTime") != null) {
        limit = minOf(limit, 600 / terms.minutes)
    }
    // The hook item's max is treated as minutes when the unit has minutes, and as a count
    // otherwise. A missing device or item, or a max of 0 or less, leaves the limit unchanged.
    offer.optJSONObject("hook")?.let { hook ->
        val item = hookEndpoint(state, hook.optString("deviceID"))
            ?.objects("items")
            ?.firstOrNull { it.optString("id") == hook.optString("item") }
        val maximum = item?.optLong("max") ?: 0L
        if (maximum > 0) {
            limit = minOf(limit, if (terms.minutes > 0) maximum / terms.minutes else maximum)
        }
    }
    if (rewardUsesDailyAllowance(offer)) {
        state.optJSONObject("tvDaily")?.let { daily ->
            limit = minOf(limit, daily.optLong("remainingMinutes").coerceAtLeast(0) / terms.minutes)
        }
    }
    // Without quantity support, the result is only 0 or 1.
    return if (state.optBoolean("supportsRewardQuantities")) limit else minOf(1L, limit)
}
/**
 * Returns null for an empty day. Otherwise it sums the cost of non-cancelled orders whose
 * createdAt maps to that day, so 0 means nothing was spent.
 */
fun rewardDailySpent(state: JSONObject, day: String): Long? {
    if (day.isEmpty()) {
        return null
    }
    return state.objects("orders").filter {
        it.optString("status") != "cancelled" && shanghaiDay(it.optString("createdAt")) == day
    }.sumOf { it.optLong("cost") }
}
/**
 * Uses the same pending rules as rewardResultNotice, and also counts a pending appDelivery.
 */
fun rewardHasPendingDevice(state: JSONObject): Boolean {
    return state.objects("orders").any { order ->
        listOf("pending", "cancelling").contains(order.optJSONObject("tvDelivery")?.optString("status")) ||
            order.optJSONObject("appDelivery")?.optString("status") == "pending" ||
            order.optJSONObject("netDelivery")?.optString("status") == "pending" ||
            order.optJSONObject("hookDelivery")?.optString("status") == "pending"
    }
}
/**
 * The first object present decides the text, checked in this order: code, TV, app, network, hook.
 * For netTime, the status comes from netDelivery, and a missing delivery reads as still
 * confirming.
 */
fun rewardOrderStatus(order: JSONObject): String {
    if (order.optJSONObject("switchCode") != null) {
        return "验证码已领取，输入后生效"
    }
    order.optJSONObject("tvDelivery")?.let {
        return when (it.optString("status")) {
            "applied" -> "电视已解锁"
            "expired" -> "本次观看已结束"
            "revoked" -> "本次观看已关闭"
            "cancelled" -> "未能解锁 · 积分已退回"
            else -> "正在确认电视解锁"
        }
    }
    order.optJSONObject("appDelivery")?.let {
        return when (it.optString("status")) {
            "applied" -> "App 时间已开启"
            "expired" -> "本次 App 时间已结束"
            "revoked" -> "本次 App 时间已关闭"
            "cancelled" -> "未能开启 · 积分已退回"
            else -> "正在确认 App 时间"
        }
    }
    order.optJSONObject("netTime")?.let {
        return when (order.optJSONObject("netDelivery")?.optString("status")) {
            "applied" -> "已解锁上网"
            "expired" -> "本次上网已结束"
            "revoked" -> "本次上网已关闭"
            "cancelled" -> "未能解锁 · 积分已退回"
            else -> "正在确认上网解锁"
        }
    }
    if (order.optJSONObject("hook") != null) {
        return when (order.optJSONObject("hookDelivery")?.optString("status")) {
            "fulfilled" -> "已兑现"
            "cancelled" -> "未能兑现 · 积分已退回"
            else -> "正在确认兑换"
        }
    }
    // Parent-handled rewards (no appTime and zero tvMinutes) that are pending or fulfilled all
    // read as simply redeemed.
    if (
        order.optJSONObject("appTime") == null &&
        order.optLong("tvMinutes") == 0L &&
        listOf("pending", "fulfilled").contains(order.optString("status"))
    ) {
        return "已兑换"
    }
    return if (order.optString("status") == "cancelled") {
        "已取消 · 积分已退回"
    } else if (order.optString("status") == "fulfilled") {
        if (order.optLong("tvMinutes") > 0) {
            "已记录 · ${order.optLong("tvMinutes")} 分钟电视时间"
        } else {
            "已兑现"
        }
    } else {
        "正在确认兑换"
    }
}
// Percent-encodes the UTF-8 bytes of the value, keeping only unreserved characters (A-Z, a-z, 0-9, -._~).
fun rewardQuery(value: String): String {
    // Encodes each UTF-8 byte on its own. A space becomes %20, and a two-byte character becomes
    // two %XX groups.
    return value.encodeToByteArray().joinToString("") { byte ->
        val scalar = byte.toInt() and 0xFF
        // The 0xFF mask maps signed bytes into 0..255, so bytes of multi-byte characters never
        // match the ASCII ranges.
        if (scalar in 65..90 || scalar in 97..122 || scalar in 48..57 || scalar in listOf(45, 46, 95, 126)) {
            scalar.toChar().toString()
        } else {
            "%${scalar.toString(16).uppercase().padStart(2, '0')}"
        }
    }
}
