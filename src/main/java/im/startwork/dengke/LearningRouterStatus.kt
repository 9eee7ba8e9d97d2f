/*
 * Reads the state of a router controller from the router center's JSON: whether it was reset to
 * factory settings, its kind and icon, what it supports (reboot, filters, recent domains), a
 * pending reboot, its reset protection and its software updates. Also the device kinds a parent
 * can give a router device, the glyph and section heading of the router screens, the parent's
 * devices other than the routers (TV, connected devices, Switch), and the order of the reward
 * list. Everything is computed from the JSON it is given; nothing is stored.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/** A router that was reset to factory settings must be bound again before it can be managed. */
fun routerWasReset(controller: JSONObject): Boolean = controller.optBoolean("wasReset")

/** "router" for a gateway; a controller without a kind is a gateway too. */
fun routerControllerKind(controller: JSONObject): String = controller.optString("kind").ifEmpty { "router" }

/** A gateway shows the Wi-Fi symbol, any other controller the TV symbol. */
fun routerControllerIcon(controller: JSONObject): String =
    if (routerControllerKind(controller) == "router") AppSymbols.parentScreen else "tv"

/** The kinds a router device can be given, in the order the editor lists them. */
val routerDeviceKinds: Map<String, String> = linkedMapOf(
    "phone" to "手机",
    "tablet" to "平板",
    "computer" to "电脑",
    "tv" to "电视",
    "console" to "游戏机",
    "other" to "其他",
)

/** A rounded tile of [size] with the icon in the parent colour. */
fun ViewContainer<*, *>.deviceGlyph(icon: String, size: Float) {
    View {
        attr {
            size(size, size)
            borderRadius(size * 0.3f)
            backgroundColor(Design.parentMintSoft)
            allCenter()
        }
        symbol(icon, size * 0.6f, Design.parent)
    }
}

/** The small heading above a card of the router screens. */
fun ViewContainer<*, *>.routerSection(title: String) {
    systemText(title, 13f, Design.parentSoft, medium = true).attr { marginTop(24f); marginBottom(8f); marginLeft(4f) }
}

fun supportsRecentDomains(controller: JSONObject): Boolean = controller.supportsRecentDomains()

fun supportsRouterFilter(controller: JSONObject, capability: String): Boolean = controller.supportsRouterFilter(capability)

fun routerSupportsReboot(router: JSONObject): Boolean = "reboot" in router.strings("capabilities")

/** A reboot was asked for and the router has not come back yet. */
fun routerRebootPending(router: JSONObject): Boolean = router.optJSONObject("reboot")?.optBoolean("pending") == true

/** Whether a reset needs the bound family to activate the router again; null when not reported. */
fun routerResetProtection(router: JSONObject): Boolean? =
    router.optJSONObject("resetPolicy")?.takeIf { it.has("required") }?.optBoolean("required")

/** An update whose install has started and not yet ended. */
fun routerUpdatePending(update: JSONObject): Boolean = update.optString("state") in listOf("pending", "installing")

/** The router already runs this update's sequence (or a later one) of its kind. */
fun routerUpdateFinished(update: JSONObject, controller: JSONObject): Boolean =
    (controller.optJSONObject("software")?.optInt(update.optString("kind")) ?: 0) >= update.optInt("sequence")

/** An offered update that an install request can name: available, with a kind and a digest. */
fun routerUpdateCanInstall(update: JSONObject): Boolean =
    update.optString("state") == "available" && update.optString("kind").isNotEmpty() && update.optString("digest").isNotEmpty()

/** The firmware update the router can install now, or null. */
fun routerFirmwareOffer(result: JSONObject, controller: JSONObject): JSONObject? =
    result.objects("updates").firstOrNull {
        it.optString("kind") == "firmware" && routerUpdateCanInstall(it) && !routerUpdateFinished(it, controller)
    }

/**
 * The parent's devices other than the routers, from the reward state: the family TV once its
 * control is configured, each connected device (the built-in one as "hook", the others as
 * "hook-<id>") and each bound Switch. `uses` holds the titles of the offers that redeem on it.
 */
fun parentOtherDevices(state: JSONObject?): List<LearningOtherDevice> {
    state ?: return emptyList()
    val offers = state.objects("offers")
    val devices = mutableListOf<LearningOtherDevice>()
    val tv = state.optJSONObject("tvControl")
    if (tv != null && tv.optBoolean("configured")) {
        val ready = tv.optBoolean("ready")
        devices += LearningOtherDevice(
            "tv",
            "家庭电视",
            "tv",
            if (ready) "已连接" else "连不上",
            if (ready) null else tv.optString("reason").ifEmpty { "电视暂时无法连接" },
            "孩子兑换电视时间后，电视自动解锁，到时重新锁定。",
            offers.filter { it.optLong("tvMinutes") > 0 }.map { it.optString("title") },
        )
    }
    for (endpoint in hookEndpoints(state)) {
        val id = endpoint.optString("id")
        val connected = hookConnected(endpoint)
        devices += LearningOtherDevice(
            if (id.isEmpty()) "hook" else "hook-$id",
            hookDisplayName(endpoint),
            "gamecontroller",
            if (connected) "已接入" else "未接完",
            if (connected) null else "还没接完",
            "孩子兑换奖励后，学习服务通知这台设备开通。",
            offers.filter { it.optJSONObject("hook")?.optString("deviceID") == id }.map { it.optString("title") },
        )
    }
    for (switch in state.objects("switchDevices")) {
        val id = switch.optString("deviceID")
        devices += LearningOtherDevice(
            "switch-$id",
            switch.optString("name").ifEmpty { "Switch" },
            "gamecontroller",
            "已绑定",
            null,
            "孩子兑换 Switch 时间后，领取验证码在 Switch 上输入。",
            offers.filter { it.optJSONObject("switchTime")?.optString("deviceID") == id }.map { it.optString("title") },
        )
    }
    return devices
}

/**
 * The reward list: enabled offers first, then the paused ones. Once the router list is loaded, an
 * enabled net-time offer whose router is gone or was reset moves to the end of the first list.
 */
fun parentRewardListOrder(
    state: JSONObject?,
    controllers: List<JSONObject>,
    loaded: Boolean,
): Pair<List<JSONObject>, List<JSONObject>> {
    val offers = state?.objects("offers").orEmpty()
    val routers = controllers.filterNot(::routerWasReset).map { it.optString("id") }.toSet()
    val (enabled, paused) = offers.partition { it.optBoolean("enabled") }
    val stranded = { offer: JSONObject ->
        loaded && offer.optJSONObject("netTime")?.optString("controllerID")?.let { it.isNotEmpty() && it !in routers } == true
    }
    return (enabled.filterNot(stranded) + enabled.filter(stranded)) to paused
}
