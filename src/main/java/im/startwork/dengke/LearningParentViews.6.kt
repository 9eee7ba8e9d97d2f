/*
 * Builds the parent challenge step of a Kuikly screen: an optional header, a card for either the
 * parent password or a phone verification code, a feedback line, and a row with a status area and
 * a cancel button. Every view reads its state from the LearningController `m` and its `parent`
 * object. The caller's `digits` and `state` lambdas decide when `vbind` blocks rebuild. Header
 * options call `chooseChallengeMethod`. The password-or-code branch is picked once, when
 * `renderChallengeVerification` runs, and not inside a `vbind`.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Entered text reaches the caller only through `edit`. `digits`, `seconds` and `state` are read
 * lazily, so each bound block picks up their current values when it rebuilds.
 */
internal fun ViewContainer<*, *>.renderChallengeVerification(
    m: LearningController,
    digits: () -> String,
    seconds: () -> Int,
    state: () -> Int,
    sheetHeight: (() -> Float)? = null,
    hasPinnedHeader: () -> Boolean = { false },
    compact: () -> Boolean = { false },
    edit: (String) -> Unit,
) {
    val p = m.parent
    // Clamps the view width twice. A width of 1000 gives min(1000, 720) − 80 = 640, which is
    // capped at 360. A width of 375 gives 295. The result is passed to `parentCodeCard` as its
    // `sheetHeight`.
    val cardWidth = (pager.pageData.pageViewWidth.coerceAtMost(720f) - 80f)
        .coerceAtMost(360f)
    // The header is built only while `hasPinnedHeader()` is false. It is rebuilt whenever that
    // value flips.
    vbind(hasPinnedHeader) {
        if (!hasPinnedHeader()) challengeVerificationHeader(m, state, sheetHeight, false)
    }
    if (p.challengeMethod == "password") {
        View {
            attr {
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginTop(20f)
            }
            // Compact mode shrinks the padding and top margin from 20 to 12. The other branch uses
            // the same rule with a top margin of 32.
            vbind(compact) { this@View.attr { padding(if (compact()) 12f else 20f); marginTop(if (compact()) 12f else 20f) } }
            uiText(
                "家长密码",
                16f,
                Design.parentDeep,
                true,
            )
            // A null `length` means no parent password exists, so a hint replaces the code card.
            if (p.length == null) {
                parentHint("账号尚未设置家长密码，请使用手机验证码。可在家长区设置家长密码。")
            } else {
                View {
                    attr {
                        marginTop(16f)
                    }
                    // `enabled` is computed once, when the card is built. `active` and
                    // `inputError` are lambdas, so the card sees current busy, lock and error
                    // values.
                    parentCodeCard(
                        p.length ?: 4,
                        focused = true,
                        enabled = !p.busy && !p.serverLocked,
                        input = p.input,
                        digits = digits,
                        edit = edit,
                        masked = false,
                        sheetHeight = cardWidth,
                        inputError = { p.inputError },
                        state = state,
                        active = { !p.busy && !m.busy && !p.serverLocked },
                        compact = compact,
                    )
                }
                // `serverLocked` is read inside this block, so the lock hint only appears or
                // disappears when `state()` changes.
                vbind({ state() }) {
                    if (p.serverLocked) {
                        parentHint("密码已锁定，请切换手机验证码验证。验证成功后会恢复输入次数，原密码保留。")
                    }
                }
            }
        }
    } else {
        View {
            attr {
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginTop(32f)
            }
            vbind(compact) { this@View.attr { padding(if (compact()) 12f else 20f); marginTop(if (compact()) 12f else 32f) } }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginBottom(20f)
                }
                vbind(compact) { this@View.attr { marginBottom(if (compact()) 8f else 20f) } }
                Text {
                    attr {
                        text("家长验证码")
                        fontSize(16f)
                        fontWeightBold()
                        color(Design.parentInk)
                        flex(1f)
                    }
                }
                // Sending is allowed only while neither the parent nor the controller is busy. A
                // resend calls `resendSeconds(true)`.
                verificationSendButton(
                    seconds,
                    state,
                    resend = { p.resendSeconds(true) },
                    enabled = { !p.busy && !m.busy },
                    sending = { p.sendingCode },
                    click = { p.sendChallengeCode() },
                )
            }
            // The field also stays inactive until `entryCodeReady()` is true. `entryChallengeID()`
            // is supplied as its `sentCount`.
            verificationCodeField(
                m.challengeCode,
                digits,
                state,
                active = { !p.busy && !m.busy && m.entryCodeReady() },
                sentCount = { m.entryChallengeID() },
                compact = compact,
                edit = edit,
            )
        }
        Text {
            attr {
                text("验证码仅用于本次挑战验证，不会重置家长密码。")
                fontSize(13f)
                color(Design.parentSoft)
                marginTop(12f)
            }
        }
    }
    // Refresh the feedback whenever the state or the entered digits change
    vbind({ "${state()}|${digits()}" }) { verificationFeedback(if (p.inputError) p.notice else "") }
}

/**
 * The whole action row is rebuilt each time `digits()` changes, which re-reads the busy flags.
 */
internal fun ViewContainer<*, *>.renderChallengeActions(
    m: LearningController,
    digits: () -> String,
    compact: Boolean = false,
) {
    vbind({ digits() }) {
        // Sending a code does not count as toolbar-busy. If `busy` and `sendingCode` are both
        // true, this is false.
        val toolbarBusy = m.parent.busy && !m.parent.sendingCode
        val ready = !m.parent.busy && !m.busy
        View {
            attr {
                if (compact) {
                    flexDirectionRow()
                    alignItemsCenter()
                }
            }
            View { renderChallengeActionsStatus(toolbarBusy, m, compact, this) }
            View {
                attr {
                    minHeight(48f)
                    allCenter()
                    if (compact) {
                        minWidth(64f)
                        marginLeft(8f)
                    }
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("取消")
                    // The accessibility flag mirrors `ready`. The click handler checks `ready`
                    // again, so a disabled cancel button never calls `back()`.
                    setProp("dengkeAccessibilityDisabled", !ready)
                }
                uiText(
                    "取消",
                    16f,
                    Design.parent,
                )
                event {
                    click {
                        if (ready) {
                            m.back()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sets up one header tab for a challenge method; the view is highlighted white when `method` is
 * the current `challengeMethod`.
 */
private fun DivView.challengeVerificationHeaderOption(
    p: LearningParent,
    method: String,
    label: () -> Any?,
    text: String,
    m: LearningController,
) {
    // `selected` is fixed when this option is built. A change of method shows up only when the
    // option is rebuilt.
    val selected = p.challengeMethod == method
    attr {
        flex(1f)
        minHeight(36f)
        borderRadius(8f)
        backgroundColor(if (selected) Color.WHITE else Color.TRANSPARENT)
        allCenter()
        accessibility(text)
        accessibilityRole(AccessibilityRole.BUTTON)
        setProp("dengkeAccessibilitySelected", selected)
    }
    // The disabled flag is refreshed whenever `label()` changes, and includes both busy states.
    vbind(label) {
        this@challengeVerificationHeaderOption.attr { setProp("dengkeAccessibilityDisabled", p.busy || m.busy) }
    }
    uiText(text, 14f, Design.parentDeep, true)
    // The click is ignored while the controller is busy. It then sets the parent's challenge
    // method.
    event { click { if (!m.busy) p.chooseChallengeMethod(method) } }
}
