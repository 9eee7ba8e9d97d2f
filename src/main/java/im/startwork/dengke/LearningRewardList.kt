/*
 * Renders the reward exchange list: each row lays out one or two offer cards, and each card shows
 * its icon, price, details, an optional daily TV-minute quota line and an action button. Each card
 * works out whether the offer is affordable and whether it is blocked, and from that picks the
 * button text and colours. Every user action is gated by renderRewardsCurrent. It compares the
 * controller, token, rewards and state captured at render time, so taps on a view drawn from
 * outdated state do nothing. RewardOfferCurrentCheck carries those four values into each card's
 * click handler.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Reward actions only run while the rendered rewards view still matches the current state.
private fun retryRewardsIfCurrent(
    rewards: LearningRewards,
    controller: LearningController,
    token: String,
    state: JSONObject
) {
    if (renderRewardsCurrent(controller, token, rewards, state)) {
        rewards.retry()
    }
}

/**
 * The notice is passed through unchanged, and only when the render-time values still match.
 */
private fun acknowledgeRewardIfCurrent(
    rewards: LearningRewards,
    notice: LearningNotice,
    controller: LearningController,
    token: String,
    state: JSONObject
) {
    if (renderRewardsCurrent(controller, token, rewards, state)) {
        rewards.acknowledgeResult(notice)
    }
}

private fun refreshRewardsIfCurrent(
    rewards: LearningRewards,
    controller: LearningController,
    token: String,
    state: JSONObject
) {
    if (renderRewardsCurrent(controller, token, rewards, state)) {
        rewards.refresh()
    }
}

private fun openLedgerIfCurrent(
    rewards: LearningRewards,
    controller: LearningController,
    token: String,
    state: JSONObject
) {
    if (renderRewardsCurrent(controller, token, rewards, state)) {
        rewards.openLedger()
    }
}

// One row of exchange offers; a lone offer in wide layout gets an empty filler cell.
private fun DivView.rewardOfferRow(
    row: List<JSONObject>,
    wide: Boolean,
    rowIndex: Int,
    controller: LearningController,
    state: JSONObject,
    token: String,
    rewards: LearningRewards
) {
    attr {
        flexDirectionRow()
        alignItemsStretch()
        // Only rows after the first get a top gap, so the list starts flush with its container.
        if (rowIndex > 0) {
            marginTop(12f)
        }
    }
    row.forEachIndexed { index, offer ->
        View {
            attr {
                flex(1f)
                // Every cell has flex 1, so the cells share the width equally; a 12f gap goes
                // before every cell except the first.
                if (index > 0) {
                    marginLeft(12f)
                }
            }
            // A new check is built per card so the tap is compared against the exact state this
            // card was drawn from, not whatever state exists at tap time.
            renderExchangeOffer(controller, offer, state, wide, RewardOfferCurrentCheck(controller, token, rewards, state))
        }
    }
    // With flex 1 on both cells, the filler stops a single offer from stretching across the full
    // width, so it keeps the same width as a card in a two-offer row.
    if (wide && row.size == 1) {
        View {
            attr {
                flex(1f)
                marginLeft(12f)
            }
        }
    }
}

private fun ViewContainer<*, *>.renderExchangeOffer(
    m: LearningController,
    offer: JSONObject,
    state: JSONObject,
    wide: Boolean,
    current: () -> Boolean
) {
    val rewards = m.rewards
    val affordable = state.optLong("availablePoints") >= offer.optLong("cost")
    val blocked = rewards.blocked(offer)
    // The cases are tried in order and the first match wins, so a shortfall is shown even when an
    // exchange is pending. For example, 30 available points and a cost of 50 give the shortfall
    // text ending in 20.
    val actionText = if (!affordable) {
        "积分不足 · 还差 " + (offer.optLong("cost") - state.optLong("availablePoints"))
    } else if (rewards.pending != null || rewardHasPendingDevice(state)) {
        "正在确认兑换"
    } else if (blocked == null) {
        "兑换"
    } else {
        "暂时不能兑换"
    }
    View {
        attr {
            flex(1f)
            padding(if (wide) 20f else 16f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
        }
        View {
            attr {
                flex(1f)
                flexDirectionRow()
                alignItemsFlexStart()
            }
            View {
                attr {
                    size(48f, 48f)
                    borderRadius(16f)
                    // Only affordability drives the icon tile colours; blocked or pending offers
                    // still look affordable here.
                    backgroundColor(if (affordable) Design.mint else Design.paper)
                    allCenter()
                    marginRight(14f)
                }
                symbol(rewardIcon(offer), 24f, if (affordable) Design.forest else Design.faint)
            }
            View {
                attr {
                    flex(1f)
                }
                systemText(offer.optString("title"), 17f, weight = 800)
                View {
                    attr {
                        marginTop(2f)
                    }
                    // When rewardUnitMinutes is positive the price is shown as points per minute
                    // unit, e.g. cost 50 and unit 30 read "50 积分 = 30 分钟". Otherwise the price is
                    // shown per use.
                    val price = if (rewardUnitMinutes(offer) > 0L) {
                        "${offer.optLong("cost")} 积分 = ${rewardUnitMinutes(offer)} 分钟"
                    } else {
                        "${offer.optLong("cost")} 积分 / 次"
                    }
                    systemText(price, 13f, Design.soft)
                }
                View {
                    attr {
                        marginTop(2f)
                    }
                    systemText(rewardOfferDetail(offer, state), 12f, Design.faint)
                }
                // The quota line appears only for offers that grant TV minutes, and only when the
                // state carries a tvDaily object.
                if (offer.optLong("tvMinutes") > 0L) {
                    val daily = state.optJSONObject("tvDaily")
                    if (daily != null) {
                        View {
                            attr {
                                marginTop(2f)
                            }
                            systemText(
                                "今日已兑 " + daily.optLong("redeemedMinutes") +
                                    " 分钟 · 上限 " + daily.optLong("dailyMinutes") +
                                    " 分钟 · 剩余 " + daily.optLong("remainingMinutes") + " 分钟",
                                12f,
                                Design.soft
                            )
                        }
                    }
                }
            }
        }
        View {
            attr {
                marginTop(16f)
            }
            // The button is enabled solely by blocked == null. The accessibility label joins the
            // title, the cost and the chosen action text so screen readers hear the same status.
            exchangeListButton(
                actionText,
                blocked == null,
                label = "兑换" + offer.optString("title") + "，" + offer.optLong("cost") + "积分。" + actionText
            ) {
                // current() runs at tap time, so a tap on a card rendered from outdated state is
                // dropped instead of selecting an offer.
                if (current()) {
                    rewards.select(offer.optString("id"))
                }
            }
        }
    }
}

/**
 * A centred grey spinner beside a caption; top defaults to 0 so callers can opt into spacing.
 */
private fun ViewContainer<*, *>.rewardProgress(title: String, top: Float = 0f) {
    View {
        attr {
            flexDirectionRow()
            justifyContentCenter()
            alignItemsCenter()
            marginTop(top)
        }
        ActivityIndicator {
            attr {
                size(16f, 16f)
                isGrayStyle(true)
                marginRight(8f)
            }
        }
        systemText(title, 14f, Design.soft)
    }
}

/**
 * Background, icon and text colours all switch on enabled, and label defaults to the visible title
 * when no richer text is given.
 */
private fun ViewContainer<*, *>.exchangeListButton(
    title: String,
    enabled: Boolean,
    icon: String? = null,
    label: String = title,
    action: () -> Unit
) {
    View {
        attr {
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
        if (icon != null) {
            View {
                attr {
                    marginRight(6f)
                }
                symbol(icon, 15f, if (enabled) Design.deep else Design.faint)
            }
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                fontWeightBold()
                color(if (enabled) Design.deep else Design.faint)
                textAlignCenter()
                flex(1f)
            }
        }
        event {
            click {
                // A disabled button still receives the click but ignores it; the greyed styling
                // alone would not block the action.
                if (enabled) {
                    action()
                }
            }
        }
    }
}

/**
 * Implementing the function type lets an instance be passed wherever a () -> Boolean is expected.
 * As a data class, two checks with the same four values compare equal.
 */
private data class RewardOfferCurrentCheck(
    val controller: LearningController,
    val token: String,
    val rewards: LearningRewards,
    val state: JSONObject
) : () -> Boolean {
    override fun invoke(): Boolean = renderRewardsCurrent(controller, token, rewards, state)
}
