/*
 * Checks the Wi-Fi name and password typed for a router, builds the JSON messages that carry them,
 * and reads the router's JSON state to summarize its networks and find this phone among its
 * devices. The validators return a message to show, or null when the input can be sent. Callers
 * run them before building the uplink or the `setWiFi` command. Name limits count UTF-8 bytes of
 * the trimmed name, and both validators share one too-long message. Device lookups return null
 * unless exactly one entry matches.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal const val routerWiFiNameTooLong = "名称太长了，中文最多 10 个字，英文和数字最多 32 个。"

internal fun routerWiFiProblem(name: String, password: String): String? = when {
    name.trim().isEmpty() -> "请填写 Wi-Fi 名称。"
    // The cap is on UTF-8 bytes, not characters. Ten Chinese characters take 30 bytes and pass,
    // while eleven take 33 and fail.
    name.trim().encodeToByteArray().size > 32 -> routerWiFiNameTooLong
    password.length < 8 -> "密码至少 8 位。"
    else -> if (password.length in 8..63 && password.all { it.code <= 0x7F && !it.isWhitespace() }) null else "密码只能用英文、数字和符号，最多 63 位。"
}

/// The typed Wi-Fi name with leading and trailing whitespace removed.
internal fun routerHiddenWiFiName(typed: String): String = typed.trim()

/// Same name limits as `routerWiFiProblem`, minus the password requirement: an empty password means an open
/// network, and an entered password must be 8-63 bytes. A failure is a message to show; null means send it as is.
internal fun routerHiddenWiFiProblem(name: String, password: String): String? {
    val trimmed = routerHiddenWiFiName(name)
    return when {
        trimmed.isEmpty() -> "请填写 Wi-Fi 名称。"
        trimmed.encodeToByteArray().size > 32 -> routerWiFiNameTooLong
        // Unlike the regular validator, this counts bytes and allows non-ASCII characters.
        // `8..<64` is the same range as 8..63.
        password.isNotEmpty() && password.encodeToByteArray().size !in 8..<64 -> "密码是 8 到 63 位；没有密码的 Wi-Fi 留空。"
        else -> null
    }
}

/// The uplink message carrying the Wi-Fi details; `hidden` is only sent when true.
internal fun routerWiFiUplink(name: String, password: String, hidden: Boolean): JSONObject =
    obj(
        "wifi" to obj("name" to name, "password" to password).also {
            // The key is left out entirely when false, not sent as false.
            if (hidden) {
                it.put("hidden", true)
            }
        },
    )

/// Whether the router's capabilities list advertises Wi-Fi band control.
internal fun routerSupportsWiFiBands(router: JSONObject): Boolean = "wifiBands" in router.strings("capabilities")

/// Whether the router runs separate 2.4G and 5G networks.
internal fun routerWiFiSplit(router: JSONObject): Boolean = router.opt("wifiSplit") == true

/// Where this phone sits among the router's devices, if its MAC matches exactly one of them.
internal fun routerLocalHere(router: JSONObject, identity: JSONObject): RouterHere? {
    val device = identity.optJSONObject("device") ?: return null
    val mac = device.optString("mac")
    if (mac.isEmpty()) return null
    // A device with no listed addresses falls back to its id as the address. Matching ignores
    // case, so "AA:BB" matches "aa:bb".
    val matching = router.objects("devices").filter { listed ->
        listed.strings("addresses").ifEmpty { listOf(listed.optString("id")) }.any { it.equals(mac, ignoreCase = true) }
    }
    // No match or several matches both give null rather than a guess.
    if (matching.size != 1) return null
    // Online state and reason come from the identity's own device record.
    val id = matching.first().optString("id")
    if (id.isEmpty()) return null
    // Only an explicit `online: false` counts as offline; a missing flag does not. The version is
    // kept only when it is a number.
    return RouterHere(
        deviceID = id,
        offline = device.opt("online") == false,
        reason = (device.opt("reason") as? String).orEmpty(),
        appliedVersion = (identity.opt("appliedVersion") as? Number)?.toLong(),
    )
}

/// The id of the router's device entry for this phone, found by the IP the phone has on the router's Wi-Fi.
/// null when the router is offline or was reset, Wi-Fi is off, the phone is on another network, the IP is
/// unknown, or not exactly one online device carries it.
internal fun routerCurrentDeviceID(router: JSONObject, wifi: JSONObject): String? {
    // Nothing to match while the router is offline or reset, or Wi-Fi is off.
    if (!router.optBoolean("online") || routerWasReset(router) || wifi.optString("state") == "wifiOff") return null
    // A known SSID must be the router's own network, or its 5G network when the bands are split.
    val network = wifi.optString("ssid")
    // An empty SSID is treated as unknown and is not rejected. Only a known SSID that matches
    // neither router name returns null.
    if (network.isNotEmpty() && network != router.optString("wifiName") &&
        !(routerWiFiSplit(router) && network == router.optString("wifiName5g"))
    ) return null
    // The `return` inside `ifEmpty` exits the whole function with null when the IP is empty.
    val ip = wifi.optString("ip").ifEmpty { return null }
    // Offline devices are ignored. Two online devices with the same IP, or a matching device with
    // an empty id, give null.
    return router.objects("devices").singleOrNull { it.optBoolean("online") && it.optString("ip") == ip }?.optString("id")?.takeIf { it.isNotEmpty() }
}

/// The default 5G name: the given name plus the suffix, with the name shortened by whole characters until the
/// result fits within the byte cap.
private const val routerWiFi5gSuffix = "-5G"
private const val routerWiFi5gMaxBytes = 32

internal fun routerDefault5GName(name: String): String {
    var prefix = name
    // With a 30-character ASCII name, the name plus "-5G" is 33 bytes. Dropping one character
    // gives 32 bytes, which fits. An empty name yields just "-5G".
    while (prefix.isNotEmpty() && (prefix + routerWiFi5gSuffix).encodeToByteArray().size > routerWiFi5gMaxBytes) {
        // A surrogate pair such as an emoji is dropped as a whole, so no half character is left
        // behind.
        val pair = prefix.length > 1 && prefix.last().isLowSurrogate() && prefix[prefix.length - 2].isHighSurrogate()
        prefix = prefix.dropLast(if (pair) 2 else 1)
    }
    return prefix + routerWiFi5gSuffix
}

/// The Wi-Fi name for display: both names when the bands are split.
internal fun routerWiFiSummary(router: JSONObject): String =
    if (routerWiFiSplit(router)) {
        // A 5G name that is missing or not a string shows as empty after the separator.
        router.optString("wifiName") + " · " + (router.opt("wifiName5g") as? String).orEmpty()
    } else {
        router.optString("wifiName")
    }

/// Describes how the name is used on 2.4G and 5G for the combined or split setting.
internal fun routerWiFiBandDetail(combined: Boolean, name: String): String {
    // A blank name is replaced by the placeholder so the sentence still reads correctly. The 5G
    // name is derived from the same text.
    val group = name.trim().ifEmpty { "名称" }
    return if (combined) "2.4G 和 5G 用同一个名称，设备自己选" else "分成两个 Wi-Fi：2.4G 叫「$group」，5G 叫「${routerDefault5GName(group)}」"
}

/// The `setWiFi` command with the network fields and, where supported, the band choice.
internal fun routerWiFiCommand(router: JSONObject, name: String, password: String, combined: Boolean): JSONObject =
    obj("type" to "setWiFi", "name" to name.trim(), "password" to password).also { command ->
        // `split` is only sent to routers that support Wi-Fi bands
        if (routerSupportsWiFiBands(router)) command.put("split", !combined)
    }
