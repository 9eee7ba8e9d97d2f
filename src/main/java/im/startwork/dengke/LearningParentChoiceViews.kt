/*
 * Builds the parent library's choice menu as an overlay: a full-page backdrop that dismisses on
 * tap, plus a rounded panel holding a scrollable list of options. Two presentations share one code
 * path. The compact popover is used for duration, configuration and assignment kinds; every other
 * kind gets a wider card with a pointing arrow. The panel is first placed using an estimated
 * height. For the wide card, its width is then grown to fit the measured option text. Finally, the
 * content view's layout callback re-places the panel with the real height, moves the arrow, and
 * scrolls to and focuses the selected row once.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.views.CanvasView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Prefixes the kind with a fixed string, so kind "grade" yields
 * "parent-course-configuration-grade"; equal kinds always give equal IDs.
 */
internal fun configurationChoiceTriggerFocusID(kind: String): String = "parent-course-configuration-$kind"

internal fun ViewContainer<*, *>.renderParentLibraryChoiceMenu(
    m: LearningController,
    request: LearningParentLibrary.ChoiceMenu,
) {
    val library = m.parentLibrary
    // Picks the compact style for kind "duration" or any kind prefixed "configuration:" or
    // "assignment:"; every other kind gets the wide card with an arrow.
    val iosPopover = request.kind == "duration" ||
        request.kind.startsWith("configuration:") || request.kind.startsWith("assignment:")
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // Keeps a 16-point margin on each side, e.g. the wide style on a 375-point page gives min(480,
    // 343) = 343; never below 1 so tiny pages still get a positive size.
    val width = minOf(if (iosPopover) 250f else 480f, (pageWidth - 32f).coerceAtLeast(1f))
    val maxHeight = (pageHeight - 32f).coerceAtLeast(1f)
    // Estimated height from fixed row heights, e.g. five wide-style options give 5 * 64 + 16 =
    // 336, capped at the page height minus margins.
    val height = minOf(
        request.options.size * (if (iosPopover) 44f else 64f) + 16f,
        maxHeight,
    )
    var effectiveWidth = width
    // First placement uses the estimate; the width pass and the layout callback below both
    // overwrite this var, and the arrow reads whichever value is current.
    var placement = placeMenu(iosPopover, pageWidth, pageHeight, request.anchor, maxHeight, effectiveWidth, height)
    var arrow: CanvasView? = null

    View {
        attr {
            absolutePositionAllZero()
        }
        // Full-page backdrop under the panel; tapping anywhere outside the panel dismisses this
        // request.
        View {
            attr {
                absolutePositionAllZero()
                accessibility("关闭${request.title}菜单")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            event {
                click {
                    library.dismissChoiceMenu(request)
                }
            }
        }

        // Filled in while the tree is built so the width pass and the layout callback can reach
        // the list, the measured rows and the row to scroll to.
        var listView: ListView<*, *>? = null
        val optionViews = mutableListOf<Triple<LearningParentLibrary.MenuOption, TextView, TextView?>>()
        var selectedView: DeclarativeBaseView<*, *>? = null
        var focusedInitialOption = false

        View {
            val menuView = this
            attr {
                positionAbsolute()
                left(placement.left)
                top(placement.top)
                width(placement.width)
                borderRadius(28f)
                backgroundColor(if (iosPopover) Color(0xFFFAFAFD) else Color.WHITE)
                // Dividing by density gives a one-physical-pixel hairline on any screen.
                border(Border(1f / pager.pageData.density, BorderStyle.SOLID, Color(0xFFD5D5D9)))
                boxShadow(
                    BoxShadow(
                        0f,
                        10f,
                        28f,
                        Color(0x26000000),
                    ),
                )
            }
            List {
                listView = this
                attr {
                    width(width)
                    height(placement.height)
                    borderRadius(28f)
                    overflow(true)
                    // Bounce is kept only for the compact style.
                    if (!iosPopover) bouncesEnable(false)
                }
                View {
                    attr {
                        width(width)
                        paddingTop(if (iosPopover) 8f else 4f)
                        paddingBottom(if (iosPopover) 8f else 4f)
                    }
                    request.options.forEach { option ->
                        var titleView: TextView? = null
                        var subtitleView: TextView? = null
                        View {
                            // The first row is the fallback; any later selected row replaces it,
                            // so with several selected rows the last one wins.
                            if (option.selected || selectedView == null) selectedView = this
                            attr {
                                minHeight(44f)
                                paddingLeft(16f)
                                paddingRight(16f)
                                paddingTop(8f)
                                paddingBottom(8f)
                                // Disabled rows are dimmed but still shown and announced, with an
                                // extra unavailable suffix in their label.
                                opacity(if (option.enabled) 1f else 0.45f)
                                flexDirectionRow()
                                alignItemsCenter()
                                accessibility(
                                    "${option.title}${if (option.subtitle.isNotEmpty()) "，${option.subtitle}" else ""}"
                                        + (if (option.selected) "，已选择" else "")
                                        + (if (option.enabled) "" else "，不可用"),
                                )
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            // The compact style reserves a fixed 22-point leading column for every
                            // row so titles line up, drawing the check symbol only in the selected
                            // one.
                            if (iosPopover) {
                                View {
                                    attr {
                                        width(22f)
                                        marginRight(8f)
                                    }
                                    if (option.selected) {
                                        symbol(
                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                            20f,
                                            Color.BLACK,
                                        )
                                    }
                                }
                            }
                            option.icon?.let { icon ->
                                View {
                                    attr {
                                        width(16f)
                                        marginRight(10f)
                                    }
                                    symbol(
                                        icon,
                                        16f,
                                        if (option.prominent) Design.parent else Design.parentInk,
                                    )
                                }
                            }
                            // The title takes the remaining row width via flex; only the wide
                            // style limits it to one line.
                            Text {
                                titleView = this
                                attr {
                                    text(option.title)
                                    fontSize(if (iosPopover) 17f else 15f)
                                    if (!iosPopover) {
                                        fontWeight600()
                                        lines(1)
                                    }
                                    color(
                                        when {
                                            iosPopover -> Color(0xFF111116)
                                            option.prominent -> Design.parent
                                            else -> Design.parentInk
                                        },
                                    )
                                    flex(1f)
                                }
                            }
                            // The subtitle view exists only for non-empty subtitles, so its slot
                            // in optionViews may be null.
                            if (option.subtitle.isNotEmpty()) {
                                Text {
                                    subtitleView = this
                                    attr {
                                        text(option.subtitle)
                                        fontSize(12f)
                                        color(Design.parentSoft)
                                        marginLeft(10f)
                                    }
                                }
                            }
                            // The wide style marks selection with a trailing symbol instead of the
                            // leading column.
                            if (!iosPopover && option.selected) {
                                View {
                                    attr {
                                        marginLeft(10f)
                                    }
                                    symbol(
                                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                        14f,
                                        Design.parent,
                                    )
                                }
                            }
                            // Records each row's text views so their natural widths can be
                            // measured after all rows exist.
                            titleView?.let { optionViews += Triple(option, it, subtitleView) }
                            event {
                                click {
                                    // Taps on disabled rows are ignored rather than blocked at the
                                    // view level.
                                    if (option.enabled) library.selectChoiceMenu(request, option.id)
                                }
                            }
                        }
                    }

                    // Widen the popover to fit the widest measured option.
                    if (!iosPopover) {
                        // Measuring against 100000 by 100000 bounds gives each text's unwrapped
                        // width; a title with no shadow node falls back to 90 and a missing
                        // subtitle counts as 0.
                        val optionPresentation = optionViews.map { (option, titleView, subtitleView) ->
                            val titleWidth = titleView.shadow
                                ?.calculateRenderViewSize(100_000f, 100_000f)
                                ?.width ?: 90f
                            val subtitleWidth = subtitleView?.shadow
                                ?.calculateRenderViewSize(100_000f, 100_000f)
                                ?.width ?: 0f
                            Triple(option, titleWidth, subtitleWidth)
                        }
                        // Row width is title + subtitle + fixed chrome, e.g. 120 + 60 + 92 = 272;
                        // with no options it falls back to 256.
                        val measuredWidth = optionPresentation.maxOfOrNull { (option, titleWidth, subtitleWidth) ->
                            titleWidth + subtitleWidth + optionExtraWidth(option)
                        } ?: 256f
                        // Clamped between 256 and the page width minus margins, so 272 stays 272
                        // on a 375-point page and 400 becomes 343.
                        effectiveWidth = measuredWidth
                            .coerceAtLeast(256f)
                            .coerceAtMost((pageWidth - 32f).coerceAtLeast(1f))
                        // This targets the padded content view; the list and the panel are widened
                        // separately right after.
                        attr {
                            width(effectiveWidth)
                        }
                        listView?.attr {
                            width(effectiveWidth)
                        }
                        // Re-placing with the new width but still the estimated height; the real
                        // height arrives in the layout callback.
                        placement = placeMenu(iosPopover, pageWidth, pageHeight, request.anchor, maxHeight, effectiveWidth, height)
                        menuView.attr {
                            width(effectiveWidth)
                            left(placement.left)
                            top(placement.top)
                        }
                        // Caps each subtitle at the width left after its title and chrome, e.g.
                        // 272 - 120 - 92 = 60, but never below 1.
                        optionViews.zip(optionPresentation).forEach { (views, presentation) ->
                            val (option, titleWidth, _) = presentation
                            views.third?.attr {
                                maxWidth(
                                    (effectiveWidth - titleWidth - optionExtraWidth(option))
                                        .coerceAtLeast(1f),
                                )
                            }
                        }
                    }

                    event {
                        layoutFrameDidChange {
                            // This is the laid-out height of the whole padded content, which can
                            // exceed the visible list height once capped; zero heights are
                            // skipped.
                            val actualHeight = it.height
                            if (actualHeight > 0f) {
                                placement = placeMenu(
                                    iosPopover,
                                    pageWidth,
                                    pageHeight,
                                    request.anchor,
                                    maxHeight,
                                    effectiveWidth,
                                    actualHeight,
                                )
                                menuView.attr {
                                    left(placement.left)
                                    top(placement.top)
                                }
                                // The list shrinks to the placed height, and the overflowing
                                // content scrolls inside it.
                                listView?.attr { height(placement.height) }
                                // The draw callback is replaced so the arrow flips direction to
                                // match the latest placement; it is hidden whenever the placement
                                // has no arrow position.
                                arrow?.let { popoverArrow ->
                                    popoverArrow.setDrawCallback { svgCanvas, _, _ ->
                                        svgCanvas.drawParentPopoverArrow(placement.pointsUp, pager.pageData.density)
                                    }
                                    popoverArrow.attr {
                                        placement.arrowLeft?.let { left(it) }
                                        top(placement.arrowTop)
                                        visibility(placement.arrowLeft != null)
                                    }
                                }
                                // Runs once, and only while the library still reports this request
                                // as the current menu, so a stale menu never steals focus.
                                if (!focusedInitialOption && library.currentChoiceMenu(request)) {
                                    focusedInitialOption = true
                                    val selected = selectedView
                                    val list = listView
                                    if (selected != null && list != null && request.kind.startsWith("configuration:")) {
                                        // Centres the selected row in the list, e.g. row y 400,
                                        // row height 44, list height 300 gives 400 - 150 + 22 =
                                        // 272. It is clamped to the scrollable range 0 to content
                                        // height minus list height, and only configuration kinds
                                        // scroll.
                                        val targetY = selected.frame.y -
                                            placement.height / 2f + selected.frame.height / 2f
                                        list.setContentOffset(
                                            0f,
                                            targetY.coerceIn(0f, (actualHeight - placement.height).coerceAtLeast(0f)),
                                            false,
                                        )
                                    }
                                    // Accessibility focus moves to the selected row, or to the
                                    // first row, for every kind.
                                    selectedView?.accessibilityFocus()
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!iosPopover) {
            // Built from the placement known at this point; the layout callback above repositions
            // and redraws it through the captured var.
            arrow = parentPopoverArrow(placement)
        }
    }
}

/**
 * Returns the panel's frame; the compact style is computed here, while the wide style delegates to
 * learningMenuPlacement.
 */
private fun placeMenu(
    iosPopover: Boolean,
    pageWidth: Float,
    pageHeight: Float,
    anchor: Frame?,
    maxHeight: Float,
    width: Float,
    height: Float,
): LearningMenuPlacement {
    // The wide style's arrow fields come only from learningMenuPlacement; the compact result's
    // arrow fields are never read because no arrow is created for it.
    if (!iosPopover) return learningMenuPlacement(pageWidth, pageHeight, width, height, anchor)
    // Right-aligns the panel with the anchor's right edge, or with the page's right margin when
    // there is no anchor. For example, an anchor ending at 360 with width 250 gives 110, clamped
    // into 16 to 124 on a 390-point page. The upper bound never drops below 16, so an oversized
    // panel sits at 16.
    val left = ((anchor?.let { it.x + it.width } ?: (pageWidth - 16f)) - width)
        .coerceIn(16f, (pageWidth - width - 16f).coerceAtLeast(16f))
    val menuHeight = height.coerceAtMost(maxHeight)
    // Opens 8 points above the anchor's top, or vertically centred without an anchor, then clamped
    // to keep a 16-point margin from both page edges.
    val top = ((anchor?.y ?: (pageHeight - menuHeight) / 2f) - 8f)
        .coerceIn(16f, (pageHeight - menuHeight - 16f).coerceAtLeast(16f))
    return LearningMenuPlacement(left, top, width, menuHeight, null, 0f, true)
}

/**
 * Non-text width of a row: 26 for an icon (16 + 10 margin), 32 for the side padding, 24 for the
 * trailing check (14 + 10 margin) and 10 for the subtitle's left margin. For example, a selected
 * row with icon and subtitle gives 92.
 */
private fun optionExtraWidth(option: LearningParentLibrary.MenuOption): Float =
    (if (option.icon != null) 26f else 0f) +
        32f +
        (if (option.selected) 24f else 0f) +
        (if (option.subtitle.isNotEmpty()) 10f else 0f)
