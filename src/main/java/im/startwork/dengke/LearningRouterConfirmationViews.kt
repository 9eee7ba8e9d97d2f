/*
 * Draws a modal confirmation sheet for a LearningNotice over the whole page, with a dimmed
 * backdrop that closes it and a card holding a scrollable list of the icon, title, message and
 * action buttons. The buttons sit inside a vbind on version, so they are rebuilt and re-read
 * controller state whenever that value changes. Every action goes through m.parentDevices, and
 * closing calls m.parentChanged() afterwards. routerConfirmationButton draws each styled button,
 * takes accessibility focus once on request, and ignores clicks while disabled.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * version is read by the vbind below; whenever it returns a new value, the button area is rebuilt.
 */
fun ViewContainer<*, *>.renderRouterConfirmation(
    m: LearningController,
    request: LearningNotice,
    version: () -> Int,
) {
    val devices = m.parentDevices
    val screenWidth = getPager().pageData.pageViewWidth
    val screenHeight = getPager().pageData.pageViewHeight
    // Width decides the layout: wide pages center a floating card, and narrow pages dock a
    // full-width sheet at the bottom.
    val wide = screenWidth >= 768f
    // For a 1024 page the width is min(420, 976) = 420, and for a 400 page it is the full 400.
    val cardWidth = if (wide) 420f.coerceAtMost(screenWidth - 48f) else screenWidth
    // For an 800 page this is 752. For tiny heights it is clamped to 1 so the list never gets a
    // zero or negative height.
    val sheetMaxHeight = (screenHeight - 48f).coerceAtLeast(1f)
    // Captured when the List is built, so the content's layout handler can resize it later.
    var sheet: ListView<*, *>? = null

    // Acts only while this request is still the current confirmation, so a stale sheet cannot
    // cancel a newer request.
    fun close() {
        if (devices.currentConfirmation(request)) {
            devices.cancelConfirmation(request)
            m.parentChanged()
        }
    }

    View {
        attr {
            positionAbsolute()
            left(0f); right(0f); top(0f); bottom(0f)
            alignItemsCenter()
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        View {
            attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f); backgroundColor(Color(0x7A000000)) }
            // Tapping the dimmed backdrop behaves like cancel.
            event { click { close() } }
        }
        View {
            attr {
                width(cardWidth)
                // The last two radii are 0 only in the narrow layout, where justifyContentFlexEnd
                // pushes the card against the bottom edge.
                borderRadius(BorderRectRadius(32f, 32f, if (wide) 32f else 0f, if (wide) 32f else 0f))
                backgroundColor(Design.parentPaper)
                overflow(true)
            }
            List {
                sheet = this
                attr {
                    width(cardWidth)
                    // Start at the full available height; shrunk once the content is measured.
                    height(sheetMaxHeight)
                }
                View {
                    attr {
                        width(cardWidth)
                        paddingLeft(24f); paddingRight(24f)
                        paddingTop(if (wide) 28f else 12f)
                        paddingBottom(if (wide) 24f else 22f)
                    }
                    // The small grab bar is drawn only on the narrow bottom sheet.
                    if (!wide) View {
                        attr { size(40f, 6f); borderRadius(3f); alignSelfCenter(); backgroundColor(Color(0x261A1F36)); marginBottom(16f) }
                    }
                    View {
                        attr { size(48f, 48f); borderRadius(16f); backgroundColor(if (request.destructive) Design.coralSoft else Design.parentMintSoft); allCenter(); marginBottom(16f) }
                        symbol(devices.confirmationSymbol, 22f, if (request.destructive) Design.coral else Design.parent)
                    }
                    Text { attr { text(request.title); fontSize(22f); fontWeight800(); color(Design.parentInk) } }
                    Text { attr { text(request.message); fontSize(14.5f); lineSpacing(4f); color(Design.parentSoft); marginTop(8f); marginBottom(24f) } }
                    vbind(version) {
                        // All buttons are disabled when the request is no longer current or the
                        // router center is busy.
                        val canConfirm = devices.currentConfirmation(request) && !m.routerCenter.busy
                        val requiresSafetyBoundary = devices.confirmationPrefersSafety
                        val recoveryButton = devices.confirmationAlternative(request)
                        // Safety mode without an alternative leaves the cancel action as the only
                        // way out.
                        val missingRequiredRecovery = requiresSafetyBoundary && recoveryButton == null
                        val cancelTitle = request.cancelButton ?: "取消"
                        // In safety mode the recovery action, or the cancel title when there is
                        // none, becomes the prominent dark first button and takes initial focus.
                        if (requiresSafetyBoundary) routerConfirmationButton(
                            recoveryButton ?: cancelTitle,
                            Design.parentDeep,
                            Color.WHITE,
                            canConfirm,
                            safetyFocus = true,
                        ) {
                            // Without an alternative destination this button simply closes the sheet.
                            if (missingRequiredRecovery) close()
                            else devices.confirmAlternative(request)
                        }
                        // In safety mode the confirm button is muted coral text on a soft
                        // background. Otherwise it is solid, and red when destructive. It takes
                        // focus only when there is no cancel row.
                        routerConfirmationButton(
                            request.button,
                            if (requiresSafetyBoundary) Design.coralSoft
                            else if (request.destructive) Color(0xFFC9472C)
                            else Design.parentDeep,
                            if (requiresSafetyBoundary) Design.coral else Color.WHITE,
                            canConfirm,
                            safetyFocus = !requiresSafetyBoundary && request.cancelButton == null,
                        ) { devices.confirm(request) }
                        // Outside safety mode an alternative appears as a secondary white button
                        // below confirm.
                        if (!requiresSafetyBoundary && recoveryButton != null) routerConfirmationButton(
                            recoveryButton,
                            Color.WHITE,
                            Design.parentInk,
                            canConfirm,
                        ) { devices.confirmAlternative(request) }
                        // The cancel row is left out when the first button already acts as cancel.
                        if (!missingRequiredRecovery && request.cancelButton != null) View {
                            // This flag lives in each rebuilt View, so a vbind rebuild resets it.
                            var cancelSafetyFocusInitialized = false
                            attr {
                                minHeight(44f); allCenter()
                                accessibility(cancelTitle)
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            Text { attr { text(cancelTitle); fontSize(15f); fontWeight600(); color(Design.parentSoft) } }
                            event {
                                layoutFrameDidChange {
                                    // Without the safety layout, cancel takes accessibility focus once.
                                    if (!requiresSafetyBoundary && !cancelSafetyFocusInitialized && devices.currentConfirmation(request)) {
                                        cancelSafetyFocusInitialized = true
                                        accessibilityFocus()
                                    }
                                }
                                click { close() }
                            }
                        }
                    }
                    event {
                        // Shrink the list to the measured content height, capped at the available height.
                        layoutFrameDidChange { frame ->
                            val actual = frame.height.coerceAtMost(sheetMaxHeight)
                            // The guard skips zero-height frames reported before layout, which
                            // would otherwise collapse the list.
                            if (actual > 0f) sheet?.attr { height(actual) }
                        }
                    }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.routerConfirmationButton(
    title: String,
    background: Color,
    foreground: Color,
    enabled: Boolean,
    safetyFocus: Boolean = false,
    action: () -> Unit,
) {
    View {
        // This ensures focus is taken only on the first qualifying layout pass, not on every frame
        // change.
        var safetyFocusInitialized = false
        attr {
            minHeight(54f); paddingLeft(12f); paddingRight(12f); borderRadius(16f); marginBottom(8f)
            // A disabled button is drawn at 0.45 opacity but still receives taps.
            backgroundColor(background); allCenter(); opacity(if (enabled) 1f else 0.45f)
            accessibility(title); accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text { attr { text(title); fontSize(16f); fontWeight700(); color(foreground); textAlignCenter() } }
        event {
            if (safetyFocus) layoutFrameDidChange {
                // A button that starts disabled never takes focus, even after it is rebuilt as
                // enabled.
                if (!safetyFocusInitialized && enabled) {
                    safetyFocusInitialized = true
                    accessibilityFocus()
                }
            }
            // This enabled check is the only thing stopping a disabled button's action.
            click { if (enabled) action() }
        }
    }
}
