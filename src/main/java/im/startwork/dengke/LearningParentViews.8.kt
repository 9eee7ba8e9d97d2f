/*
 * Draws a row of passcode boxes over an invisible numeric input of the same size, so taps and the
 * keyboard go to the input while only the boxes show. Text flows from the input's textDidChange
 * through digit filtering into edit, and the caller's digits() feeds back into a binding that
 * redraws the boxes. A focus holder set by the input's focus events and the current box height are
 * shared by both the boxes and the input. When a state key is given, a second binding pushes the
 * caller's digits and editability back into the input.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.View

// Builds a passcode card: a row of digit boxes driven by a hidden input field, with bindings
// that keep the boxes, the input text, focus and enabled state in step.
fun ViewContainer<*, *>.parentCodeCard(
    length: Int,
    secret: Boolean,
    enabled: Boolean,
    initial: String,
    digits: () -> String,
    edit: (String) -> Unit,
    framed: Boolean,
    fieldWidth: Float?,
    error: () -> Boolean,
    state: (() -> Int)? = null,
    enabledState: (() -> Boolean)? = null,
    parentArea: Boolean = false,
    showsInput: Boolean = true,
    compact: () -> Boolean
) {
    // A live enabledState wins over the fixed enabled flag, so bindings that call this see later
    // changes.
    val canInput: () -> Boolean = { enabledState?.invoke() ?: enabled }
    val bg = if (parentArea) Design.parentPaper else Design.paper
    val boxBg = if (parentArea) Design.parentMintSoft else Design.mintSoft
    val line = if (parentArea) Design.parent else Design.forest
    val ink = if (parentArea) Design.parentDeep else Design.deep
    val measured = pager.pageData.pageViewWidth
    // Never wider than the boxes need: 56 per box on wide pages, 48 otherwise, plus 10 gaps.
    val shellWidth = (fieldWidth ?: ((measured - 40f).coerceAtMost(400f) - 40f)).coerceAtMost(
        (if (measured >= 768f) 56f else 48f) * length + (length - 1) * 10f
    )
    // The input's focus and blur events write this value, and it is part of the box binding's key.
    val focus = PasscodeFocus()
    View {
        attr {
            if (framed) {
                marginTop(20f)
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
            }
        }
        View {
            attr {
                width(shellWidth)
                alignSelfCenter()
                height(parentCodeCardBoxHeight(compact))
            }
            // Attributes set at build time are not re-evaluated, so a compact change re-applies
            // the height here.
            vbind({ compact() }) { this@View.attr { height(parentCodeCardBoxHeight(compact)) } }
            // Any change to the digits, focus, state key or height rebuilds the whole box row.
            vbind(
                { "${digits()}|${focus.value}|${state?.invoke()}|${parentCodeCardBoxHeight(compact)}" }
            ) {
                val current = digits()
                val invalid = error()
                val height = parentCodeCardBoxHeight(compact)
                View {
                    attr {
                        width(shellWidth)
                        height(height)
                        flexDirectionRow()
                    }
                    repeat(length) { index ->
                        val active = focus.value && canInput() && index == current.length
                        View {
                            attr {
                                // Colour priority is error, then active, then empty, then filled.
                                val bgColor = if (invalid) Color(0x1AE5654AL)
                                else if (active) Color.WHITE
                                else if (index >= current.length) bg
                                else boxBg
                                backgroundColor(bgColor)
                                borderRadius(16f)
                                height(height)
                                val borderColor = if (invalid) Color(0x80E5654AL)
                                else if (active) line
                                else Color.TRANSPARENT
                                border(Border(2f, BorderStyle.SOLID, borderColor))
                                flex(1f)
                                allCenter()
                                // Every box but the last gets a 10 gap, matching the (length - 1)
                                // * 10 term in shellWidth.
                                if (index < length - 1) marginRight(10f)
                            }
                            // Filled boxes show a dot in secret mode or the digit otherwise. The
                            // empty active box shows a thin caret bar.
                            if (index < current.length) {
                                if (secret) View {
                                    attr {
                                        size(12f, 12f)
                                        borderRadius(6f)
                                        backgroundColor(ink)
                                    }
                                } else uiText(current[index].toString(), 24f, ink, bold = true)
                            } else if (active) {
                                View {
                                    attr {
                                        size(2f, 24f)
                                        borderRadius(1f)
                                        backgroundColor(line)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The input is absolutely positioned over the boxes at the same size. Its text, tint,
            // selection and background are transparent, so only the boxes are visible.
            if (showsInput) run {
                // The field is captured here so the text handler and the later bindings can call
                // setText, attr and focus on it.
                lateinit var field: InputView
                // Holds the text last written to or read from the field, so external sync calls
                // setText only when it really differs.
                var mirror = initial
                // Holds the previous editability, so focus is requested only when input goes from
                // disabled to enabled.
                var editableState = canInput()
                Input {
                    field = this
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        width(shellWidth)
                        height(parentCodeCardBoxHeight(compact))
                        text(initial)
                        color(Color.TRANSPARENT)
                        tintColor(Color.TRANSPARENT)
                        selectionColor(Color.TRANSPARENT)
                        backgroundColor(Color.TRANSPARENT)
                        if (secret) {
                            keyboardTypePassword()
                            setProp("dengkeSecureNumber", true)
                        } else keyboardTypeNumber()
                        maxTextLength(length)
                        editable(canInput())
                        autofocus(canInput() && secret)
                        accessibility(
                            "$length " + if (secret) "位家长密码" else "位手机验证码"
                        )
                    }
                    event {
                        inputFocus { focus.value = true }
                        inputBlur { focus.value = false }
                        textDidChange {
                            // Non-digits are dropped and the result is cut to length. For example,
                            // "12a3" becomes "123", and a pasted "1234567" with length 6 becomes
                            // "123456". The field is rewritten only if filtering changed the text.
                            val next = it.text.filter { c -> c in '0'..'9' }.take(length)
                            mirror = next
                            if (next != it.text) field.setText(next)
                            // mirror still tracks the text while input is disabled, but the caller
                            // is told only when input is allowed.
                            if (canInput()) edit(next)
                        }
                    }
                }
                vbind({ parentCodeCardBoxHeight(compact) }) { field.attr { height(parentCodeCardBoxHeight(compact)) } }
                // Without a state key, the field never receives the caller's digits or editability
                // changes after build.
                state?.let { key ->
                    vbind({ "${key()}|${digits()}" }) {
                        val nextEditable = canInput()
                        field.attr { editable(nextEditable) }
                        val external = digits()
                        if (mirror != external) {
                            mirror = external
                            field.setText(external)
                        }
                        // Re-enabling input moves focus back into the field.
                        if (nextEditable && !editableState) field.focus()
                        editableState = nextEditable
                    }
                }
            }
        }
    }
}

/**
 * The same height is used for the boxes and the overlaid input, keeping them aligned.
 */
private fun parentCodeCardBoxHeight(compact: () -> Boolean): Float =
    if (compact()) 44f else 64f
