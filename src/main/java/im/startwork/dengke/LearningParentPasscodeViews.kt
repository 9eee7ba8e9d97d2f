/*
 * Draws two parent-passcode screens from the parent state of a LearningController. One is a
 * settings summary showing the current passcode length, with a button to set or change it. The
 * other is a setup flow where the parent picks 4, 5 or 6 digits and enters them, then enters them
 * again on a confirm step. Both screens derive the same content width from the pager's page width.
 * In the setup screen, the digits and state lambdas key vbind blocks, so the header, length picker
 * and status line rebuild whenever the input step or typed digits change. Private helpers give
 * both screens shared text styles, a dot row and a button that ignores taps when disabled.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Shows the summary card and hint only when p.length is non-null; otherwise only the button
 * appears, labelled for first-time setting rather than changing.
 */
internal fun ViewContainer<*, *>.renderParentPasscodeSettings(m: LearningController) {
    val p = m.parent
    val pageWidth = pager.pageData.pageViewWidth.toFloat()
    // Leaves 20 on each side and caps the width at 400: a 390-wide page gives 350, a 1024-wide
    // page gives 984, which is capped to 400.
    val contentWidth = (pageWidth - 40f).coerceAtMost(400f)
    View {
        attr {
            width(contentWidth)
            alignSelfCenter()
            paddingTop(if (pageWidth >= 768f) 40f else 16f)
        }
        // Reading p.length into a local lets the null check smart-cast it to Int for the label and
        // passcodeDots.
        val length = p.length
        if (length != null) {
            View {
                attr {
                    padding(20f)
                    backgroundColor(Color.WHITE)
                    borderRadius(24f)
                }
                passcodeText("当前密码", 13f, Design.parentSoft)
                View {
                    attr { marginTop(8f) }
                    passcodeText("$length 位数字", 28f, Design.parentInk, heavy = true)
                }
                View {
                    attr { marginTop(12f) }
                    passcodeDots(length)
                }
            }
            Text {
                attr {
                    text("忘记密码时，可在验证页通过手机验证码重置。")
                    fontSize(12.5f)
                    color(Design.parentSoft)
                    marginLeft(4f)
                    marginRight(4f)
                    marginTop(12f)
                }
            }
        }
        View {
            attr { marginTop(24f) }
            // The button is disabled while p.busy; passcodeButton still receives taps but drops
            // them.
            passcodeButton(if (length == null) "设置密码" else "修改密码", !p.busy) {
                p.changePassword()
            }
        }
    }
}

/**
 * The digits, state and edit lambdas are handed to parentCodeCard unchanged, and state and digits
 * also key the vbind blocks below so those sections re-render on input changes.
 */
internal fun ViewContainer<*, *>.renderParentPasscodeSetup(
    m: LearningController,
    digits: () -> String,
    state: () -> Int,
    edit: (String) -> Unit
) {
    val p = m.parent
    val changing = p.editingPasscodeSettings
    // Is null when the pager is not a LearningPage, in which case every font-scale lookup below
    // falls back to 1.0.
    val learningPage = pager as? LearningPage
    val pageWidth = pager.pageData.pageViewWidth.toFloat()
    val contentWidth = (pageWidth - 40f).coerceAtMost(400f)
    // Subtracts the card's 20 padding on both sides; this width drives both the header layout
    // decision and the code card's width.
    val inputWidth = contentWidth - 40f
    // The strip of three parent-only features plus a lock appears only during first-time setup.
    if (p.settingFirstPassword) {
        View {
            attr {
                flexDirectionRow()
                justifyContentCenter()
                alignItemsCenter()
                marginTop(12f)
                padding(14f)
                borderRadius(20f)
                backgroundColor(Design.parentMintSoft)
                accessibility("改课程、定奖励、管上网，这些只让家长改，孩子进不来")
            }
            listOf(
                AppSymbols.parentCourse to "改课程",
                AppSymbols.parentReward to "定奖励",
                AppSymbols.parentScreen to "管上网"
            ).forEach { (img, lbl) ->
                View {
                    attr {
                        flex(1f)
                        alignItemsCenter()
                    }
                    symbol(img, 20f, Design.parent)
                    passcodeText(lbl, 12f, Design.parentSoft)
                }
            }
            symbol(AppSymbols.parentLock, 24f, Design.parent)
        }
    }
    View {
        attr { marginTop(16f) }
        passcodeText(
            p.setupTitle,
            if (changing) 26f else 28f,
            Design.parentInk,
            heavy = true
        )
    }
    Text {
        attr {
            text(
                when {
                    p.settingFirstPassword -> "这些只让家长改，孩子进不来。"
                    changing -> "可自选 4、5 或 6 位数字，同一账号的所有设备共用。"
                    else -> "手机验证已通过，请设置新的账号家长密码。"
                }
            )
            fontSize(14f)
            color(Design.parentSoft)
            lineSpacing(5f)
            marginTop(if (changing) 4f else 12f)
        }
    }
    View {
        attr { marginTop(if (changing) 20f else 24f) }
        Text {
            attr {
                text("忘了可以用手机号重设")
                fontSize(13f)
                color(Design.parentSoft)
                lineSpacing(5f)
                marginBottom(20f)
            }
        }
        View {
            attr {
                padding(20f)
                backgroundColor(Color.WHITE)
                borderRadius(24f)
            }
            // Pairing the input state with the font scale makes a font-scale change alone rebuild
            // the header.
            vbind({
                state() to (learningPage?.systemFontScale ?: 1.0)
            }) {
                // True on the confirm step; it lengthens the header label, dims the length picker
                // and locks it.
                val title = p.confirmingPassword()
                // Of the 286 base width (316 for the longer confirm label), 120 stays fixed and
                // the rest scales, with scales below 1 clamped to 1. For example, confirming at
                // scale 1.3 gives 196×1.3+120 = 374.8, which exceeds a 310 input width (390 page),
                // so the header stacks; at scale 1.0 on the first step, 286 < 310 keeps one row.
                val headerWidth =
                    ((if (title) 316f else 286f) - 120f) *
                        (learningPage?.systemFontScale ?: 1.0)
                            .toFloat()
                            .coerceAtLeast(1f) + 120f
                // Title and length picker share one row only when the card is wide enough at the current font scale.
                val stacksHeader = inputWidth < headerWidth
                // Locking the picker while confirming keeps the length fixed between the first
                // entry and the confirmation.
                val selectionEnabled = !p.busy && !title
                View {
                    attr {
                        if (!stacksHeader) flexDirectionRow()
                        alignItemsCenter()
                        marginBottom(24f)
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            if (stacksHeader) alignSelfFlexStart()
                        }
                        View {
                            attr {
                                size(40f, 40f)
                                borderRadius(16f)
                                backgroundColor(Design.sunSoft)
                                allCenter()
                                marginRight(10f)
                            }
                            symbol(AppSymbols.parentLock, 20f, Color(0xFFA36B00))
                        }
                        passcodeText(if (title) "再输入一次确认" else "输入新密码", 15f, Design.parentInk, bold = true)
                    }
                    // A flexible spacer pushes the picker to the right edge, and its 8 minimum
                    // width guarantees a gap from the title.
                    if (!stacksHeader) {
                        View {
                            attr {
                                flex(1f)
                                minWidth(8f)
                            }
                        }
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            padding(2f)
                            borderRadius(22f)
                            backgroundColor(Design.parentPaper)
                            opacity(if (title) 0.5f else 1f)
                            if (stacksHeader) {
                                marginTop(12f)
                                alignSelfFlexStart()
                            }
                        }
                        (4..6).forEach { n ->
                        val selected = p.setupLength == n
                            View {
                                attr {
                                    minHeight(40f)
                                    paddingLeft(12f)
                                    paddingRight(12f)
                                    borderRadius(20f)
                                    backgroundColor(
                                        if (selected) {
                                            Design.parentDeep
                                        } else {
                                            Color.TRANSPARENT
                                        }
                                    )
                                    allCenter()
                                    accessibility("$n 位")
                                    accessibilityRole(AccessibilityRole.BUTTON)
                                    setProp("dengkeAccessibilitySelected", selected)
                                    setProp("dengkeAccessibilityDisabled", !selectionEnabled)
                                }
                                passcodeText(
                                    "$n 位",
                                    13f,
                                    if (p.setupLength == n) Color.WHITE else Design.parentSoft,
                                    bold = true
                                )
                                // A click handler is attached only when selection is allowed, so a
                                // locked picker ignores taps while still showing the current
                                // length.
                                if (selectionEnabled) {
                                    event { click { p.chooseLength(n) } }
                                }
                            }
                        }
                    }
                }
            }
            // The final predicate is true only while nothing is saving and p.gate equals "setup";
            // p.inputError is also passed lazily, so the card reads its current value. The card
            // is built again when the chosen length changes.
            vbind({ state(); p.setupLength }) { parentCodeCard(
                p.setupLength,
                true,
                !p.busy,
                p.input,
                digits,
                edit,
                false,
                inputWidth,
                { p.inputError },
                state,
                { !p.busy && p.gate == "setup" }
            ) }
            // Joining state and digits into one string key rebuilds the status line when either
            // one changes.
            vbind({
                "${state()}|${digits()}"
            }) {
                View {
                    attr {
                        marginTop(24f)
                        minHeight(20f)
                        allCenter()
                    }
                    if (p.busy) {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            ActivityIndicator {
                                attr {
                                    size(16f, 16f)
                                    isGrayStyle(true)
                                    marginRight(8f)
                                }
                            }
                            passcodeText("正在保存…", 13f, Design.parentFaint)
                        }
                    } else {
                        Text {
                            attr {
                                text(
                                    p.notice.ifEmpty {
                                        if (p.confirmingPassword()) {
                                            "请再输入一遍刚才的密码"
                                        } else {
                                            "选择位数后，输入 ${p.setupLength} 位数字"
                                        }
                                    }
                                )
                                fontSize(13f)
                                color(
                                    if (p.inputError) {
                                        Design.coral
                                    } else {
                                        Design.parentFaint
                                    }
                                )
                                if (p.inputError) {
                                    fontWeightMedium()
                                }
                                textAlignCenter()
                                alignSelfStretch()
                            }
                        }
                    }
                }
            }
        }
        // Cancel is offered only in first-time setup and calls p.back; it is disabled while
        // saving.
        if (p.settingFirstPassword) passcodeButton("取消", !p.busy) { p.back() }
    }
}

/**
 * heavy overrides bold; with neither set, the text keeps the default weight.
 */
private fun ViewContainer<*, *>.passcodeText(
    value: String,
    size: Float,
    tint: Color,
    bold: Boolean = false,
    heavy: Boolean = false
) {
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (heavy) {
                fontWeight800()
            } else if (bold) {
                fontWeightBold()
            }
        }
    }
}

/**
 * Only dots after the first get a left margin, so a length of 4 spans 4×12 + 3×8 = 72.
 */
private fun ViewContainer<*, *>.passcodeDots(length: Int) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
        }
        repeat(length) {
            View {
                attr {
                    size(12f, 12f)
                    borderRadius(6f)
                    backgroundColor(Design.parentDeep)
                    if (it > 0) marginLeft(8f)
                }
            }
        }
    }
}

/**
 * enabled is captured when the button is built, so the click handler always exists but runs action
 * only if the button was enabled at render time; a change in state needs a re-render to take
 * effect.
 */
private fun ViewContainer<*, *>.passcodeButton(
    title: String,
    enabled: Boolean,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(56f)
            borderRadius(16f)
            // The disabled look swaps both the background and the label colour, and the
            // accessibility label stays the same in both states.
            backgroundColor(if (enabled) Design.parentDeep else Color(0x1A151A33))
            allCenter()
            accessibility(title)
        }
        passcodeText(title, 16f, if (enabled) Color.WHITE else Design.parentFaint, bold = true)
        event {
            click {
                if (enabled) action()
            }
        }
    }
}
