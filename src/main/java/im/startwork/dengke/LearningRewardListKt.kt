/*
 * Renders reward exchange offers as rows of cards, each showing an icon, title, price, detail
 * lines and an exchange button. Both the offer list and the state JSON feed the cards: the state
 * gives available points, pending devices and the daily allowance, and each offer gives cost,
 * title and kind. Every user action goes through renderRewardsCurrent, checked when the click
 * happens rather than when the card is drawn. The matching LearningRewards call (retry, refresh,
 * acknowledge, open ledger, select) runs only if that check returns true.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView

/**
 * Like the other *OnCurrent helpers, this calls into rewards only when renderRewardsCurrent
 * returns true for the same controller, key, rewards and state.
 */
private fun retryOnCurrent(rewards: LearningRewards, controller: LearningController, key: String, state: JSONObject) {
    if (renderRewardsCurrent(controller, key, rewards, state)) rewards.retry()
}

private fun acknowledgeOnCurrent(
    rewards: LearningRewards,
    notice: LearningNotice,
    controller: LearningController,
    key: String,
    state: JSONObject,
) {
    if (renderRewardsCurrent(controller, key, rewards, state)) rewards.acknowledgeResult(notice)
}

/**
 * Sets the title's base style first, then measures the text and may shrink its font so it fits the
 * card.
 */
private fun rewardTitle(maxWidth: Float, wide: Boolean, title: String, view: TextView) {
    view.attr { text(title); fontSize(36f); fontWeightBold(); fontFamily("monospace"); color(Design.ink); lines(2); marginTop(8f); marginBottom(8f) }

    // Scales the font down when the single-line width exceeds two lines of the available space.
    val available = maxWidth.coerceAtMost(720f) - 2 * (if (wide) 32f else 20f) - 32f
    val shadow = view.shadow
    // Measuring against 100000 bounds gives the unwrapped single-line width; with no shadow, size
    // is null and the font stays at 36.
    val size = shadow?.calculateRenderViewSize(100_000f, 100_000f)
    size?.width?.takeIf { it > available }?.let { width ->
        val fitted = (available * 2f / width).coerceIn(0.4f, 1f) * 36f
        view.attr { fontSize(fitted) }
    }
}

private fun refreshOnCurrent(rewards: LearningRewards, controller: LearningController, key: String, state: JSONObject) {
    if (renderRewardsCurrent(controller, key, rewards, state)) rewards.refresh()
}

private fun renderRewardRow(
    list: List<*>,
    wide: Boolean,
    index: Int,
    controller: LearningController,
    state: JSONObject,
    key: String,
    rewards: LearningRewards,
    view: DivView,
) {
    // Rows after the first get a 12 top gap, and their cells stretch to equal height.
    view.attr { flexDirectionRow(); alignItemsStretch(); if (index > 0) marginTop(12f) }
    for ((cellIndex, offer) in list.withIndex()) {
        // Every list element must be a JSONObject; any other element fails the cast.
        val item = offer as JSONObject
        view.View {
            renderRewardCell(controller, item, state, wide, cellIndex, key, rewards, this)
        }
    }
    // A wide row with one offer gets an empty flex spacer, so the lone card keeps half the width
    // like cards in two-card rows.
    if (wide && list.size == 1) view.View { attr { flex(1f); marginLeft(12f) } }
}

private fun renderRewardCell(
    controller: LearningController,
    offer: JSONObject,
    state: JSONObject,
    wide: Boolean,
    index: Int,
    key: String,
    rewards: LearningRewards,
    view: DivView,
) {
    view.attr {
        flex(1f)
        if (index > 0) marginLeft(12f)
    }
    // The lambda is passed instead of a Boolean, so the current check is made at click time.
    view.renderExchangeOffer(
        controller,
        offer,
        state,
        wide,
    ) { renderRewardsCurrent(controller, key, rewards, state) }
}

private fun openLedgerOnCurrent(
    rewards: LearningRewards,
    controller: LearningController,
    key: String,
    state: JSONObject,
    it: ClickParams,
) {
    if (renderRewardsCurrent(controller, key, rewards, state)) {
        rewards.openLedger()
    }
}

private fun ViewContainer<*, *>.renderExchangeOffer(
    m: LearningController,
    offer: JSONObject,
    state: JSONObject,
    wide: Boolean,
    current: () -> Boolean,
) {
    val rewards = m.rewards
    val affordable = state.optLong("availablePoints") >= offer.optLong("cost")
    val unavailable = rewards.blocked(offer)
    // The first matching branch wins. If cost is 50 and 30 points are available, the shortfall
    // label shows 20. A pending exchange comes next. Offers with no appTime, daily allowance or
    // hook always get the plain label. The blocked label shows only when rewards is neither busy
    // nor loading.
    val title = when {
        !affordable -> "积分不足 · 还差 ${offer.optLong("cost") - state.optLong("availablePoints")}"
        rewards.pending != null || rewardHasPendingDevice(state) -> "正在确认兑换"
        offer.optJSONObject("appTime") == null && !rewardUsesDailyAllowance(offer) &&
            offer.optJSONObject("hook") == null -> "兑换"
        unavailable != null && !rewards.busy && !rewards.loading -> "暂时不能兑换"
        else -> "兑换"
    }
    View {
        attr {
            flex(1f)
            padding(if (wide) 20f else 16f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
        }

        View {
            attr { flex(1f); flexDirectionRow(); alignItemsFlexStart() }
            View {
                exchangeIcon(offer, affordable, this)
            }
            View {
                attr { flex(1f) }
                systemText(offer.optString("title"), 17f, weight = 800)
                View {
                    attr { marginTop(2f) }
                    // Minute-based offers show cost per rewardUnitMinutes; other offers show cost
                    // per use.
                    systemText(if (rewardUnitMinutes(offer) > 0) {
                        "${offer.optLong("cost")} 积分 = ${rewardUnitMinutes(offer)} 分钟"
                    } else "${offer.optLong("cost")} 积分 / 次", 13f, Design.soft)
                }
                View {
                    exchangeDetail(offer, state, m, this)
                }
                offer.optJSONObject("netTime")?.let { systemText(rewardNetNames(it), 12f, Design.soft) }
                // The daily usage line needs both a daily-allowance offer and a tvDaily object in
                // state.
                if (rewardUsesDailyAllowance(offer)) {
                    state.optJSONObject("tvDaily")?.let { daily ->
                        View {
                            attr { marginTop(2f) }
                            systemText(
                                "今日已兑 ${daily.optLong("redeemedMinutes")} 分钟 · " +
                                    "上限 ${daily.optLong("dailyMinutes")} 分钟 · " +
                                    "剩余 ${daily.optLong("remainingMinutes")} 分钟",
                                12f,
                                Design.soft,
                            )
                        }
                    }
                }
            }
        }

        View {
            exchangeButtonBody(title, unavailable, offer, current, rewards, this)
        }
    }
}

private fun exchangeIcon(offer: JSONObject, affordable: Boolean, view: DivView) {
    view.attr {
        size(48f, 48f)
        borderRadius(16f)
        // The background and symbol colors follow affordability alone, not the blocked state.
        backgroundColor(if (affordable) Design.mint else Design.paper)
        allCenter()
        marginRight(14f)
    }
    view.symbol(rewardIcon(offer), 24f, if (affordable) Design.forest else Design.faint)
}

private fun exchangeDetail(offer: JSONObject, state: JSONObject, controller: LearningController, view: DivView) {
    view.attr { marginTop(2f) }
    view.systemText(
        rewardOfferDetail(
            offer,
            state,
            if (offer.optJSONObject("appTime") != null) controller.appLock.unavailableReason(offer, state) else null,
        ), 12f, Design.faint,
    )
}

private fun exchangeButtonBody(
    title: String,
    blocked: String?,
    offer: JSONObject,
    current: () -> Boolean,
    rewards: LearningRewards,
    view: DivView,
) {
    view.attr {
        marginTop(16f)
    }
    // The spoken label joins offer title, cost and the state title, so screen readers hear why the
    // button is in its state.
    val label = "兑换" + offer.optString("title") + "，" +
        offer.optLong("cost") + "积分。" + title
    // Enablement depends only on blocked being null, so an unaffordable offer that is not blocked
    // still gets an enabled button.
    view.exchangeListButton(title, blocked == null, label = label) {
        selectOnConfirm(current, rewards, offer)
    }
}

/**
 * Selection is by the offer's id string and is skipped if the render is no longer current.
 */
private fun selectOnConfirm(current: () -> Boolean, rewards: LearningRewards, offer: JSONObject) {
    if (current()) {
        rewards.select(offer.optString("id"))
    }
}

/**
 * Shows a gray spinner beside a centred message, with an optional top margin.
 */
private fun ViewContainer<*, *>.rewardProgress(title: String, top: Float = 0f) {
    View {
        rewardProgressBody(title, top, this)
    }
}

private fun rewardProgressBody(title: String, top: Float, view: DivView) {
    view.attr {
        flexDirectionRow()
        justifyContentCenter()
        alignItemsCenter()
        marginTop(top)
    }
    view.ActivityIndicator {
        attr {
            size(16f, 16f)
            isGrayStyle(true)
            marginRight(8f)
        }
    }
    view.systemText(title, 14f, Design.soft)
}

/**
 * The accessibility label defaults to the visible title.
 */
private fun ViewContainer<*, *>.exchangeListButton(
    title: String,
    enabled: Boolean,
    icon: String? = null,
    label: String = title,
    action: () -> Unit,
) {
    View {
        exchangeListButtonBody(icon, enabled, label, title, action, this)
    }
}

private fun exchangeListButtonBody(
    icon: String?,
    enabled: Boolean,
    label: String,
    title: String,
    action: () -> Unit,
    view: DivView,
) {
    view.attr {
        minHeight(48f)
        borderRadius(16f)
        paddingLeft(12f)
        paddingRight(12f)
        backgroundColor(if (enabled) Design.sun else Design.paper)
        flexDirectionRow()
        alignItemsCenter()
        justifyContentCenter()
        accessibility(label)
        accessibilityRole(AccessibilityRole.BUTTON)
    }
    // The symbol is added only when an icon is given, and its colors follow enabled like the text.
    icon?.let {
        view.View {
            exchangeListSymbol(it, enabled, this)
        }
    }
    view.Text {
        attr {
            text(title)
            fontSize(15f)
            fontWeightBold()
            color(if (enabled) Design.deep else Design.faint)
            textAlignCenter()
            flex(1f)
        }
    }
    view.event {
        click {
            // The click handler is always attached; a disabled button takes the tap and does
            // nothing.
            if (enabled) {
                action()
            }
        }
    }
}

private fun exchangeListSymbol(icon: String, enabled: Boolean, view: DivView) {
    view.attr { marginRight(6f) }
    view.symbol(icon, 15f, if (enabled) Design.deep else Design.faint)
}
