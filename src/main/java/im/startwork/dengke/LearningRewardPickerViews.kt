/*
 * Shows a reward picker on the parent settings screen. It is either a dropdown menu placed near an
 * anchor frame or, when the request asks for a custom amount, a centered panel for typing a
 * number. The menu's size is first estimated from the option count and kept 16 points inside the
 * page. Once its content view reports a real height, the menu is resized and scrolled to the
 * selected row. Both forms close through rewards.dismissPicker and pick through selectPicker or
 * applyPickerAmount, and both check currentPicker so callbacks from an older picker do nothing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderParentRewardPicker(m: LearningController, request: LearningParentRewards.Picker) {
    if (request.customAmount) {
        renderCustomRewardAmount(m, request)
        return
    }
    val rewards = m.parentRewards
    val screenWidth = pager.pageData.pageViewWidth
    val screenHeight = pager.pageData.pageViewHeight
    // Width is at most 250 and never below 1, so on a 375-wide page the menu is min(343, 250) =
    // 250 wide.
    val menuWidth = minOf(screenWidth - 32f, 250f).coerceAtLeast(1f)
    val maxMenuHeight = minOf(screenHeight - 32f, 528f).coerceAtLeast(1f)
    // Estimate before layout is 8 points of padding above and below plus 44 per row, so five
    // options give 236, capped by maxMenuHeight (528 on an 812-high page).
    val desiredMenuHeight = 16f + request.options.size.toFloat() * 44f
    val menuHeight = minOf(desiredMenuHeight, maxMenuHeight)
    val anchorFrame = request.anchor
    // Places the menu 8 points above the anchor's y, or centers it vertically when there is no
    // anchor, keeping a 16-point margin. maxTop is floored at 16 so coerceIn never gets an empty
    // range. Example: anchor y 100 and height 236 on an 812 page give 92, which lies within
    // 16..560.
    fun menuTop(height: Float): Float {
        val anchorY = anchorFrame?.y ?: (screenHeight - height) / 2f
        val maxTop = maxOf(screenHeight - height - 16f, 16f)
        return (anchorY - 8f).coerceIn(16f, maxTop)
    }
    val top = menuTop(menuHeight)
    // The menu's right edge lines up with the anchor's right edge. For example, anchor x 300 and
    // width 40 give a right edge of 340 and a left of 90, inside 16..109 on a 375 page.
    val menuRight = anchorFrame?.let { it.x + it.width } ?: (screenWidth - 16f)
    val left = (menuRight - menuWidth).coerceIn(16f, maxOf(screenWidth - menuWidth - 16f, 16f))
    // These are filled in by the builders below and read later in the layout callback, after
    // rendering has assigned them.
    var listView: ListView<*, *>? = null
    var selectedRowView: DivView? = null
    // Limits the initial scroll and focus to the first non-empty layout, so later layout passes
    // leave the user's scroll position alone.
    var focusedSelectedRow = false
    View {
        attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f) }
        // Full-size layer under the menu, so a tap anywhere outside the menu dismisses this
        // picker.
        View {
            attr {
                absolutePositionAllZero()
                accessibility("关闭${request.title}菜单")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            event { click { rewards.dismissPicker(request) } }
        }
        View menu@{
            attr {
                positionAbsolute(); left(left); top(top); width(menuWidth); borderRadius(28f)
                backgroundColor(Color(0xFFFAFAFD))
                // A width of one over density draws a one-pixel hairline at any screen scale.
                border(Border(1f / pager.pageData.density, BorderStyle.SOLID, Color(0xFFD5D5D9)))
                boxShadow(BoxShadow(0f, 10f, 28f, Color(0x26000000)))
            }
            List {
                listView = this
                attr { width(menuWidth); height(menuHeight); borderRadius(28f); overflow(true) }
                // 滚动容器不能完整测量出内容高度；首次布局后按真实内容收缩并铺满圆角容器。
                View {
                    attr { width(menuWidth); paddingTop(8f); paddingBottom(8f) }
                    request.options.forEach { (key, label) ->
                        val selected = key == request.selected
                        View {
                            // Only the row matching request.selected is kept. With no match it
                            // stays null and the scroll falls back to the top.
                            if (selected) selectedRowView = this
                            attr {
                                minHeight(44f); paddingTop(6f); paddingBottom(6f); paddingLeft(18f); paddingRight(18f)
                                flexDirectionRow(); alignItemsCenter()
                                // 下拉项承载选择语义，视障用户能听到单选状态，而不只看到颜色。
                                accessibility(label + if (selected) "，已选择" else "")
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            // Fixed 22-wide column so labels line up whether or not the selected
                            // mark is drawn.
                            View {
                                attr { width(22f); alignItemsCenter(); marginRight(8f) }
                                if (selected) {
                                    symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC", 20f, Color.BLACK)
                                }
                            }
                            // Symbol pickers also show each option's icon, built from its key,
                            // before the label.
                            if (request.field == "symbol") {
                                symbol(rewardIcon(obj("symbol" to key)), 24f, Design.parent)
                                View { attr { width(14f) } }
                            }
                            Text {
                                attr {
                                    text(label); fontSize(17f)
                                    color(Color(0xFF111116))
                                    flex(1f)
                                }
                            }
                            event { click { rewards.selectPicker(request, key) } }
                        }
                    }
                    event {
                        layoutFrameDidChange { frame ->
                            val nextHeight = frame.height.coerceAtMost(maxMenuHeight)
                            if (nextHeight <= 0f) return@layoutFrameDidChange
                            // Recomputes the menu's top from the measured height instead of the
                            // estimate.
                            this@menu.attr { top(menuTop(nextHeight)) }
                            listView?.attr { height(nextHeight) }
                            if (!focusedSelectedRow) {
                                focusedSelectedRow = true
                                val selectedY = selectedRowView?.frame?.y ?: 0f
                                // Keeps 88 points above the selected row visible. For example, row
                                // y 600, content 800 and list 528 give 512, which is clamped to
                                // the maximum offset of 272.
                                val fixedInset = 24f + 64f
                                val maxOffset = (frame.height - nextHeight).coerceAtLeast(0f)
                                val offset = (selectedY - fixedInset).coerceIn(0f, maxOffset)
                                listView?.setContentOffset(0f, offset, animated = false)
                                // Focus moves to the selected row only while this request is still
                                // the open picker.
                                if (rewards.currentPicker(request)) selectedRowView?.accessibilityFocus()
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.renderCustomRewardAmount(m: LearningController, request: LearningParentRewards.Picker) {
    val rewards = m.parentRewards
    // Holds the latest typed text, shared by the text listener, the return key and the confirm
    // button.
    var value = ""
    // Shared by the backdrop and the cancel button. It hides the keyboard before dismissing, and
    // does nothing once another picker has replaced this one.
    val cancelByGesture = {
        if (rewards.currentPicker(request)) {
            m.dismissParentKeyboard()
            rewards.dismissPicker(request)
        }
    }
    // Hint text depends on the field. "daily" and "cost" have fixed texts; any other field uses
    // the hook item's rule when one is set, otherwise the minute range.
    val rule = if (request.field == "daily") "输入每日可兑换的分钟数，设为 0 暂停兑换。"
    else if (request.field == "cost") "每份可设 1～1,000,000 积分"
    else rewards.hookItem?.let { hookItemRule(it) } ?: "每份可设 1～600 分钟"
    val pageData = pager.pageData; val panelWidth = minOf(pageData.pageViewWidth - 32f, 340f)
    // Assigned while the confirm button is built, so it exists before any text change arrives; the
    // null-safe call covers any earlier event.
    var updateConfirmState: ((Boolean) -> Unit)? = null
    View {
        attr { absolutePositionAllZero(); alignItemsCenter() }
        View { attr { absolutePositionAllZero(); backgroundColor(Color(0x66000000)) }; event { click { cancelByGesture() } }; }
        View {
            attr {
                marginTop(maxOf(pageData.pageViewHeight * 0.18f, 20f)); width(panelWidth); padding(18f)
                borderRadius(18f); backgroundColor(Color.WHITE)
            }
            systemText(request.title, 18f, Design.parentInk, true)
            View { attr { marginTop(6f); marginBottom(12f) }; systemText(rule, 13f, Design.parentSoft) }
            Input {
                attr {
                    height(48f); borderRadius(10f); backgroundColor(Design.parentPaper)
                    textAlignCenter(); placeholder("当前为 ${request.selected}")
                    placeholderColor(Design.parentSoft); fontSize(17f); color(Design.parentInk)
                    keyboardTypeNumber(); returnKeyTypeDone(); autofocus(true)
                    // 金额输入框承载输入语义；当前数额由占位文字提示，屏幕阅读器可读出。
                    accessibility(request.title)
                }
                event {
                    textDidChange {
                        value = it.text
                        // Confirm is shown at full opacity only when pickerAmount can turn the
                        // current text into an amount for this field.
                        updateConfirmState?.invoke(rewards.pickerAmount(request.field, value) != null)
                    }
                    // Return applies the typed value the same way the confirm button does.
                    inputReturn { rewards.applyPickerAmount(request, value) }
                }
            }
            View {
                attr { flexDirectionRow(); marginTop(14f) }
                View { attr { flex(1f); marginRight(8f) }; parentAction("取消") { cancelByGesture() } }
                View {
                    updateConfirmState = { ready -> attr { opacity(if (ready) 1f else 0.4f) } }
                    // Starts dimmed because the input starts empty.
                    attr { flex(1f); opacity(0.4f) }
                    parentAction("确定", false, true) { rewards.applyPickerAmount(request, value) }
                }
            }
        }
    }
}
