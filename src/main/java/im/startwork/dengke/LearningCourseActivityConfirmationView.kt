/*
 * Builds a confirmation dialog for a learning notice in one of two layouts. When the controller's
 * review confirmation is this notice, the card is anchored: it is placed absolutely next to an
 * anchor, with a separate pointer arrow. Otherwise the card sits near the top of the page with a
 * fixed downward arrow under it. A full-page backdrop declines the notice, and the single button
 * accepts it. Placement starts from a guessed height and is recomputed from the content's measured
 * frame, which restyles the dialog, list and arrow through references captured while building.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.CanvasView
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.View
import kotlin.math.min

internal fun ViewContainer<*, *>.renderCourseActivityConfirmation(
    m: LearningController,
    notice: LearningNotice,
) {
    val pageData = pager.pageData
    val compact = pageData.pageViewWidth < 768f
    val anchored = m.reviewConfirmation == notice
    // The card is 288 wide only in the unanchored layout on pages at least 768 wide, and 240
    // otherwise. It is never wider than the page minus 32, so a 250-wide page gives min(240, 218)
    // = 218. The floor of 1 keeps the width positive on tiny pages.
    val dialogWidth = min(if (!anchored && !compact) 288f else 240f, (pageData.pageViewWidth - 32f).coerceAtLeast(1f))
    val anchor = if (anchored) m.reviewConfirmationAnchor(notice) else null
    // Computes the anchored position for a given card height; anchor is null in the unanchored
    // layout.
    fun place(height: Float) = pageData.pageViewWidth.let { surface ->
        pageData.pageViewHeight.let { pageHeight ->
            learningMenuPlacement(
                surface,
                pageHeight,
                dialogWidth,
                height,
                anchor,
            )
        }
    }
    // Caps the card's scroll height in the unanchored layout, leaving 56 of the page height free;
    // an 800-high page gives 744.
    val maximumHeight = (pageData.pageViewHeight - 56f).coerceAtLeast(1f)
    val surface = Color(0xFFF3F5ED)
    val border = Design.ink.opacity(0.15f)
    // 248 is a first-guess height, so the anchored card has a position before it is measured; the
    // layout callback replaces it.
    var placement = place(248f)
    // These references are filled while building so the layout callback can restyle those views
    // later; focused makes the focus timer start only once.
    var dialogRef: DivView? = null
    var listRef: ListView<*, *>? = null
    var arrowRef: CanvasView? = null
    var focused = false
    View {
        attr {
            absolutePositionAllZero()
            alignItemsCenter()
            if (!anchored) {
                justifyContentFlexStart()
                paddingTop(12f)
                paddingBottom(16f)
            }
        }
        // A full-page backdrop behind the card, hidden from accessibility; tapping outside the
        // card declines the notice.
        View {
            attr {
                absolutePositionAllZero()
                setProp("dengkeAccessibilityHidden", true)
            }
            event { click { m.resolveCourseActivityConfirmation(notice, false) } }
        }
        View {
            dialogRef = this
            attr {
                width(dialogWidth)
                alignItemsCenter()
                if (anchored) {
                    positionAbsolute()
                    left(placement.left)
                    top(placement.top)
                }
            }
            View {
                attr {
                    width(dialogWidth)
                    borderRadius(32f)
                    backgroundColor(surface)
                    // A one-physical-pixel outline, drawn only around the anchored card.
                    if (anchored) border(Border(1f / pageData.density, BorderStyle.SOLID, border))
                    boxShadow(BoxShadow(0f, 7f, 22f, Color(0x250D3325)))
                }
                List {
                    listRef = this
                    attr {
                        width(dialogWidth)
                        // Unanchored lists start at the full cap and shrink once the content is
                        // measured.
                        height(if (anchored) placement.height else maximumHeight)
                        borderRadius(32f)
                        overflow(true)
                        bouncesEnable(false)
                    }
                    View {
                        attr {
                            width(dialogWidth)
                            padding(16f)
                        }
                        val title = systemText(notice.title, 17f, Design.ink, true)
                        systemText(notice.message, 14f, Design.soft).apply {
                            attr {
                                marginTop(4f)
                                marginBottom(14f)
                            }
                        }
                        courseActivityConfirmationButton(notice.button) {
                            m.resolveCourseActivityConfirmation(notice, true)
                        }
                        event {
                            layoutFrameDidChange {
                            // Zero-height frames are ignored, so only a real measurement changes
                            // the layout.
                            if (it.height > 0f) {
                                if (anchored) {
                                    // The card position, list height, arrow position and arrow
                                    // direction all come from this one new placement, so they stay
                                    // consistent with each other.
                                    placement = place(it.height)
                                    dialogRef?.attr {
                                        left(placement.left)
                                        top(placement.top)
                                    }
                                    listRef?.attr { height(placement.height) }
                                    // The draw callback is replaced so the arrow is painted with
                                    // the new placement's direction.
                                    arrowRef?.setDrawCallback { canvas, _, _ ->
                                        drawParentPopoverArrow(
                                            canvas,
                                            placement.pointsUp,
                                            pageData.density,
                                            surface,
                                            border,
                                        )
                                    }
                                    arrowRef?.attr {
                                        placement.arrowLeft?.let { arrowLeft -> left(arrowLeft) }
                                        top(placement.arrowTop)
                                        // A placement without arrowLeft hides the arrow.
                                        visibility(placement.arrowLeft != null)
                                    }
                                } else {
                                    listRef?.attr {
                                        // Shorter content sizes the list to fit, while longer
                                        // content scrolls inside the capped list; for example, 900
                                        // measured on an 800-high page gives 744.
                                        height(it.height.coerceAtMost(maximumHeight))
                                    }
                                }
                            }
                            if (!focused) {
                                focused = true
                                // Move accessibility focus to the title once it has been attached.
                                setTimeout(pagerId, 120) {
                                    // The check skips focusing if this notice is no longer the
                                    // active confirmation or the title has no rendered view by the
                                    // time the delay ends.
                                    if (m.courseActivityConfirmation == notice &&
                                        title.renderView != null
                                    ) {
                                        title.accessibilityFocus()
                                    }
                                }
                            }
                        }
                        }
                    }
                }
            }
            // The unanchored arrow sits under the card and points down, overlapping it by 2. Its
            // outline uses the surface colour, so no border line shows.
            if (!anchored) Canvas(
                {
                    attr {
                        size(28f, 14f)
                        marginTop(-2f)
                        touchEnable(false)
                        setProp("dengkeAccessibilityHidden", true)
                    }
                },
            ) { canvas, _, _ ->
                drawParentPopoverArrow(
                    canvas,
                    false,
                    pageData.density,
                    surface,
                    surface,
                )
            }
        }
        if (anchored) {
            // The anchored arrow is a sibling of the card, absolutely positioned in the full-page
            // container, so it is placed independently of the card.
            Canvas(
                {
                    arrowRef = this
                    attr {
                        positionAbsolute()
                        left(placement.arrowLeft ?: 0f)
                        top(placement.arrowTop)
                        size(28f, 14f)
                        visibility(placement.arrowLeft != null)
                        touchEnable(false)
                        setProp("dengkeAccessibilityHidden", true)
                    }
                },
            ) { canvas, _, _ ->
                drawParentPopoverArrow(
                    canvas,
                    placement.pointsUp,
                    pageData.density,
                    surface,
                    border,
                )
            }
        }
    }
}

/**
 * A rounded button at least 48 high, exposed to accessibility as a button labelled with its title;
 * a tap runs action.
 */
private fun ViewContainer<*, *>.courseActivityConfirmationButton(
    title: String,
    action: () -> Unit,
) {
    View {
        attr {
            minHeight(48f)
            allCenter()
            borderRadius(24f)
            backgroundColor(Design.mint)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        systemText(title, 16f, Design.forest, true)
        event { click { action() } }
    }
}
