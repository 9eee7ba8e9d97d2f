/*
 * Draws a modal confirmation sheet over the whole page, with two entry points that fill in its
 * text, icon, button labels and behaviour. Each caller passes three lambdas: current reports
 * whether its prompt is still the active one, and confirm and cancel act on it. The sheet checks
 * current before every confirm, every dismissal and the one-time accessibility focus, so taps on a
 * sheet whose prompt has been replaced do nothing. Layout depends on page width: wide pages get a
 * centred card, and narrow pages get a full-width sheet with a handle. The scrolling body starts
 * at the largest allowed height and is resized when a layout frame is reported.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Shows the trial prompt with the practice badge. Active-state checks, confirm and cancel all go
 * through the parent's child menu for this request, and only cancel then calls m.parentChanged().
 */
internal fun ViewContainer<*, *>.renderParentTrialConfirmation(
    m: LearningController,
    request: LearningParentChildMenu.TrialPrompt,
) {
    // Read once, so the lambdas below keep using this childMenu object even if m.parent.childMenu
    // is reassigned later.
    val childMenu = m.parent.childMenu
    renderParentConfirmationSheet(
        title = request.title,
        message = request.message,
        icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII=",
        confirmTitle = "开始试练",
        cancelTitle = "取消",
        showPracticeBadge = true,
        current = { childMenu.currentConfirmation(request) },
        confirm = { childMenu.confirm(request) },
        cancel = {
            childMenu.cancel(request)
            m.parentChanged()
        },
    )
}

/**
 * Shows a membership notice with no badge and no emphasis. The sheet counts as active only while
 * m.membershipPrompt.notice equals this notice. Confirm answers it with true and cancel with
 * false, both through the same answer call.
 */
fun ViewContainer<*, *>.renderMembershipPrompt(
    m: LearningController,
    notice: LearningNotice,
) {
    renderParentConfirmationSheet(
        title = notice.title,
        message = notice.message,
        icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGeElEQVR4nO2ZgVXiShSG763AWMGLFRgqeFCBWMGGCsQKFipYrMBQgWwFYgXECowVGCrwfbMBDgyTTMK6C5yX75z//J515t6ZP2MSWJWWStqAPLQBeWgD8tAG5KENyMNJBPT5+Rlhd6grBXMReVDVFD8qRw9oFc4zCtA2OerpkUM6akCEE2BvyLiLHF2pqvGjcOyARiLyHVUxVtWRHImjBUQ4oRSnx4c5PR1CyuQIHDOgRES+oTpMVTWWI3CUgAgnlHqnZ5srPcIpcgbEBr5hsYiEIpJJ8cid4V8C9ROpf3rWTPULTxFr6GPm1SJCKUqoP8V3ULQDEx+xWPZJROSeIjl+MNSPsAVyMUWGb8hFh/4pfjD0D7BH1Ec2JqQBvkHRBiaPpPqpkqKe/kZI9HjGurLPEkXI8IZczOndww+C3gH2jCJUxli3npqKNlDgDQulmkxEbimS4o2gfleKBboY62phjBtJ+YXqqepcGkLNCHtGAaoio/4V/gtFGyjyidUhRyakuTSA8s9YV/YxpyeknqlrxgVYJiIXyGbOuB5eG+r1sUcUIC/UV+wXmx8MFMpE5B9Ul4GqJlIDaneluIIuxro6PWsYP5IvOEXUiaUIpy7vqhrKCkUbKJZI+Q2yjAkF7/FKqL3AImSzRCE1cnwD4wMsE/cpShnfwSuhxiMWSzOmuvW0tAOKpVnaaxKpeMJ56pp5E3wP5o2k/BQNtOT0Mi/AHlEfNWWgW3XtgEIpf4L4SFFPHSFR19QMZZ93VQ2lAuZm4v6zz5h7he/A+AB7RhE6hCvdeiFVtAMNUuwa2TygWNxHfk0mxc3b1PgF9WIprqaLgW5dLRdN5jM2wp5RgMpYokSKl0SbV+pF+AZXQBPMNfknGklR/BqVkaNbGs0FqPeGhbLPu6qGUgNqZOI5RYzpY48oQGW8oliKfdwgmwfqDfENinZYNXpCNjmTL/l9wM9zqQ7JMEChHHAPsaFnLMXmXYxRJuW/X2PC6dIzp94HP5t92PR0dWHXKNqDAp+Yiw4FUtyMScT/xMtRgGxeVLUrDaBfil2jQ5jq6slEna4Uf4Z7MGYvj71/MFBkht0gm7Fuva8wbiTlJ6SKnlpXyge9ulKyMQ9jrbfmn4zr4zuUBTTEfiCblCIdfANjY/Ef721etOHpWUOvuYj8i+qwREN6JbIFNRZYhGzuGTvBdygLKMJMIReXFMrxDavxc6l+whnMorvMT/HG/G4f5gfYB3LRsccbnAEZKJaJ+8lxS6EZvgPjIyyR6vtEh7kpfjCrPgtUxivq0ycTC+b2sSdk866qoThQ5IRiibhvwlNd3fBcMG8kHG10gQxLNEMj5mXyBdAjlKJHLLt9JvQYSQnMS6ThnqoC6mNPyCaj2BVeCfMDLGLsXP4g9OlKcW/M8UoY+4aFss8t82f4HoqcUCzAPpCLDgVT/GxgPxG2QC4u2U+O71EakIGiKXaNbO4pOMHPBvYyxH4gm1f2EuFOfAGNpME7wynDXmbYDbIZa8V9yxdQV0pezihaOffUYC+fmIsOW0lxJ95NUjfHLpBNT//wDfirYA997AnZLNlDgJdSJ6AZdoNsHig+xE8e9jDB7pDNT/bQx0upE1As7o8S5tHawU8e9rDAImQzUOujiE2dgEIp/5bxSr/o5e9P8bvr9wZkoEkm7o8dA/VcgWPD2mNx/wW8q2ooHhR5ockEu0M2Uy15RT8VWHsi7o8XD6x9iFdSN6A+9oRscppc4icLa//AAmRzy9pneCW1AjLQ6BNz0aFRip8cLDnCFmgP1lxr77UGGWg2F/eXVWOteBM9Jqx5JO5PAi9a80u7JgENsR/I5kVrNvvbsOa5uC/qPWue4F6aBBRhC+TikoY5fjKw3gD7QC46rDfFvdQOyEDTHLtANrc0nOEnA2vtY0/I5l1VQ6mJotrQNBH3I/OcmGqDV5OmAcXifuk6Jwba4OW2UUAGQsqxC3SOLAknwGtzSEAjcT86z4GxNnwlaRyQgZASOb970VQb3HvWHBSQgZC6UvzXS4T+QafIO0rRhHDmcgCKWipoA/LQBuShDchDG5CHNiAPjQPi8R5g31Es7m/qTpEcJTzq7/FGHBLQBLtD58gDIQ3x2hwS0AcWoHMkJ6BLvDaHBJRjF+gcWRJQgNfmkIAm2B06R8b6lz6smpBiOZ+TtESTpuEYDgro/0QbkIc2IA9tQB7agDy0AXn4D4RnkWcw3Qz0AAAAAElFTkSuQmCC",
        confirmTitle = notice.button,
        cancelTitle = "继续逛逛",
        current = { m.membershipPrompt.notice == notice },
        confirm = { m.membershipPrompt.answer(notice, true) },
        cancel = { m.membershipPrompt.answer(notice, false) },
    )
}

/**
 * Builds the overlay, a dismissing backdrop and the sheet. Confirm runs only while current() is
 * true, and the backdrop and the cancel button both go through close(). The emphasis text is drawn
 * bold only if message contains it; otherwise the message is plain text.
 */
fun ViewContainer<*, *>.renderParentConfirmationSheet(
    title: String,
    message: String,
    icon: String,
    confirmTitle: String,
    cancelTitle: String,
    showPracticeBadge: Boolean = false,
    current: () -> Boolean,
    confirm: () -> Unit,
    cancel: () -> Unit,
    emphasis: String? = null,
) {
    // Holds the List once it is built, so that its content's layout handler can change its height
    // afterwards.
    var scroller: ListView<*, *>? = null
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // Wide means at least 768 wide. At 1024 the sheet is minOf(420, 976) = 420 wide and centred.
    // At 375 it takes the full 375.
    val wide = pageWidth >= 768F
    val sheetWidth = if (wide) minOf(420F, pageWidth - 48F) else pageWidth
    // Leaves 48 of the page height free, so 800 gives 752. coerceAtLeast(1F) keeps the height
    // positive when the page height is 48 or less.
    val maxBodyHeight = (pageHeight - 48F).coerceAtLeast(1F)
    // Cancels only while this sheet's prompt is still the active one.
    fun close() { if (current()) cancel() }

    // Covers the whole page. Wide layouts centre the card on the main axis, and narrow ones push
    // it to the end of the container.
    View {
        attr {
            positionAbsolute()
            left(0F); right(0F); top(0F); bottom(0F)
            alignItemsCenter()
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        // Dimmed backdrop; tapping it dismisses the sheet.
        View {
            attr {
                positionAbsolute()
                left(0F); right(0F); top(0F); bottom(0F)
                backgroundColor(Color(0x7A000000))
            }
            event { click { close() } }
        }
        View {
            attr {
                width(sheetWidth)
                // The top corners are always rounded. The bottom corners are rounded only on wide
                // pages, so the narrow sheet has square bottom corners.
                borderRadius(BorderRectRadius(32F, 32F, if (wide) 32F else 0F, if (wide) 32F else 0F))
                backgroundColor(Design.parentPaper)
                // Clips the scrolling content to the rounded corners of the sheet.
                overflow(true)
            }
            List {
                scroller = this
                attr {
                    width(sheetWidth)
                    // Starts at the largest allowed height. The layout handler at the end of its
                    // content may then lower it.
                    height(maxBodyHeight)
                }
                View {
                    attr {
                        width(sheetWidth)
                        paddingLeft(24F); paddingRight(24F)
                        paddingTop(if (wide) 28F else 12F)
                        paddingBottom(if (wide) 24F else 22F)
                    }
                    // Only narrow sheets get the small drag-handle bar above the icon.
                    if (!wide) {
                        View {
                            attr {
                                size(40F, 6F)
                                borderRadius(3F)
                                alignSelfCenter()
                                backgroundColor(Color(0x261A1F36))
                                marginBottom(16F)
                            }
                        }
                    }
                    View {
                        attr {
                            size(48F, 48F)
                            borderRadius(16F)
                            backgroundColor(Design.parentMint)
                            allCenter()
                            marginBottom(16F)
                        }
                        // Draws the icon string passed in by the caller at size 22 in the parent
                        // colour, centred in a 48 by 48 tile.
                        symbol(icon, 22F, Design.parent)
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        systemText(title, 22F, Design.parentInk, weight = 800)
                        // Adds a small label beside the title. Only the trial prompt turns this
                        // on.
                        if (showPracticeBadge) {
                            View {
                                attr {
                                    marginLeft(8F)
                                    paddingLeft(10F); paddingRight(10F)
                                    paddingTop(2F); paddingBottom(2F)
                                    borderRadius(12F)
                                    backgroundColor(Design.sunSoft)
                                }
                                Text {
                                    attr {
                                        text("不计分")
                                        fontSize(12F)
                                        fontWeight700()
                                        color(Design.sunInk)
                                    }
                                }
                            }
                        }
                    }
                    // Splits on the first occurrence only. With message "A B C" and emphasis "B",
                    // the spans are "A ", a bold "B" and " C". Any later repeat of the emphasis
                    // stays plain inside the last span.
                    if (emphasis != null && message.contains(emphasis)) {
                        RichText {
                            attr {
                                fontSize(14.5F)
                                color(Design.parentSoft)
                                lineSpacing(4F)
                                marginTop(8F)
                                marginBottom(24F)
                            }
                            Span { text(message.substringBefore(emphasis)) }
                            Span { text(emphasis); fontWeight700(); color(Design.parentInk) }
                            Span { text(message.substringAfter(emphasis)) }
                        }
                    } else {
                        // This fallback keeps the same size, colour and margins as the rich-text
                        // branch, so the layout does not change when there is no emphasis.
                        systemText(message, 14.5F, Design.parentSoft)
                            .attr { marginTop(8F); marginBottom(24F) }
                    }
                    View {
                        View {
                            attr {
                                minHeight(54F)
                                paddingLeft(12F); paddingRight(12F)
                                borderRadius(16F)
                                marginBottom(8F)
                                backgroundColor(Design.parentDeep)
                                allCenter()
                                // Gives the button an accessibility label and the button role, so
                                // screen readers announce confirmTitle as a button.
                                accessibility(confirmTitle)
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            systemText(confirmTitle, 16F, Color.WHITE, bold = true)
                                .attr { textAlignCenter() }
                            // A confirm tap on a sheet that is no longer current is ignored, not
                            // applied to some other prompt.
                            event { click { if (current()) confirm() } }
                        }
                        View {
                            // A local flag for this cancel button, so later layout passes do not
                            // take focus back after the first move.
                            var focused = false
                            attr {
                                minHeight(44F)
                                allCenter()
                                accessibility(cancelTitle)
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            systemText(cancelTitle, 15F, Design.parentSoft, weight = 600)
                            event {
                                // Moves accessibility focus here once, on the first layout while active.
                                layoutFrameDidChange {
                                    if (!focused && current()) {
                                        focused = true
                                        this@View.accessibilityFocus()
                                    }
                                }
                                // Goes through close(), so the cancel button and the backdrop
                                // behave the same and are both gated by current().
                                click { close() }
                            }
                        }
                    }
                    // Shrinks the list to the content height, capped at the available height.
                    event {
                        // Takes the content's reported frame height and caps it at maxBodyHeight.
                        // With a cap of 752, 300 gives 300 and 900 gives 752. Non-positive heights
                        // are skipped, so an empty layout pass never shrinks the list to nothing.
                        layoutFrameDidChange { frame ->
                            scroller?.run {
                                val height = frame.height.coerceAtMost(maxBodyHeight)
                                if (height > 0F) attr { height(height) }
                            }
                        }
                    }
                }
            }
        }
    }
}
