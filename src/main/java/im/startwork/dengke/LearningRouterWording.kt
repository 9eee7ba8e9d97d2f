/*
 * Turns router and device JSON into Chinese status wording: presence, unlock time left, access
 * labels, blocked apps and sites, the latest block and a one-sentence device summary. Every
 * timestamp goes through routerInstant, which parses ISO-8601 text to epoch milliseconds. The
 * formatters then show it in a fixed UTC+8 zone, measured against a caller-supplied now. When now
 * is null or a field does not parse, each function falls back to raw text, null or a plain label.
 * Router capability lists decide which filters are reported.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

val routerOnlineTint = Color(0xFF2E9E6BL)

fun routerInstant(value: String): Long? {
    // Requires whole seconds and either Z or a ±hh:mm offset; the calendar date is checked by
    // ParentDay.parse, and anything else yields null.
    val match = Regex("""^(\d{4}-\d{2}-\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""").matchEntire(value) ?: return null
    val date = ParentDay.parse(match.groupValues[1]) ?: return null
    val hour = match.groupValues[2].toInt()
    val minute = match.groupValues[3].toInt()
    val second = match.groupValues[4].toInt()
    if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
    val offsetText = match.groupValues[6]
    val offsetMinutes = if (offsetText == "Z") {
        0
    } else {
        val offsetHour = offsetText.substring(1, 3).toInt()
        val offsetMinute = offsetText.substring(4).toInt()
        if (offsetHour !in 0..23 || offsetMinute !in 0..59) return null
        (if (offsetText[0] == '-') -1 else 1) * (offsetHour * 60 + offsetMinute)
    }
    // Counts only completed years, so the year/4 − year/100 + year/400 terms add the leap days
    // before this year, and the current year's leap day is added separately after February.
    val year = date.year - 1
    val originalYear = date.year
    val daysBeforeMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[date.month - 1]
    val leapDay = if (originalYear % 400 == 0 || (originalYear % 4 == 0 && originalYear % 100 != 0)) 1 else 0
    // Days since 0001-01-01, shifted so that 1970-01-01 is day zero
    val days = year * 365L + year / 4 - year / 100 + year / 400 + daysBeforeMonth + (if (leapDay == 1 && date.month > 2) 1 else 0) + date.date - 1 - 719162L
    // Subtracting the offset turns local wall time into UTC: "1970-01-01T08:00:00+08:00" gives day
    // 0 and minute-of-day 480 − 480 = 0, so 0 ms.
    val seconds = days * 86400 + ((hour * 60 + minute - offsetMinutes) * 60 + second).toLong()
    // Fractions are cut or padded to milliseconds: ".5" becomes 500 and ".1234" becomes 123.
    val milliseconds = match.groupValues[5].take(3).padEnd(3, '0').toLong()
    return seconds * 1000 + milliseconds
}

fun routerTimeText(iso: String, now: Long?): String {
    val stamp = routerInstant(iso) ?: return iso
    // Times are shown in UTC+8
    val localDays = (stamp + 28_800_000L).floorDiv(86_400_000L)
    val localMinute = (stamp + 28_800_000L).floorDiv(60_000L).mod(1440).toInt()
    val time = "${(localMinute / 60).toString().padStart(2, '0')}:${(localMinute % 60).toString().padStart(2, '0')}"
    // Without now, the relative 今天/昨天 forms are skipped and a month-day date is always shown.
    val todayDays = now?.let { (it + 28_800_000L).floorDiv(86_400_000L) }
    if (todayDays != null) {
        if (localDays == todayDays) return "今天 $time"
        if (localDays == todayDays - 1) return "昨天 $time"
    }
    // Civil date from days since the epoch
    val z = localDays + 719468
    val era = z.floorDiv(146097L)
    val dayOfEra = (z - era * 146097).toInt()
    val year = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365
    val dayOfYear = dayOfEra - (365 * year + year / 4 - year / 100)
    val shifted = (5 * dayOfYear + 2) / 153
    val day = dayOfYear - (153 * shifted + 2) / 5 + 1
    val month = if (shifted < 10) shifted + 3 else shifted - 9
    return "${month}月${day}日 $time"
}

fun routerRemainingMinutes(device: JSONObject, now: Long?): Long? {
    if (now == null || device.optString("mode") != "points") return null
    val until = routerInstant(device.optString("unlockedUntil")) ?: return null
    val remaining = until - now
    // Rounds up, so 61 seconds left shows as 2 minutes; an unlock that has expired or is expiring
    // exactly now gives null.
    return if (remaining > 0L) (remaining + 59_999L) / 60_000L else null
}

fun routerPresence(router: JSONObject, now: Long?): String {
    if (router.optBoolean("online")) return "在线"
    val lastContact = router.optJSONObject("diagnostics")?.optString("lastContactAt").orEmpty()
    // The last-contact time is shown only when it parses; otherwise plain 离线.
    return if (routerInstant(lastContact) != null) "离线 · 上次在线 ${routerTimeText(lastContact, now)}" else "离线"
}

fun routerDevicePresence(router: JSONObject, device: JSONObject, now: Long?): String? {
    // Device status is reported only while the router is online; a missing or non-boolean online
    // field also yields null.
    if (!router.optBoolean("online")) return null
    val online = device.opt("online") as? Boolean ?: return null
    if (online) return "在线"
    val lastSeen = routerInstant(device.optString("lastSeen")) ?: return "离线"
    // A lastSeen in the future clamps to 0 and reads 刚刚离线; a null now gives plain 离线.
    val minutes = now?.minus(lastSeen)?.coerceAtLeast(0L)?.div(60_000L) ?: return "离线"
    if (minutes < 1L) return "刚刚离线"
    val text = when {
        // Truncating units: 90 minutes reads 1 小时前 and 3000 minutes reads 2 天前.
        minutes < 60L -> "${minutes} 分钟前"
        minutes < 1_440L -> "${minutes / 60} 小时前"
        else -> "${minutes / 1_440} 天前"
    }
    return "离线 · ${text}在线"
}

internal fun routerAccessLabel(router: JSONObject, device: JSONObject, now: Long?): RouterAccessLabel {
    // Paused wins over everything, even before the time is known.
    if (device.optString("mode") == "paused") return RouterAccessLabel("已暂停", "off")
    now ?: return RouterAccessLabel("正在读取状态")
    val remaining = routerRemainingMinutes(device, now)
    if (remaining != null) return RouterAccessLabel("已解锁 · 剩 $remaining 分钟", "on")
    // A device's own rules replace the router's rules entirely; with neither, an empty object is
    // used.
    val rules = device.optJSONObject("ownRules") ?: router.optJSONObject("rules") ?: obj()
    // When the draft has no day windows, time never restricts access.
    val windows = LearningRouterRuleDraft(rules).days ?: return RouterAccessLabel("可以上网")
    val utc = now + 28_800_000L
    // 1970-01-01 was a Thursday, so +3 makes Monday index 0
    val dayIndex = (utc.floorDiv(86_400_000L) + 3).mod(7)
    val minute = utc.mod(86_400_000L).toInt() / 60_000
    val allowed = windows[dayIndex].any { window ->
        val start = routerMinutes(window.start)
        val end = routerMinutes(window.end)
        // Windows are half-open, from start up to but not including end, so a window whose end is
        // not after its start never matches, and windows with unparseable bounds are skipped.
        start != null && end != null && start <= minute && minute < end
    }
    if (allowed) return RouterAccessLabel("可以上网")
    // Points-mode devices are told they can redeem outside their windows, while other devices read
    // as off.
    return if (device.optString("mode") == "points") RouterAccessLabel("时段外 · 可兑换") else RouterAccessLabel("时段外", "off")
}

fun routerBlockedText(rules: JSONObject?, router: JSONObject): String? {
    rules ?: return null
    val blockedIds = rules.strings("blockedApps")
    // Titles follow the router's blockableApps order, not the order of the blocked IDs, and
    // unknown IDs are dropped.
    val appText = if (router.supportsRouterFilter("blockApps")) router.objects("blockableApps")
        .filter { it.optString("id") in blockedIds }
        .joinToString("、") { it.optString("title") } else ""
    val domains = if (router.supportsRouterFilter("blockDomains")) rules.strings("domains").size else 0
    val domainText = if (domains > 0) "$domains 个网址" else ""
    // Null when neither apps nor domains contribute text.
    return listOf(appText, domainText).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null }
}

/**
 * A router with no capabilities array is treated as supporting every filter, whereas recentDomains
 * must be listed explicitly.
 */
fun JSONObject.supportsRouterFilter(capability: String): Boolean =
    optJSONArray("capabilities") == null || strings("capabilities").contains(capability)

fun JSONObject.supportsRecentDomains(): Boolean = strings("capabilities").contains("recentDomains")

fun routerRelativeTime(iso: String, now: Long?): String {
    // Unparseable text falls through to routerTimeText, which returns it unchanged.
    val stamp = routerInstant(iso) ?: return routerTimeText(iso, now)
    val minutes = now?.minus(stamp)?.coerceAtLeast(0L)?.div(60_000L) ?: return routerTimeText(iso, now)
    return when {
        minutes < 1L -> "刚刚"
        minutes < 60L -> "${minutes} 分钟前"
        minutes < 1_440L -> "${minutes / 60} 小时前"
        else -> "${minutes / 1_440} 天前"
    }
}

private fun JSONObject.routerText(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

fun routerAppTitle(source: JSONObject): String? =
    source.optJSONObject("app")?.routerText("title")

internal fun routerLastBlocked(device: JSONObject): RouterLastBlocked? {
    val blocked = device.optJSONObject("lastBlocked") ?: return null
    val domain = blocked.routerText("domain") ?: return null
    return RouterLastBlocked(domain, routerAppTitle(blocked), blocked.routerText("at").orEmpty())
}

fun routerLastBlockedText(device: JSONObject, now: Long?): String? {
    val blocked = routerLastBlocked(device) ?: return null
    // A missing at yields an empty relative time, which is filtered out rather than leaving a
    // dangling separator.
    val name = listOf(blocked.label, routerRelativeTime(blocked.at, now)).filter { it.isNotEmpty() }.joinToString(" · ")
    return "最近拦截：$name"
}

internal fun routerLatestBlocked(router: JSONObject): Pair<JSONObject, RouterLastBlocked>? =
    if (!router.supportsRecentDomains()) null else router.objects("devices")
        .mapNotNull { device -> routerLastBlocked(device)?.let { device to it } }
        .maxByOrNull { routerInstant(it.second.at) ?: Long.MIN_VALUE }

fun routerAppOf(router: JSONObject, domain: String): JSONObject? =
    router.objects("blockableApps").find { app ->
        app.strings("domains").any { it.isNotEmpty() && (domain == it || domain.endsWith(".$it")) }
    }

/**
 * Null rules count as empty, since all three checks pass.
 */
fun routerRulesEmpty(rules: JSONObject?): Boolean =
    rules?.optJSONObject("schedule") == null &&
        rules?.strings("blockedApps").orEmpty().isEmpty() &&
        rules?.strings("domains").orEmpty().isEmpty()

fun routerDeviceDescription(router: JSONObject, device: JSONObject): String {
    val name = "「${device.optString("name")}」"
    if (device.optString("mode") == "paused") return "${name}现在完全不能上网。"
    // Same precedence as routerAccessLabel: a device's own rules replace the router's.
    val rules = if (device.optJSONObject("ownRules") != null) device.optJSONObject("ownRules") else router.optJSONObject("rules")
    val draft = LearningRouterRuleDraft(rules ?: obj())
    val points = device.optString("mode") == "points"
    val access = when (draft.timeChoice) {
        "never" -> "平时不能上网" + if (points) "，用积分兑换后才能上网" else ""
        "windows" -> "只在${routerRulesSummary(rules, true)}可以上网" + if (points) "，其他时间用积分兑换后也能上网" else ""
        else -> "可以一直上网" + if (points) "，用不到积分" else ""
    }
    val blocked = routerBlockedText(rules, router)
    // Blocked apps or sites are appended after a semicolon; 没有任何限制 is added only for an
    // always-allowed, non-points device with nothing blocked.
    return "$name$access" + (if (blocked != null) "；拦截$blocked" else if (!points && draft.timeChoice == "always") "，没有任何限制" else "") + "。"
}
