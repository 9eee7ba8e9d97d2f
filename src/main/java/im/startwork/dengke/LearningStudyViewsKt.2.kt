/*
 * Builds the reactive parts of a practice sheet with Kuikly views: a flexible slot for content, a
 * result area, a scratch-paper toggle and panel, and a bottom action area. Each slot wraps its
 * content in vbind, so the content is rebuilt whenever its provider's value changes. Both the
 * result area and the action area then check controller.screen. When it equals "practiceComplete",
 * they show completion text and a finish button instead of the normal content and question
 * actions. The scratch panel appears only when scratch is available, the paper is open and the
 * sheet is at least 370 tall.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Adds a flexible view with 10 of margin on each side, whose bound content is rebuilt each time
 * the provider's value changes.
 */
private fun ViewContainer<*, *>.practiceSheetSlot(provider: () -> Any?, content: BindDirectivesView.() -> Unit) {
    View { attr { flex(1f); marginLeft(10f); marginRight(10f) }; vbind(provider, content) }
}

private fun BindDirectivesView.scratchToggleSlot(
    controller: LearningController,
    paper: LearningScratchPaper,
    onChange: () -> Unit,
    container: ViewContainer<*, *>,
) {
    // When scratchAvailable is false for this container and controller, nothing is added and the
    // slot stays empty.
    if (scratchAvailable(container, controller)) {
        renderScratchToggle(this, controller, paper, onChange)
    }
}

private fun ViewContainer<*, *>.practiceResultSlot(
    provider: () -> Any?,
    controller: LearningController,
    content: BindDirectivesView.() -> Unit,
) {
    View {
            attr { padding(20f) }
            vbind(provider) {
                // The two completion texts replace content() only while the screen is
                // "practiceComplete"; any other screen renders the given content.
                if (controller.screen == "practiceComplete") {
                    Text {
                        attr { text("这一轮练习完成了"); fontSize(26f); fontWeightBold(); color(Design.ink) }
                    }
                    Text {
                        attr { text("自由练习不计分，不消耗补答机会。"); fontSize(14f); color(Design.soft); marginTop(16f) }
                    }
                } else {
                    content()
                }
            }
        }
}

// Both providers are read so the binding re-evaluates when either of them changes.
private fun scratchPaperReady(
    screenRevision: () -> Any?,
    paperRevision: () -> Any?,
    paper: LearningScratchPaper,
    container: ViewContainer<*, *>,
    controller: LearningController,
): Boolean {
    screenRevision()
    paperRevision()
    return scratchAvailable(container, controller) && paper.open && sheetHeight(container) >= 370f
}

private fun BindDirectivesView.scratchPaperSlot(
    paper: LearningScratchPaper,
    container: ViewContainer<*, *>,
    controller: LearningController,
    onChange: () -> Unit,
) {
    // A 360-tall sheet gets no panel even with the paper open, because all three conditions must
    // hold.
    if (scratchAvailable(container, controller) && paper.open && sheetHeight(container) >= 370f) {
        scratchPaperView(paper, onChange, container)
    }
}

private fun ViewContainer<*, *>.scratchPaperView(
    paper: LearningScratchPaper,
    onChange: () -> Unit,
    container: ViewContainer<*, *>,
) {
    View {
            // The panel height scales with the sheet: a sheet 400 tall gives a panel 152 tall.
            attr { height(sheetHeight(container) * 0.38f); marginLeft(20f); marginRight(20f); marginBottom(8f) }
            renderScratchPaper(this, paper, onChange)
        }
}

private fun ViewContainer<*, *>.completeSlot(
    provider: () -> Any?,
    screenRevision: () -> Any?,
    controller: LearningController,
    sessionKey: String,
    container: ViewContainer<*, *>,
) {
    View {
            attr { paddingLeft(20f); paddingRight(20f); paddingBottom(8f) }
            // The outer binding follows provider, and completeBinding nests a second binding on
            // screenRevision, so a change in either one rebuilds the area.
            vbind(provider) {
                completeBinding(screenRevision, controller, sessionKey, container, this)
            }
        }
}

private fun completeBinding(
    screenRevision: () -> Any?,
    controller: LearningController,
    sessionKey: String,
    container: ViewContainer<*, *>,
    binder: BindDirectivesView,
) {
    binder.vbind(screenRevision) {
        if (controller.screen == "practiceComplete") {
            View {
                attr {
                    height(56f); allCenter(); borderRadius(18f); backgroundColor(Design.forest)
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("完成")
                }
                Text {
                    attr { text("完成"); fontSize(18f); fontWeightBold(); color(Color.WHITE) }
                }
                event { click {
                    // closeCardPractice is called only when current returns true for this session
                    // key; otherwise the tap does nothing.
                    if (current(controller, sessionKey)) {
                        controller.closeCardPractice(sessionKey)
                    }
                } }
            }
        } else {
            // The width takes off the 20 of left and right padding set in completeSlot, so a sheet
            // 375 wide passes 335.
            renderQuestionActions(controller, true, sheetWidth(container) - 40f, sheetHeight(container) - 56f)
        }
    }
}
