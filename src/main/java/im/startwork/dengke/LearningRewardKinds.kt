/*
 * Works out which reward kinds a parent can pick, from the reward state and flags for the router
 * center, its controllers, the shop and custom device enrollment. hookOffers and
 * availableHookDevices find which connected hook devices are still free. parentRewardKinds uses
 * them to decide whether the hook choice is plain or carries a hint and an action key. The kinds
 * always come in the order tv, netTime, the given app kind, switch, hook and offline. Missing
 * kinds are dropped, and offline is always present.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * A null state gives an empty list.
 */
fun hookOffers(state: JSONObject?, id: String): List<JSONObject> =
    (state?.objects("offers") ?: emptyList())
        .filter { it.optJSONObject("hook")?.optString("deviceID") == id }

// Connected hook devices that have no offer yet, or whose offer is the one being edited.
fun availableHookDevices(
    state: JSONObject?,
    editing: JSONObject? = null,
): List<JSONObject> =
    hookEndpoints(state).filter {
        val id = it.optString("id")
        // The edited offer's own device stays in the list even though it already has an offer.
        hookConnected(it) &&
            (editing?.optJSONObject("hook")?.optString("deviceID") == id || hookOffers(state, id).isEmpty())
    }

fun parentRewardKinds(
    state: JSONObject?,
    centerAvailable: Boolean,
    centerLoaded: Boolean,
    controllers: List<JSONObject>,
    shopAvailable: Boolean,
    customDeviceEnrollment: Boolean,
    appKind: ParentRewardKindChoice?,
): List<ParentRewardKindChoice> = listOfNotNull(
    state?.optJSONObject("tvControl")
        ?.takeIf { it.optBoolean("configured") }
        ?.let { ParentRewardKindChoice("tv") },
    when {
        // A working router is connected but net time redemption is unavailable or not loaded yet.
        centerAvailable &&
            controllers.any { !routerWasReset(it) } &&
            state?.optBoolean("supportsNetTimeRedemption") != true ->
            ParentRewardKindChoice(
                "netTime",
                state?.let { "路由器已接入，上网时间兑换暂不可用" } ?: "正在读取奖励设置",
            )
        // This branch is reached only when every controller was reset or there are none.
        state?.optBoolean("supportsNetTimeRedemption") == true && centerAvailable ->
            if (centerLoaded && controllers.isEmpty()) {
                ParentRewardKindChoice("netTime", "还没接入，去「设备」接入", "deviceConnect")
            } else {
                ParentRewardKindChoice("netTime")
            }
        // Without a router center, the choice points to the shop instead.
        shopAvailable -> ParentRewardKindChoice("netTime", "需要兑兑题路由器，去了解", "routerShop")
        else -> null
    },
    appKind,
    state?.takeIf { it.optBoolean("supportsSwitchRedemption") }?.let { ParentRewardKindChoice("switch") },
    when {
        // Hook redemption must be explicitly reported as supported.
        state?.optBoolean("supportsHookRedemption") != true -> null
        availableHookDevices(state).isNotEmpty() -> ParentRewardKindChoice("hook")
        // Devices are connected, but each one already has an offer.
        hookEndpoints(state).any(::hookConnected) ->
            if (customDeviceEnrollment && state?.optJSONArray("hookDevices") != null) {
                ParentRewardKindChoice("hook", "每台设备已有奖励，去接入其他设备", "routerSelfConnect")
            } else ParentRewardKindChoice("hook", "每台设备已有奖励，可在设备详情中编辑")
        // No hook device is connected, so the action depends on whether the router center is
        // available.
        customDeviceEnrollment -> ParentRewardKindChoice(
            "hook",
            "还没接入，去「设备」接入",
            if (!centerAvailable) "routerSelfConnect" else "deviceConnect",
        )
        else -> null
    },
    ParentRewardKindChoice("offline"),
)

/**
 * The kind of an existing offer, checked in the order the reward editor uses, so an offer with
 * both netTime and TV minutes counts as netTime; an offer with none of them is offline.
 */
fun parentRewardKind(offer: JSONObject): String = when {
    offer.optJSONObject("netTime") != null -> "netTime"
    offer.optJSONObject("hook") != null -> "hook"
    offer.optJSONObject("appTime") != null -> "app"
    offer.optJSONObject("switchTime") != null -> "switch"
    offer.optLong("tvMinutes") > 0 -> "tv"
    else -> "offline"
}
