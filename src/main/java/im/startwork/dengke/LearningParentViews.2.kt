/*
 * Builds the account-deletion overlay for the parent area: a backdrop, plus a panel with a header,
 * a scrolling body of warnings, a confirmation input and a submit button. renderAccountDeletion
 * lays out the frame and hands the body to renderAccountDeletionContents, which keeps the typed
 * phrase in a DeletionEditing holder. Both functions read the busy lambda inside vbind blocks, so
 * the cancel control and submit button re-render when it changes and ignore taps while it is true.
 * Submitting goes through m.deleteAccount, and closing goes through m.parent.back.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Lays out the overlay frame, and recomputes the panel size and its placement whenever either page
 * dimension changes.
 */
internal fun ViewContainer<*, *>.renderAccountDeletion(m: LearningController, busy: () -> Boolean) {
    val page = pager.pageData
    View {
        attr {
            absolutePositionAllZero()
            alignItemsCenter()
        }
        // Assigned inside the panel's builder, which comes earlier in this block than the size
        // vbind that reads it.
        lateinit var panel: DivView
        View {
            attr {
                absolutePositionAllZero()
                backgroundColor(Color(0x66000000))
                setProp("dengkeAccessibilityHidden", true)
            }
            // Tapping the backdrop closes the overlay, except while a submission is in progress.
            event { click { if (!busy()) m.parent.back() } }
        }
        View {
            panel = this
            attr {
                backgroundColor(Design.parentPaper)
                borderRadius(24f)
                overflow(true)
            }
            View {
                attr {
                    height(56f)
                    paddingLeft(20f)
                    paddingRight(20f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                // Rebuilt whenever busy flips, so during a submission the cancel control dims to
                // 0.45 opacity and its tap is ignored.
                vbind(busy) {
                    View {
                        attr {
                            width(64f)
                            minHeight(44f)
                            justifyContentCenter()
                            accessibility("取消")
                            accessibilityRole(AccessibilityRole.BUTTON)
                            opacity(if (busy()) 0.45f else 1f)
                        }
                        Text {
                            attr {
                                text("取消")
                                fontSize(16f)
                                color(Design.parent)
                            }
                        }
                        event { click { if (!busy()) m.parent.back() } }
                    }
                }
                Text {
                    attr {
                        text("注销账号")
                        flex(1f)
                        textAlignCenter()
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
                // An empty spacer as wide as the 64-wide cancel control, so the flex title stays
                // centered in the header.
                View { attr { width(64f) } }
            }
            // Takes the panel height left below the 56-tall header, so long content scrolls inside
            // the panel.
            List {
                attr { flex(1f) }
                View {
                    attr {
                        alignSelfStretch()
                        padding(20f)
                    }
                    renderAccountDeletionContents(m, busy)
                }
            }
        }
        // Wide screens center the panel; narrow ones show it as a bottom sheet.
        vbind({ page.pageViewWidth to page.pageViewHeight }) {
            // At 1024×768 the panel is min(540, 976)=540 wide and min(640, 720)=640 tall,
            // centered. At 390×844 it is 390 wide and 844×0.94≈793 tall, pinned to the bottom.
            val wide = page.pageViewWidth >= 768f
            this@View.attr {
                if (wide) justifyContentCenter() else justifyContentFlexEnd()
            }
            panel.attr {
                if (wide) {
                    width(minOf(540f, page.pageViewWidth - 48f))
                    // coerceAtLeast(1f) keeps the height positive when the page is less than 49
                    // tall.
                    height(minOf(640f, (page.pageViewHeight - 48f).coerceAtLeast(1f)))
                } else {
                    width(page.pageViewWidth)
                    height(page.pageViewHeight * 0.94f)
                }
            }
        }
    }
}

/**
 * The warning text is fixed when this renders, while the typed phrase and busy drive the submit
 * button.
 */
private fun ViewContainer<*, *>.renderAccountDeletionContents(m: LearningController, busy: () -> Boolean) {
    val parent = m.parent
    val dueText = parent.deletionDueDay
    val consequences = listOf(
        "这个手机号不能再登录这个账号，全部学员的昵称和家长密码会删除，分享出去的链接全部失效。学习记录不再和你关联。",
        "账号里的兑兑点余额和会员时长一并作废，不退款。",
        "在 App Store 开通的自动续订不会自动停止，请到 iPhone「设置 › Apple 账户 › 订阅」取消。",
        "付款和订单记录按法律规定保留。",
        "以后用同一个手机号登录，会是一个新的空账号。",
    )
    View {
        // Holds the typed phrase as observable state tied to this view, so reading it inside vbind
        // subscribes to edits.
        val d = DeletionEditing(this, parent)
        systemText("7 天后注销", 22f, Design.parentInk, true)
        // An empty deletionDueDay falls back to generic wording instead of a named day.
        val due = when {
            dueText.isEmpty() -> "7 天内"
            else -> "${dueText}前"
        }
        Text {
            attr {
                text("提交后，所有设备立即退出，账号暂停使用。" + due + "用这个手机号登录，可以撤销注销。")
                fontSize(14f)
                lineSpacing(3f)
                color(Design.parentSoft)
                marginTop(6f)
            }
        }
        Text {
            attr {
                // dueText is used as-is here, so an empty value simply leaves the day out of this
                // heading.
                text("${dueText}注销后，不能恢复：")
                fontSize(14f)
                fontWeightSemiBold()
                color(Design.parentInk)
                marginTop(18f)
            }
        }
        View {
            attr {
                padding(16f)
                marginTop(10f)
                borderRadius(18f)
                backgroundColor(Color.WHITE)
            }
            consequences.forEachIndexed { i, line ->
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsFlexStart()
                        // Only rows after the first get top spacing.
                        if (i > 0) { marginTop(12f) }
                    }
                    View {
                        attr {
                            size(5f, 5f)
                            borderRadius(3f)
                            backgroundColor(Design.coral)
                            marginTop(8f)
                            marginRight(10f)
                        }
                    }
                    Text {
                        attr {
                            text(line)
                            fontSize(14.5f)
                            lineSpacing(3f)
                            color(Design.parentInk)
                            flex(1f)
                        }
                    }
                }
            }
        }
        val prompt = "确认注销，请输入「注销账号」"
        Text {
            attr {
                text(prompt)
                fontSize(14f)
                fontWeightSemiBold()
                color(Design.parentInk)
                marginTop(26f)
            }
        }
        // The typed phrase unlocks the submit button below.
        View {
            attr { marginTop(8f) }
            Input {
                attr {
                    height(54f)
                    paddingLeft(14f)
                    paddingRight(14f)
                    backgroundColor(Color.WHITE)
                    borderRadius(16f)
                    fontSize(15f)
                    color(Design.parentInk)
                    placeholder("请输入「注销账号」")
                    placeholderColor(Design.parentFaint)
                    accessibility(prompt)
                }
                event {
                    // Every edit writes phrase, which makes the submit vbind below run again.
                    textDidChange { d.phrase = it.text }
                }
            }
        }
        // Keyed on both confirmed and busy. The colors follow confirmed alone, but enabled also
        // needs busy to be false. During a submission the button therefore keeps its active color,
        // shows the in-progress label and ignores taps.
        vbind({ d.confirmed to busy() }) {
            val enabled = d.confirmed && !busy()
            val label = if (busy()) "正在提交…" else "申请注销"
            View {
                attr {
                    marginTop(20f)
                    minHeight(54f)
                    borderRadius(16f)
                    allCenter()
                    backgroundColor(if (d.confirmed) Design.coral else Design.line)
                    accessibility(if (enabled) label else "$label，不可用")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Text {
                    attr {
                        text(label)
                        fontSize(16f)
                        fontWeightSemiBold()
                        color(if (d.confirmed) Color.WHITE else Design.parentFaint)
                    }
                }
                // enabled is the value captured when this block ran. The vbind rebuilds the
                // button, and so this handler, each time either input changes.
                event { click { if (enabled) m.deleteAccount() } }
            }
        }
    }
}

/**
 * Phrase state for a single deletion panel, observed through the given view.
 */
private class DeletionEditing(view: DivView, val parent: LearningParent) {
    var phrase by view.observable("")
    /**
     * This is an exact match with no trimming, so surrounding spaces keep the button disabled.
     */
    val confirmed: Boolean get() = phrase == "注销账号"
}
