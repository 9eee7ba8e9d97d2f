/*
 * Draws a modal security sheet in one of three modes chosen by the screen string: child switching,
 * a guardian gate, or challenge verification. A dimmed full-screen layer sits under a centred
 * panel that holds a header strip, a scrolling list of mode content and, for challenges, an action
 * footer. In challenge mode the container's laid-out height is stored in a SecuritySheetViewport,
 * and vbind blocks re-read the compact and pinned-header checks from it. A downward pan calls
 * m.back() when dismissal is allowed, and content is drawn only while current() returns true.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

/**
 * current() gates every content render, action and swipe dismissal, so a sheet that is no longer
 * current draws no content and ignores gestures; version, digits and seconds are read inside
 * bindings and handed, with edit, to the mode renderers.
 */
internal fun ViewContainer<*, *>.renderSecuritySheet(
    m: LearningController,
    screen: String,
    current: () -> Boolean,
    version: () -> Int,
    digits: () -> String,
    seconds: () -> Int,
    edit: (String) -> Unit
) {
    val pageWidth = pager.pageData.pageViewWidth
    val sheetWidth = pageWidth.coerceAtMost(720f)
    // The panel is centred by equal insets, for example a 1000-wide page gives a 720 sheet and 140
    // on each side.
    val sideInset = (pageWidth - sheetWidth) / 2f
    val switcher = screen == "childSwitch"
    val guardian = screen == "guardian"
    // Any screen other than the two known strings falls through to challenge mode.
    val challenge = !switcher && !guardian
    // The page height is only a starting value; in challenge mode the measured frame height
    // replaces it.
    val viewport = SecuritySheetViewport(pager.pageData.pageViewHeight)
    val paper = if (switcher) Design.paper else Design.parentPaper
    // A 360-wide page gives 320 in every mode, while a 720 sheet gives 680, capped at 520 for the
    // switcher and 400 otherwise.
    val dialogWidth = (sheetWidth - 40f).coerceAtMost(if (switcher) 520f else 400f)
    var dragX = 0f
    var dragY = 0f
    // Shared by every drag handle: start records the touch point, and end compares the final point
    // against it.
    val drag: (PanGestureParams) -> Unit = { event ->
        if (event.state == "start") {
            dragX = event.pageX
            dragY = event.pageY
        }
        if (event.state == "end" && event.pageY - dragY > 72f && event.pageY - dragY > abs(event.pageX - dragX) * 1.5f && current()) {
            // The guardian sheet dismisses even while busy; the other modes wait until neither
            // m.parent nor m is busy.
            if (guardian || (!m.parent.busy && !m.busy)) m.back()
        }
    }
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        if (challenge) {
            // Zero heights are ignored, so a collapsed layout pass cannot force the compact
            // layout.
            event { layoutFrameDidChange { frame -> if (frame.height > 0f) viewport.height = frame.height } }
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
            // The empty handler makes taps on the backdrop do nothing, so tapping outside never
            // dismisses the sheet.
            event { click {} }
        }
        View {
            attr {
                positionAbsolute()
                left(sideInset)
                right(sideInset)
                // Wide pages float the panel 32 from both edges, while narrow pages leave 24 at
                // the top and sit flush at the bottom.
                top(if (pageWidth >= 768f) 32f else 24f)
                bottom(if (pageWidth >= 768f) 32f else 0f)
                borderRadius(24f)
                overflow(true)
                backgroundColor(paper)
            }
            if (challenge) {
                // Compact challenges pull the panel to 4 from the top and 0 from the bottom to
                // give the content more height.
                vbind({ compactChallenge(viewport) }) {
                    val compact = compactChallenge(viewport)
                    this@View.attr {
                        top(if (compact) 4f else if (pageWidth >= 768f) 32f else 24f)
                        bottom(if (compact) 0f else if (pageWidth >= 768f) 32f else 0f)
                    }
                }
            }
            if (switcher) renderStudentBackdrop(sheetWidth)
            if (switcher) {
                View {
                    attr {
                        height(56f)
                        minHeight(56f)
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    View {
                        attr {
                            width(52f)
                            minHeight(44f)
                            allCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("取消")
                        }
                        // The label turns faint under the same busy condition that blocks the
                        // click below.
                        vbind(version) { systemText("取消", 17f, if (m.parent.busy || m.busy) Design.faint else Design.forest) }
                        event { click { if (current() && !m.parent.busy && !m.busy) m.back() } }
                    }
                    Text {
                        attr {
                            text("切换学员")
                            fontSize(17f)
                            fontWeightBold()
                            color(Design.ink)
                            flex(1f)
                            textAlignCenter()
                        }
                    }
                    // This empty 52-wide view mirrors the cancel button so the title stays
                    // centred.
                    View { attr { width(52f) } }
                    event { pan(drag) }
                }
            } else {
                vbind({ compactChallenge(viewport) }) {
                    // The 16-high grab strip is dropped in compact challenges to save height.
                    if (!challenge || !compactChallenge(viewport)) View {
                        attr {
                            height(16f)
                            minHeight(16f)
                        }
                        event { pan(drag) }
                    }
                }
            }
            // The key pairs both checks, so the header rebuilds when either one changes.
            vbind({ pinChallengeHeader(challenge, pageWidth, viewport) to compactChallenge(viewport) }) {
                if (pinChallengeHeader(challenge, pageWidth, viewport)) {
                    View {
                        val compact = compactChallenge(viewport)
                        attr {
                            width(dialogWidth)
                            alignSelfCenter()
                            if (compact) {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginTop(4f)
                            }
                        }
                        challengeVerificationHeader(m, version, { viewport.height - 64f }, true, compact)
                        // With the grab strip gone, the compact header becomes the drag handle.
                        if (compact) event { pan(drag) }
                    }
                }
            }
            List {
                attr { flex(1f) }
                View {
                    attr { width(sheetWidth) }
                    View {
                        attr {
                            width(dialogWidth)
                            alignSelfCenter()
                            paddingBottom(24f)
                        }
                        // Each mode builds a key from its own state, so the content rebuilds when
                        // version or any value in the key changes.
                        vbind({ version(); when { switcher -> "child|${m.parent.childrenLoading}|${m.parent.targetChild}|${m.parent.length}|${m.profile.objects("children")}|${m.rewardOwner}"; guardian -> "guardian|" + m.parent.gate.toString() + "|" + m.parent.length + "|" + m.parent.setupLength + "|${m.rewardOwner}"; else -> "verify|${m.parent.challengeMethod}|${m.parent.length}|${m.rewardOwner}" } }) {
                            // When the sheet is not current, the binding leaves the list empty.
                            if (!current()) return@vbind
                            when {
                                switcher -> renderChildSwitcher(m, dialogWidth, digits, version, edit)
                                guardian -> renderParentGate(m, digits, seconds, version, edit)
                                else -> renderChallengeVerification(
                                    m, digits, seconds, version,
                                    { viewport.height - if (pageWidth >= 768f) 64f else 24f },
                                    { pinChallengeHeader(challenge, pageWidth, viewport) },
                                    { compactChallenge(viewport) },
                                    edit
                                )
                            }
                            // The inline error appears only when the notice requests the inline
                            // fallback.
                            vbind(version) {
                                val notice = m.errorNotice
                                if (notice != null && notice.useInlineFallback) View { attr { marginTop(16f) }; systemText(m.errorNotice?.message ?: "", 13f, Design.coral) }
                            }
                        }
                    }
                }
            }
            // Action footer comes after the list
            if (challenge) vbind({ compactChallenge(viewport) }) {
                val compact = compactChallenge(viewport)
                View {
                    attr {
                        width(dialogWidth)
                        alignSelfCenter()
                        backgroundColor(paper)
                        paddingTop(if (compact) 8f else 12f)
                        paddingBottom(if (compact) 8f else 12f)
                    }
                    // Actions render only while the sheet is current, with compact passed on to
                    // match the tighter padding of 8 instead of 12.
                    vbind(version) { if (current()) renderChallengeActions(m, digits, compact) }
                }
            }
        }
    }
}

// Viewports shorter than 440 use the compact challenge layout.
private fun compactChallenge(viewport: SecuritySheetViewport): Boolean = viewport.height < 440f

// The challenge header stays pinned on compact viewports, and on wide pages shorter than 544.
private fun pinChallengeHeader(challenge: Boolean, width: Float, viewport: SecuritySheetViewport): Boolean =
    challenge && (compactChallenge(viewport) || (width >= 768f && viewport.height < 544f))
