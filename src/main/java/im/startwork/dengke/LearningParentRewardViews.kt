/*
 * Builds the parent-facing reward screens from LearningController state. renderParentRewards
 * either shows the ledger or centres a width-capped column. renderParentRewardBody picks a page
 * from m.parent.page, then adds shared cards for an inline confirmation, a pending operation, busy
 * text and a notice. The private helpers supply text, a white card, and a button that only dims
 * when disabled. Every action goes back through m.parentRewards via confirm, cancelConfirmation or
 * retry.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

private fun ViewContainer<*, *>.parentRewardText(
    value: String,
    size: Float = 14f,
    tint: Color = Design.parentSoft,
    bold: Boolean = false
) {
    // An empty string renders nothing, so callers can pass optional text without checking it
    // first.
    if (value.isEmpty()) return
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (bold) fontWeightBold()
            marginBottom(8f)
        }
    }
}

private fun ViewContainer<*, *>.parentRewardCard(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr { padding(16f); borderRadius(22f); backgroundColor(Color.WHITE); marginTop(12f) }
        content()
    }
}

private fun ViewContainer<*, *>.parentRewardButton(
    title: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    destructive: Boolean = false,
    action: () -> Unit
) {
    View {
        attr {
            height(50f); borderRadius(22f); marginTop(12f)
            backgroundColor(if (primary) Design.parentDeep else Color.WHITE)
            // A disabled button is only dimmed to 0.45 opacity and still receives clicks; the
            // click handler below drops them.
            opacity(if (enabled) 1f else 0.45f); accessibility(title)
        }
        Text {
            attr {
                this.text(title); alignSelfStretch(); height(50f); lineHeight(50f)
                textAlignCenter(); fontSize(15f); fontWeightBold()
                // Destructive takes precedence over primary for the text colour, but the
                // background follows primary alone.
                color(if (destructive) Design.coral else if (primary) Color.WHITE else Design.parent)
            }
        }
        event { click { if (enabled) action() } }
    }
}

fun ViewContainer<*, *>.renderParentRewards(m: LearningController, inputVersion: () -> Int) {
    if (m.parent.page == "parentRewardLedger") {
        renderRewardLedger(m, true)
        return
    }
    val viewport = parentContentViewport(m, pager.pageData.pageViewWidth)
    // For example, a 1024 viewport gets 64 padding and a 656 page width, while a 375 viewport gets
    // 40 padding and a 335 page width.
    val horizontalPadding = if (viewport >= 768f) 64f else 40f
    // Content is capped at 720 wide, minus side padding that grows on wide screens
    val pageWidth = minOf(720f, viewport) - horizontalPadding
    View {
        attr { width(pageWidth); alignSelfCenter() }
        renderParentRewardBody(m, inputVersion)
    }
}

fun ViewContainer<*, *>.renderParentRewardBody(
    m: LearningController,
    inputVersion: () -> Int,
    root: Boolean = false
) {
    val rewards = m.parentRewards
    // Passing root forces the list page whatever the current page is.
    val page = if (root) "parentRewards" else m.parent.page
    when (page) {
        "parentRewards" -> renderParentRewardList(m)
        "rewardRouter" -> renderParentRewardEditor(m, inputVersion)
        "rewardConnection" -> renderParentRewardEditor(m, inputVersion)
        "rewardEditor" -> renderParentRewardEditor(m, inputVersion)
        "rewardType" -> renderParentRewardEditor(m, inputVersion)
        "rewardDone" -> renderParentRewardEditor(m, inputVersion)
        "parentRewardOrder" -> renderParentRewardOrder(m)
    }
    // The card appears only when the confirmation asks for the inline fallback and currentDeletion
    // does not match it.
    rewards.confirmation?.takeIf { it.useInlineFallback && !rewards.currentDeletion(it) }?.let { notice ->
        parentRewardCard {
            parentRewardText(notice.title, 17f, Design.parentInk, true)
            parentRewardText(notice.message)
            parentRewardButton(notice.button, rewards.canManage, primary = !notice.destructive, destructive = notice.destructive) {
                rewards.confirm(notice)
            }
            // A null cancelButton still draws a button, with an empty title.
            parentRewardButton(notice.cancelButton ?: "") { rewards.cancelConfirmation(notice) }
        }
    }
    // On the list page or at root, the pending operation gets a full card. On other pages only the
    // bare retry button at the end shows, so the two never appear together.
    if (rewards.pending != null && (root || m.parent.page == "parentRewards")) {
        parentRewardCard {
            parentRewardText("有一项奖励操作尚未确认", 16f, Design.parentInk, true)
            parentRewardText(rewards.pending?.optJSONObject("body")?.optString("title") ?: "")
            // Retry is disabled while busy or loading, and the label changes while busy.
            parentRewardButton(if (rewards.busy) "正在确认…" else "确认原操作", enabled = !rewards.busy && !rewards.loading) { rewards.retry() }
        }
    }
    if (rewards.busy) parentRewardText("正在确认奖励操作…", 13f)
    if (rewards.notice.isNotEmpty()) parentRewardCard { parentRewardText(rewards.notice, tint = Design.parent) }
    if (rewards.pending != null && !root && m.parent.page != "parentRewards") {
        parentRewardButton("确认原操作", enabled = !rewards.busy && !rewards.loading) { rewards.retry() }
    }
}
