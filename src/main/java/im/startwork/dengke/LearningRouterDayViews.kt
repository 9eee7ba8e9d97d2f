/*
 * Builds a full-screen sheet for editing one weekday's free-internet time windows. It has a scrim,
 * a header with cancel and confirm buttons, and a scrolling body. renderRouterDaySheet reads all
 * state from m.parentDevices and sends every tap to its methods, always passing the same editor so
 * each call applies to this edit. Only the parts wrapped in vbind on version are rebuilt when
 * version yields a new value; the title and cancel button are built once. routerDayButton and
 * routerDayTime are the shared button and time-chip pieces the sheet uses.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Set on the sheet title below, so screen-reader focus can be aimed at the heading by this ID.
 */
const val routerDayHeadingFocusID = "router-day-heading"
/**
 * Equals 0x38, the alpha byte of the wide-screen scrim colour used in the sheet.
 */
const val routerDayTabletScrimAlpha = 56

/**
 * Builds a per-day focus ID, for example day 2 gives "router-day-row-2".
 */
fun routerDayRowFocusID(day: Int): String = "router-day-row-$day"

// 编辑一天时段的确认层。
internal fun ViewContainer<*, *>.renderRouterDaySheet(
    m: LearningController, editor: LearningParentDevices.DayEditor, version: () -> Int,
) {
    val d = m.parentDevices
    // Page size sets the whole layout, which is computed once when the sheet is built and not
    // again.
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // Pages 768 wide or wider get a centred floating card; narrower pages get a bottom sheet that
    // spans the full width.
    val wide = pageWidth >= 768f
    // Worked sizes: a 1024-wide page gives sheetWidth 580, contentWidth 520 (540 capped),
    // sheetLeft 222; a 390-wide page gives 390, 350 and 0.
    val sheetWidth = pageWidth.coerceAtMost(if (wide) 580f else 600f)
    val contentWidth = (sheetWidth - 40f).coerceAtMost(520f)
    val sheetLeft = (pageWidth - sheetWidth) / 2f
    val minimumVertical = 12f
    val preferredHeight = 640f
    // On wide pages the card is centred vertically at its preferred height of 640 but keeps at
    // least 12 above and below, for example pageHeight 900 gives 130 and pageHeight 600 gives 12;
    // narrow pages use fixed insets instead.
    val verticalGap = if (wide) {
        ((pageHeight - preferredHeight) / 2f).coerceAtLeast(minimumVertical)
    } else 0f

    // The single close path, shared by the cancel button and the narrow-screen swipe; tapping the
    // scrim does not call it.
    fun dismiss() = d.cancelDay(editor)

    View {
        attr {
            positionAbsolute()
            left(0f); right(0f); top(0f); bottom(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(0f); right(0f); top(0f); bottom(0f)
                // Wide pages get a lighter scrim than narrow ones; the prop keeps the scrim out of
                // the accessibility tree.
                backgroundColor(if (wide) Color(0x38000000) else Color(0x66000000))
                setProp("dengkeAccessibilityHidden", true)
            }
            // An empty click handler swallows taps so they never reach the views underneath the
            // sheet.
            event { click { } }
        }
        View {
            attr {
                positionAbsolute()
                left(sheetLeft); right(sheetLeft)
                // Narrow sheets start 16 below the top and run to the bottom edge; wide ones use
                // the computed vertical gap on both sides.
                top(if (wide) verticalGap else 16f)
                bottom(if (wide) verticalGap else 0f)
                borderRadius(if (wide) 34f else 36f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            View {
                // 下滑起点，用于窄屏下拉关闭
                var start = 0f
                attr {
                    height(64f); flexDirectionRow(); alignItemsCenter()
                    paddingLeft(if (wide) 10f else 16f)
                    paddingRight(if (wide) 10f else 16f)
                }
                // Passing focusWhen moves screen-reader focus to Cancel once the editor is
                // current, per routerDayButton.
                routerDayButton("取消", "取消星期时段", true, 68f, focusWhen = { d.currentDayEditor(editor) }) { dismiss() }
                Text {
                    attr {
                        text("${routerDayNames[editor.day]}的时段")
                        fontSize(17f); fontWeightSemiBold()
                        textAlignCenter()
                        color(Design.parentInk); flex(1f)
                        setProp("dengkeAccessibilityFocusID", routerDayHeadingFocusID)
                    }
                }
                // Rebuilt on each version change so the enabled state follows the latest
                // dayProblem and timePicker; saving needs the editor to be current, no problem,
                // and no picker open.
                vbind((version)) {
                    routerDayButton(
                        "确定",
                        "确定星期时段",
                        d.currentDayEditor(editor) && d.dayProblem == null && d.timePicker == null,
                        68f,
                    ) { d.saveDay(editor) }
                }
                // Only the header row listens, and only on narrow screens: a drag that ends more
                // than 72 below where it started closes the sheet, for example start 100 and end
                // 180.
                if (!wide) event {
                    pan {
                        if (it.state == "start") start = it.pageY
                        if (it.state == "end" && it.pageY - start > 72f) dismiss()
                    }
                }
            }
            List {
                attr { flex(1f) }
                View {
                    attr {
                        width(sheetWidth)
                        padding(20f)
                        alignItemsCenter()
                    }
                    View {
                        attr { width(contentWidth) }
                        vbind((version)) {
                            // Only a picker flagged fallback takes over the body with an inline
                            // option list; any other open picker leaves the rules card shown with
                            // its time and add buttons disabled.
                            val picker = d.timePicker?.takeIf { it.fallback }
                            if (picker != null) {
                                parentHeading(picker.title, "选择时间")
                                picker.options.forEach { time ->
                                    parentAction(time) {
                                        d.selectTime(picker, time)
                                    }
                                }
                                // The inline list has no other exit, so this action is the only
                                // way back to the rules without choosing a time.
                                parentAction("取消选择时间") { d.dismissTime(picker) }
                            } else {
                                routerRulesCard {
                                    // The empty message is shown together with the add row, which
                                    // still appears below it.
                                    if (d.dayWindows.isEmpty()) {
                                        Text {
                                            attr {
                                                text("这一天没有免费上网时段。")
                                                fontSize(14.5f); color(Design.parentSoft); margin(16f)
                                            }
                                        }
                                    }
                                    d.dayWindows.forEachIndexed { i, w ->
                                        if (i > 0) routerRuleDivider()
                                        View {
                                            attr {
                                                minHeight(52f)
                                                paddingLeft(12f); paddingRight(8f)
                                                paddingTop(4f); paddingBottom(4f)
                                                flexDirectionRow(); alignItemsCenter()
                                            }
                                            val start = w.start
                                            // chooseTime gets false for a window's start and true
                                            // for its end; both chips are disabled while any
                                            // picker is open.
                                            routerDayTime(start, "第 ${i + 1} 段开始，$start", enabled = d.timePicker == null) { d.chooseTime(i, false, editor) }
                                            Text {
                                                attr { text("–"); fontSize(15f); color(Design.parentFaint); marginLeft(6f); marginRight(6f) }
                                            }
                                            val end = w.end
                                            routerDayTime(end, "第 ${i + 1} 段结束，$end", enabled = d.timePicker == null) { d.chooseTime(i, true, editor) }
                                            View { attr { flex(1f) } }
                                            View {
                                                attr {
                                                    minWidth(44f); minHeight(44f)
                                                    paddingLeft(6f); paddingRight(6f)
                                                    allCenter()
                                                    accessibility("移除第 ${i + 1} 段")
                                                    accessibilityRole(AccessibilityRole.BUTTON)
                                                }
                                                routerRuleText("移除", 14f, Design.coral, true)
                                                // Removal is by position, so i must still match the
                                                // window rendered in this row.
                                                event { click { d.removeWindow(i, editor) } }
                                            }
                                        }
                                    }
                                    routerRuleDivider()
                                    // Adding needs no open picker and a non-null slot from
                                    // routerNextWindow; otherwise the row is dimmed to 0.4 and
                                    // gets no click handler.
                                    val canAdd = d.timePicker == null &&
                                        routerNextWindow(d.dayWindows) != null
                                    View {
                                        attr {
                                            minHeight(48f); paddingLeft(16f); paddingRight(16f)
                                            flexDirectionRow(); alignItemsCenter()
                                            opacity(if (canAdd) 1f else 0.4f)
                                            accessibility("添加一段")
                                            accessibilityRole(AccessibilityRole.BUTTON)
                                            setProp("dengkeAccessibilityDisabled", !canAdd)
                                        }
                                        symbol(
                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxj2yD9NVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPr87+O+sDE4u7gAAAABJRU5ErkJggg==",
                                            16f,
                                            Design.parent,
                                        )
                                        Text {
                                            attr {
                                                text("添加一段")
                                                fontSize(15f); fontWeightSemiBold()
                                                color(Design.parent); marginLeft(8f)
                                            }
                                        }
                                        if (canAdd) event { click { d.addWindow(editor) } }
                                    }
                                }
                                // The note appears once four windows exist; the add row's state
                                // depends on routerNextWindow alone.
                                if (d.dayWindows.size >= 4) routerRuleNote("每天最多 4 段")
                                d.dayProblem?.let { routerRuleNote(it, Design.coral) }

                                routerSection("同时用于")
                                View {
                                    attr { flexDirectionRow(); flexWrapWrap() }
                                    // Indices 0 to 6 are weekdays named by routerDayNames; index 7
                                    // is the extra "every day" chip.
                                    repeat(8) { i ->
                                        val copyToday = i == d.day
                                        val selected = copyToday || i in d.copyDays
                                        val copyEveryDay = i == 7
                                        // Fits as many 58-wide cells plus 8 gaps as possible,
                                        // never fewer than one: contentWidth 350 gives 5 columns
                                        // of 63.6 (rows of 5 and 3); 520 gives 8 columns of 58 on
                                        // one row.
                                        val columns = ((contentWidth + 8f) / 66f).toInt().coerceAtLeast(1)
                                        View {
                                            attr {
                                                // Cell width plus gaps fills the row exactly:
                                                // columns times width plus (columns − 1) times 8
                                                // equals contentWidth.
                                                val computedWidth = (contentWidth - (columns - 1) * 8f) / columns
                                                width(computedWidth)
                                                minHeight(44f)
                                                marginBottom(8f)
                                                // The last cell in each row gets no right margin, so
                                                // the row does not overflow and wrap early.
                                                marginRight(if (i % columns == columns - 1) 0f else 8f)
                                                borderRadius(14f); allCenter()
                                                backgroundColor(
                                                    when {
                                                        // The every-day chip always stays transparent and
                                                        // outlined, whatever its selected value.
                                                        copyEveryDay -> Color.TRANSPARENT
                                                        selected -> Design.parent
                                                        else -> Color.WHITE
                                                    },
                                                )
                                                if (copyEveryDay) border(
                                                    Border(1.5f, BorderStyle.SOLID, Color(0x73494994)),
                                                )
                                                // The day being edited always counts as selected,
                                                // but it is dimmed, flagged disabled and has no
                                                // click handler.
                                                opacity(if (copyToday) 0.6f else 1f)
                                                accessibility(
                                                    if (copyEveryDay) "每天都用这些时段" else routerDayNames[i],
                                                )
                                                accessibilityRole(AccessibilityRole.BUTTON)
                                                setProp("dengkeAccessibilitySelected", selected)
                                                setProp("dengkeAccessibilityDisabled", copyToday)
                                            }
                                            routerRuleText(
                                                if (copyEveryDay) "每天" else routerDayNames[i],
                                                14f,
                                                when {
                                                    copyEveryDay -> Design.parent
                                                    selected -> Color.WHITE
                                                    else -> Design.parentInk
                                                },
                                                true,
                                            )
                                            if (!copyToday) event {
                                                click {
                                                    // Every day calls copyTo with true for each of
                                                    // indices 0 to 6; a weekday chip toggles its own
                                                    // membership by passing the opposite of its current
                                                    // selection.
                                                    if (copyEveryDay) repeat(7) { day -> d.copyTo(day, true, editor) }
                                                    else d.copyTo(i, !selected, editor)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// 圆角按钮；focusWhen 首次为真时把读屏焦点移到按钮上。
private fun ViewContainer<*, *>.routerDayButton(
    title: String, label: String, enabled: Boolean, buttonWidth: Float,
    focusWhen: (() -> Boolean)? = null, action: () -> Unit,
) {
    // focused lives in this builder scope, so focus is moved at most once for each built button; a
    // vbind rebuild creates a new one.
    View {
        var focused = false
        fun ensureFocus() {
            // Does nothing without focusWhen, and waits until it first returns true.
            if (focused || focusWhen == null || !focusWhen()) return
            focused = true
            accessibilityFocus()
        }
        attr {
            width(buttonWidth); minHeight(44f)
            borderRadius(22f)
            // The border is one physical pixel wide, for example 1/3 at density 3.
            border(Border(1f / pager.pageData.density, BorderStyle.SOLID, Design.parentInk.opacity(0.15f)))
            backgroundColor(Design.parentPaper)
            allCenter()
            opacity(if (enabled) 1f else 0.4f)
            accessibility(label)
            accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        routerRuleText(title, 16f, Design.parentInk, true)
        event {
            // Each layout pass re-checks focusWhen, so focus moves as soon as the condition first
            // holds after a layout change.
            layoutFrameDidChange { ensureFocus() }
            // Disabled buttons get no click handler at all, not just reduced opacity.
            if (enabled) click { action() }
        }
    }
}

private fun ViewContainer<*, *>.routerDayTime(
    value: String, label: String, enabled: Boolean, action: () -> Unit,
) {
    // The outer view keeps a touch target of at least 44 by 44 around the 36-high pill.
    View {
        attr {
            minWidth(44f); minHeight(44f)
            allCenter()
            accessibility(label); accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        View {
            attr { minHeight(36f); borderRadius(18f); paddingLeft(12f); paddingRight(12f); allCenter(); backgroundColor(Design.parentMintSoft) }
            routerRuleText(value, 15f, Design.parent, true)
        }
        // Clicks attach only when enabled, matching the disabled accessibility prop.
        if (enabled) event { click { action() } }
    }
}
