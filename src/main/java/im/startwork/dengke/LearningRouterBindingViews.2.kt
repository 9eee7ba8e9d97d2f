/*
 * Draws router-binding screens with Kuikly views: a three-step progress row, an online status
 * line, the uplink protocol card with broadband fields, and the waiting screen with its heading
 * and connecting card. State is read from LearningRouterBinding and LearningRouterCenter, and
 * every tap or edit is passed back to the binding together with the caller's action string.
 * bindingWaiting chooses the heading, then bindingConnectingCard gathers the binding's values and
 * builds one View around bindingConnectingCardContent. routerWaitClock formats a wait time in
 * seconds.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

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
