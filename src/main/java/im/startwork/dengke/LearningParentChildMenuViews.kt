/*
 * Builds a popover that lists a learner's children, either for a student or for a parent, and lets
 * the user pick one, dismiss it, or start a trial. An initial size and position come from
 * `learningMenuPlacement`, using an estimated body height and the widest allowed width. Once the
 * rows are built, their text is measured to narrow the menu and place it again. Each later layout
 * pass feeds the real rendered height back into the same placement call. That pass moves the
 * panel, the list and the arrow canvas, and moves focus to the selected row once.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.CanvasView
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Focus identifier strings; only the selected-row identifier is attached in this function, to the
 * highlighted child row.
 */
const val studentChildMenuTriggerFocusID = "child-menu-student"
const val parentChildMenuTriggerFocusID = "child-menu-parent"
const val selectedChildMenuRowFocusID = "child-menu-selected"

/**
 * Renders the menu into this container, which must live on a `LearningPage` because the pager is
 * cast to it. All clicks are routed back to `m.parent.childMenu` along with the same `request`.
 */
internal fun ViewContainer<*, *>.renderParentChildMenu(
    m: LearningController,
    request: LearningParentChildMenu.Request
) {
    val childMenu = m.parent.childMenu
    val page = pager as LearningPage
    val viewWidth = pager.pageData.pageViewWidth
    val viewHeight = pager.pageData.pageViewHeight
    // Minimum width is 176 for a student and 256 for a parent. It wins over measured text, but it
    // gives way to `availableWidth` if the page is narrower.
    val minWidth = if (request.student) 176f else 256f
    // Keeps 16 on each side of the page and never drops below 1. For example, a 375-wide page
    // gives 343, so `maxWidth` is 343; an 800-wide page gives `maxWidth` 360.
    val availableWidth = (viewWidth - 32f).coerceAtLeast(1f)
    val maxWidth = minOf(360f, availableWidth)
    // Estimated height: a 28 header only for parents, 8 of top and bottom padding, 44 per child
    // row, and 53 for the divider plus trial row. For example, a parent with 3 children and a
    // trial gives 28+8+132+53 = 221; a student with 2 children and no trial gives 96.
    val bodyHeight =
        (if (request.student) 0f else 28f) + 8f + request.children.size * 44f +
            if (request.trial) 53f else 0f
    val textColor = if (request.student) Design.ink else Design.parentInk
    val borderColor = if (request.student) Design.forest else Design.parent
    // The checkmark on the selected row uses the border color, so students see the forest tone and
    // parents see the parent tone.
    val trialColor = borderColor
    // First placement uses `maxWidth` and the estimated height. The result is reassigned after
    // measuring and again on every layout change, and the closures below read the latest value.
    var placement =
        learningMenuPlacement(
            viewWidth,
            viewHeight,
            maxWidth,
            bodyHeight,
            request.anchor
        )
    // Starts as the estimate and is replaced by the list content's real height once it lays out
    // with a positive height.
    var renderedHeight = bodyHeight
    // Assigned only after the panel subtree is built (see the end of this function). Until then
    // the layout callback's `?.` calls on it do nothing.
    var arrowCanvas: CanvasView? = null

    View {
        attr { absolutePositionAllZero() }
        // Full-screen backdrop, declared before the panel so the panel sits above it. Tapping
        // outside the panel dismisses the menu. The custom prop keeps this backdrop out of the
        // accessibility tree.
        View {
            attr {
                absolutePositionAllZero()
                setProp("dengkeAccessibilityHidden", true)
            }
            event {
                click { childMenu.dismiss(request) }
            }
        }
        // The panel is kept as `panelView` so the measuring code and the layout callback can
        // resize and move it after creation.
        View {
            val panelView = this
            attr {
                positionAbsolute()
                left(placement.left)
                top(placement.top)
                width(placement.width)
                borderRadius(28f)
                backgroundColor(Color.WHITE)
                border(
                    Border(
                        1f / pager.pageData.density,
                        BorderStyle.SOLID,
                        Color(0xFFD5D5D9)
                    )
                )
                boxShadow(BoxShadow(0f, 10f, 28f, Color(0x26000000)))
            }
            // Handles filled while the children are built, so later code can resize the list and
            // focus the selected row. `didFocusSelection` makes the focus move happen at most
            // once.
            var listRef: ListView<*, *>? = null
            var selectedRowRef: DivView? = null
            var didFocusSelection = false
            List {
                listRef = this
                attr {
                    width(maxWidth)
                    height(placement.height)
                    borderRadius(28f)
                    overflow(true)
                    bouncesEnable(false)
                }
                // Each entry holds a label view, the fixed horizontal space around it in its row,
                // and an optional trailing suffix label to add to the width.
                val labelColumns = mutableListOf<Triple<TextView, Float, TextView?>>()
                View {
                    attr {
                        width(maxWidth)
                        paddingTop(4f)
                        paddingBottom(4f)
                    }
                    if (!request.student) {
                        Text {
                            attr {
                                text("正在管理")
                                fontSize(12f)
                                color(Design.parentSoft)
                                marginLeft(16f)
                                marginRight(16f)
                                marginTop(8f)
                                marginBottom(4f)
                            }
                        }
                    }
                    // One 44-minimum-height button per child. Row order follows
                    // `request.children`, and a row counts as selected when its id equals
                    // `request.selected`.
                    request.children.forEach { child ->
                        val selected = child.id == request.selected
                        View {
                            // Keeps the row, not the text, as the focus target. If several
                            // children share the selected id, the last one wins.
                            if (selected) {
                                selectedRowRef = this
                            }
                            attr {
                                minHeight(44f)
                                paddingLeft(16f)
                                paddingRight(16f)
                                paddingTop(8f)
                                paddingBottom(8f)
                                flexDirectionRow()
                                alignItemsCenter()
                                accessibility(child.name)
                                accessibilityRole(AccessibilityRole.BUTTON)
                                setProp("dengkeAccessibilitySelected", selected)
                                // Only the selected row gets the focus identifier, so focus
                                // lookups by that ID find this row.
                                if (selected) {
                                    setProp(
                                        "dengkeAccessibilityFocusID",
                                        selectedChildMenuRowFocusID
                                    )
                                }
                            }
                            Text {
                                // Extra width is 32 of row padding, plus 24 on the selected row
                                // for the 10 margin and 14 checkmark. So a selected row adds 56.
                                labelColumns += Triple(
                                    this,
                                    if (selected) 56f else 32f,
                                    null
                                )
                                attr {
                                    text(child.name)
                                    fontSize(15f)
                                    fontWeight600()
                                    color(textColor)
                                    flex(1f)
                                    lines(1)
                                }
                            }
                            if (selected) {
                                View {
                                    attr { marginLeft(10f) }
                                    symbol(
                                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                        14f,
                                        trialColor
                                    )
                                }
                            }
                            event {
                                click { childMenu.select(request, child.id) }
                            }
                        }
                    }
                    // Trial section: a hairline divider and a row whose title names the currently
                    // selected child.
                    if (request.trial) {
                        View {
                            attr {
                                height(0.5f)
                                backgroundColor(Design.parentLine)
                                marginTop(4f)
                                marginBottom(4f)
                            }
                        }
                        View {
                            var titleRef: TextView? = null
                            var suffixRef: TextView? = null
                            // If no child matches the selected id, the name falls back to empty
                            // and the title is still shown.
                            val selectedName =
                                request.children.firstOrNull { it.id == request.selected }?.name
                            val trialName = "以「${selectedName ?: ""}」的身份试练"
                            attr {
                                minHeight(44f)
                                paddingLeft(16f)
                                paddingRight(16f)
                                paddingTop(8f)
                                paddingBottom(8f)
                                flexDirectionRow()
                                alignItemsCenter()
                                accessibility("${trialName}，不计分")
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            View {
                                attr {
                                    width(16f)
                                    marginRight(10f)
                                }
                                symbol(
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFCAp0PV6fWL+YCUTLyLSqOrAboLUQC3zC28ZsFbVM1s8qYH+Mk/4GWestfBrSg10Ze5hcRyRTmyRzB3I08l0Tb0UxlKBDLumlkgNWwyK0dDnO4E8F6xV1TZ71gjkcSJyItTAZsuagYxepmvqJFPWDuRpsdEMrymXQIbFqTWzB2ZOgTwWqNZMrinHQIbFyeKBmWsgTyfTNfWyErkHMuyaVntgKkZDnyUCeS5Y68IPzJICeZws+MAsMZDRy3RNncxMqYE8LTY64zWVHsiwOLXO9MDcQiCPBar1wde0pUCGxXnoA3NrgTydTNfUSyJbDWTYNSU/MBWjoU/OgTwXrDXygbmHQB4nEQ/MPQUyepmuqZMvsrdAHvtt+s0G2Wsgo1FVJwH2HGgg0E/2LnsONBLoib3LngM1enzF/suJOM9skL0F+sCKOJ18EcVo6FNSoAZb4gzsl1GMhj4lBHpHu5oL+222HGhEuxgnCWw10Bva1fSSiGI09MktkF2NI0zLPoQtBXrFijgD+zC2EGhEC3NmH07pgU7oiDOws1BqoA+sCNPJzChGQ581AjVof9+zXc0titHQZ8lA72hXc2EXo4RAI9rFOFmB3AO9oV1NLyuhGA195gpkV+MI07KrkmOgV6yIM7Crk1OgES3Mmc2GXAKd0BFnYLNi7UAfWBGmk0xRjIY+KYEatL/v7K7mFsVo6BMT6B3tai5s9iwZaES7GCcFsVSgN7Sr6aUwFKOhTyiQXY0jTMsWSWqggfmBn/GKFXHsM8WSGqhlfuEtI1qYM1s8SYEMIjkReUbjRaav1MBuguRAW+cIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII=",
                                    13f,
                                    Design.parent
                                )
                            }
                            Text {
                                titleRef = this
                                attr {
                                    text(trialName)
                                    fontSize(15f)
                                    fontWeight600()
                                    color(Design.parent)
                                    flex(1f)
                                    lines(1)
                                }
                            }
                            Text {
                                suffixRef = this
                                attr {
                                    text("不计分")
                                    fontSize(12f)
                                    color(Design.parentSoft)
                                    marginLeft(10f)
                                }
                            }
                            // Extra width for the trial row is 32 padding + 16 icon + 10 icon
                            // margin + 10 suffix margin = 68. The suffix text's measured width is
                            // then added to that.
                            titleRef?.let { labelColumns += Triple(it, 68f, suffixRef) }
                            event {
                                click { childMenu.askTrial(request) }
                            }
                        }
                    }
                    // Widen the menu to fit the widest measured row, within the page bounds.
                    val labelsWidth =
                        labelColumns.maxOfOrNull { label ->
                            val labelWidth =
                                (
                                    label.first.shadow?.calculateRenderViewSize(
                                        100000f,
                                        100000f
                                    )?.width ?: 180f
                                ) +
                                    label.second
                            // A missing suffix adds nothing. A label whose shadow cannot be
                            // measured counts as 180 wide before its extra width is added.
                            val suffixWidth =
                                label.third?.shadow?.calculateRenderViewSize(
                                    100000f,
                                    100000f
                                )?.width ?: 0f
                            // Adds 2 of slack. For example, a selected label measuring 120 gives
                            // 120+56+2 = 178.
                            labelWidth + suffixWidth + 2f
                        }
                    // That 178 stays 178 for a student but becomes 256 for a parent. With no
                    // labels at all, `minWidth` is used. The result is then capped at
                    // `availableWidth`.
                    val menuWidth =
                        (labelsWidth ?: minWidth)
                            .coerceAtLeast(minWidth)
                            .coerceAtMost(availableWidth)
                    // Placement is recomputed with the measured width but still the estimated
                    // height, because the real height is not known until layout.
                    placement =
                        learningMenuPlacement(
                            viewWidth,
                            viewHeight,
                            menuWidth,
                            renderedHeight,
                            request.anchor
                        )
                    // The content view, the list and the panel must all get the same width, or the
                    // rows would be cut off or misaligned inside the rounded panel.
                    attr { width(menuWidth) }
                    listRef?.attr {
                        width(menuWidth)
                        height(placement.height)
                    }
                    panelView.attr {
                        width(menuWidth)
                        left(placement.left)
                        top(placement.top)
                    }
                    // Fires when the list content's frame changes. Zero-height frames are ignored
                    // so an unlaid-out pass cannot collapse the menu.
                    event {
                        layoutFrameDidChange {
                            if (it.height > 0f) {
                                renderedHeight = it.height
                                // Moves the panel and resizes the list to the placement for the
                                // real height. The width and left edge stay as set after
                                // measuring.
                                placement =
                                    learningMenuPlacement(
                                        viewWidth,
                                        viewHeight,
                                        menuWidth,
                                        renderedHeight,
                                        request.anchor
                                    )
                                panelView.attr { top(placement.top) }
                                listRef?.attr { height(placement.height) }
                                // The draw callback is replaced so the arrow is drawn with the
                                // current `pointsUp` direction.
                                arrowCanvas?.setDrawCallback { canvas, _, _ ->
                                    drawParentPopoverArrow(
                                        canvas,
                                        placement.pointsUp,
                                        this@event.pager.pageData.density
                                    )
                                }
                                // The arrow is shown only when the placement supplies a horizontal
                                // position for it.
                                arrowCanvas?.attr {
                                    placement.arrowLeft?.let { left(it) }
                                    top(placement.arrowTop)
                                    visibility(placement.arrowLeft != null)
                                }
                                // Focus moves only while this request is still the current menu.
                                // The flag is set before the selected-row check, so a menu without
                                // a selected row does not try again on later layouts.
                                if (
                                    !didFocusSelection && childMenu.currentMenu(request)
                                ) {
                                    didFocusSelection = true
                                    page.focusChildMenuSelection(
                                        request,
                                        selectedRowRef ?: return@layoutFrameDidChange
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Built after the panel so it stacks above it. It is positioned from the first placement;
        // the layout callback moves it later.
        arrowCanvas = parentPopoverArrow(placement)
    }
}
