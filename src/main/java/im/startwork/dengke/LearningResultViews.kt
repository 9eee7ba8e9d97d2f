/*
 * Builds the challenge result screen as a vertical list whose body is rebuilt whenever the content
 * version or the page width changes, with shared helpers for the text styling. A saved return
 * position is used once on entry: its offset seeds the page's stored scroll offset, and after the
 * first non-empty layout the list scrolls back to that offset and restores focus. Scroll events
 * update the stored offset only after that restore and only while navigation has not moved on.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Focus target used on return when the saved position carries no question.
 */
private const val resultRepracticeFocusID = "result-repractice-return"

private fun ViewContainer<*, *>.resultCopy(
    value: String,
    size: Float,
    tint: Color = Design.ink,
    weight: String = "Regular",
    accessible: Boolean = true
): TextView {
    lateinit var label: TextView
    Text {
        label = this
        attr {
            text(value)
            fontSize(size)
            color(tint)
            fontFamily("PlusJakartaSans-$weight")
            // Text that is not accessible gets a custom hidden flag instead of an accessibility
            // label.
            if (accessible) accessibility(value) else setProp("dengkeAccessibilityHidden", true)
            // The weight name sets both the font family suffix and the numeric weight; any unknown
            // name falls back to weight 400 but keeps its own family suffix.
            when (weight) {
                "ExtraBold" -> fontWeight800()
                "SemiBold" -> fontWeight600()
                "Bold" -> fontWeight700()
                else -> fontWeight400()
            }
        }
    }
    return label
}

private fun ViewContainer<*, *>.resultText(
    value: String,
    size: Float,
    tint: Color = Design.ink,
    bold: Boolean = false,
    accessible: Boolean = true
) = resultCopy(value, size, tint, if (bold) "Bold" else "Regular", accessible)


internal fun ViewContainer<*, *>.renderChallengeResultLayout(
    m: LearningController,
    state: ResultUIState,
    version: () -> Int,
    contentVersion: () -> Int,
    changed: () -> Unit
) {
    // A saved return position only applies to the same result and navigation it was taken from.
    fun current(rr: ResultReturn): Boolean = rr.scope == m.studentResultIdentity() &&
        rr.navigation == m.navigationVersion

    val page = pager as LearningPage
    // A stale return is dropped, and clearing it below means a later rebuild cannot apply it
    // again.
    val rr = state.returning?.takeIf { current(it) }
    val initialNavigation = m.navigationVersion
    state.returning = null
    page.resultScrollOffset = rr?.offset ?: 0f
    List {
        // With nothing to restore this starts true, so scroll offsets are recorded at once.
        var restored = rr == null
        attr {
            flexDirectionColumn()
            backgroundColor(Design.page)
        }
        event {
            scroll {
                // Until the restore runs, scrolls near the top would overwrite the saved offset,
                // so they are ignored.
                if (restored && m.navigationVersion == initialNavigation) {
                    page.resultScrollOffset = it.offsetY
                }
            }
        }
        // Either part of this key changing rebuilds the content below.
        vbind({ "${contentVersion()}|${pager.pageData.pageViewWidth}" }) {
            val pageViewWidth = pager.pageData.pageViewWidth
            View {
                attr {
                    width(pageViewWidth)
                    alignItemsCenter()
                }
                if (rr != null) {
                    event {
                        // Restore the saved scroll position once, after the content has been laid out.
                        layoutFrameDidChange {
                            // A height of zero or less means layout has not happened yet, so this
                            // waits for a later frame.
                            if (restored || it.height <= 0f || !current(rr)) return@layoutFrameDidChange
                            restored = true
                            setContentOffset(0f, rr.offset)
                            page.restoreReadingReturnFocus(m, rr.question?.let { "original-question-return" } ?: resultRepracticeFocusID) {
                                current(rr)
                            }
                        }
                    }
                }
                View {
                    attr {
                        width(coursePracticeContentWidth(pageViewWidth))
                        // Pages at least 768 wide get more top padding; for example, width 800
                        // gives 16 and width 390 gives 8.
                        paddingTop(if (pageViewWidth >= 768f) 16f else 8f)
                        paddingBottom(28f)
                    }
                    renderChallengeResults(m, state, version, returningQuestion = rr?.question, changed = changed)
                }
            }
        }
    }
}
