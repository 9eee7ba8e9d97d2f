/*
 * The views of a phone-code verification step, shared by the parent gate, the legal and guardian
 * consent screens and the account deletion screen: a header with an image, a title and a line of
 * text; a filled action button that can show an in-progress spinner; a "get code" control with
 * its resend countdown; a six-digit code field (a row of boxes over an invisible numeric input,
 * like parentCodeCard); and a feedback line. None holds state beyond its focus flag: every value
 * comes from the caller, and taps only run the caller's lambdas after checking their conditions.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.View

/** Image, title and one line of text, centred; an empty image or subtitle adds nothing. */
internal fun ViewContainer<*, *>.verificationHeader(title: String, subtitle: String, image: String) {
    View {
        attr { alignItemsCenter(); marginTop(24f); marginBottom(16f) }
        if (image.isNotEmpty()) symbol(image, 56f)
        View { attr { marginTop(12f) }; uiText(title, 26f, Design.parentDeep, true) }
        if (subtitle.isNotEmpty()) {
            View { attr { marginTop(6f) }; uiText(subtitle, 14f, Design.parentSoft) }
        }
    }
}

/**
 * A filled button. `image` adds a leading symbol when not empty; `busy` puts a spinner before the
 * title. A disabled button is drawn at 0.45 opacity, flagged for accessibility, and its taps are
 * dropped.
 */
internal fun ViewContainer<*, *>.verificationAction(
    title: String,
    image: String,
    enabled: Boolean,
    busy: Boolean,
    height: Float = 56f,
    action: () -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            minHeight(height)
            borderRadius(18f)
            backgroundColor(Design.parent)
            marginTop(20f)
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        if (busy) {
            ActivityIndicator { attr { marginRight(8f) } }
        } else if (image.isNotEmpty()) {
            View { attr { marginRight(8f) }; symbol(image, 20f, Color.WHITE) }
        }
        uiText(title, 16f, Color.WHITE, true)
        event { click { if (enabled) action() } }
    }
}

/**
 * The "get code" control. `seconds` and `state` trigger the rebuilds, `resend()` gives the
 * seconds left in the cooldown. It reads "正在发送…" while sending, "N 秒后重发" during the
 * cooldown and "获取验证码" otherwise; a tap sends only when enabled, not sending and the cooldown
 * is over.
 */
internal fun ViewContainer<*, *>.verificationSendButton(
    seconds: () -> Int,
    state: () -> Int,
    resend: () -> Int,
    enabled: () -> Boolean,
    sending: () -> Boolean,
    click: () -> Unit,
) {
    vbind({ "${seconds()}|${state()}" }) {
        val left = resend()
        val busy = sending()
        val ready = enabled() && !busy && left == 0
        val label = if (busy) "正在发送…" else if (left > 0) "$left 秒后重发" else "获取验证码"
        View {
            attr {
                minHeight(44f)
                allCenter()
                paddingLeft(6f)
                accessibility(label)
                accessibilityRole(AccessibilityRole.BUTTON)
                setProp("dengkeAccessibilityDisabled", !ready)
            }
            uiText(label, 14f, if (ready) Design.parent else Design.parentFaint, true)
            event { click { if (enabled() && !sending() && resend() == 0) click() } }
        }
    }
}

/** Box height of the code field: 44 when compact, else the box width, between 44 and 64. */
internal fun verificationCodeFieldBoxHeight(compact: () -> Boolean, width: Float): Float =
    if (compact()) 44f else ((width - 50f) / 6f).coerceIn(44f, 64f)

/**
 * Six code boxes over an invisible numeric input of the same size. Typed text is cut to six digits
 * and reaches the caller through `edit` only while `active()`. `digits()` redraws the boxes;
 * `state()`, `digits()` and `sentCount()` push the caller's digits and editability back into the
 * input, and a new code (a change of `sentCount()`) moves the focus into it.
 */
internal fun ViewContainer<*, *>.verificationCodeField(
    initial: String,
    digits: () -> String,
    state: () -> Int,
    active: () -> Boolean,
    sentCount: () -> Any?,
    compact: () -> Boolean,
    edit: (String) -> Unit,
) {
    val length = 6
    val measured = pager.pageData.pageViewWidth
    val fieldWidth = ((measured - 40f).coerceAtMost(400f) - 40f).coerceAtMost(56f * length + (length - 1) * 10f)
    val boxHeight = VerificationCodeBoxHeightFirst(compact, fieldWidth)
    val inputHeight = VerificationCodeBoxHeightSecond(compact, fieldWidth)
    val focus = VerificationFocus()
    View {
        attr { width(fieldWidth); alignSelfCenter(); height(boxHeight()) }
        vbind({ compact() }) { this@View.attr { height(boxHeight()) } }
        vbind({ "${digits()}|${focus.focused}|${state()}|${boxHeight()}" }) {
            val current = digits()
            val canInput = active()
            val height = boxHeight()
            View {
                attr { width(fieldWidth); height(height); flexDirectionRow() }
                repeat(length) { index ->
                    val cursor = focus.focused && canInput && index == current.length
                    View {
                        attr {
                            flex(1f)
                            height(height)
                            borderRadius(16f)
                            allCenter()
                            backgroundColor(if (cursor) Color.WHITE else if (index < current.length) Design.parentMintSoft else Design.parentPaper)
                            border(Border(2f, BorderStyle.SOLID, if (cursor) Design.parent else Color.TRANSPARENT))
                            if (index < length - 1) marginRight(10f)
                        }
                        if (index < current.length) uiText(current[index].toString(), 24f, Design.parentDeep, true)
                    }
                }
            }
        }
        lateinit var field: InputView
        var mirror = initial
        var sent = sentCount()
        Input {
            field = this
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(fieldWidth)
                height(inputHeight())
                text(initial)
                color(Color.TRANSPARENT)
                tintColor(Color.TRANSPARENT)
                selectionColor(Color.TRANSPARENT)
                backgroundColor(Color.TRANSPARENT)
                keyboardTypeNumber()
                setProp("dengkeVerificationInput", "oneTimeCode")
                maxTextLength(length)
                editable(active())
                accessibility("$length 位手机验证码")
            }
            event {
                inputFocus { focus.focused = true }
                inputBlur { focus.focused = false }
                textDidChange {
                    val next = it.text.filter { c -> c in '0'..'9' }.take(length)
                    mirror = next
                    if (next != it.text) field.setText(next)
                    if (active()) edit(next)
                }
            }
        }
        vbind({ inputHeight() }) { field.attr { height(inputHeight()) } }
        vbind({ "${state()}|${digits()}|${sentCount()}" }) {
            val editable = active()
            field.attr { editable(editable) }
            val external = digits()
            if (mirror != external) {
                mirror = external
                field.setText(external)
            }
            val now = sentCount()
            if (now != sent) {
                sent = now
                if (editable) field.focus()
            }
        }
    }
}

/** The error line under the code; an empty message shows nothing. */
internal fun ViewContainer<*, *>.verificationFeedback(message: String) {
    if (message.isNotEmpty()) {
        View {
            attr { marginTop(12f); accessibility(message) }
            uiText(message, 13f, Design.coral)
        }
    }
}
