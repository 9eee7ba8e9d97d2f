/*
 * Renders a modal sheet for choosing one value of a notebook filter. A full-page dim layer
 * swallows taps, and a rounded panel holds a drag handle, a title row with a close button, and a
 * scrolling list of the picker's options. Only the panel's top edge moves. The local `expanded`
 * flag and `observedHeight` feed panelTop(), which is re-applied after handle taps, vertical
 * swipes and page-height changes. Every action first checks current(), so a sheet that is no
 * longer current ignores input. Choices go to pickNotebookFilter and dismissal goes to
 * closeNotebookFilter, both keyed by picker.identity.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View

/**
 * current is called when each event fires, not when the sheet is built, so it must report whether
 * this sheet is still the live one at that moment.
 */
internal fun ViewContainer<*, *>.renderNotebookFilterSheet(
    m: LearningController,
    picker: NotebookFilterPicker,
    current: () -> Boolean,
) {
    // Both page sizes are read once here. Width-derived values stay fixed for the sheet's life,
    // while the height is re-read later in the panel's layout handler.
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // 宽屏时面板居中、限制宽度，并与底部保持间距。
    val wide = pageWidth >= 768f
    // Example: a page 1024 wide gives maxWidth 600 and a 212 margin on each side. A page 390 wide
    // gives maxWidth 390 and no margin.
    val maxWidth = pageWidth.coerceAtMost(600f)
    val horizontalMargin = (pageWidth - maxWidth) / 2f
    // expanded and observedHeight are plain captured variables, so changing them redraws nothing.
    // Each change must be followed by an explicit panel.attr { top(panelTop()) }.
    var expanded = false
    var observedHeight = pageHeight
    val minTop = if (wide) 32f else 24f
    // 展开时贴近顶部，否则至少停在半屏处。
    fun panelTop(): Float = if (expanded) minTop else maxOf(minTop, observedHeight / 2f)
    // This container spans the whole page, so the dim layer and the panel stack above the content
    // beneath.
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            event {
                // 拦截遮罩上的点击，不向下层传递。
                click { }
            }
        }
        View {
            // The panel is captured here so that handlers on nested views (the handle and the pan)
            // move this view's top, not their own.
            val panel = this
            attr {
                positionAbsolute()
                left(horizontalMargin)
                right(horizontalMargin)
                top(panelTop())
                // Wide screens lift the panel 32 off the bottom edge. Otherwise it sits flush, and
                // its height is whatever lies between top and bottom.
                bottom(if (wide) 32f else 0f)
                borderRadius(32f)
                backgroundColor(Design.paper)
                overflow(true)
            }
            event {
                // This handler reads the page height, not the panel frame. It rewrites top only
                // when that height differs from the last one seen, so repeated layout passes cause
                // no extra updates.
                layoutFrameDidChange {
                    val nextHeight = pager.pageData.pageViewHeight
                    if (nextHeight != observedHeight) {
                        observedHeight = nextHeight
                        attr {
                            top(panelTop())
                        }
                    }
                }
            }
            View {
                // Start coordinates for the pan handler attached to this header block, so swipes
                // count only on the handle and title area.
                var startX = 0f
                var startY = 0f
                attr {
                    paddingLeft(20f)
                    paddingRight(20f)
                    paddingTop(8f)
                    paddingBottom(12f)
                }
                View {
                    attr {
                        height(20f)
                        alignItemsCenter()
                        justifyContentFlexStart()
                        accessibilityRole(AccessibilityRole.BUTTON)
                        accessibility(
                            if (expanded) "收起筛选面板" else "展开筛选面板"
                        )
                    }
                    View {
                        attr {
                            size(36f, 5f)
                            borderRadius(3f)
                            backgroundColor(Design.faint)
                        }
                    }
                    event {
                        click {
                            // Toggles between the near-top position (minTop) and the half-height
                            // position. A stale sheet ignores the tap.
                            if (current()) {
                                expanded = !expanded
                                panel.attr {
                                    top(panelTop())
                                }
                            }
                        }
                    }
                }
                View {
                    attr {
                        minHeight(44f)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    View {
                        attr {
                            flex(1f)
                            marginRight(12f)
                        }
                        systemText(
                            picker.title,
                            fontSize = 20f,
                            weight = 800
                        )
                    }
                    View {
                        // Ensures accessibility focus is requested at most once per sheet.
                        var focused = false
                        attr {
                            size(44f, 44f)
                            allCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("关闭筛选")
                        }
                        View {
                            attr {
                                size(32f, 32f)
                                borderRadius(16f)
                                backgroundColor(Design.mintSoft)
                                allCenter()
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                                16f,
                                Design.forest
                            )
                        }
                        event {
                            layoutFrameDidChange {
                                // 首次完成布局后，延迟把无障碍焦点移到关闭按钮。
                                if (!focused && it.height > 0f && current()) {
                                    focused = true
                                    setTimeout(pagerId, 120) {
                                        // Checked again after the delay, since the sheet may have
                                        // been closed or its view released in the meantime.
                                        if (current() && renderView != null) {
                                            accessibilityFocus()
                                        }
                                    }
                                }
                            }
                            // Same guarded close as a downward swipe on a collapsed sheet.
                            click { close(current, m, picker) }
                        }
                    }
                }
                event {
                    // dx and dy are computed on every pan event but acted on only at "end",
                    // measured from the point stored at "start".
                    pan {
                        if (it.state == "start") {
                            startX = it.pageX
                            startY = it.pageY
                        }
                        val dx = it.pageX - startX
                        val dy = it.pageY - startY
                        // The drag must travel over 72 vertically and be at least 1.5 times as
                        // vertical as horizontal. Example: dy = -100 with dx = 50 passes (100 >
                        // 75) and expands the sheet. With dx = 80 it fails (100 < 120) and is
                        // ignored.
                        if (it.state == "end" && current() &&
                            kotlin.math.abs(dy) > 72f &&
                            kotlin.math.abs(dy) > kotlin.math.abs(dx) * 1.5f
                        ) {
                            // Dismissal takes two steps: a downward swipe on an expanded sheet
                            // first collapses it, and only a second downward swipe closes it.
                            if (dy < 0f) {
                                expanded = true
                                panel.attr {
                                    top(panelTop())
                                }
                            } else if (expanded) {
                                expanded = false
                                panel.attr {
                                    top(panelTop())
                                }
                            } else {
                                close(current, m, picker)
                            }
                        }
                    }
                }
            }
            // flex(1f) lets the list take the space below the header, so the options scroll inside
            // the panel.
            List {
                attr { flex(1f) }
                View {
                    attr { width(maxWidth) }
                    View {
                        attr {
                            // The 40 taken off the width leaves 20 on each side, matching the
                            // header's horizontal padding.
                            width(maxWidth - 40f)
                            alignSelfCenter()
                            borderRadius(22f)
                            backgroundColor(Color.WHITE)
                            overflow(true)
                            marginBottom(20f)
                        }
                        // Rows come from destructured option pairs. A row is active when its value
                        // equals picker.selected, so duplicate values would mark several rows.
                        picker.options.forEachIndexed { oi, (value, label) ->
                            val active = value == picker.selected
                            View {
                                attr {
                                    minHeight(56f)
                                    padding(16f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    accessibilityRole(
                                        AccessibilityRole.BUTTON
                                    )
                                    // Screen readers hear the label plus a selected suffix on the
                                    // active row.
                                    accessibility(
                                        "$label${if (active) "，已选择" else ""}"
                                    )
                                }
                                View {
                                    attr {
                                        flex(1f)
                                        marginRight(12f)
                                    }
                                    courseText(
                                        label,
                                        fontSize = 16f,
                                        color = if (active) Design.forest else Design.ink,
                                        weight = "SemiBold"
                                    )
                                }
                                View {
                                    attr {
                                        size(24f, 24f)
                                        borderRadius(12f)
                                        allCenter()
                                        // The active row shows a filled circle with a check mark,
                                        // and every other row shows an outlined ring.
                                        if (active) {
                                            backgroundColor(Design.forest)
                                        } else {
                                            border(
                                                Border(2f, BorderStyle.SOLID, Design.line)
                                            )
                                        }
                                    }
                                    if (active) {
                                        symbol(
                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                            14f,
                                            Color.WHITE
                                        )
                                    }
                                }
                                event {
                                    click {
                                        // The tap only reports identity and value to the
                                        // controller. Nothing here changes which row is active or
                                        // closes the sheet.
                                        if (current()) {
                                            m.pickNotebookFilter(
                                                picker.identity,
                                                value
                                            )
                                        }
                                    }
                                }
                            }
                            // Separators go only between rows. One option gets none, and an empty
                            // option list leaves an empty white card.
                            if (oi < picker.options.lastIndex) {
                                View {
                                    attr {
                                        height(1f)
                                        backgroundColor(Design.line)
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

/**
 * Shared by the close button and the downward swipe. The current() guard stops a stale sheet from
 * closing the controller's filter.
 */
private fun close(
    current: () -> Boolean,
    m: LearningController,
    picker: NotebookFilterPicker,
) {
    if (current()) m.closeNotebookFilter(picker.identity)
}
