/*
 * Builds the router binding page as a scrolling body above a fixed primary button, with both
 * driven by the binding step string and the router center state. The body re-renders only when the
 * version counter changes. The button strip re-renders when either version or inputVersion
 * changes, so typed input can enable or disable the button without rebuilding the body. Three
 * when-expressions on the step choose the label, the enabled state and the click action, and they
 * must stay in agreement.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Canvas
import kotlin.math.PI
import com.tencent.kuikly.core.views.Input

// Lays out the router binding view, its content list and the primary action button.
fun ViewContainer<*, *>.renderRouterBindingLayout(
    m: LearningController,
    version: () -> Int,
    inputVersion: () -> Int,
    clock: () -> Int = { 0 },
) {
    val binding = m.parentDevices.binding
    View {
        attr { flex(1f) }
        List {
            attr { flex(1f) }
            View {
                attr {
                    width(parentContentViewport(m, pager.pageData.pageViewWidth) - 40f)
                    alignItemsCenter()
                    paddingTop(8f)
                    paddingBottom(28f)
                }
                View {
                    attr { width(parentDetailBodyWidth(pager.pageData.pageViewWidth)) }
                    // Only version keys this rebind; clock and inputVersion are handed on for the
                    // body to read itself.
                    vbind({ version() }) { renderRouterBindingBody(m, clock, inputVersion) }
                }
            }
        }
        // The key joins both counters, for example version 3 and input 7 give "3|7", so a change
        // to either rebuilds the strip.
        vbind({ "${version()}|${inputVersion()}" }) {
            val identity = binding.identity
            val center = m.routerCenter
            // Steps without their own label fall back to "查看路由器".
            val title = when (binding.step) {
                "uplink" -> when {
                    // This branch is tested before the plain waiting one, so the settings label
                    // wins when the phone is linked elsewhere; the click handler compares the
                    // title against this exact label.
                    binding.waiting && binding.phoneLink == "elsewhere" && !binding.submitting && m.parentDevices.settingsLinks -> "去连接 Wi-Fi"
                    binding.waiting -> if (binding.submitting) "正在连接…" else "立即检查"
                    binding.uplink == "cable" -> "检查网线连接"
                    binding.uplink == "main" -> if (binding.mainProtocol == "pppoe") "拨号联网" else "启用主路由"
                    binding.uplink == "password" || binding.uplink == "manual" -> "连接"
                    else -> ""
                }
                "find" -> if (center.candidate != null) "下一步" else if (center.foundBoundRouter) (if (center.manageableNearbyRouterID == null) "返回设备" else "查看路由器") else if (!binding.discovering && center.setupChoices.isEmpty()) "连接路由器 Wi-Fi" else ""
                "name" -> if (center.busy) "正在绑定…" else "完成绑定"
                "verify" -> if (center.busy) "正在确认…" else "确认这台路由器"
                "connected" -> "继续绑定"
                else -> "查看路由器"
            }
            // An empty title hides the whole strip, as in "find" while discovering with no
            // candidate and no bound router.
            if (title.isNotEmpty()) View {
                attr {
                    // The viewport is capped at 720 before the 40-point margin is taken off, and
                    // the result is floored at 1 so a narrow viewport never yields a zero or
                    // negative width.
                    width(
                        (parentContentViewport(m, pager.pageData.pageViewWidth).coerceAtMost(720f) - 40f)
                            .coerceAtLeast(1f),
                    )
                    alignSelfCenter(); paddingTop(10f); paddingBottom(8f)
                    backgroundColor(Design.parentPaper)
                }
                // "uplink" while waiting is enabled unless submitting; otherwise it needs
                // canConnect and no pending uplinkConfirmation.
                bindingPrimary(title, when (binding.step) {
                    "find" -> !binding.discovering
                    "uplink" -> if (binding.waiting) !binding.submitting else binding.canConnect && binding.uplinkConfirmation == null
                    else -> !center.busy
                }) {
                    // A candidate is handled before a found bound router, and a step with no
                    // branch here does nothing on click.
                    when (binding.step) {
                        "find" -> if (center.candidate != null) binding.next(identity)
                            else if (center.foundBoundRouter) binding.finishNearbyBoundRouter(identity)
                            else binding.search(identity, true)
                        "uplink" -> if (title == "去连接 Wi-Fi") m.parentDevices.openWiFiSettings() else binding.requestConnection(identity)
                        "name" -> binding.bind(identity)
                        "verify" -> binding.confirm(identity)
                        "done" -> binding.finish(true, identity)
                        "connected" -> binding.continueBinding(identity)
                    }
                }
                // "done" takes its label from the fallback branch; the primary action finishes
                // with true and this secondary one with false.
                if (binding.step == "done") View {
                    attr { height(44f); marginTop(4f); allCenter(); accessibility("返回设备"); accessibilityRole(AccessibilityRole.BUTTON) }
                    routerRuleText("返回设备", 15f, Design.parentSoft, true)
                    event { click { binding.finish(false, identity) } }
                }
            }
        }
    }
}

/*
 * Draws router-binding screens with Kuikly views: a three-step progress row, an online status
 * line, the uplink protocol card with broadband fields, and the waiting screen with its heading
 * and connecting card. State is read from LearningRouterBinding and LearningRouterCenter, and
 * every tap or edit is passed back to the binding together with the caller's action string.
 * bindingWaiting chooses the heading, then bindingConnectingCard gathers the binding's values and
 * builds one View around bindingConnectingCardContent. routerWaitClock formats a wait time in
 * seconds.
 */
/**
 * current must be a valid index into labels, since the accessibility text reads labels[current];
 * the text and the connector rule both assume exactly three steps. Example with current = 1: step
 * 0 is done and shows the symbol on Design.parent, step 1 shows "2" in white on Design.parentDeep
 * followed by its label, step 2 shows "3" in Design.parentFaint on the muted colour, connector 0
 * is Design.parent and connector 1 is muted.
 */
private fun ViewContainer<*, *>.connectionStepRow(current: Int, labels: List<String>) {
    View {
        attr {
            height(28f)
            marginTop(4f)
            flexDirectionRow()
            alignItemsCenter()
            accessibility("第 ${current + 1} 步，共 3 步：${labels[current]}")
        }
        labels.forEachIndexed { index, label ->
            View {
                attr {
                    size(24f, 24f)
                    borderRadius(12f)
                    allCenter()
                    backgroundColor(
                        when {
                            index < current -> Design.parent
                            index == current -> Design.parentDeep
                            else -> Color(0x1A1A1F36L)
                        }
                    )
                }
                // Finished steps show a symbol in place of their number.
                if (index < current) {
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        10f,
                        Color.WHITE
                    )
                } else {
                    Text {
                        attr {
                            text("${index + 1}")
                            fontSize(12f)
                            fontWeightBold()
                            color(if (index == current) Color.WHITE else Design.parentFaint)
                        }
                    }
                }
            }
            // Only the active step shows its label, so the row stays narrow.
            if (index == current) {
                Text {
                    attr {
                        text(label)
                        fontSize(13f)
                        fontWeightSemiBold()
                        color(Design.parentInk)
                        marginLeft(6f)
                    }
                }
            }
            // 三个步骤之间各有一条连接线
            if (index < 2) {
                View {
                    attr {
                        flex(1f)
                        height(2f)
                        marginLeft(10f)
                        marginRight(10f)
                        borderRadius(1f)
                        // A connector is coloured once the step on its left is done.
                        backgroundColor(if (index < current) Design.parent else Color(0x1A1A1F36L))
                    }
                }
            }
        }
    }
}

/**
 * The line is the filling text plus a suffix chosen from the "online" flag of the observed JSON.
 */
private fun statusText(filling: String, observed: JSONObject, text: TextAttr) {
    val online = observed.optBoolean("online")
    text.text(
        filling + if (online) " · 已经连上网" else " · 还没有连上网"
    )
    text.fontSize(12.5f)
    text.color(Design.parentSoft)
    text.marginTop(2f)
}

private fun bindingCardContent(
    binding: LearningRouterBinding,
    center: LearningRouterCenter,
    action: String,
    card: ViewContainer<*, *>
) {
    // Each protocol link is marked as selected when it matches mainProtocol; a tap hands the value
    // to the binding, which redraws this card.
    listOf("dhcp" to "自动获取 IP", "pppoe" to "宽带拨号").forEach { (value, label) ->
        card.bindingLink(
            if (binding.mainProtocol == value) "$label · 已选" else label
        ) { binding.setMainProtocol(value, action) }
    }
    // The DHCP choice has no extra fields, so the card ends here.
    if (binding.mainProtocol != "pppoe") return
    // The fields are locked while the center is busy, while the uplink state is uncertain, or
    // while an uplink confirmation is pending.
    val enabled = !center.busy &&
        !center.uplinkUncertain &&
        binding.uplinkConfirmation == null

    card.bindingInput(
        "宽带账号",
        binding.broadbandUsername,
        secret = false,
        enabled
    ) { binding.editBroadband(it, false, action) }
    // The password is masked unless showPassword is set; the true flag tells editBroadband that
    // this edit is the password and not the account.
    card.bindingInput(
        "宽带密码",
        binding.broadbandPassword,
        secret = !binding.showPassword,
        enabled
    ) { binding.editBroadband(it, true, action) }
    card.bindingLink(
        if (binding.showPassword) "隐藏密码" else "显示密码"
    ) { binding.togglePassword(action) }
}

private fun ViewContainer<*, *>.bindingWaiting(
    binding: LearningRouterBinding,
    busy: Boolean,
    tick: () -> Int,
    canOpen: Boolean,
    open: () -> Unit
) {
    val mode = binding.waitingMode
    val upstream = binding.waitingUpstream
    // Any mode other than "wifi" or "main", null included, falls to the cable-check heading.
    when (mode) {
        "wifi" -> bindingHeading(
            if (upstream != null) "正在连接「$upstream」" else "正在连接家里的 Wi-Fi",
            if (binding.waitingHidden) "隐藏的 Wi-Fi 要逐个频段尝试，最长约 3 分钟。请留在这一页。"
            else "路由器正在接入家里的 Wi-Fi，一般需要一两分钟。请留在这一页。"
        )
        "main" -> bindingHeading(
            if (binding.mainProtocol == "pppoe") "正在拨号联网" else "正在启用主路由",
            "路由器正在通过光猫联网，一般需要一分钟左右，期间 Wi-Fi 会闪断一两次。请留在这一页。"
        )
        else -> bindingHeading(
            "正在检查网线连接",
            "路由器正在通过网线接入家里的网络，一般不到一分钟，期间 Wi-Fi 可能闪断一下。请留在这一页。"
        )
    }

    bindingConnectingCard(binding, mode, upstream, busy, tick, canOpen, open)
}

/**
 * Example: 125 gives "2 分 5 秒", 45 gives "45 秒", and 60 gives "1 分 0 秒".
 */
fun routerWaitClock(seconds: Int): String {
    val minutes = seconds / 60
    val rest = seconds % 60
    return buildString {
        if (minutes >= 1) append("$minutes 分 ")
        append("$rest 秒")
    }
}

private fun ViewContainer<*, *>.bindingConnectingCard(
    binding: LearningRouterBinding,
    mode: String?,
    upstream: String?,
    busy: Boolean,
    tick: () -> Int,
    canOpen: Boolean,
    open: () -> Unit
) {
    val expected = binding.waitingExpected
    // An empty Wi-Fi name falls back to the generic phrase in routerName.
    val wifiName = binding.routerWiFiName.takeIf { it.isNotEmpty() }
    val routerName = wifiName?.let { "「$it」" } ?: "路由器的 Wi-Fi"
    val phoneLink = binding.phoneLink
    val phoneLinkName = binding.phoneLinkName
    // The cast yields null when the pager is not a LearningPage, and that null is passed on.
    val page = pager as? LearningPage
    View {
        bindingConnectingCardContent(
            mode, upstream, phoneLink, phoneLinkName, routerName, binding, canOpen,
            open, busy, tick, expected, page, this
        )
    }
}

/*
 * Builds the waiting card shown while a binding connects: a row with a progress ring beside a bold
 * title and a smaller detail line. The card decides whether the ring may spin from its active flag
 * and the optional page's loading visibility and reduced-motion setting. The ring stacks a faint
 * full track, a rotatable coloured arc and a centred symbol. A timer that reschedules itself
 * drives the arc's rotation, starting on first appearance and stopping once the rendered view is
 * removed.
 */
private fun ViewContainer<*, *>.bindingConnectingCard(
    remaining: Int,
    expected: Int,
    active: Boolean,
    page: LearningPage?,
    title: String,
    detail: String,
) {
    View {
        attr {
            padding(18f)
            flexDirectionRow()
            alignItemsCenter()
            // Title and detail are joined into one spoken label, so screen readers announce the
            // card as a single element.
            accessibility("$title，$detail")
        }
        // Without a page the ring spins whenever the card is active.
        bindingWaitRing(remaining, expected, active && (page == null || page.loadingVisible) && page?.loadingReducedMotion != true)
        View {
            attr { flex(1f) }
            Text { attr { text(title); fontSize(17f); fontWeightBold(); color(Design.parentInk) } }
            Text { attr { text(detail); fontSize(13f); color(Design.parentSoft); marginTop(4f) } }
        }
    }
}

private fun ViewContainer<*, *>.bindingWaitRing(remaining: Int, expected: Int, spinning: Boolean) {
    // Remaining over expected gives the arc's share of a full turn, so 3 of 12 draws a quarter
    // circle. At zero remaining a fixed 0.28 segment is drawn, which keeps a visible arc for the
    // spinner.
    val progress = if (remaining == 0) 0.28f else remaining.toFloat() / expected
    View {
        attr { size(68f, 68f); marginRight(16f); allCenter(); touchEnable(false) }
        Canvas(
            { attr { positionAbsolute(); size(68f, 68f) } },
            { context, _, _ ->
                context.beginPath()
                // A radius of 31 plus half the 6-pixel stroke reaches 34 + 31 + 3 = 68, so the
                // track exactly fills the 68 box.
                context.arc(34f, 34f, 31f, 0f, PI.toFloat() * 2f, false)
                context.lineWidth(6f)
                context.strokeStyle(Design.parentInk.opacity(0.08f))
                context.stroke()
            },
        )
        // Starting a quarter turn back puts the arc's start at twelve o'clock, and the arc grows
        // clockwise from there.
        val start = -PI.toFloat() / 2f
        val sweep = PI.toFloat() * 2f
        View {
            // Only this inner layer is rotated, so the track and symbol stay still while the arc
            // turns.
            attr { positionAbsolute(); size(68f, 68f); transform(Rotate(0f)) }
            Canvas(
                { attr { size(68f, 68f) } },
                { context, _, _ ->
                    context.beginPath()
                    context.arc(34f, 34f, 31f, start, start + sweep * progress, false)
                    context.lineWidth(6f)
                    context.lineCapRound()
                    context.strokeStyle(Design.parent)
                    context.stroke()
                },
            )
            if (spinning) {
                // Every timer callback of this view shares these closure variables.
                var appeared = false
                var angle = 0f
                // Rotates the arc 15 degrees every 50 ms until the view is removed.
                fun advance() {
                    setTimeout(pagerId, 50) {
                        if (appeared) {
                            // Wrapping at 360 keeps the angle bounded. At 24 steps of 15 degrees,
                            // the arc makes one full turn every 1.2 seconds.
                            angle = (angle + 15f) % 360f
                            attr { transform(Rotate(angle)) }
                            advance()
                        }
                    }
                }
                event {
                    didAppear {
                        // The flag stops repeated didAppear events from starting a second timer
                        // chain, which would double the speed.
                        if (!appeared) {
                            appeared = true
                            advance()
                        }
                    }
                    // Clearing the flag lets the next pending timeout end the chain without
                    // rescheduling.
                    renderViewDidRemoved { appeared = false }
                }
            }
        }
        // Both canvases are absolutely positioned, so the symbol is the only flow child, and
        // allCenter places it in the middle of the ring.
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
            22f,
            Design.parent,
        )
    }
}

private fun ViewContainer<*, *>.bindingFact(
    icon: String,
    title: String,
    value: String,
    state: String,
    action: (() -> Unit)? = null,
) = View {
    // Without an action the view gets no attributes or handlers. With an action, state becomes its
    // accessibility label and a click calls the action.
    if (action != null) { attr { accessibility(state) }; event { click { action() } } }
}

/*
 * Builds the reusable pieces of the router binding screens as private extension functions on
 * ViewContainer, so each call appends its views as children of the container it runs in. Callers
 * own all state: inputs show the value passed in and report edits through a callback, and rows and
 * buttons only invoke the lambdas they are given. Colours and sizes come from Design, row and
 * button labels go through routerRuleText, and icons go through symbol. Call order inside a
 * container decides visual order.
 */
// Binding helpers that build the heading, card, input, choice row,
// primary button and Wi-Fi permission card of the learning router views.
private fun ViewContainer<*, *>.bindingHeading(title: String, detail: String) {
    // Title and detail are sibling texts appended in order. The 28 top margin separates the
    // heading from what precedes it, and the 20 bottom margin on the detail separates it from what
    // follows.
    Text {
        attr {
            text(title)
            fontSize(26f)
            fontWeightBold()
            color(Design.parentInk)
            marginTop(28f)
        }
    }
    Text {
        attr {
            text(detail)
            fontSize(14f)
            color(Design.parentSoft)
            lineSpacing(3f)
            marginTop(6f)
            marginBottom(20f)
        }
    }
}

private fun ViewContainer<*, *>.bindingCard(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            borderRadius(22f)
            // Clipping with overflow makes children respect the 22 corner radius, so content drawn
            // edge to edge stays inside the rounded corners.
            overflow(true)
            backgroundColor(Color.WHITE)
        }
        // The caller's builder runs with the card as receiver, so every view it creates becomes a
        // child of the card.
        content()
    }
}

private fun ViewContainer<*, *>.bindingInput(
    label: String,
    value: String,
    secret: Boolean,
    enabled: Boolean,
    edit: (String) -> Unit,
) {
    Input {
        attr {
            height(52f)
            marginLeft(16f)
            marginRight(16f)
            // The field is driven by the caller. It shows value as given, and edit receives the
            // whole new text on each change, so the caller must store that text for the next build
            // to keep it.
            text(value)
            placeholder(label)
            fontSize(16f)
            color(Design.parentInk)
            // When enabled is false the field still shows its value but cannot be edited. The
            // secret flag only switches the keyboard to its password type.
            editable(enabled)
            if (secret) keyboardTypePassword()
            returnKeyTypeDone()
            // The label serves as both placeholder and accessibility label, so screen readers
            // still announce it once text is present.
            accessibility(label)
        }
        event { textDidChange { edit(it.text) } }
    }
}

private fun ViewContainer<*, *>.bindingChoice(title: String, detail: String, icon: String, action: () -> Unit) {
    // The whole row is one button. The click on the outer view fires action wherever the row is
    // tapped, and the title is its accessibility label.
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
            flexDirectionRow()
            alignItemsCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr {
                size(40f, 40f)
                borderRadius(12f)
                backgroundColor(Design.parentPaper)
                allCenter()
                marginRight(12f)
            }
            symbol(icon, 17f, Design.parentSoft)
        }
        // flex(1f) lets the text column take all the width left over by the fixed 40-point icon
        // tile, which keeps the trailing symbol at the right edge.
        View {
            attr {
                flex(1f)
                marginRight(12f)
            }
            routerRuleText(title, 15.5f, Design.parentInk, true)
            Text {
                attr {
                    text(detail)
                    fontSize(12.5f)
                    color(Design.parentSoft)
                    marginTop(2f)
                }
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            13f,
            Design.parentFaint,
        )
        event { click { action() } }
    }
}

private fun ViewContainer<*, *>.bindingPrimary(title: String, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            height(54f)
            borderRadius(16f)
            paddingLeft(12f)
            paddingRight(12f)
            allCenter()
            // The disabled state changes three things together: the background, the label colour
            // (to Design.parentFaint) and the absence of any click handler.
            backgroundColor(if (enabled) Design.parentDeep else Color(0x141A1F36))
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The custom prop carries !enabled next to the button role, so enabled=false sets it
            // to true.
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        routerRuleText(title, 16f, if (enabled) Color.WHITE else Design.parentFaint, true)
        // The handler is registered only when enabled is true, so with enabled=false taps never
        // reach action.
        if (enabled) event { click { action() } }
    }
}

private fun ViewContainer<*, *>.bindingWiFiPermissionCard(allow: () -> Unit) {
    View {
        attr {
            marginTop(12f)
            padding(18f)
            borderRadius(22f)
            backgroundColor(Color.WHITE)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            View {
                attr {
                    size(40f, 40f)
                    borderRadius(12f)
                    backgroundColor(Design.sunSoft)
                    allCenter()
                    marginRight(14f)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
                    19f,
                    Design.attentionInk,
                )
            }
            View {
                attr {
                    flex(1f)
                    marginRight(12f)
                }
                routerRuleText("显示手机连着的 Wi-Fi", 15f, Design.parentInk, true)
                Text {
                    attr {
                        text("需要允许使用位置")
                        fontSize(12.5f)
                        color(Design.parentSoft)
                        marginTop(3f)
                    }
                }
            }
            // Only this pill button calls allow, and taps elsewhere on the card do nothing. A
            // height of 44 with radius 22 gives fully rounded ends, and minWidth 64 keeps the
            // short label from producing a narrow target.
            View {
                attr {
                    minWidth(64f)
                    height(44f)
                    borderRadius(22f)
                    paddingLeft(18f)
                    paddingRight(18f)
                    backgroundColor(Design.sun)
                    allCenter()
                    // The spoken label is longer than the visible one, so it also describes what
                    // allowing does.
                    accessibility("允许使用位置，显示手机连着的 Wi-Fi")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                routerRuleText("允许", 14f, Design.parentInk, true)
                event { click { allow() } }
            }
        }
        // The explanatory paragraph sits below the row at full card width, outside the row's flex
        // layout.
        Text {
            attr {
                text("绑定时，兑兑题会看手机连着哪个 Wi-Fi：没连上路由器的 Wi-Fi 时提醒你连回，连回来后自动继续。系统只有在允许使用位置后才告诉 App Wi-Fi 名称；兑兑题只在这台手机上用它，不记录、不上传位置。点「允许」后系统会弹出确认，不允许也能照常绑定。")
                fontSize(13f)
                lineSpacing(3f)
                color(Design.parentSoft)
                marginTop(12f)
            }
        }
    }
}

/*
 * Builds three private row layouts for a Wi-Fi binding screen with Kuikly's declarative view DSL:
 * a row for the connected network, a suggestion card with a pill-shaped action, and a plain text
 * link. Each one is an extension on ViewContainer, so a caller nests it inside its own view tree.
 * None of them keeps state; what they show depends only on their arguments. A nullable action or
 * an enabled flag decides whether a click handler is attached and how the control looks. Colors
 * come from Design, and most labels go through routerRuleText.
 */
// Row showing the Wi-Fi the phone is connected to; tappable only when an action is given.
private fun ViewContainer<*, *>.bindingWiFiPermission(detail: String, action: (() -> Unit)?) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(12f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
            borderRadius(22f)
            backgroundColor(Color.WHITE)
            accessibility("手机连着的 Wi-Fi，$detail")
            // The button role is set only when an action exists, so a row with no handler is not
            // announced as a control. The spoken label is always the fixed prefix joined to
            // detail.
            if (action != null) {
                accessibilityRole(AccessibilityRole.BUTTON)
            }
        }
        // A fixed 40 by 40 tile with a 12 corner radius. allCenter centers the embedded image
        // inside it, and marginRight keeps a 12 gap before the text column.
        View {
            attr {
                size(40f, 40f)
                borderRadius(12f)
                backgroundColor(Design.sunSoft)
                allCenter()
                marginRight(12f)
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==", 19f, Design.attentionInk)
        }
        View {
            // flex(1f) gives the text column all the width left after the tile and the trailing
            // images. Long detail text therefore wraps inside the row instead of pushing those
            // images out.
            attr { flex(1f); marginRight(12f) }
            routerRuleText("手机连着的 Wi-Fi", 15f, Design.parentInk, bold = true)
            Text {
                attr {
                    text(detail)
                    fontSize(12.5f)
                    color(Design.attentionInk)
                    lineHeight(18f)
                    marginTop(3f)
                }
            }
        }
        // This embedded image is drawn on every row, whether or not an action is given.
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC", 18f, Design.attentionInk)
        // With a null action this trailing view and its click handler are both left out, so the
        // row is static. With a non-null action both are added together.
        if (action != null) {
            View {
                attr { marginLeft(8f) }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 13f, Design.parentFaint)
            }
            // The handler sits on this small trailing view, which has an 8 left margin. Taps
            // elsewhere on the row do not call action, even though the whole row carries the
            // button role.
            event { click { action() } }
        }
    }
}

/**
 * Lays out a card with title and detail on the left and a pill action on the right. When enabled
 * is false the pill stays visible but is dimmed and ignores taps.
 */
private fun ViewContainer<*, *>.bindingSuggestion(
    title: String,
    detail: String,
    action: String,
    enabled: Boolean,
    run: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(16f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
            marginTop(4f)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            routerRuleText(title, 15.5f, Design.parentInk, bold = true)
            Text {
                attr {
                    text(detail)
                    fontSize(13f)
                    lineSpacing(2f)
                    color(Design.parentSoft)
                    marginTop(3f)
                }
            }
        }
        View {
            attr {
                minHeight(36f)
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(18f)
                backgroundColor(Design.parentMintSoft)
                allCenter()
                // For example, enabled set to false gives the pill opacity 0.45, and enabled set
                // to true gives 1.
                opacity(if (enabled) 1f else 0.45f)
                // The label joins title and action with a full-width comma, so the action is heard
                // together with its context.
                accessibility("$title，$action")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            routerRuleText(action, 14f, Design.parent, bold = true)
            // The click handler is attached in both states. Because enabled is captured when the
            // view is built, a disabled pill receives the tap and skips run.
            event { click { if (enabled) run() } }
        }
    }
}

/**
 * A text-only link whose 44 minimum height keeps a usable touch area. enabled defaults to true, so
 * callers usually pass only a title and an action.
 */
private fun ViewContainer<*, *>.bindingLink(
    title: String,
    enabled: Boolean = true,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(44f)
            justifyContentCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        // A disabled link changes from Design.parent to Design.parentFaint, and its title is still
        // drawn bold.
        routerRuleText(title, 13.5f, if (enabled) Design.parent else Design.parentFaint, bold = true)
        // Unlike bindingSuggestion, a disabled link gets no click handler at all rather than one
        // that checks the flag. Its accessibility role stays BUTTON in both states.
        if (enabled) event { click { action() } }
    }
}

/**
 * The scrolling body of the binding page for the binding's step: the three-step progress row, then
 * the search results, the uplink choices and fields, the waiting card, the router name or the
 * confirmation. Every edit and tap hands the binding its identity, so a stale screen does nothing.
 */
private fun ViewContainer<*, *>.renderRouterBindingBody(m: LearningController, clock: () -> Int, inputVersion: () -> Int) {
    val devices = m.parentDevices
    val binding = devices.binding
    val center = m.routerCenter
    val identity = binding.identity
    val step = binding.step
    connectionStepRow(
        when (step) {
            "find" -> 0
            "uplink", "connected" -> 1
            else -> 2
        },
        listOf("找到路由器", "连接网络", "完成绑定"),
    )
    when (step) {
        "find" -> {
            bindingHeading("连接路由器", binding.discoveryMessage.ifEmpty { if (binding.discovering) "正在查找附近的路由器…" else "请让手机连接路由器标签上的 Wi-Fi。" })
            if (binding.wifiPermissionCard) bindingWiFiPermissionCard { devices.readSetupWiFi(true) }
            if (center.setupChoices.isNotEmpty()) bindingCard {
                center.setupChoices.forEach { choice ->
                    bindingChoice(choice.wifiName, if (choice.deviceID != null) "点按后留意状态灯" else "连接这个 Wi-Fi", AppSymbols.parentScreen) {
                        binding.selectSetup(choice, true, identity)
                    }
                }
            }
        }
        "uplink" -> {
            if (binding.waiting) {
                bindingWaiting(binding, center.busy, clock, devices.settingsLinks) { devices.openWiFiSettings() }
                return
            }
            val enabled = !center.busy && binding.uplinkConfirmation == null
            when (binding.uplink) {
                "main" -> {
                    bindingHeading("启用主路由", "路由器直接连接光猫，由它拨号或自动获取地址。")
                    bindingCard { bindingCardContent(binding, center, identity, this) }
                }
                "cable" -> {
                    bindingHeading("检查网线连接", "请用网线把路由器接到家里的路由器或光猫。")
                    // Cabled straight to the modem, the router becomes the main router (back returns here).
                    bindingCard { bindingChoice("连接光猫", "作为主路由拨号或自动获取地址", AppSymbols.parentScreen) { binding.main(identity) } }
                }
                "networks" -> {
                    bindingHeading("选择家里的 Wi-Fi", "路由器会连接所选的 Wi-Fi 上网。")
                    bindingCard {
                        center.networks.forEach { network ->
                            bindingChoice(network.optString("name"), "", AppSymbols.parentScreen) { binding.select(network, identity) }
                        }
                    }
                    bindingLink("手动输入 Wi-Fi 名称") { binding.manual(identity) }
                }
                "password" -> {
                    bindingHeading("输入 Wi-Fi 密码", "「${binding.selectedNetwork?.optString("name").orEmpty()}」")
                    bindingInput("Wi-Fi 密码", binding.password, secret = true, enabled) { binding.editPassword(it, identity) }
                }
                "manual" -> {
                    bindingHeading("输入 Wi-Fi", "请输入家里 Wi-Fi 的名称和密码。")
                    bindingInput("Wi-Fi 名称", binding.manualName, secret = false, enabled) { binding.editManualName(it, identity) }
                    bindingInput("Wi-Fi 密码", binding.password, secret = true, enabled) { binding.editPassword(it, identity) }
                }
                else -> {
                    bindingHeading("路由器怎么上网？", "选择路由器连接家里网络的方式。")
                    bindingCard {
                        bindingChoice("网线连接", "接到家里的路由器", AppSymbols.parentScreen) { binding.cable(identity) }
                        bindingChoice("连接 Wi-Fi", "无线接入家里的 Wi-Fi", AppSymbols.parentScreen) { binding.wifi(identity) }
                    }
                }
            }
        }
        "name" -> {
            bindingHeading("给路由器起个名字", "方便在设备列表里区分。")
            bindingInput("路由器名称", binding.name, secret = false, !center.busy) { binding.editName(it, identity) }
        }
        "verify" -> bindingHeading("确认这台路由器", "请确认这是你家里的路由器。")
        "connected" -> bindingHeading("路由器已联网", "继续完成绑定。")
        else -> bindingHeading("绑定完成", "现在可以管理连在路由器上的设备了。")
    }
}

/**
 * The waiting card: the ring and the remaining time against the expected wait, the title by mode
 * and a line about the phone's Wi-Fi, with a link to the Wi-Fi settings when the phone is off the
 * router's Wi-Fi and the settings can be opened.
 */
private fun bindingConnectingCardContent(
    mode: String?,
    upstream: String?,
    phoneLink: String,
    phoneLinkName: String,
    routerName: String,
    binding: LearningRouterBinding,
    canOpen: Boolean,
    open: () -> Unit,
    busy: Boolean,
    tick: () -> Int,
    expected: Int,
    page: LearningPage?,
    view: ViewContainer<*, *>,
) {
    view.bindingCard {
        vbind({ tick() }) {
            val remaining = (expected - binding.waitingElapsed).coerceAtLeast(0)
            val title = when (mode) {
                "wifi" -> if (upstream != null) "正在连接「$upstream」" else "正在连接 Wi-Fi"
                "main" -> "正在联网"
                else -> "正在检查网线"
            }
            bindingConnectingCard(remaining, expected, busy || remaining > 0, page, title, "预计还需 ${routerWaitClock(remaining)}")
        }
        val detail = when (phoneLink) {
            "router" -> "手机已连接$routerName。"
            "elsewhere" -> "手机当前连接「$phoneLinkName」，请改连$routerName。"
            "off" -> "手机 Wi-Fi 已关闭，请连接$routerName。"
            else -> "请让手机保持连接$routerName。"
        }
        Text { attr { text(detail); fontSize(13f); color(Design.parentSoft); paddingLeft(18f); paddingRight(18f); paddingBottom(14f) } }
        if (canOpen && phoneLink != "router") bindingLink("去连接 Wi-Fi") { open() }
    }
}
