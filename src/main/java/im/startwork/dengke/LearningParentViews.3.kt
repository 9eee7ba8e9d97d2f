/*
 * Builds the parent-area gate screens and a confirmation input for deleting the account, all as
 * Kuikly view DSL extensions on ViewContainer. renderParentGate picks its layout from the string
 * in parent.gate. For "password" it shows a header, a code-entry card (penguinCard), and either a
 * phone-reset action or a "forgot password" link. For "setup" and "phone" it hands off to other
 * renderers, and for "loading" it shows a retry button. Reactive parts use vbind over closures or
 * shared state, so those views redraw when the values read inside the closures change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Holds the confirmation flag shared by the deletion input and its caller; only that input's text
 * handler writes it, and the border binding reads it.
 */
internal interface DeletionEditingState {
    var confirmed: Boolean
}

/**
 * Draws a bordered input whose border turns coral once the typed phrase confirms deletion. Its
 * editability follows isLoading.
 */
private fun ViewContainer<*, *>.renderDeletionInput(
    isLoading: () -> Boolean,
    state: DeletionEditingState,
    parent: LearningParent,
    description: String,
) {
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            marginTop(10f)
            backgroundColor(Color.WHITE)
            borderRadius(16f)
        }
        // Rebinds whenever confirmed flips, redrawing the border in coral when confirmed and in
        // the plain line color otherwise.
        vbind({ state.confirmed }) {
            this@View.attr {
                border(Border(1f, BorderStyle.SOLID, if (state.confirmed) Design.coral else Design.line))
            }
        }
        // Captures the InputView so the isLoading binding below can change its attributes after
        // creation.
        lateinit var input: InputView
        Input {
            input = this
            attr {
                text(parent.deletionPhrase)
                placeholder("注销账号")
                accessibility(description)
                height(50f)
                fontSize(17f)
                color(Design.parentInk)
                // Sets only the initial state; the binding after the Input block keeps it in step
                // with later loading changes.
                editable(!isLoading())
                returnKeyTypeDone()
            }
            event {
                textDidChange {
                    parent.editDeletionPhrase(it.text)
                    // Copies the controller's verdict after each edit so the border binding above
                    // sees the change.
                    state.confirmed = parent.deletionConfirmed
                }
            }
        }
        // Placed after the Input block, which assigns input, so the lateinit reference is set
        // before this binding touches it.
        vbind(isLoading) {
            input.attr {
                editable(!isLoading())
            }
        }
    }
}

/**
 * Renders the gate for the current parent.gate value, then adds a shared "verifying" hint and a
 * note about re-entry. The "phone" branch skips both of these by returning early, and "setup"
 * skips both through the checks below.
 */
fun ViewContainer<*, *>.renderParentGate(
    m: LearningController,
    digits: () -> String,
    seconds: () -> Int,
    state: () -> Int,
    edit: (String) -> Unit,
) {
    val parent = m.parent
    when (parent.gate) {
        "password" -> {
            // A null length falls back to 4 digits; penguinCard uses the same default, so the
            // header text and the card agree.
            val length = parent.length ?: 4
            verificationHeader(
                "家长验证",
                "请输入 $length 位家长密码，管理学习设置、课程与学习记录。",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNujeJicE9s140Bmuz7k1iYnDPrBeNwdqse5OYGNwz60VjsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNujeJicE9s140Bmuz7k1iYnDPrBeNwdqse5OYGNwz60VjsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarAtjR7qKI9dQLZ17oT0pJ9btNDERHHf/ZDlXv0hgw2e0h2ZT8tR2HpAZQxzwoKBb6VL+nYSM9p4mry/8VgHRKQeT0qxUNMrB2qaBV2IsxiAcVUJCHbdVZLMJE9XjYjfP27A8PPXB3jQpSW2B/aGRrdLasjWYVf9CumjxdaD0odHtksrrNlUmvW+yRZbUrLgs0ZTZ00NVtFG38l0zyAoRc2YjPWG0Xz8rK/mlTVv6e/wfKFK2ZUBOZOBZico1EgL3odTe1pkjSJYOXIfH4M7nfg77+R67onIdwHNqjmg2ANXUwQYItT8TnadVJXhcj/EV3ThrYhIlJ4bv9if5eE2nZCW9tVXiB9j/Zghffhdee4g8qWwkRH7h2y7QRjmmmCkbK4UTXuzlNzQoWn02f4WTZaSKVHVHEa9mwZz+D4oTlXBv/N4KxTbtgxxT+IDyXJaFUzGaqH4DUw7kt+o/oK88+8Te3XDACQd21AHxtDty57t1hKtZ1Nbmee3FE8y4Zbjr2PSMeiIOrevhtJ1SaTNqKQEJO3xYp0r6bIF/Ib0zNdO7SGv5vtJNh/Uw7P/rsGTfvOo8ZiKr88MofxFdLI/fzt2tsKADlG1Z+tpKPI3sY4VW36UhhbcjlXRZCY2ZFEGp42tmq0nQS369uIqqI/PTd1Dr7oV2aZ/pU32lPR27E+ghhTh/1lerob16ljzYzQ7SxbUZbKYd/wMDi1GXZke+uUjIxFp6SpGnpJuqQZa1YbaOblEUllmnIjm8gkPZABjcrBIEajlBjhLe8VLQWTFdxa7uohupjpNvRpiU9A7R7ROybAZvuKpElr1bboPGjZbijp/UX5lWShB3pa/Ut2m77cCHhBubu2ZPPSfpzj4uLy1APPxGRDJB/7SdmPCQ2nT4LydXDdjmT/yL2pDdFkrYfypjnODDUyVjiQockuf1josz20Jj2uOMecip70m/cTUjAl8LcvZPaGB5irwdM2VexBRBtdaU/tRv1Ogl8qPeteuJU8n6AUo8IP8WjQGG1eWbKoV8D6fyUNm7cEBTsnPFKV/6aGszCrMeBscKdUPI92k3gODOB+9HeT6fSQTZocZKZqRoLe8zNDkcMouo5X52SsDw1wflwYZbP4rgEEgAAAABJRU5ErkJggg==",
            )
            penguinCard(parent, digits, edit, state, m)
            // When locked, password entry is replaced by a phone-code reset action, enabled only
            // while not busy.
            if (parent.locked) {
                View {
                    attr {
                        marginTop(16f)
                    }
                    verificationAction("通过手机验证码重设密码", "", !parent.busy, false) { parent.phoneMode() }
                }
            } else {
                View {
                    attr {
                        minHeight(44f)
                        allCenter()
                        marginTop(24f)
                        accessibility("忘记密码？")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // Marks the link as disabled for accessibility while busy; the click
                        // handler checks busy too, so taps do nothing during verification.
                        setProp("dengkeAccessibilityDisabled", parent.busy)
                    }
                    uiText("忘记密码？", 13f, Design.parentFaint)
                    event {
                        click {
                            if (!parent.busy) {
                                parent.phoneMode()
                            }
                        }
                    }
                }
            }
        }
        "setup" -> {
            renderParentPasscodeSetup(m, digits, state, edit)
        }
        "phone" -> {
            renderParentPhoneVerification(m, digits, state, seconds, edit)
            // Returns so the busy hint and re-entry note below are not added under the phone
            // screen.
            return
        }
        "loading" -> {
            parentHeading("家长验证", "正在读取家长密码设置…")
            parentHint(parent.notice, true)
            parentButton("重新读取", !parent.busy) { parent.refreshState() }
        }
        else -> Unit
    }
    if (parent.busy && parent.gate != "setup")
        parentHint("正在验证…")
    if (parent.gate == "password") {
        Text {
            attr {
                text("关闭家长区后，再次进入需输入密码。切出 App 后，30 秒内返回免输密码。")
                fontSize(12f)
                color(Design.parentFaint)
                alignSelfStretch()
                textAlignCenter()
                marginTop(8f)
            }
        }
        return
    }
    if (parent.gate != "setup") parentHint("关闭家长区后，再次进入需输入密码。切出 App 后，30 秒内返回免输密码。")
}

/**
 * Wraps the code-entry card in a white rounded panel and adds a status line under it, redrawn on
 * input or state changes.
 */
private fun ViewContainer<*, *>.penguinCard(
    parent: LearningParent,
    digits: () -> String,
    edit: (String) -> Unit,
    state: () -> Int,
    m: LearningController,
) {
    View {
        attr {
            paddingLeft(20f)
            paddingRight(20f)
            paddingTop(28f)
            paddingBottom(28f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
            marginTop(32f)
        }
        // The error flag covers both a wrong entry and the locked state. Submitting needs neither
        // the parent model nor the controller to be busy, and the gate must not be locked.
        parentCodeCard(
            parent.length ?: 4,
            true,
            !parent.busy && !parent.locked,
            parent.input,
            digits,
            edit,
            false,
            error = { parent.inputError || parent.locked },
            state = state,
            canSubmit = { !parent.busy && !m.busy && !parent.locked },
        )
        // Re-renders the hint whenever the entered digits or the gate state change.
        vbind({ digits() + "|" + state() }) {
            // The key joins digits and state with a separator, so digits "1" with state 20
            // ("1|20") stays distinct from "12" with state 0 ("12|0").
            Text {
                attr {
                    // The locked message (five wrong entries in a row) takes priority. Otherwise
                    // the notice shows, and an empty notice falls back to the auto-verify prompt.
                    text(if (parent.locked) "已连续输错 5 次，请通过手机验证码重设家长密码。" else parent.notice.ifEmpty { "输入完成后自动验证" })
                    fontSize(13f)
                    // Coral marks both the locked state and a wrong entry; otherwise the faint
                    // color is used.
                    color(if (parent.locked || parent.inputError) Design.coral else Design.parentFaint)
                    alignSelfStretch()
                    textAlignCenter()
                    marginTop(20f)
                }
            }
        }
    }
}
