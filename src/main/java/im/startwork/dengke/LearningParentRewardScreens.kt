/*
 * The parent's reward pages that renderParentRewardBody picks by page name: the list of reward
 * offers and of rewards waiting to be handed over, the steps of the reward editor (kind, router,
 * connection, settings, done), built from the pieces in LearningParentRewardEditorViews.kt, and
 * one order to resolve. Every control hands on to LearningParentRewards; its confirmations are
 * drawn by renderParentRewardBody and the editor's bottom bar by renderParentRewardActions.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderParentRewardList(m: LearningController) {
    val rewards = m.parentRewards
    val state = rewards.state
    if (state == null) {
        parentCopy(rewards.listReadError ?: if (rewards.loading) "正在读取奖励…" else "暂时无法读取奖励。")
        if (!rewards.loading) parentAction("重新读取") { rewards.refresh() }
        return
    }
    parentCopy("可用积分 ${state.optLong("availablePoints")}", 15f, Design.parentInk, true)
    // Rewards the child exchanged that a parent hands over by hand.
    val orders = objects(state, "orders").filter(::manuallyManageableReward)
    if (orders.isNotEmpty()) {
        parentCopy("待兑现", 13f, bold = true)
        parentPanel {
            orders.forEachIndexed { index, order ->
                if (index > 0) parentInspectionDivider()
                parentRewardRow(order.optString("title"), "${order.optLong("tvMinutes")} 分钟 · 待兑现") {
                    rewards.openOrder(order.optString("id"))
                }
            }
        }
    }
    val (offers, paused) = rewards.listOffers
    parentCopy("奖励", 13f, bold = true)
    if (offers.isEmpty()) parentCopy("还没有奖励，添加后孩子可以用积分兑换。")
    if (offers.isNotEmpty()) parentPanel { parentRewardOfferRows(rewards, offers) }
    if (paused.isNotEmpty()) {
        parentRewardRow("已暂停的奖励（${paused.size}）", if (rewards.showsPaused) "收起" else "展开") { rewards.togglePaused() }
        if (rewards.showsPaused) parentPanel { parentRewardOfferRows(rewards, paused) }
    }
    parentAction("添加奖励", rewards.canManage, primary = true) { rewards.add() }
    parentAction("积分明细") { rewards.openLedger() }
}

private fun ViewContainer<*, *>.parentRewardOfferRows(rewards: LearningParentRewards, offers: List<JSONObject>) {
    offers.forEachIndexed { index, offer ->
        if (index > 0) parentInspectionDivider()
        parentRewardRow(offer.optString("title"), "${rewardTypeName(parentRewardKind(offer))} · ${parentExchangeLine(offer)}") {
            if (rewards.canManage) rewards.edit(offer.optString("id"))
        }
    }
}

/**
 * One step of the reward editor. While creating, the step bar leads every page but the last; an
 * existing reward can be deleted from its settings page.
 */
internal fun ViewContainer<*, *>.renderParentRewardEditor(m: LearningController, inputVersion: () -> Int) {
    val rewards = m.parentRewards
    val page = m.parent.page
    if (rewards.creating && page != "rewardDone") editorProgress(rewards, page)
    when (page) {
        "rewardType" -> {
            editorHeading("选择奖励类型", "孩子用积分兑换后，奖励怎样兑现。")
            editorGroup { rewards.offeredKinds.forEach { editorTypeRow(m, it) } }
        }
        "rewardRouter" -> {
            editorHeading("选择路由器", "上网时间通过这台路由器管理。")
            editorConnection(m)
        }
        "rewardConnection" -> {
            editorHeading("连接设备", rewardTypeDescription(rewards.kind))
            editorConnection(m)
        }
        "rewardEditor" -> {
            editorHeading(if (rewards.creating) "设置奖励" else "编辑奖励", rewardTypeName(rewards.kind))
            editorConfiguration(m, inputVersion)
            if (!rewards.creating) parentAction("删除奖励", rewards.canManage, destructive = true) { rewards.askDelete() }
        }
        "rewardDone" -> editorCompletion(rewards)
    }
}

/** A reward the child exchanged, to be marked handed over or cancelled with the points returned. */
internal fun ViewContainer<*, *>.renderParentRewardOrder(m: LearningController) {
    val rewards = m.parentRewards
    val order = rewards.order
    if (order == null) {
        parentCopy("这条兑换记录已不可用")
        return
    }
    parentPanel {
        View {
            attr { padding(16f) }
            parentCopy(order.optString("title"), 17f, Design.parentInk, true)
            parentCopy("${order.optLong("cost")} 积分 · ${order.optLong("tvMinutes")} 分钟")
            parentCopy(
                when (order.optString("status")) {
                    "fulfilled" -> "已兑现"
                    "cancelled" -> "已取消，积分已退回"
                    else -> "待兑现"
                },
                15f, Design.parent,
            )
        }
    }
    if (manuallyManageableReward(order)) {
        parentAction("已兑现", rewards.canManage, primary = true) { rewards.askResolve("fulfilled") }
        parentAction("取消并退分", rewards.canManage, destructive = true) { rewards.askResolve("cancelled") }
    }
}

private fun ViewContainer<*, *>.parentRewardRow(title: String, subtitle: String, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow(); alignItemsCenter(); minHeight(56f)
            paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
            accessibility("$title，$subtitle")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            Text { attr { text(title); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk) } }
            Text { attr { text(subtitle); fontSize(12.5f); color(Design.parentSoft); marginTop(2f) } }
        }
        uiText("›", 18f, Design.parentFaint)
        event { click { action() } }
    }
}
