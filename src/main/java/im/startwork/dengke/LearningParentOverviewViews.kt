/*
 * Builds the parent's overview screen. It reads the controller's reward state, router center, app
 * lock, library, membership and offline-reward data, and turns them into ParentDeviceSummary and
 * ParentOverviewPresentation values. renderParentOverview builds the presentation once and passes
 * it to private view helpers, which draw today's counters, the setup steps card and the "needs
 * your action" list, in that order. The steps card calls parentDeviceSummaries again and reads the
 * offers JSON directly, so the card and the presentation must read the same fields the same way.
 * Nothing is cached, and every render recomputes from the controller's current state.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.PI

// 家长端概览与设备 presentation、overview content。

fun parentNetTimeReward(offer: JSONObject): Boolean =
    offer.optJSONObject("netTime") != null &&
        offer.optJSONObject("switchTime") == null &&
        offer.optJSONObject("appTime") == null
/**
 * Formats the offer's rate from its cost and rewardUnitMinutes. When the unit is zero or negative,
 * it falls back to the "per one time" wording. For example, cost 10 with a 15-minute unit gives
 * "10 积分换 15 分钟", and cost 50 with unit 0 gives "50 积分换 1 次".
 */
fun parentExchangeLine(offer: JSONObject): String {
    val unitMinutes = rewardUnitMinutes(offer)
    return if (unitMinutes > 0) {
        "${offer.optLong("cost")} 积分换 $unitMinutes 分钟"
    } else {
        "${offer.optLong("cost")} 积分换 1 次"
    }
}
/**
 * Picks the offer that headlines the overview's exchange rate. Only an offer that is enabled, has
 * a positive cost and a positive unit in minutes can be picked. Returns null when no offer
 * qualifies, and the caller then shows no exchange line.
 */
fun parentConversionOffer(offers: List<JSONObject>): JSONObject? {
    val usable = offers.filter {
        it.optBoolean("enabled") && it.optLong("cost") > 0 && rewardUnitMinutes(it) > 0
    }
    // A pure net-time offer (netTime present, with neither switchTime nor appTime) wins even if it
    // comes later in the list. Only when there is none does the first usable offer in list order
    // win.
    return usable.firstOrNull { parentNetTimeReward(it) }
        ?: usable.firstOrNull()
}
/**
 * Sums the minutes of the day's non-cancelled orders. The day is compared with shanghaiDay of each
 * order's createdAt, and an empty day matches nothing, so the sum is 0. Minutes come from the
 * first nested object present, in the order switchCode, appTime, netTime, hook. tvMinutes is read
 * only when none of those four objects exists. Example: one order with netTime.minutes 30 and one
 * order with only tvMinutes 20 give 50.
 */
fun rewardRedeemedMinutes(state: JSONObject, day: String): Int = objects(state, "orders")
    .filter { it.optString("status") != "cancelled" && day.isNotEmpty() && shanghaiDay(it.optString("createdAt")) == day }
    .sumOf {
        (
            it.optJSONObject("switchCode")
                ?: it.optJSONObject("appTime")
                ?: it.optJSONObject("netTime")
                ?: it.optJSONObject("hook")
            )?.optInt("minutes")
            ?: it.optInt("tvMinutes")
    }
/**
 * Lists every device the parent manages, in display order: the local tablet, then the router
 * controllers, then the other devices. Both the overview presentation and the steps card call
 * this, so a device's title, status, problem and attention read the same in both places.
 */
fun parentDeviceSummaries(m: LearningController): List<ParentDeviceSummary> {
    // The reward state can be null before the first load. Offers are then empty, and no router
    // owns any offer yet.
    val state = m.parentRewards.state
    val offers = state?.let { objects(it, "offers") }.orEmpty()
    val routers = if (m.routerConfigured) m.routerCenter.controllers else emptyList()
    // 只有一台控制器时，网关直接叫“路由器”
    val routerAnonymous = routers.size <= 1
    // Each controller becomes one summary with the id "router-<controllerID>". Routers are listed
    // only when routerConfigured is true.
    val routerSummaries = routers.map { controller ->
        val controllerID = controller.optString("id")
        // Only a controller whose routerControllerKind is "router" counts as a gateway. Only a
        // gateway can take the plain "路由器" label and show a managed-device count.
        val isGateway = routerControllerKind(controller) == "router"
        // This controller owns the titles of the pure net-time offers whose netTime.controllerID
        // matches its id. Whether that list is empty chooses the wording when the controller goes
        // offline.
        val ownedOffers = offers
            .filter { offer ->
                parentNetTimeReward(offer) &&
                    offer.optJSONObject("netTime")?.optString("controllerID") == controllerID
            }
            .map { it.optString("title") }
        // With one gateway the label is "路由器". With two controllers, or with a single non-gateway
        // controller, the label is the name in corner brackets, such as "「书房」被重置了".
        val label = if (routerAnonymous && isGateway) "路由器" else "「${controller.optString("name")}」"
        // A reset takes priority over everything else below. A reset controller reports "已被重置"
        // even while it is online, and asks the parent to bind it again.
        val wasReset = routerWasReset(controller)
        val online = controller.optBoolean("online")
        // Produces a title-to-detail pair that parentOverviewAttentions turns into an entry. It is
        // null only for a controller that is online and not reset. Offline wording: a controller
        // with no owned offers "can't manage attached devices", while a controller with owned
        // offers blocks the child's net-time exchange.
        val attention = if (wasReset) {
            "${label}被重置了" to "重新绑定后才能继续管上网"
        } else if (online) {
            null
        } else {
            "${label}连不上了" to
                if (ownedOffers.isEmpty()) "暂时管不了连在它上面的设备" else "孩子暂时不能兑换上网时间"
        }
        // The fourth argument is the short status that the steps card shows for a single ready
        // device. The sixth argument is the problem text: a non-null problem stops the router from
        // counting as ready and puts an attention dot on its mark.
        ParentDeviceSummary(
            "router-$controllerID",
            routerControllerIcon(controller),
            controller.optString("name"),
            if (wasReset) "已被重置" else if (online) "已连接" else "连不上",
            "在线" + if (isGateway) " · 管着 ${objects(controller, "devices").size} 台设备" else "",
            if (wasReset) {
                "已被重置，需要重新绑定"
            } else if (online) {
                // Online and not reset means no problem, so the steps card may show this router's
                // status alone.
                null
            } else {
                "连不上了" + routerPresence(controller, m.rewardClock).removePrefix("离线")
            },
            ownedOffers,
            attention,
            controllerID,
        )
    }
    // Each device from parentOtherDevices keeps its full status string. The short status is the
    // part before " · ", so "已连接 · 2 台" shortens to "已连接". Only a device with a problem gets an
    // attention pair.
    val otherSummaries = parentOtherDevices(state).map { device ->
        ParentDeviceSummary(
            device.id,
            device.icon,
            device.title,
            device.status.substringBefore(" · "),
            device.status,
            device.problem,
            device.uses,
            device.problem?.let {
                // For the device with id "tv", the problem text itself becomes the attention
                // detail. Any other device gets a generic "not finished connecting" message under
                // its title.
                if (device.id == "tv") "家庭电视暂时不能解锁" to it
                else "「${device.title}」还没接完" to "接完以后才能用它兑奖励"
            },
        )
    }
    // The local device appears only when it is offered and app lock is authorized. It never
    // carries a problem or an attention, and its uses are the titles of the local App offers.
    val localSummary = if (m.parentDevices.offersLocalDevice && m.appLock.authorized) {
        ParentDeviceSummary(
            "local",
            localDeviceIcon(m),
            appLockDeviceName(m.appLock.tablet),
            "已允许锁定 App",
            "已允许锁定 App",
            null,
            m.parentRewards.localAppOffers.map { it.optString("title") },
            null,
        )
    } else {
        null
    }
    // The local summary always comes first because listOfNotNull drops it when it is null. Routers
    // follow, and then the other devices. This order is the order of the steps row and of the
    // device attentions.
    return listOfNotNull(localSummary) + routerSummaries + otherSummaries
}
/**
 * Picks between two embedded icons on appLock.tablet alone.
 */
fun localDeviceIcon(m: LearningController): String = if (m.appLock.tablet) {
    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD70lEQVR4nO2c7U0bYRCE963AlwpCCU4FcSoIVBCnAtwBpgNTQaAC3EFMBXEJUAHnCpxndX/MoXhfjyOxhnuk1SIxnhmWLyHZFBvYy3CggOFAAfKBttvtxMy+MhMzGzMNk4mWWTMrM3sopaxM4OADcZiG9Ys5Z06JJfOzlNKyqznoQBxnzLpnzuw0eTSzC460ZldRmCo4TsP6w5zZafNoZl84UssOKUwVHOiedc68B5Yc6IIdUnUgjjMxs9/Me+JbqfjBXXuguZldMX02zIzxz0jLTgW9p2a2YEZMn+tSytwCag+0su5Xep8LQpbstNB9at1v3T4PpZSJBdQe6JnVMC8goOrxbwndvbf379NS/xN7L1UfICFb1isIqHr8W0N9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDasDen8t8xUyt49a6Z8K37KPBf8t6Bf5h/1Dg4C8H1ID9gnXJ7HKD/Yx9NPjL/UOBg78cUAP2z6yG2aXqmfA14C/3DwUO/nJADdi3rBGzywb7hn00+Mv9Q4GDvxxQA/YL1iWzyw32M/bR4C/3DwUO/nJALUQsWFPruDWzOfYt+2jwlvuHAgd/OSAD1Jf7hwIHfzkgA9SX+4cCB385IAPUl/uHAgd//1kwYl6Af9Xj3xK6N6xnps+G+v6+vVR9gISsbHhJ5r8hZG7dnwJ9WmZqXZi/nQp6/2AtmIbpc13+44t6Jza8LHw/HGnJ+s68B+5KKVOr4JADNaw185k5ZZ6YMQdq2SGFqYYjjVlL5lSP9MScc5w1u4rCHARHali3dnrfbnfMjOO07GoKI8GhJtb9c6WJ8SXLjJhMbJg1szKGw6xMQD7QR2E4UMBwoIC/bY8mZyJ3QHIAAAAASUVORK5CYII="
} else {
    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD9UlEQVR4nO2c4U1UYRBF56uAZwVaAlbgWoFQgWsF0oHYwVqBWIHbgUsFbglQAY8K1jPZP49HBO7jjsuaPclkTLz5znVUiAnY4sCDHA70CIcDPYLlQJvNZhYR75hZRBwzHbMLembNrCLisrW2imfyrANxmI71nTlhXiJL5lNrrWdPYvKBOM4x6yfzJl42VxFxypHWbJnGyHCcjvWbeRP7wVVEvOVIPVuiMTIc6CfrhNknlhzolC0hH4jjzCLiF7OPvG/iB+4pBzqPiC/MmFvmjMnfqZ69E+g3j4gFc8SM+dpaOw+BKQdaxfZT+phT5Ev2zqHjPLafXcdcttZmITDlQDesjrkDYvmtKuiY/bLnmJ6ar9hPRv5FId+w7oFYfqsSalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBZxNdS09JTCCV6LuBpqWnpK4QSvRVwNNS09pXCC1yKuhpqWnlI4wWsRV0NNS08pnOC1iKuhpqWnFE7wWsTVUNPSUwoneC3iaqhp6SmFE7wWcTXUtPSUwglei7gaalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBbxEJ7Mr2v+wsxjy0Vsvyq+Z0+CNzese/Cm1FMKJ3gt4iE8uWB9ZoZ848kz9iR409JTCid4LeIhPHnD6pgh8lfFD+FNS08pnOC1iIfwZM86Yobc8mTHngRvWnpK4QSvRTyEJxesz8yQbzx5xp4Eb1p6SuEEr0U8hmcXrHlsuYiIc57s2ZPgPUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8+XHhiLkDXvmtKujYsW6YMbfUzJ97MvIvCvkqDt+S+XeQn8f2nwVjemYe2xL5451Av4+sBdMxY762f/BNvbM4fFv4w3CkJesDs0/8aK3NQ2TqgTrWmnnN7APXzDEH6tkSjZkERzpmLZmXfqRr5oTjrNkyjZkMR+pYF/Fy/7r9YM44Ts+eRGOeDYeaxfY/V5oFf5SZI2YX3DJrZhUMh1nFM7Ec6H/mcKBHOBzoEf4AOgAmZxOCKEQAAAAASUVORK5CYII="
}
/**
 * Collects everything the overview shows into one ParentOverviewPresentation. The renderers later
 * read its setup, steps, attentions, visibleAttentions and foldedSummary.
 */
fun parentOverviewPresentation(m: LearningController): ParentOverviewPresentation {
    val library = m.parentLibrary
    val rewards = m.parentRewards
    val state = rewards.state
    // The reward summary has three states. It is Loaded whenever a state exists, even while a
    // reload runs. It is Failed only when a read error is recorded and no load is in progress. In
    // every other case it is Loading, including a retry after an error.
    val rewardSummary = if (state != null) {
        val offers = objects(state, "offers")
        // The same offer is chosen here and later excluded from the other titles, so it is never
        // listed twice.
        val conversion = parentConversionOffer(offers)
        ParentOverviewPresentation.Rewards.Loaded(
            count = offers.size,
            conversion = conversion?.let {
                // A net-time offer ends with "上网", and any other offer ends with its title in
                // brackets. For example, cost 10 with a 10-minute unit on net time gives "10 积分换
                // 10 分钟上网".
                parentExchangeLine(it) + if (parentNetTimeReward(it)) "上网" else "「${it.optString("title")}」"
            },
            otherTitles = offers
                .filter { it.optBoolean("enabled") && it !== conversion }
                .map { it.optString("title") },
        )
    } else if (rewards.listReadError != null && !rewards.loading) {
        ParentOverviewPresentation.Rewards.Failed
    } else {
        ParentOverviewPresentation.Rewards.Loading
    }
    // Device summaries are built once here and used for both the device list and the device
    // attentions.
    val devices = parentDeviceSummaries(m)
    // Devices count as unobserved while rewards are loading with no state yet, or while the router
    // center is configured but not loaded.
    val devicesObserved = !((state == null && rewards.loading) || (m.routerConfigured && !m.routerCenter.loaded))
    return ParentOverviewPresentation(
        ParentOverviewPresentation.Input(
            learningCourses = library.orderedCourses.size,
            unassignedCourses = library.unassigned.size,
            rewards = rewardSummary,
            devices = if (!devicesObserved && devices.isEmpty()) {
                null
            } else {
                devices.map { ParentOverviewPresentation.Device(it.title, it.status) }
            },
            attentions = parentOverviewAttentions(m, devices),
        ),
    )
}
/**
 * Appends attentions in a fixed order: app lock, devices, offline rewards, membership, drafts,
 * course updates. The list order is the order the parent sees, and it is the order any folding
 * works from.
 */
private fun parentOverviewAttentions(
    m: LearningController,
    devices: List<ParentDeviceSummary>,
): List<ParentOverviewPresentation.Attention> = buildList {
        // Trial mode suppresses the app-lock attention, in the same way it blanks the membership
        // summary and the draft count below.
        if (m.appLock.enabled && !m.isParentTrial) {
            val name = appLockDeviceName(m.appLock.tablet)
            when (m.appLock.attention) {
                // A lock that is off now asks for action with "去处理". The "was off" case below
                // passes no action, so that case uses the Attention default.
                LearningAppLock.Attention.AccessOff -> add(
                    ParentOverviewPresentation.Attention(
                        id = "appLock",
                        kind = ParentOverviewPresentation.AttentionKind.APP_LOCK,
                        title = "这台${name}的 App 锁定被关闭了",
                        detail = "App 时间限制现在不生效",
                        action = "去处理",
                        shortName = "App 锁定",
                    ),
                )
                // This case fires after the lock has been restored, and it invites the parent to
                // review what happened.
                LearningAppLock.Attention.AccessWasOff -> add(
                    ParentOverviewPresentation.Attention(
                        id = "appLock",
                        kind = ParentOverviewPresentation.AttentionKind.APP_LOCK,
                        title = "这台${name}的 App 锁定曾被关闭",
                        detail = "现在已恢复锁定，点开看看经过",
                        shortName = "App 锁定",
                    ),
                )
                // A null lock attention adds nothing.
                null -> Unit
            }
        }
        // Adds one entry per device that has an attention pair. The id gains a "device-" prefix,
        // so a router entry reads "device-router-<controllerID>".
        devices.forEach { device ->
            device.attention?.let { (title, detail) ->
                add(
                    ParentOverviewPresentation.Attention(
                        id = "device-${device.id}",
                        kind = ParentOverviewPresentation.AttentionKind.DEVICE,
                        title = title,
                        detail = detail,
                        shortName = "设备问题",
                    ),
                )
            }
        }
        // This entry appears only when at least one offline reward is unseen. Its details come
        // from the first unseen reward.
        m.parentRewards.unseenOfflineRewards.firstOrNull()?.let { first ->
            val unseen = m.parentRewards.unseenOfflineRewards
            // An empty child name falls back to "学员".
            val child = m.parent.childMenu.childName.ifEmpty { "学员" }
            // A missing quantity counts as 1, which shows no suffix. A quantity of 3 appends " ×
            // 3" to the single-reward message.
            val quantity = first.optInt("quantity", 1)
            // Two or more unseen rewards collapse into a count, such as "换了 4 次线下奖励". A single
            // reward names its title instead.
            val message = if (unseen.size == 1) {
                "$child 换了「${first.optString("title")}」${if (quantity > 1) " × $quantity" else ""}"
            } else {
                "$child 换了 ${unseen.size} 次线下奖励"
            }
            add(
                ParentOverviewPresentation.Attention(
                    id = "rewardRedeemed",
                    kind = ParentOverviewPresentation.AttentionKind.REWARD_REDEEMED,
                    title = message,
                    detail = "积分已扣，记得按约定兑现",
                    action = "知道了",
                    shortName = "线下奖励",
                ),
            )
        }
        // The summary is blank when membership is hidden or in trial mode, and a blank summary
        // adds nothing.
        val membershipSummary = if (m.appConfiguration.membershipVisible && !m.isParentTrial) {
            m.parentMembership.summary
        } else {
            ""
        }
        // A summary ending in "已开通" means nothing is pending, so no attention is added.
        if (membershipSummary.isNotEmpty() && !membershipSummary.endsWith("已开通")) {
            // The first rule that matches wins: a summary that starts with "试用" is checked before
            // one that mentions "席位".
            val detail = when {
                membershipSummary.startsWith("试用") -> "到期后开通会员，孩子才能继续计分学习"
                membershipSummary.contains("席位") -> "把席位分给学员，孩子才能计分学习"
                else -> "开通会员后，孩子才能计分学习"
            }
            add(
                ParentOverviewPresentation.Attention(
                    id = "membership",
                    kind = ParentOverviewPresentation.AttentionKind.MEMBERSHIP,
                    title = "会员${if (membershipSummary.first().isDigit()) " " else ""}$membershipSummary",
                    detail = detail,
                    action = "去看看",
                    shortName = "会员",
                ),
            )
        }
        // Drafts are treated as zero in trial mode, which hides this entry.
        val drafts = if (m.isParentTrial) 0 else m.parentLibrary.author.draftCount
        if (drafts > 0) {
            add(
                ParentOverviewPresentation.Attention(
                    id = "drafts",
                    kind = ParentOverviewPresentation.AttentionKind.DRAFTS,
                    title = "$drafts 份草稿待核对",
                    detail = "核对并发布后，孩子才能学",
                    shortName = "草稿待核对",
                ),
            )
        }
        // One update names its course. Several updates collapse into a count, such as "3 门课程有新版本".
        val updates = m.parentLibrary.attentionUpdates
        updates.firstOrNull()?.let {
            add(
                ParentOverviewPresentation.Attention(
                    id = "courseUpdate",
                    kind = ParentOverviewPresentation.AttentionKind.COURSE_UPDATE,
                    title = if (updates.size == 1) "${parentCourseTitle(it)}有新版本" else "${updates.size} 门课程有新版本",
                    detail = "你确认后才会更新",
                    shortName = "课程新版本",
                ),
            )
        }
    }
/**
 * Draws the whole overview: a header card, then the steps card, then the attention header and
 * list, but only when attentions exist. At 768 points and above the layout is wide: a white header
 * with a text headline. Below that it is narrow: a gradient header that hosts the parent
 * navigation.
 */
fun ViewContainer<*, *>.renderParentOverview(m: LearningController) {
    val wide = pager.pageData.pageViewWidth >= 768f
    // The header card's side padding; the steps and attention cards use their own inner padding.
    val sidePad = if (wide) 24f else 6f
    val presentation = parentOverviewPresentation(m)
    // 窄屏时步骤卡和待处理卡左右各缩进 4
    val headerBleed = if (wide) 0f else 4f
    // On wide screens the header card has a plain white background. On narrow screens it has a
    // deep-to-glow gradient, which is why the counters below are drawn in their dark variant.
    View {
        attr {
            paddingLeft(sidePad); paddingRight(sidePad)
            paddingTop(if (wide) 20f else 6f); paddingBottom(20f)
            borderRadius(if (wide) 22f else 24f); marginBottom(16f)
            if (wide) {
                backgroundColor(Color.WHITE)
            } else {
                backgroundLinearGradient(
                    Direction.TO_TOP_RIGHT,
                    ColorStop(Design.parentDeep, 0f),
                    ColorStop(Design.parentDeep, 0.45f),
                    ColorStop(Design.parentGlow, 1f),
                )
            }
        }
        if (wide) {
            // The child's name prefixes the headline only when the profile lists more than one
            // child.
            val headline = if (objects(m.profile, "children").size > 1) {
                "${m.parent.childMenu.childName}今天"
            } else {
                "今天"
            }
            Text { attr { text(headline); fontSize(13f); fontWeight500(); color(Design.parentSoft) } }
        } else {
            // The narrow header reads systemFontScale from the page, so that the navigation can
            // scale with the system font size.
            val page = pager as LearningPage
            renderParentNavigation(m, false, page.systemFontScale, true) { 0 }
        }
        // dark is true exactly when the header is the narrow gradient card.
        parentOverviewToday(m, presentation.setup, !wide)
    }
    // inCard is true on wide screens, which widens the inner padding to 24 and changes the width
    // budget for each row.
    parentOverviewSteps(m, presentation, wide, headerBleed)
    if (presentation.attentions.isNotEmpty()) {
        Text {
            attr {
                text("需要你处理 · ${presentation.attentions.size}"); fontSize(13f); fontWeight500()
                // The extra 4 lines this header up with the inset cards on narrow screens. On wide
                // screens headerBleed is 0 and the offset is 4.
                color(Design.parentSoft); marginLeft(headerBleed + 4f); marginTop(20f); marginBottom(10f)
            }
        }
        // Draws the attention list under the "需要你处理" header.
        parentOverviewAttentionList(m, presentation, wide, headerBleed)
    }
}

/** 今日三项：学完几门、得到积分、换走的分钟数；dark 时画在深色渐变卡上。 */
private fun ViewContainer<*, *>.parentOverviewToday(
    m: LearningController,
    setup: ParentOverviewPresentation.Setup,
    dark: Boolean,
) {
    // Builds one homeSummary per catalog course. total counts all catalog entries and done counts
    // those completed today. For example, 2 done out of 5 shows "2/5".
    val summaries = m.catalog.map { m.homeSummary(it.optString("id")) }
    val total = summaries.size
    val done = summaries.count { it.completedToday }
    // Stays null while no reward state is loaded, and the third value then shows "—".
    val redeemed = m.parentRewards.state?.let { rewardRedeemedMinutes(it, m.learningDay()) }
    val hasCourse = setup != ParentOverviewPresentation.Setup.NEEDS_COURSE
    val hasReward = setup != ParentOverviewPresentation.Setup.NEEDS_REWARD
    // Without a course, all three columns become teaching labels and are drawn as icons. Without a
    // reward, only the third label changes to "还不能换".
    val labels = if (!hasCourse) listOf("先学习", "得积分", "换时间") else listOf("今天学完", "得到积分", if (hasReward) "换走时间" else "还不能换")
    val values = listOf(
        "$done/$total",
        m.todayPoints().toString(),
        if (!hasReward || redeemed == null) "—" else redeemed.toString(),
    )
    val icons = listOf(
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGOUlEQVR4nO2bjXXaSBSF36sgSgUrKrBcwYoKTCoIrgCoYKECyxUEKrBcQeQKLCoIHUSuwPtNBCzIM/rhz4jlO+eeC8do5r3LaCQ5jsqVUq4BVXANqIKTB/T+/u6LyB3ykCGUHPM+QIYUZciQSI55/6yqCzkhJwmIUALsOwrlvxB2JUWJiMxU1bw+KkcLiFB8EfkH9ZCHjkGGYjTRI62sgwdEMB72gPpyWqYiMiKoDD8YBwtoGcwADZGHPoMMRejxUEEdJCDC6Uu+ajx0DmRoREhT2ZO9AyIcE8wQNWGOEskbSSQno6EUN2MGmIcMoeSvQxG5QU0YM+YE3xlFO0ETpugfqIfq8IwSYVOl6IXsAHP6ks8XSn6rUIcY3euOp9xOAS0LfUIBqmKGhrsW6IIaPCxC31EVKfpGDQtpiKJGUFiA/UQeKmOGzBJfyBGhHl/yoO5QGRnq6vI0roui2iyLeUUecjFHZsUkckKoLZQ8qBvkIkO31LaQmtQOiAI8zKycALl4QT0KyPCTs6wxRn8jFynqas0aFdWCyZ+wHnIxU9W+nAHUOpXyvSmm1m94JbUCYsIIGyAX93qAe45DQs19ya+yLiaqOpYKKgOqMdG9nlk4Kw5Re2lATOBhv5BxGzM9k9PKBT1MxX26ZaijJftRVUBjyZ/IbbyoaigtgD4ScW/cEy051ZwBMaiH/ULGi8xRyMAZfvYse0nEfguQoY46eikLaCrupdnVE9/n7Av9hJLfptiYqWOrsAbEYL7kq8fGTB2DnTv0FWN3yEZHLTeQroCm4l49HbUM1Aboy5eGX7wroN+Yh4rM1DJIm6C3qdi//IzevuJbfAiIAQLsFdn4yiAZ3lroz8N+Ixu39Jfia2wBRdgAFXnm4B7eeugxxu5QkUd6HOJrbAG9YgEqMuLgCG899DjEHlCRlB5v8TVbAXGgL+5NrKMt3ZyLNOmzGJAr2TkHBfjFQK8pdoOKjOg1wv9QDGgs9keLRw4a4hcDvUbYABWZ6MajR92ARhxkBrwYSnqdaElAidgf6rraskeLKug1FPujx4tuPIRfA/rIi5YE9IoFqEhHN3b2S4BeTZ+m3yJbl/piQO/YBzhg63OXAu1W9rt+YeDzlQdcErRb2e/6hYHPL0TkL1Sko/+fU2xOr+ZnfygGlMh1k37Rkk06kWtAL1oSUIQNUJERB5mfXQz0OpYdbhTHYj/okYOG+MVArxFmWwwTLQloiD2gIlv3BpcAvb5iASoyotcI/0MxIF9q/hqgzTTpcysgAwen2A0qspVsm6HHIfaAiszpMcDX2AKKsAEq8szBPbz10GOM3aEij/Q4xNfYAgqwV2TjKwNkeGuhPw/7jWzc0l+Kr/kQkIFBMuwLKjLTy/1nnzd68/AtXAFNxT6IoaMbm1iboC9f3JvzTC1fvisgXxoO1Abo6wnrIRsdtXzx1oAMDDYV9yrqassePegnFPujhWGmji+9LCAPW4h9L0pRV1uyYS97MeEEqMgb8l29OAMyMPBY7I8ehoRBu/jZQx8/sVDsTHTj0aKIIicM7GELsa8iw5TB7/GzhR5+YH2xU7p6DIpKYYK+7PmHkJ9Fjdq/UXuMO6kMyMBEETZALu71zEKi5r6UhzPRklNrRa2ADEwYY3fIxZQJ7/FPh1pNMH1xM1PHVauIolowqYclYn+QXZFIvmwz/OQsa3xCobiZo7BujbUDMlCAL/kl/gtyYX4+ooBETgi1hZI/oQfIxRsKqG0hNWkUkIFCTAGJlIdkiJEJaiFHhHp8yYPpoTJMOGblpHhtGgdkWBYVoxtUxVTyoDL8YFCDhz2gvlQzRyacDG/ETgEZlgVOpXzj3iRGieS/V1rIDjCnL/l8oVSvmBUzNGTODG+Mor2g6AgboCakKBGRDCWS80YTKW7GDLAvyBBK/he3obB/oCZMtMalvIy9AzLQUF/y/+23auqzeUN9wonxvThIQAZC8rDhUp8VlAkmMiKcDN+bgwW0YhlUhL6jUzJDw0MFs0LRUSAoX0TGkm+mx1pRZsXEaEwwCzkCRwtoE8IKsL7kG+0N2oc5SoQrKKGk+FE5SUCbEJYv+arykCGUHPN+FZ4JIUOGRHLM+5hQFnJCTh5Q27gGVME1oAr+Bc3gkGcFq4TSAAAAAElFTkSuQmCC",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC",
    )
    // ink, lead and faint switch to white or translucent white on the dark card.
    val ink = if (dark) Color.WHITE else Design.parentInk
    val lead = if (dark) Color.WHITE else Design.parent
    val faint = if (dark) Color(0xB3FFFFFF) else Design.parentSoft
    View {
        attr {
            flexDirectionRow(); alignItemsFlexStart(); marginTop(if (dark) 10f else 14f); paddingLeft(6f); paddingRight(6f)
        }
        // Columns after the first get a 20-wide separator symbol before them, so three columns
        // have two separators.
        labels.forEachIndexed { index, label ->
            if (index > 0) {
                View {
                    attr { size(20f, 68f); allCenter() }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB8ElEQVR4nO3YwW0TYRCG4X+gALsPTtABlbBUYFFBKGE7IO6EDuBEG3YFOO8oOUSRnbFX8s430rzSp7laj/f02+jerYGCGiiogYIaKKiBghooqIGCGiiogYIaKKiBgiSATqfTlvPApvHco5n94KanAjRzdux1jvSdm5qx9AA6cLbsbelIxtID6MjZsHOlIhlLD6CZs2OXSkMyJhFIj2OMb+xSKUjGZFJEMiaVGpIxuZSQjEmmgmRMNgUkY9JlIxmTLxPJWImykIyVKQPJWKnWRjJWrjWRjJVsLSRjZVsDyVjp7o1krHz3RDJ2U/yYLeeBTeP8M6lq/0D6xL2pJUAz573XP+X+gPSFe3VLgA6cLavYCaAP3KtbAnTkbFjF/gP0kXt1S4Bmzo5V7DdAX7lXZ+zmXpCmUetL+gvOZ+5NLQJSiz/sF2cal9ub2TQWVB7onjheaaB743hlgdbA8UoCrYXjlQNaE8crBbQ2jlcGKAPHKwGUhePJA2XieNJA2TieLJACjicJpILjyQEp4XhSQGo4ngyQIo4nAQSOP8Dt2KX2loDjqQAdOFt2rr0l4XgqQEfOhr1tb4k4ngrQzNmx1+0tGceTAPJekKbx3AzOzyGQDJBqDRTUQEENFNRAQQ0U1EBBDRTUQEENFNRAQQ0U9ARtXfBJNd+6OwAAAABJRU5ErkJggg==",
                        13f,
                        faint,
                    )
                }
            }
            // ready marks the columns that are drawn as dashed placeholders. Without a course,
            // those are columns 1 and 2. Otherwise, only column 2 is a placeholder, and only when
            // rewards are missing.
            val ready = if (!hasCourse) index != 0 else index == 2 && !hasReward
            // Only the first column gets a progress ring, and only with courses. The total > 0
            // guard avoids dividing by zero. Example: 2 of 5 done gives 0.4.
            val ringProgress = if (hasCourse && index == 0 && total > 0) done.toFloat() / total else 0f
            // The "分钟" unit is shown only when the third value is a number rather than the dash.
            val detail = if (index == 2 && values[index] != "—") "分钟" else ""
            View {
                attr {
                    flex(1f); alignItemsCenter()
                    // With courses, the label, value and unit are read out together. trim drops
                    // the trailing space left by an empty unit.
                    accessibility(if (hasCourse) "$label，${values[index]} $detail".trim() else label)
                }
                View {
                    attr {
                        size(68f, 68f); borderRadius(34f); allCenter()
                        // Placeholder columns get a dashed faint border. Without a course, the
                        // other column is filled with the lead color. Otherwise each column gets a
                        // faint solid ring, which the progress arc then overlays.
                        if (ready) border(Border(1.5f, BorderStyle.DASHED, faint))
                        else if (!hasCourse) backgroundColor(lead) else border(Border(1.5f, BorderStyle.SOLID, ink.opacity(0.18f)))
                    }
                    if (ringProgress > 0f) {
                        // The canvas covers the circle, and touch is disabled on it.
                        Canvas(
                            {
                                attr { positionAbsolute(); left(0f); top(0f); size(68f, 68f); touchEnable(false) }
                            },
                        ) { canvas, _, _ ->
                            val current = ringProgress.coerceAtMost(1f)
                            // The arc starts at the top (-π/2) and sweeps by 2π times the
                            // progress. Radius 32 inside the 68 box leaves room for the 2.5 line
                            // width. Example: 0.4 progress sweeps 144 degrees.
                            canvas.beginPath(); canvas.arc(34f, 34f, 32f, -PI.toFloat() / 2f, PI.toFloat() * 2f * current + (-PI.toFloat() / 2f), false)
                            canvas.lineWidth(2.5f); canvas.lineCapRound(); canvas.strokeStyle(lead); canvas.stroke()
                        }
                    }
                    if (!hasCourse) {
                        // Icons are white on the filled circle in the light card, deep-colored in
                        // the dark card, and faint in placeholder columns.
                        val strokeColor = if (ready) faint else if (dark) Design.parentDeep else Color.WHITE
                        symbol(icons[index], 24f, strokeColor)
                    } else {
                        Text {
                            attr {
                                // A value longer than four characters, such as "12/15", drops from
                                // size 22 to 16 so it stays on one line inside the 68 circle.
                                text(values[index]); lines(1); fontSize(if (values[index].length > 4) 16f else 22f); fontWeight600()
                                color(if (ready) faint else ink)
                            }
                        }
                        if (detail.isNotEmpty()) Text { attr { text(detail); fontSize(11f); color(faint) } }
                    }
                }
                Text {
                    attr {
                        text(label); fontSize(13f); lines(1); marginTop(8f)
                        // Labels are faint whenever courses exist. Without courses, the filled
                        // column keeps the stronger ink color.
                        color(if (hasCourse || ready) faint else ink)
                    }
                }
            }
        }
    }
}

/**
 * Draws the white steps card. For each step it works out a status text and whether to show empty
 * placeholders. It then draws a content row of course covers, offer marks, device marks or the
 * step headline. Next to the row it shows either the status text with a chevron, or a full-width
 * action button below the row.
 */
private fun ViewContainer<*, *>.parentOverviewSteps(
    m: LearningController,
    overview: ParentOverviewPresentation,
    inCard: Boolean,
    headerBleed: Float,
) {
    // A card on a wide screen uses 24 of padding and a narrow screen uses 16. The same padding
    // indents the dividers and enters the width budget.
    val padding = if (inCard) 24f else 16f
    val library = m.parentLibrary
    val ordered = library.orderedCourses
    // Ordered courses come first and unassigned courses after. The status count uses only the
    // ordered courses.
    val courses = ordered + library.unassigned
    // 已启用的奖励排在前面
    val offers = m.parentRewards.state?.let { objects(it, "offers") }.orEmpty()
        .let { source ->
            source.sortedWith { left: JSONObject, right: JSONObject ->
                compareValues(right.optBoolean("enabled"), left.optBoolean("enabled"))
            }
        }
    val devices = parentDeviceSummaries(m)
    // Collects the ids of courses with pending updates. Their covers get an attention dot.
    val draftIds = library.attentionUpdates.map { it.optString("id") }.toSet()
    View {
        attr { marginLeft(headerBleed); marginRight(headerBleed); borderRadius(22f); backgroundColor(Color.WHITE) }
        overview.steps.forEachIndexed { index, step ->
            if (index > 0) View { attr { height(1f); marginLeft(padding); backgroundColor(Design.parentLine) } }
            val anchor = step.action
            // Produces a pair for each section: the status text, and whether the section shows
            // empty placeholders instead of content.
            val (statusText, emptySource) = when (step.section) {
                ParentOverviewPresentation.Section.COURSES ->
                    "${ordered.size} 门" to courses.isEmpty()
                ParentOverviewPresentation.Section.REWARDS ->
                    "${offers.size} 个" to (offers.isEmpty() && m.parentRewards.state != null)
                ParentOverviewPresentation.Section.DEVICES -> {
                    // A single device with no problem shows its own status. Several devices show a
                    // count, such as "3 台". A single device with a problem shows no status.
                    val singleReadyRouter = devices.singleOrNull()?.takeIf { it.problem == null }
                    (singleReadyRouter?.status ?: if (devices.size > 1) "${devices.size} 台" else "") to
                        (devices.isEmpty() && step.optional &&
                            (m.parentRewards.state != null || !m.parentRewards.loading) &&
                            (!m.routerConfigured || m.routerCenter.loaded))
                }
            }
            // Status text is shown beside the row only when there is text, the row shows real
            // content, and no action button is present.
            val reserveAction = statusText.isNotEmpty() && !emptySource && anchor == null
            View {
                attr {
                    paddingLeft(padding); paddingRight(padding)
                    // A step with an action button gets more vertical padding, because the button
                    // sits below the row.
                    paddingTop(if (anchor == null) 13f else 16f); paddingBottom(if (anchor != null) 16f else 13f)
                }
                View {
                    attr {
                        flexDirectionRow(); alignItemsCenter()
                        accessibility(step.accessibilityLabel); accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    View {
                        attr { flex(1f) }
                        // Numbered or checked markers appear on every step title until setup is
                        // READY.
                        parentOverviewStepTitle(step, first = overview.setup != ParentOverviewPresentation.Setup.READY)
                        // 这一行能排开的宽度：主槽宽减去内边距，再给右侧状态和箭头留位
                        val slotWidth = minOf(pager.pageData.pageViewWidth - (if (inCard) 320f else 48f), 650f) -
                            2 * padding - (if (anchor == null) (if (reserveAction) 76f else 24f) else 0f)
                        // Empty sections draw placeholder slots instead of items.
                        if (emptySource) {
                            parentOverviewEmptyPlaces(step)
                        } else if (step.section == ParentOverviewPresentation.Section.COURSES) {
                            // Course covers are 28 wide with a 6 gap, a pitch of 34. Example: a
                            // 390-wide narrow screen with status reserved has a slot of min(342,
                            // 650) − 32 − 76 = 234. Seven covers need 232 and fit. Eight covers
                            // need 266, so 5 covers are shown followed by "+3".
                            parentOverviewRow(courses, slotWidth, 28f, 6f) { item ->
                                val id = item.optString("id")
                                // Unassigned covers are dimmed and never show the completed badge.
                                val unsorted = library.unassigned.any { it.optString("id") == id }
                                // The badge overlay is drawn over the lower-right corner of the
                                // cover.
                                parentOverviewBook(m, item, 26f, unsorted) {
                                    if (!unsorted && m.homeSummary(id).completedToday) {
                                        View {
                                            attr {
                                                positionAbsolute(); right(-2f); bottom(-2f); size(14f, 14f); borderRadius(7f)
                                                backgroundColor(Color.WHITE); allCenter()
                                            }
                                            symbol(
                                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                                9f,
                                                Design.parent,
                                            )
                                        }
                                    }
                                    // Covers with a pending update get an attention dot.
                                    if (draftIds.contains(id)) parentOverviewToneDot(ParentOverviewPresentation.Tone.ATTENTION)
                                }
                            }
                        } else if (step.section == ParentOverviewPresentation.Section.REWARDS && offers.isNotEmpty()) {
                            // Offer marks are 48 wide with a 4 gap.
                            parentOverviewRow(offers, slotWidth, 48f, 4f) { offer ->
                                val app = offer.optJSONObject("appTime") != null
                                // The caption follows a fixed priority: App time, pure net time,
                                // Switch time, TV minutes, and otherwise the title. An offer with
                                // both appTime and netTime is therefore captioned "App".
                                val method = when {
                                    app -> "App"
                                    parentNetTimeReward(offer) -> "上网"
                                    offer.optJSONObject("switchTime") != null -> "Switch"
                                    offer.optInt("tvMinutes") > 0 -> "电视"
                                    else -> offer.optString("title")
                                }
                                // Disabled offers are dimmed. App offers get a DANGER dot whenever
                                // app lock reports an attention.
                                parentOverviewMark(
                                    OverviewMark(
                                        rewardIcon(offer), method, !offer.optBoolean("enabled"),
                                        if (app && m.appLock.attention != null) ParentOverviewPresentation.Tone.DANGER else null,
                                    ),
                                )
                            }
                        } else if (step.section == ParentOverviewPresentation.Section.DEVICES && devices.isNotEmpty()) {
                            // Device marks are 64 wide. A device with a problem gets an ATTENTION
                            // dot.
                            parentOverviewRow(devices, slotWidth, 64f, 4f) { device ->
                                parentOverviewMark(
                                    OverviewMark(
                                        device.icon, device.title, tone = device.problem?.let { ParentOverviewPresentation.Tone.ATTENTION },
                                    ),
                                )
                            }
                        } else {
                            // Falls back to the step's headline when there are no items and no
                            // placeholders, such as rewards still loading or devices not yet
                            // observed.
                            Text { attr { text(step.headline); fontSize(13f); color(Design.parentSoft) } }
                        }
                    }
                    // The trailing status text and chevron appear only when no action button is
                    // present. The width budget reserved 76 or 24 points for them.
                    if (anchor == null) {
                        if (reserveAction) {
                            Text { attr { text(statusText); fontSize(14f); color(Design.parentSoft); marginLeft(8f) } }
                        }
                        View {
                            attr { marginLeft(8f) }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                                14f,
                                Design.parentFaint,
                            )
                        }
                    }
                    // Tapping the row opens the section. The action button below has its own
                    // handler that performs the step instead.
                    event { click { m.parent.openOverviewSection(step.section) } }
                }
                // The action button spans the card width under the row.
                if (anchor != null) {
                    View {
                        attr {
                            height(48f); marginTop(14f); borderRadius(24f); backgroundColor(Design.parentDeep)
                            flexDirectionRow(); allCenter(); accessibility(anchor); accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                            16f,
                            Color.WHITE,
                        )
                        Text { attr { text(anchor); fontSize(16f); fontWeight600(); color(Color.WHITE); marginLeft(6f) } }
                        // Performs this step's action for its section.
                        event { click { m.parent.performOverviewStep(step.section) } }
                    }
                }
            }
        }
    }
}

/**
 * The title row shows the marker (only while setup is not READY), the section label, any warning
 * dot drawn inline, and an "可选" tag for optional steps.
 */
private fun ViewContainer<*, *>.parentOverviewStepTitle(step: ParentOverviewPresentation.Step, first: Boolean) {
    View {
        attr { flexDirectionRow(); alignItemsCenter(); marginBottom(8f) }
        if (first) parentOverviewMarker(step)
        Text { attr { text(step.section.label); fontSize(15f); fontWeight600(); color(Design.parentInk); flex(1f) } }
        step.warningTone?.let { parentOverviewToneDot(it, overIcon = false) }
        if (step.optional) Text { attr { text("可选"); fontSize(13f); marginLeft(6f); color(Design.parentSoft) } }
    }
}

/**
 * A DONE step shows a check. Any other step shows its section number. Only the CURRENT step is
 * outlined and numbered in the parent color.
 */
private fun ViewContainer<*, *>.parentOverviewMarker(step: ParentOverviewPresentation.Step) {
    val current = step.marker == ParentOverviewPresentation.Marker.CURRENT
    View {
        attr {
            size(22f, 22f); borderRadius(11f); allCenter(); marginRight(6f)
            border(Border(1.5f, BorderStyle.SOLID, if (current) Design.parent else Color(0xFFC5CAE0)))
        }
        if (step.marker == ParentOverviewPresentation.Marker.DONE) {
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                10f,
                Design.parent,
            )
        } else {
            Text { attr { text(step.section.number.toString()); fontSize(12f); color(if (current) Design.parent else Design.parentSoft) } }
        }
    }
}

/**
 * Draws placeholder slots for an empty section. A step with an action gets three slots, with the
 * first highlighted and carrying a plus. A step without an action gets two plain dashed slots.
 */
private fun ViewContainer<*, *>.parentOverviewEmptyPlaces(step: ParentOverviewPresentation.Step) {
    val example = step.action != null
    // 课程用窄窗，奖励和设备用圆位
    val shaped = step.section == ParentOverviewPresentation.Section.COURSES
    View {
        attr { flexDirectionRow(); alignItemsCenter() }
        // Course slots are 26×34 rounded rectangles. Reward and device slots are 34-point circles.
        repeat(if (example) 3 else 2) { index ->
            val highlight = example && index == 0
            View {
                attr {
                    size(if (shaped) 26f else 34f, 34f)
                    borderRadius(if (shaped) 5f else 17f)
                    if (index > 0) marginLeft(8f)
                    border(Border(1.5f, BorderStyle.DASHED, if (highlight) Design.parent else Design.parentFaint))
                    if (highlight) backgroundColor(Design.parentMintSoft)
                    allCenter()
                }
                if (highlight) {
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                        13f,
                        Design.parent,
                    )
                }
            }
        }
        // A clue is shown for rewards only when the step has an action. For devices it is always
        // shown. Courses never get a clue.
        val clue = if (example && step.section == ParentOverviewPresentation.Section.REWARDS) "比如 10 积分换 10 分钟上网" else if (step.section == ParentOverviewPresentation.Section.DEVICES) "想自动管时间再接" else null
        if (clue != null) Text { attr { text(clue); flex(1f); fontSize(13f); color(Design.parentSoft); marginLeft(10f) } }
    }
}

/**
 * Lays out items in one row within slotWidth. If they don't all fit, it shows a prefix of them
 * followed by a "+N" tile for the rest.
 */
private fun <T> ViewContainer<*, *>.parentOverviewRow(
    items: List<T>,
    slotWidth: Float,
    itemWidth: Float,
    gap: Float,
    render: ViewContainer<*, *>.(item: T) -> Unit,
) {
    // When every item fits (n·pitch − gap ≤ slotWidth) all are shown. Otherwise the count is
    // floor((slotWidth − 34) / pitch), clamped to at most lastIndex, so at least one item always
    // goes into "+N". An empty list fits trivially and draws nothing.
    val pitch = itemWidth + gap
    // 放不下时给末尾的“+N”标留出 34
    val shown = if (items.size.toFloat() * pitch - gap <= slotWidth) {
        items.size
    } else {
        ((slotWidth - 34f) / pitch).toInt().coerceIn(0, items.lastIndex)
    }
    // minHeight 34 keeps the row height steady whether it holds covers, marks or only the tile.
    View {
        attr {
            flexDirectionRow(); alignItemsFlexStart(); minHeight(34f)
        }
        items.take(shown).forEachIndexed { index, item ->
            View {
                // Each item sits in a fixed-width slot, so captions and covers line up at the
                // pitch used in the fit calculation.
                attr { width(itemWidth); if (index > 0) marginLeft(gap); alignItemsCenter() }
                render(item)
            }
        }
        // The tile is 30 wide. It gets a left gap only when items come before it.
        if (shown < items.size) {
            View {
                attr { size(30f, 34f); if (shown > 0) marginLeft(gap); borderRadius(8f); backgroundColor(Design.parentMintSoft); allCenter() }
                Text { attr { text("+${items.size - shown}"); fontSize(13f); lines(1); color(Design.parentSoft) } }
            }
        }
    }
}

/**
 * Draws a course as a small book. An offset backing layer is drawn 2 points to the right, then the
 * cover face, then a darker spine strip on the left. The overlay is drawn last, on top of the
 * face. idle dims the whole book to 0.45.
 */
fun ViewContainer<*, *>.parentOverviewBook(
    m: LearningController,
    entry: JSONObject,
    width: Float,
    idle: Boolean,
    overlay: ViewContainer<*, *>.() -> Unit = {},
) {
    // courseCoverMark supplies both the fallback text and the colors for the face.
    val (mark, tone) = courseCoverMark(parentCourseTitle(entry), entry.optString("id"))
    // Covers are 1.3 times as tall as they are wide, so a width of 26 gives 33.8.
    val coverHeight = width * 1.3f
    // 系统字号放大时缩小封面上的文字，避免撑出封面
    val page = pager as? LearningPage
    // The scale falls back to 1 when the pager is not a LearningPage. It never goes below 1, so
    // marks never grow past their base size.
    val fontTimes = (if (page == null) 1f else page.systemFontScale.toFloat()).coerceAtLeast(1f)
    // Marks longer than two characters use 26% of the width, and shorter marks use 34%. The result
    // is divided by the font scale. Example: width 26 with a two-character mark at scale 1.2 gives
    // about 7.4.
    val markSize = (if (mark.length > 2) 0.26f else 0.34f) * width / fontTimes
    val corner = BorderRectRadius(3f, 6f, 3f, 6f)
    val cover = m.coverState(entry)
    View {
        attr { size(width + 2f, coverHeight); opacity(if (idle) 0.45f else 1f) }
        View {
            attr { positionAbsolute(); left(2f); size(width, coverHeight); borderRadius(corner); backgroundColor(Design.parentLine) }
        }
        View {
            attr { size(width, coverHeight); borderRadius(corner); backgroundColor(tone.background); allCenter(); overflow(true) }
            // The image is used only when the cover status is "ready". Any other status, or no
            // cover state, shows the text mark.
            if (cover != null && cover.status == "ready") {
                Image {
                    // Scales the cover to fill the face. It fits the cover height first, widens to
                    // at least the face width, and derives the height from that width to keep the
                    // aspect ratio. The face's overflow clips the excess. Example: a 100×200 image
                    // on a 26×33.8 face becomes 26×52, placed at top −9.1. The coerceAtLeast(1)
                    // guards stop a zero size from dividing by zero.
                    val renderedWidth = maxOf(width, cover.width * coverHeight / cover.height.coerceAtLeast(1))
                    val renderedHeight = cover.height * renderedWidth / cover.width.coerceAtLeast(1)
                    attr {
                        positionAbsolute(); left((width - renderedWidth) / 2f); top((coverHeight - renderedHeight) / 2f)
                        size(renderedWidth, renderedHeight); src(cover.source); resizeStretch(); touchEnable(false)
                    }
                    // A failed load reports the entry and source to the controller.
                    event { loadFailure { m.coverFailed(entry, cover.source) } }
                }
            } else {
                Text { attr { text(mark); fontSize(markSize); fontWeight800(); color(tone.foreground); lines(1); marginLeft(width * 0.1f) } }
            }
            View {
                attr {
                    positionAbsolute(); left(0f); top(0f); bottom(0f)
                    // The spine is 11% of the width, but never under 4 points.
                    this.width(maxOf(4f, width * 0.11f)); backgroundColor(Color(0x24000000))
                }
            }
        }
        // The overlay is drawn after the face so that badges and dots sit above it. Positions are
        // relative to the outer box, which is 2 points wider than the face.
        overlay()
    }
}

/**
 * Draws a 34-point mint circle with an icon and an optional tone dot, plus a one-line caption. An
 * idle mark is dimmed to 0.45.
 */
private fun ViewContainer<*, *>.parentOverviewMark(mark: OverviewMark) {
    View {
        attr { alignItemsCenter(); opacity(if (mark.idle) 0.45f else 1f) }
        View {
            attr { size(34f, 34f); borderRadius(17f); backgroundColor(Design.parentMintSoft); allCenter() }
            symbol(mark.icon, 15f, Design.parentDeep)
            mark.tone?.let { parentOverviewToneDot(it) }
        }
        Text { attr { text(mark.caption); fontSize(11f); color(Design.parentSoft); lines(1); marginTop(4f) } }
    }
}

/**
 * DANGER maps to coral and every other tone to sun. Over an icon, the dot is pinned to the
 * top-right corner of the enclosing view. Without overIcon, it flows inline, as in step titles.
 */
private fun ViewContainer<*, *>.parentOverviewToneDot(tone: ParentOverviewPresentation.Tone, overIcon: Boolean = true) {
    View {
        attr {
            size(8f, 8f); borderRadius(4f); backgroundColor(if (tone == ParentOverviewPresentation.Tone.DANGER) Design.coral else Design.sun)
            if (overIcon) { positionAbsolute(); top(0f); right(0f) }
        }
    }
}

/**
 * With a single attention, draws it as a standalone tinted row and returns early. With several,
 * draws a white card that shows either all of them or only the visible subset, followed by a fold
 * row that expands the list.
 */
private fun ViewContainer<*, *>.parentOverviewAttentionList(
    m: LearningController,
    overview: ParentOverviewPresentation,
    inCard: Boolean,
    headerBleed: Float,
) {
    val attentions = overview.attentions
    val padding = if (inCard) 24f else 16f
    // A single attention needs no fold row, and its action text uses the darker sun ink.
    if (attentions.size == 1) {
        val attention = attentions.first()
        View {
            attr {
                marginLeft(headerBleed); marginRight(headerBleed); minHeight(60f); paddingLeft(padding); paddingRight(padding)
                paddingTop(10f); paddingBottom(10f); borderRadius(20f); backgroundColor(Design.sunSoft)
                flexDirectionRow(); alignItemsCenter(); accessibility("${attention.title}，${attention.detail}，${attention.action}"); accessibilityRole(AccessibilityRole.BUTTON)
            }
            parentOverviewAttentionListRow(inCard, attention, Design.sunInk)
            event { click { m.parent.openOverviewAttention(attention, inCard) } }
        }
        return
    }
    // Whether the list is expanded is read from the controller's parent state. Only the fold row's
    // click changes it, through showAllAttentions.
    val expanded = m.parent.showsAllAttentions
    View {
        attr { marginLeft(headerBleed); marginRight(headerBleed); borderRadius(22f); backgroundColor(Color.WHITE) }
        // When collapsed, the card shows the presentation's visibleAttentions rather than a
        // count-based slice.
        val shown = if (expanded) attentions else overview.visibleAttentions
        shown.forEachIndexed { index, attention ->
            if (index > 0) View {
                attr { height(1f); backgroundColor(Design.parentLine) }
            }
            View {
                attr {
                    minHeight(64f); paddingLeft(padding); paddingRight(padding); paddingTop(10f); paddingBottom(10f)
                    flexDirectionRow(); alignItemsCenter(); accessibility("${attention.title}，${attention.detail}，${attention.action}"); accessibilityRole(AccessibilityRole.BUTTON)
                }
                parentOverviewAttentionListRow(inCard, attention, Design.parent)
                event { click { m.parent.openOverviewAttention(attention, inCard) } }
            }
        }
        // The fold row appears only when the presentation supplies a folded summary and the list
        // is still collapsed.
        overview.foldedSummary?.takeIf { !expanded }?.let { summary ->
            View { attr { height(1f); backgroundColor(Design.parentLine) } }
            View {
                attr { minHeight(52f); paddingLeft(padding); paddingRight(padding); flexDirectionRow(); alignItemsCenter(); accessibility("$summary，展开其余待处理的事"); accessibilityRole(AccessibilityRole.BUTTON) }
                Text { attr { text(summary); fontSize(14f); fontWeight500(); color(Design.parentSoft); flex(1f) } }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC",
                    13f,
                    Design.parentSoft,
                )
                event { click { m.parent.showAllAttentions() } }
            }
        }
    }
}

/**
 * Lays out one attention as a tone dot, then the title with an optional detail line, then the
 * action text in the accent color. The wide argument gets inCard from its callers, and only
 * shrinks the detail text to 12.5 when it is false.
 */
private fun ViewContainer<*, *>.parentOverviewAttentionListRow(wide: Boolean, attention: ParentOverviewPresentation.Attention, accent: Color) {
    // DANGER attentions get a coral dot and all others a sun dot, matching the dots on marks.
    View { attr { size(10f, 10f); borderRadius(5f); backgroundColor(if (attention.tone == ParentOverviewPresentation.Tone.DANGER) Design.coral else Design.sun) } }
    View {
        attr { flex(1f); marginLeft(12f); marginRight(12f) }
        Text { attr { text(attention.title); fontSize(15f); fontWeight600(); color(Design.parentInk) } }
        // Empty details are skipped, so a single-line attention keeps its row compact.
        if (attention.detail.isNotEmpty()) Text { attr { text(attention.detail); fontSize(if (wide) 13f else 12.5f); color(Design.parentSoft); marginTop(2f) } }
    }
    Text { attr { text(attention.action); fontSize(14f); fontWeight500(); color(accent) } }
}
