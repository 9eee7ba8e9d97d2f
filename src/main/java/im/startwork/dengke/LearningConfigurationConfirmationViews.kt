/*
 * Draws a confirmation overlay for saving a course configuration: a dimmed full-screen scrim with
 * a card that is centred on wide pages and sits at the bottom as a sheet on narrow ones. The card
 * holds a scrolling list whose single child renders the title, the message, a confirm button and a
 * cancel button taken from the SavePrompt. Confirm calls confirmSave, while the scrim and cancel
 * both call cancelSave. Once the card is laid out, its content height shrinks the list, so short
 * prompts do not fill the whole screen.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderConfigurationConfirmation(
    m: LearningController,
    request: LearningCourseConfiguration.SavePrompt,
) {
    val configuration = m.parentLibrary.configuration
    val pageData = pager.pageData
    val wide = pageData.pageViewWidth >= 768f
    // A wide page is capped at 420, so a width of 1024 gives a 420 card; a narrow page of 390
    // gives a 390 card that spans the full width.
    val cardWidth = if (wide) 420f.coerceAtMost(pageData.pageViewWidth - 48f) else pageData.pageViewWidth
    // A page height of 800 gives a 752 list, and the floor of 1 keeps the height positive on very
    // small pages.
    val listHeight = (pageData.pageViewHeight - 48f).coerceAtLeast(1f)
    // The list is captured here so renderPromptCard can later resize it from the card's measured
    // height.
    var listRef: ListView<*, *>? = null
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
            alignItemsCenter()
            // Wide pages centre the card vertically, while narrow pages push it to the bottom edge
            // as a sheet.
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                backgroundColor(Color(0x7A000000))
            }
            // Tapping the dimmed backdrop dismisses the prompt the same way as the cancel button.
            event { click { closeConfirmation(configuration, request) } }
        }
        View {
            attr {
                width(cardWidth)
                // On narrow pages the last two radii are 0, so the sheet meets the bottom edge
                // flush and only the other two corners are rounded.
                borderRadius(BorderRectRadius(32f, 32f, if (wide) 32f else 0f, if (wide) 32f else 0f))
                backgroundColor(Design.parentPaper)
                overflow(true)
            }
            List {
                listRef = this
                attr {
                    width(cardWidth)
                    height(listHeight)
                }
                // listRef was assigned at the start of this List builder, so the child receives
                // the list itself rather than null.
                View { renderPromptCard(wide, cardWidth, request, configuration, listHeight, listRef) }
            }
        }
    }
}

private fun closeConfirmation(
    configuration: LearningCourseConfiguration,
    request: LearningCourseConfiguration.SavePrompt,
) {
    // This is shared by the scrim and the cancel button, so both dismiss paths go through
    // cancelSave with the same request.
    configuration.cancelSave(request)
}

private fun DivView.renderPromptCard(
    wide: Boolean,
    cardWidth: Float,
    request: LearningCourseConfiguration.SavePrompt,
    configuration: LearningCourseConfiguration,
    listHeight: Float,
    listRef: ListView<*, *>?,
) {
    attr {
        width(cardWidth)
        paddingLeft(24f)
        paddingRight(24f)
        paddingTop(if (wide) 28f else 12f)
        paddingBottom(if (wide) 24f else 22f)
    }
    // The small grab bar appears only on the narrow sheet layout.
    if (!wide) {
        View {
            attr {
                size(40f, 6f)
                borderRadius(3f)
                alignSelfCenter()
                backgroundColor(Color(0x261A1F36))
                marginBottom(16f)
            }
        }
    }
    View {
        attr {
            size(48f, 48f)
            borderRadius(16f)
            backgroundColor(Design.parentMint)
            allCenter()
            marginBottom(16f)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
            22f,
            Design.parent,
        )
    }
    Text {
        attr {
            text(request.title)
            fontSize(22f)
            fontWeight800()
            color(Design.parentInk)
        }
    }
    Text {
        attr {
            text(request.message)
            fontSize(14.5f)
            lineSpacing(4f)
            color(Design.parentSoft)
            marginTop(8f)
            marginBottom(24f)
        }
    }
    View {
        attr {
            minHeight(54f)
            paddingLeft(12f)
            paddingRight(12f)
            borderRadius(16f)
            marginBottom(8f)
            backgroundColor(Design.parentDeep)
            allCenter()
            // Screen readers announce actionLabel, which can differ from the visible button text.
            accessibility(request.actionLabel)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text {
            attr {
                text(request.button)
                fontSize(16f)
                fontWeight700()
                color(Color.WHITE)
                textAlignCenter()
            }
        }
        event { click { configuration.confirmSave(request) } }
    }
    View {
        // The flag lives in this builder's closure, so accessibility focus moves to cancel at most
        // once, even though layout callbacks fire repeatedly.
        var focused = false
        attr {
            minHeight(44f)
            allCenter()
            accessibility(request.cancelLabel)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text {
            attr {
                // The visible text is fixed, while the spoken label comes from
                // request.cancelLabel.
                text("取消")
                fontSize(15f)
                fontWeight600()
                color(Design.parentSoft)
            }
        }
        event {
            layoutFrameDidChange {
                // Focus is taken only while this request is the current confirmation, so a stale
                // prompt never steals focus.
                if (!focused && configuration.currentConfirmation(request)) {
                    focused = true
                    this@View.accessibilityFocus()
                }
            }
            click { closeConfirmation(configuration, request) }
        }
    }
    event {
        // Shrink the list to the card's laid-out height, capped at the available height.
        layoutFrameDidChange { frame ->
            val nextHeight = frame.height.coerceAtMost(listHeight)
            // A zero height from an early layout pass is skipped, so the list is never collapsed
            // to nothing.
            if (nextHeight > 0f) listRef?.attr { height(nextHeight) }
        }
    }
}
