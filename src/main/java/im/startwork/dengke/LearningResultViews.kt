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
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle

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

/*
 * Builds parts of a learning-result screen with Kuikly views. A text helper sets shared
 * typography, and a segmented bar splits its width among outcomes in proportion to their entry
 * counts. A legend row per outcome shows a colored dot and a label that ends with that outcome's
 * count. The bar and the rows take their colors from outcomeColor with a ResultPalette, and each
 * row adds its container and label to a list the caller supplies.
 */
private fun ViewContainer<*, *>.challengeBar(
    presentation: ResultPresentation,
    outcomes: List<ResultOutcome>,
    palette: ResultPalette,
) {
    outcomes.forEachIndexed { index, outcome ->
        View {
            attr {
                // Flex equals the entry count, so outcomes with 3 and 1 entries share the width
                // 3:1, and an outcome with no entries gets flex 0.
                flex(presentation.entries(outcome).size.toFloat())
                height(10f)
                borderRadius(5f)
                backgroundColor(outcomeColor(outcome, palette))
                // The gap goes only between segments, never after the last one.
                if (index < outcomes.lastIndex) marginRight(4f)
            }
        }
    }
}

internal fun ViewContainer<*, *>.challengeRow(
    outcome: ResultOutcome,
    presentation: ResultPresentation,
    pending: Boolean,
    madeUp: Boolean,
    rowLabels: MutableList<Pair<DivView, TextView>>,
    index: Int,
    palette: ResultPalette,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            if (index > 0) marginTop(8f)
        }
        View {
            attr {
                size(8f, 8f)
                borderRadius(4f)
                backgroundColor(outcomeColor(outcome, palette))
                marginRight(6f)
                setProp("dengkeAccessibilityHidden", true)
            }
        }
        // Each row is recorded together with its label view.
        rowLabels.add(
            this to resultCopy(
                value = when (outcome) {
                    ResultOutcome.FIRST_CORRECT -> if (presentation.allFirstCorrect) "答对" else "首次答对"
                    ResultOutcome.CORRECTED -> "补答答对"
                    ResultOutcome.REPEATED_MISTAKE -> "仍答错"
                    // The pending label shows only while the result is pending and not yet made
                    // up; otherwise this outcome reads as wrong.
                    ResultOutcome.UNANSWERED_MAKEUP -> if (pending && !madeUp) "待补答" else "答错"
                } + " ${presentation.entries(outcome).size}",
                size = 12.5f,
                tint = Color(0xD9FFFFFF),
                weight = "SemiBold",
            )
        )
    }
}

/*
 * Renders the part of a learning result screen below the score, choosing exactly one of four
 * branches in a fixed order of precedence: a parent result object, then a history activity, then
 * answers that still need syncing, then the settled state. Inside each branch, status text and
 * action buttons are chosen from loading, failure and cache flags. Each click goes back to the
 * result object or to LearningController. Most buttons are disabled while controller.busy is true.
 * The caller must work out every decision flag (answersUnsynced, canMakeup, confirmingScore,
 * makeupOffered, showSpeedrun) beforehand, because this function only reads them.
 */
// Builds the section below the score: loading and failure notices, retry and save actions,
// makeup and practice entries, answer syncing and the speedrun retry.
private fun DivView.renderChallengeResultsLambda91(
    result: LearningParentResult?,
    palette: ResultPalette,
    activity: HistoryActivity?,
    controller: LearningController,
    presentation: ResultPresentation,
    answersUnsynced: Boolean,
    canMakeup: Boolean,
    confirmingScore: Boolean,
    makeupOffered: Boolean,
    showSpeedrun: Boolean,
    resultJson: JSONObject,
    state: ResultUIState,
) {
    // The top margin separates this whole block from the score rendered above it, whichever branch
    // ends up drawing.
    attr {
        marginTop(28.0f)
    }
    // failedText is used only by the parent-result branch. loadingText is a var because the
    // history branch may replace it with a more specific message before showing it.
    val failedText = "暂时未能读取原题与答案，已保存的成绩保留。"
    var loadingText = "正在读取原题与答案…"
    // A non-null result takes precedence over everything else: when it is present, none of the
    // history, syncing or practice controls further down are rendered.
    if (result != null) {
        // While loading, the wording depends on missingCurrent(). When the current round's
        // questions are missing, the generic "reading questions and answers" text is shown.
        // Otherwise only earlier rounds' mistakes are still being read.
        if (result.loading) {
            resultText(
                if (!result.missingCurrent()) "正在读取前几轮错题…" else loadingText,
                14.0f,
                palette.soft,
            )
        } else if (result.failed) {
            resultText(
                if (!result.missingCurrent()) "暂时未能读取前几轮错题，本轮成绩与答案保留。" else failedText,
                14.0f,
                palette.soft,
            )
            // The retry row appears only in the failed state, never while loading, so the user
            // cannot start a second load over a running one from here.
            View {
                attr {
                    marginTop(12.0f)
                }
                // The retry label follows the same missingCurrent() split as the notice above. Its
                // enabled argument is the constant true, so it does not depend on controller.busy,
                // unlike the history retry.
                resultAction(
                    if (result.missingCurrent()) "重新读取原题与答案" else "重新读取前几轮错题",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                    true,
                    palette,
                ) {
                    // Retrying goes through the result object itself rather than the controller,
                    // so the loading and failed flags read above come from that object.
                    result.load()
                }
            }
        }
        // This check is separate from the failed branch, so both notices can show together. It is
        // skipped while loading, so a reload that is under way hides the "saved locally not yet
        // finished" notice until it ends.
        if (!result.loading && result.cacheFailed) {
            resultText("原题已读取，本机保存暂未完成。", 14.0f, palette.soft)
            View {
                // The contents of the cache-retry row are built by a separate helper that receives
                // the palette, the result and this container view.
                challengeResultAction(palette, result)
            }
        }
    } else if (activity != null) {
        // This is evaluated once here and drives both the loading and the failure wording. The
        // practice gate further down calls historyMissingDetails() again rather than reusing this
        // value.
        val historyMissingDetails = controller.historyMissingDetails()
        // When details are loading and the current round is already present, the default text is
        // replaced. For example, with historyMissingDetails false and historyDetailsCacheFailed
        // true, the text becomes "正在保存原题…". With both flags false it becomes "正在读取前几轮错题…". With
        // details missing, the default loadingText stays.
        if (controller.historyDetailsLoading) {
            if (!historyMissingDetails) {
                loadingText = if (controller.historyDetailsCacheFailed) {
                    "正在保存原题…"
                } else {
                    "正在读取前几轮错题…"
                }
            }
            resultText(loadingText, 14.0f, palette.soft)
        } else if (controller.historyDetailsFailed) {
            // This mirrors the parent-result failure wording. The first literal has the same text
            // as failedText but is written out again rather than referenced.
            resultText(
                if (historyMissingDetails) {
                    "暂时未能读取原题与答案，已保存的成绩保留。"
                } else {
                    "暂时未能读取前几轮错题，本轮成绩与答案保留。"
                },
                14.0f,
                palette.soft,
            )
            View {
                attr {
                    marginTop(12.0f)
                }
                // Unlike the parent-result retry, this one is enabled only while the controller is
                // not busy, and it reloads through controller.loadHistoryDetails().
                resultAction(
                    if (historyMissingDetails) "重新读取原题与答案" else "重新读取前几轮错题",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                    !controller.busy,
                ) {
                    controller.loadHistoryDetails()
                }
            }
        }
        // Shown only once loading has ended. It can appear together with the failure notice above
        // when both historyDetailsFailed and historyDetailsCacheFailed are set.
        if (!controller.historyDetailsLoading && controller.historyDetailsCacheFailed) {
            resultText("原题已读取，本机保存暂未完成。", 14.0f, palette.soft)
            View {
                attr {
                    marginTop(12.0f)
                }
                // Retrying the save calls the same loadHistoryDetails() as a full reload. If
                // historyDetailsCacheFailed is still set during that load, the loading branch
                // above shows the "saving questions" wording.
                resultAction(
                    "重试保存原题",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                    !controller.busy,
                ) {
                    controller.loadHistoryDetails()
                }
            }
        }
        // The practice entry is offered only when the current round's details are present, because
        // practice is built from those entries.
        if (!controller.historyMissingDetails()) {
            // optBoolean yields false when the key is absent, so an entry with no firstCorrect
            // field counts as a mistake, just like one whose firstCorrect is false. For example,
            // entries [true, absent] show the button.
            if (presentation.entries.any { !it.result.optBoolean("firstCorrect") }) {
                View {
                    attr {
                        marginTop(12.0f)
                    }
                    resultAction(
                        "再练本轮错题 · 不计分",
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=",
                        !controller.busy,
                        focusID = "result-repractice-return",
                    ) {
                        // When no student result identity is available, the click returns from the
                        // lambda at once: no practice starts and the selection is left untouched.
                        val identity = controller.studentResultIdentity() ?: return@resultAction
                        // Remember where the result list was scrolled so the return can restore it.
                        val scrollOffset = (pager as LearningPage).resultScrollOffset
                        // The selection is emptied before practice is requested, so nothing
                        // selected on the result screen carries into the practice flow.
                        state.selection.clear()
                        // The completion callback captures the controller, identity, state and the
                        // scroll offset read at click time, so the return uses those values rather
                        // than whatever they are when practice ends.
                        controller.practiceMistakes {
                            returnToStudentResult(controller, identity, state, scrollOffset)
                        }
                    }
                    Text {
                        attr {
                            // The note under the button tells the user that free practice answers
                            // are recorded while the original score stays unchanged.
                            text("会记录新的自由练习答案，原成绩不变。")
                            fontSize(13.0f)
                            color(palette.soft)
                            marginTop(10.0f)
                        }
                    }
                }
            }
        }
    } else if (answersUnsynced) {
        // Makeup is offered here only when canMakeup is true. While makeupAfterBanking is set, the
        // label changes to a preparing message and the button is disabled even if the controller
        // is not busy.
        if (canMakeup) {
            resultAction(
                if (controller.makeupAfterBanking) "正在准备补答…" else "补答错题",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                !controller.busy && !controller.makeupAfterBanking,
            ) {
                // Both this button and the one in the final branch start the makeup through the
                // same controller.makeup() call.
                controller.makeup()
            }
            Text {
                attr {
                    // This hint is rendered only together with the makeup button, and its text
                    // matches the one in the final branch.
                    text("错题可以补答一次。")
                    fontSize(12.5f)
                    color(palette.soft)
                    alignSelfCenter()
                    textAlignCenter()
                    marginTop(10.0f)
                    marginBottom(10.0f)
                }
            }
        }
        // While answers are syncing, a spinner row replaces the confirm or store button, so no
        // second flush can be started from this view.
        if (controller.syncingAnswers) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    alignSelfCenter()
                }
                ActivityIndicator {
                    attr {
                        size(16.0f, 16.0f)
                        isGrayStyle(true)
                        marginRight(8.0f)
                        // A custom prop hides the spinner from accessibility; the text beside it
                        // carries the status instead.
                        setProp("dengkeAccessibilityHidden", true)
                    }
                }
                // When confirmingScore is true, the status uses 16pt ink to read as the main
                // message. Otherwise it uses 13.5pt soft to read as a secondary note about banking
                // points.
                resultText(
                    if (confirmingScore) "正在确认成绩…" else "积分正在存入…",
                    if (confirmingScore) 16.0f else 13.5f,
                    if (confirmingScore) palette.ink else palette.soft,
                )
            }
        } else if (confirmingScore) {
            resultAction(
                "确认成绩",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                !controller.busy,
            ) {
                controller.flushAnswers()
            }
        } else {
            // A non-empty answerSyncMessage is treated as a sign that an earlier attempt left a
            // message, so the label switches to the "store points again" wording. An empty message
            // gives the first-attempt label.
            resultAction(
                if (controller.answerSyncMessage.isEmpty()) "存入积分" else "重新存入积分",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                !controller.busy,
            ) {
                controller.flushAnswers()
            }
        }
        // The sync message is shown under whichever control is active in this branch, including
        // while the spinner is visible.
        if (controller.answerSyncMessage.isNotEmpty()) {
            Text {
                attr {
                    text(controller.answerSyncMessage)
                    fontSize(15.0f)
                    color(palette.soft)
                    alignSelfCenter()
                    textAlignCenter()
                    marginTop(10.0f)
                }
            }
        }
    } else {
        // In the settled state the makeup button depends only on makeupOffered and
        // controller.busy. There is no makeupAfterBanking check here, unlike the unsynced branch.
        if (makeupOffered) {
            resultAction(
                "补答错题",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                !controller.busy,
            ) {
                controller.makeup()
            }
            Text {
                attr {
                    text("错题可以补答一次。")
                    fontSize(12.5f)
                    color(palette.soft)
                    alignSelfCenter()
                    textAlignCenter()
                    marginTop(10.0f)
                    marginBottom(10.0f)
                }
            }
        }
        // The practice entry uses the same any-not-firstCorrect test as the history branch, but
        // here it is not gated on historyMissingDetails.
        if (presentation.entries.any { !it.result.optBoolean("firstCorrect") }) {
            // This entry is built by hand rather than with resultAction so it can show a subtitle.
            // The 44pt minimum height and the BUTTON role keep it tappable and announced as a
            // button.
            View {
                attr {
                    minHeight(44.0f)
                    allCenter()
                    marginBottom(10.0f)
                    // The accessibility label matches the visible text. "先练" (practice first) is
                    // used when a makeup is also offered, so the order of the two actions is
                    // clear.
                    accessibility(if (makeupOffered) "先练本轮错题" else "练本轮错题")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // The icon is drawn at 18pt beside the label, inside a row so the two are
                    // vertically centred.
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=",
                        18.0f,
                    )
                    View {
                        attr {
                            marginLeft(7.0f)
                        }
                        resultText(
                            if (makeupOffered) "先练本轮错题" else "练本轮错题",
                            15.0f,
                            palette.accent,
                            true,
                            false,
                        )
                    }
                }
                Text {
                    attr {
                        // The subtitle states that practice is not scored and does not use up the
                        // makeup chance.
                        text("不计分，不消耗补答机会")
                        fontSize(11.5f)
                        color(palette.faint)
                        marginTop(3.0f)
                    }
                }
                // Since this view has no enabled flag, the busy check is done inside the click
                // handler: a tap while busy does nothing.
                event {
                    click {
                        if (!controller.busy) {
                            // Called without a completion callback, unlike the history branch, so
                            // no selection clearing or scroll restore happens on this path.
                            controller.practiceMistakes()
                        }
                    }
                }
            }
        }
        // Every condition must hold for the retry to appear. For example, with points 0,
        // speedrunPassed false, and a speedrun state of supportsRetries true, available true and
        // passedToday false, it shows. With points 5 or passedToday true it does not. optInt
        // yields 0 for a missing points key, so an absent value counts as zero.
        if (showSpeedrun && resultJson.optInt("points") == 0 && !resultJson.optBoolean("speedrunPassed") &&
            controller.speedrunState().optBoolean("supportsRetries") &&
            controller.speedrunState().optBoolean("available") &&
            !controller.speedrunState().optBoolean("passedToday")
        ) {
            resultAction(
                "再挑战一次",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                !controller.busy,
            ) {
                // The retry is a primary button, disabled while busy, and starts a new attempt
                // through controller.startSpeedrun().
                controller.startSpeedrun()
            }
        }
    }
}

/*
 * Draws pieces of the learning result screen: a retry action that reloads the parent result, a way
 * to record where to return to a student's result, a colour for each answer outcome, and a score
 * card. The score card is driven by one Boolean, roomy. When true it uses more padding, a larger
 * ring and fonts, a shadow, fills both axes, and puts the ring and text side by side. When false
 * it is compact and stacks the text below the ring. A null score puts the ring, number and caption
 * into a pending look.
 */
/**
 * Gives the receiving Div a 12 top margin, then adds a retry action to it that reloads result when
 * tapped; palette is passed through for styling.
 */
internal fun DivView.challengeResultAction(
    palette: ResultPalette,
    result: LearningParentResult
) {
    attr { marginTop(12f) }
    // The action is built on this Div; the third argument, enabled, is fixed at true, and its effect is
    // decided inside resultAction.
    resultAction(
        "重试保存原题",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
        true,
        palette
    ) {
        // The handler calls result.load() directly, with no guard of its own, so each tap asks for
        // a fresh load.
        result.load()
    }
}

/**
 * Sets state.returning only when the controller's current student result identity equals
 * studentId; otherwise state is left as it was, including any earlier return entry.
 */
private fun returnToStudentResult(
    controller: LearningController,
    studentId: String,
    state: ResultUIState,
    offset: Float
) {
    if (controller.studentResultIdentity() == studentId) {
        // The entry captures navigationVersion as it is at this moment with the given offset, e.g.
        // studentId "s1", version 7, offset 240f gives ResultReturn("s1", 7, 240f).
        state.returning = ResultReturn(studentId, controller.navigationVersion, offset)
    }
}

/**
 * First-correct answers get the palette's soft correct colour and corrected ones get Design.sun;
 * every other outcome, including any new enum value, falls through to Design.coral.
 */
private fun outcomeColor(
    outcome: ResultOutcome,
    palette: ResultPalette
): Color =
    when (outcome) {
        ResultOutcome.FIRST_CORRECT -> palette.correctSoft
        ResultOutcome.CORRECTED -> Design.sun
        else -> Design.coral
    }

/**
 * value null means no score yet, which shows pendingText and "未出分". denominator is read only when
 * a score exists. hint appears only when non-null, and content is built last in the text column.
 */
private fun ViewContainer<*, *>.resultScoreCard(
    title: String,
    subtitle: String,
    value: Int?,
    denominator: String?,
    hint: String?,
    pendingText: String = "等待确认",
    roomy: Boolean,
    palette: ResultPalette,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            // The same 34 or 18 inset is reused for the accent bar's top and left below, so the
            // bar lines up with the content corner.
            padding(
                top = if (roomy) 34f else 18f,
                left = if (roomy) 34f else 18f,
                bottom = if (roomy) 34f else 18f,
                right = if (roomy) 34f else 18f
            )
            borderRadius(28f)
            backgroundColor(palette.paper)
            if (roomy) {
                boxShadow(BoxShadow(0f, 18f, 28f, Color(0x1A344446L)))
            }
            // Roomy cards fill their parent in both directions; compact cards only take the full
            // width and size their height to content.
            alignSelfStretch()
            if (roomy) flex(1f)
        }
        // Accent bar is absolutely positioned, so it takes no space in the flex layout and draws
        // over the padding corner.
        View {
            attr {
                positionAbsolute()
                top(if (roomy) 34f else 18f)
                left(if (roomy) 34f else 18f)
                width(if (roomy) 4f else 3f)
                height(52f)
                backgroundColor(Design.sun)
                borderRadius(2f)
            }
        }
        // Roomy spreads the ring and the text apart and centres them across the card; compact
        // stacks them in a column.
        View {
            attr {
                if (roomy) {
                    flexDirectionRow()
                    justifyContentSpaceBetween()
                    alignItemsCenter()
                    flex(1f)
                } else {
                    flexDirectionColumn()
                }
                alignSelfStretch()
            }

            View {
                attr {
                    flexDirectionColumn()
                    justifyContentCenter()
                    alignItemsCenter()
                    // The ring box is a square, 200 roomy or 132 compact, and both texts are
                    // centred inside it.
                    size(if (roomy) 200f else 132f, if (roomy) 200f else 132f)
                }

                // This overlay has the same size as the box and a radius of half its side (100 of
                // 200, 66 of 132), so it draws a circle around the text. The border is sun once
                // scored and the line colour while pending.
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        size(
                            if (roomy) 200f else 132f,
                            if (roomy) 200f else 132f
                        )
                        borderRadius(if (roomy) 100f else 66f)
                        border(Border(if (roomy) 10f else 7f, BorderStyle.SOLID, if (value == null) Design.line else Design.sun))
                    }
                }
                Text {
                    attr {
                        // A score of 0 is not null, so it prints "0" rather than the pending text.
                        text(if (value == null) pendingText else "$value")
                        fontWeightBold()
                        fontSize(if (roomy) 48f else 32f)
                        lines(1)
                        color(if (value == null) palette.faint else palette.ink)
                        // The number font is set only for a real score, so pending text keeps the
                        // default font.
                        if (value != null) fontFamily("PlusJakartaSans-ExtraBold")
                    }
                }
                Text {
                    attr {
                        // Three cases: no score gives "未出分"; a score with a denominator shows that
                        // denominator; a score with a null denominator shows the fixed "每个关键点 2
                        // 分".
                        text(
                            if (value == null) "未出分"
                            else denominator ?: "每个关键点 2 分"
                        )
                        marginTop(if (roomy) 8f else 5f)
                        fontSize(if (roomy) 14f else 11f)
                        lines(if (roomy) 2 else 1)
                        color(palette.soft)
                        textAlignCenter()
                    }
                }
            }

            View {
                attr {
                    flexDirectionColumn()
                    justifyContentCenter()
                    // Roomy text takes the width left beside the ring through flex 1 plus a 26
                    // left margin; compact text fills the width and sits 22 below the ring.
                    if (roomy) {
                        flex(1f)
                        marginLeft(26f)
                    } else {
                        alignSelfStretch()
                        marginTop(22f)
                    }
                }
                Text {
                    attr {
                        text(title)
                        fontWeightBold()
                        fontSize(if (roomy) 24f else 17f)
                        lines(1)
                        color(palette.ink)
                    }
                }
                // Subtitle is capped at 3 lines roomy or 2 compact, with line height 26 or 20.
                Text {
                    attr {
                        text(subtitle)
                        marginTop(8f)
                        marginBottom(18f)
                        fontSize(if (roomy) 15f else 12f)
                        lineHeight(if (roomy) 26f else 20f)
                        lines(if (roomy) 3 else 2)
                        color(palette.soft)
                    }
                }
                if (hint != null) {
                    // Hint pill hugs its text through alignSelfFlexStart instead of stretching
                    // across the column, with a small mint dot before the text.
                    View {
                        attr {
                            minHeight(34f)
                            alignSelfFlexStart()
                            flexDirectionRow()
                            alignItemsCenter()
                            padding(left = 13f, right = 13f)
                            borderRadius(17f)
                            backgroundColor(Color.WHITE)
                        }
                        View {
                            attr {
                                width(6f)
                                height(6f)
                                marginRight(8f)
                                backgroundColor(Design.mint)
                                borderRadius(3f)
                            }
                        }
                        Text {
                            attr {
                                // Roomy shows the whole hint. Compact keeps only the text before
                                // the first full-width "｜", e.g. "A｜B" becomes "A", and the whole
                                // hint if there is none.
                                text(
                                    if (roomy) hint
                                    else hint.substringBefore("｜")
                                )
                                fontWeightSemisolid()
                                fontSize(if (roomy) 12f else 10f)
                                lines(1)
                                color(palette.ink)
                            }
                        }
                    }
                }
                // Content is added after the title, subtitle and hint, so anything the caller
                // builds stacks at the bottom of the text column.
                content()
            }
        }
    }
}

/*
 * Builds the rows of a learning result. resultAnswerLine shows a fixed-width label beside a
 * selectable answer and a coloured mark, and resultExplanation shows evidence cards and an
 * explanation paragraph taken from a result JSONObject. The answer line is first laid out as a
 * row. On a layout frame change it measures the label and the answer once at unbounded size. After
 * that, whenever the frame width changes, it switches between row and column layout and resizes
 * the label, the answer area and the answer's max width. The captured views and cached widths
 * belong to one call and are shared only with its event closure.
 */
internal fun ViewContainer<*, *>.resultAnswerLine(
    selectionOwner: LearningTextSelectionOwner,
    label: String,
    palette: ResultPalette,
    value: String,
    good: Boolean,
) {
    // These refs are filled by the builder blocks below and read later in the layoutFrameDidChange
    // handler. Before any relayout can happen, both the builders and the first layout event must
    // have run.
    var labelView: TextView? = null
    var answerView: TextView? = null
    var lineView: ViewContainer<*, *>? = null
    // Starting at -1 means the first positive frame width always differs from it and triggers a
    // relayout.
    var lastWidth = -1f
    // Natural widths are cached once they are known. They stay null until a measurement gives a
    // finite, positive value, and no relayout runs until both are set.
    var labelWidth: Float? = null
    var answerWidth: Float? = null

    View {
        attr {
            flexDirectionRow()
            alignItemsFlexStart()
            marginBottom(6f)
        }
        Text {
            labelView = this
            attr {
                text(label)
                accessibility(label)
                fontSize(12.5f)
                fontFamily("PlusJakartaSans-Regular")
                color(palette.soft)
                // This 64 is the same fixed label column the stacking test below uses, so the two
                // values must change together.
                width(64f)
                marginRight(8f)
            }
        }
        selectableLearningText(selectionOwner) {
            lineView = this
            attr {
                flex(1f)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsFlexStart()
                }
                Text {
                    answerView = this
                    attr {
                        text(value)
                        accessibility(value)
                        fontSize(14f)
                        fontFamily("PlusJakartaSans-Bold")
                        fontWeight700()
                        // The answer text and its mark share a colour: palette.correct when good
                        // is true and Design.coral otherwise.
                        color(if (good) palette.correct else Design.coral)
                    }
                }
                View {
                    attr {
                        marginLeft(6f)
                        marginTop(3f)
                    }
                    // The mark gets a PNG data URI, size 12 and the answer's colour. Its 6 left
                    // margin plus 12 size are the 18 reserved as symbol below.
                    symbol(
                        if (good) {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC"
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmuC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC"
                        },
                        12f,
                        if (good) palette.correct else Design.coral,
                    )
                }
            }
        }
        event {
            layoutFrameDidChange { frame ->
                if (labelWidth == null) {
                    // Measuring with 100_000 bounds gives the unwrapped natural width. Infinite,
                    // NaN or non-positive results become null, so a later frame event measures
                    // again.
                    labelWidth = labelView?.shadow?.calculateRenderViewSize(100_000f, 100_000f)?.width
                        ?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
                }
                if (answerWidth == null) {
                    answerWidth = answerView?.shadow?.calculateRenderViewSize(100_000f, 100_000f)?.width
                        ?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
                }
                // Skipping a width already handled keeps repeated events of the same size from
                // reapplying attributes.
                if (frame.width > 0f && frame.width != lastWidth && labelWidth != null && answerWidth != null) {
                    lastWidth = frame.width
                    val gap = 8f
                    val symbol = 18f
                    // Put the label above the answer when the two don't fit side by side.
                    val stackLabel = labelWidth!! > 64f ||
                        answerWidth!! + 64f + gap + symbol > frame.width
                    // With frame 300, label 50 and answer 200, the check is 200+64+8+18=290 ≤ 300,
                    // so the line stays a row and answerAvailable is 300-72=228. With answer 220,
                    // the check is 310 > 300, so the label stacks and answerAvailable is the full
                    // 300. The floor of 18 keeps room for the mark on very narrow frames.
                    val answerAvailable = (frame.width - (if (stackLabel) 0f else 64f + gap)).coerceAtLeast(symbol)
                    // this@View is the outer line container, not the inner answer row.
                    this@View.attr {
                        if (stackLabel) flexDirectionColumn() else flexDirectionRow()
                    }
                    labelView?.attr {
                        // When stacked, the label spans the full frame and swaps its 8 right
                        // margin for 5 below. In row mode it goes back to the 64 column.
                        width(if (stackLabel) frame.width else 64f)
                        marginRight(if (stackLabel) 0f else gap)
                        marginBottom(if (stackLabel) 5f else 0f)
                    }
                    lineView?.attr {
                        width(answerAvailable)
                    }
                    answerView?.attr {
                        // Taking the mark's 18 out of the width lets the answer wrap while the
                        // mark stays beside it. The value never goes below 1.
                        maxWidth((answerAvailable - symbol).coerceAtLeast(1f))
                    }
                }
            }
        }
    }
}

/**
 * Renders the evidence section only when the result has evidence entries, then the explanation
 * paragraph only when its text is non-empty. Either section, or both, can be absent.
 */
private fun ViewContainer<*, *>.resultExplanation(
    result: JSONObject,
    palette: ResultPalette,
) {
    if (objects(result, "evidence").isNotEmpty()) {
        View {
            attr {
                marginTop(12f)
            }
            resultText(
                "原文里这样说",
                13.5f,
                palette.soft,
                true,
            )
            // Each evidence entry becomes a cream card with its quote, translation and note in
            // that order.
            objects(result, "evidence").forEach { evidence ->
                View {
                    attr {
                        marginTop(8f)
                        borderRadius(12f)
                        backgroundColor(Design.cream)
                        paddingLeft(10f)
                        paddingRight(10f)
                        paddingTop(10f)
                        paddingBottom(10f)
                    }
                    resultText(
                        evidence.optString("quote"),
                        14f,
                        palette.ink,
                        true,
                    )
                    resultText(
                        evidence.optString("translation"),
                        13f,
                        palette.soft,
                    )
                    resultText(
                        evidence.optString("note"),
                        12f,
                        if (evidence.optString("type") == "contrast") {
                            Design.coral
                        } else {
                            Design.green
                        },
                        true,
                    )
                }
            }
        }
    }
    // Empty explanation text draws nothing, so no empty padded block is left.
    if (result.optString("explanation").isNotEmpty()) {
        View {
            attr {
                marginTop(8f)
                paddingLeft(4f)
                paddingRight(4f)
            }
            resultText(result.optString("explanation"), 13.5f, palette.soft)
        }
    }
}

/*
 * Renders a challenge result screen, either for the student (parent is null) or for a parent
 * viewing a record (parent non-null); that choice picks the palette, the data sources and the
 * navigation callbacks. If a history or parent record is no longer current, it shows a notice and
 * stops. Otherwise it derives pending, makeup and speedrun flags from the task JSON and uses them
 * for the message, score and legend wording. It then lays out a score card with a proportional
 * outcome bar and a legend that rearranges itself, an all-correct banner, prior-round mistakes,
 * one group per outcome, and the makeup button. The shared ResultUIState receives a return
 * position when an original question is opened, and version and changed are passed unchanged to
 * every group.
 */
fun ViewContainer<*, *>.renderChallengeResults(
    m: LearningController,
    state: ResultUIState,
    version: () -> Int,
    parent: LearningParentResult? = null,
    returningQuestion: String? = null,
    changed: () -> Unit
) {
    val palette = if (parent == null) ResultPalette.STUDENT else ResultPalette.PARENT
    val pageViewWidth = getPager().pageData.pageViewWidth
    // In the parent view the page width goes through parentRootViewport first; e.g. a student page
    // 800 wide gives wide = true, and one 700 wide gives false.
    val wide = (if (parent != null) parentRootViewport(pageViewWidth) else pageViewWidth) >= 768.0f
    // activity is non-null for every parent view, and for the student only while the screen is
    // "historyResult". Below, activity != null means a past record rather than the live task.
    val activity = parent?.selection ?: m.historySelection.takeIf { m.screen == "historyResult" }
    // A stale record stops rendering right after the notice, so nothing below reads a selection
    // whose data has changed.
    if (activity != null && (if (parent != null) !parent.isCurrent else !m.historyIsCurrent())) {
        resultText(
            if (parent != null)
                "\u8bb0\u5f55\u5df2\u66f4\u65b0\uff0c\u8bf7\u8fd4\u56de\u5b66\u4e60\u8bb0\u5f55\u91cd\u65b0\u6253\u5f00\u3002"
            else
                "\u8bb0\u5f55\u5df2\u66f4\u65b0\uff0c\u8bf7\u8fd4\u56de\u8bfe\u7a0b\u91cd\u65b0\u6253\u5f00\u3002",
            16.0f,
            palette.soft
        )
        return
    }
    // The task comes from the parent's record first, then the history task when a history record
    // is selected, then the task on display.
    val task = parent?.task() ?: if (activity != null) m.historyResultTask() else m.displayTask()
    val presentation = parent?.presentation() ?: m.resultsPresentation()
    // Joins rewardOwner with the record id, or with the task "id" when there is no activity; e.g.
    // owner "a" and id "t1" give "a|t1". Every resultGroup receives the same key.
    val rewardKey = m.rewardOwner + "|" + (activity?.id ?: task.optString("id"))
    // The parent view finds the subject by matching the task's courseID against the catalog and
    // falls back to an empty string when nothing matches. The student view reads it from the
    // current course.
    val subject = if (parent != null) {
        m.catalog.firstOrNull { it.optString("id") == task.optString("courseID") }?.optString("subject") ?: ""
    } else {
        m.course.optString("subject")
    }
    val onOriginal: (String) -> Unit = if (parent != null) parent::viewOriginal else { question ->
        val identity = m.studentResultIdentity()
        val offset = (getPager() as LearningPage).resultScrollOffset
        m.viewResultOriginal(question)
        // 真的进入了原题页才记下返回位置
        if (identity != null && m.screen == "resultOriginal") {
            // The version stored is one past navigationVersion as read after the navigation call,
            // together with the pre-navigation offset and the question.
            state.returning = ResultReturn(identity, m.navigationVersion + 1, offset, question)
        }
    }
    val onMaterial: (String, String) -> Unit = if (parent != null) parent::viewMaterial else m::viewResultMaterial
    val localPending = task.optBoolean("localPending")
    // Local points are computed only for a live student task that is still pending locally;
    // history and parent views always get null here.
    val localPoints = if (localPending && activity == null && parent == null) localRoundPoints(m.resultTasks()) else null
    // Pending with no local score means the card has no number to show yet.
    val awaitingScore = localPending && localPoints == null
    val speedrun = task.optString("kind") == "speedrun"
    // Local makeup needs a pending task with a local score that is neither speedrun nor review,
    // has no parentAssignment, and has at least one UNANSWERED_MAKEUP entry.
    val localMakeup = localPending && localPoints != null && !speedrun && task.optString("kind") != "review" &&
        task.optJSONObject("parentAssignment") == null &&
        presentation.entries(ResultOutcome.UNANSWERED_MAKEUP).isNotEmpty()
    // && binds tighter than ||, so this is (server canMakeup and not pending) or localMakeup, and
    // it is always false for history and parent records.
    val canMakeup = activity == null && (task.optBoolean("canMakeup") && !localPending || localMakeup)
    // Branch order decides the message: records come first, then awaitingScore, then the other
    // pending cases. Because of this, a pending speedrun gets a pending message rather than a
    // speedrun one.
    val message = when {
        activity != null -> when {
            !activity.firstRevealed ->
                if (activity.immediate)
                    "\u672c\u8f6e\u590d\u4e60\u5c1a\u672a\u5b8c\u6210\uff0c\u5df2\u516c\u5f00\u7684\u7b54\u9898\u7ed3\u679c\u4fdd\u7559\u5728\u4e0b\u65b9\u3002"
                else
                    "\u672c\u8f6e\u5b8c\u6210\u540e\u518d\u5c55\u793a\u7b54\u6848\u4e0e\u5bf9\u9519\u3002"
            // Any task in the record with phase "makeup" selects this message.
            activity.tasks.any { it.optString("phase") == "makeup" } ->
                "\u9996\u6b21\u5f97\u5206\u5df2\u8bb0\u5f55\uff0c\u672c\u8f6e\u8865\u7b54\u7ed3\u675f\u540e\u518d\u5c55\u793a\u8865\u7b54\u7ed3\u679c\u3002"
            else -> "\u8fd9\u662f\u5f53\u65f6\u7684\u6311\u6218\u8bb0\u5f55\uff0c\u518d\u7ec3\u4e0d\u4f1a\u6539\u53d8\u539f\u6210\u7ee9\u3002"
        }
        awaitingScore -> "\u7b54\u6848\u5df2\u4fdd\u5b58\uff0c\u8054\u7f51\u540e\u786e\u8ba4\u5f97\u5206\u4e0e\u79ef\u5206\u3002"
        localPending && presentation.allFirstCorrect ->
            "\u5168\u90e8\u7b54\u5bf9\uff0c\u6ee1\u5206\uff01\u79ef\u5206\u6b63\u5728\u5b58\u5165\u3002"
        localPending && !canMakeup -> "\u5f97\u5206\u5df2\u7b97\u597d\uff0c\u79ef\u5206\u6b63\u5728\u5b58\u5165\u3002"
        localPending -> "\u9519\u9898\u53ef\u4ee5\u8865\u7b54\u4e00\u6b21\uff0c\u518d\u8bd5\u8bd5\u770b\u3002"
        // For a speedrun, the message depends only on whether the stored points are above zero.
        speedrun ->
            if (task.optInt("points") > 0)
                "\u5168\u90e8\u7b54\u5bf9\uff0c\u5956\u52b1\u5df2\u8bb0\u5f55\uff01"
            else
                "\u672c\u8f6e\u672a\u5168\u5bf9\uff0c\u83b7\u5f97 0 \u79ef\u5206\u3002"
        presentation.allFirstCorrect -> "\u5168\u90e8\u7b54\u5bf9\uff0c\u6ee1\u5206\uff01"
        !canMakeup -> "\u5f97\u5206\u5df2\u8bb0\u5f55\uff0c\u53ef\u4ee5\u56de\u5230\u8bfe\u7a0b\u91cc\u81ea\u7531\u5b66\u4e60\u3002"
        else -> "\u9519\u9898\u53ef\u4ee5\u8865\u7b54\u4e00\u6b21\uff0c\u518d\u8bd5\u8bd5\u770b\u3002"
    }
    // For a live vocabulary task, the assignment's "maximum" wins. The task's own maximum is used
    // both when that key is absent and when no assignment is found.
    val maximum = if (activity == null && task.optString("kind") == "vocabulary") {
        vocabularyAssignment(task)?.optInt("maximum", task.optInt("maximum")) ?: task.optInt("maximum")
    } else {
        task.optInt("maximum")
    }
    // count may be null; in that case the question-count line is left out of the subtitle.
    val count = if (activity != null) activity.count else resultQuestionCount(task, m.resultTasks(), presentation, maximum)
    // listOfNotNull drops the absent lines, so the subtitle has zero, one or two newline-joined
    // lines. The day comes from parent.day, or from selectedHistoryDay otherwise.
    val subtitle = listOfNotNull(
        activity?.let { "${parent?.day ?: m.selectedHistoryDay} \u00b7 ${it.status}" },
        count?.let {
            "\u5171 $it \u9898" + if (speedrun) " \u00b7 \u5168\u5bf9\u5956\u52b1 $maximum \u79ef\u5206" else ""
        }
    ).joinToString("\n")
    val title = resultScoreTitle(task)
    // When not pending, the score is "points" only if it is stored as a Number, so a missing value
    // gives null rather than 0. When pending, it is localPoints, which is null while
    // awaitingScore.
    val score = if (!localPending) (if (task.opt("points") is Number) task.optInt("points") else null) else localPoints
    // Non-speedrun scores show against the maximum, e.g. "/ 10".
    val unit = if (speedrun) "\u79ef\u5206" else "/ $maximum"
    val pendingLabel = if (activity != null && !activity.firstRevealed && !activity.immediate) "\u672a\u5b8c\u6210"
    else "\u7b49\u5f85\u786e\u8ba4"
    resultScoreCard(title, subtitle, score, unit, message, pendingLabel, wide, palette) {
        if (presentation.entries.isNotEmpty()) {
            // Non-empty outcomes in reverse declaration order. The bar and the legend share this
            // list, so their colours line up item for item.
            val outcomes = ResultOutcome.values().reversed().filter { presentation.entries(it).isNotEmpty() }
            // 各结果占比条
            View {
                attr {
                    flexDirectionRow()
                    height(10.0f)
                    marginTop(20.0f)
                    // The bar is flagged with dengkeAccessibilityHidden; the legend below carries
                    // the same counts as text.
                    setProp("dengkeAccessibilityHidden", true)
                }
                outcomes.forEachIndexed { index, outcome ->
                    View {
                        attr {
                            // Each segment's flex weight is its entry count; e.g. 6 and 2 entries
                            // give widths in a 3:1 ratio.
                            flex(presentation.entries(outcome).size.toFloat())
                            borderRadius(5.0f)
                            backgroundColor(outcomeColor(outcome, palette))
                            // The gap appears only between segments, never after the last one.
                            if (index < outcomes.lastIndex) marginRight(3.0f)
                        }
                    }
                }
            }
            // 图例：放得下就横排，否则竖排
            View {
                // labels, inRow and measuredWidth are captured by the layout callback and keep
                // their values across frame changes.
                val labels = mutableListOf<Pair<DivView, TextView>>()
                var inRow = false
                var measuredWidth = 0.0f
                attr {
                    alignItemsFlexStart()
                    marginTop(12.0f)
                }
                outcomes.forEachIndexed { index, outcome ->
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            // The legend starts as a column with an 8 top margin between items;
                            // the layout callback may switch it to a row.
                            if (index > 0) marginTop(8.0f)
                        }
                        View {
                            attr {
                                size(8.0f, 8.0f)
                                borderRadius(4.0f)
                                marginRight(6.0f)
                                backgroundColor(outcomeColor(outcome, palette))
                            }
                        }
                        val label = resultText(
                            "${outcome.label(canMakeup, awaitingScore)} ${presentation.entries(outcome).size}",
                            13.0f,
                            palette.soft
                        )
                        // this is the row holding the dot and the label; the callback later
                        // changes its margins.
                        labels.add(Pair(this, label))
                    }
                }
                event {
                    layoutFrameDidChange { frame ->
                        if (frame.width > 0.0f && frame.width != measuredWidth) {
                            measuredWidth = frame.width
                            // Each label is measured without limits; infinite, NaN or non-positive
                            // results are dropped.
                            val widths = labels.mapNotNull { (_, text) ->
                                text.shadow?.calculateRenderViewSize(100000.0f, 100000.0f)?.width
                                    ?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0f }
                            }
                            // 每项圆点加间距 14，项与项之间 16
                            val needed = widths.sum() + widths.size * 14.0f + (widths.size - 1) * 16.0f
                            // A row is used only if every label was measured; e.g. widths 40, 50
                            // and 30 need 120 + 42 + 32 = 194, so they fit in a frame at least 194
                            // wide.
                            val fits = widths.size == labels.size && needed <= frame.width
                            labels.forEach { (_, text) ->
                                text.attr {
                                    // Leaves room for the 8-wide dot and its 6 margin, with a
                                    // floor of 1 so the width never goes to zero or below.
                                    maxWidth((frame.width - 14.0f).coerceAtLeast(1.0f))
                                }
                            }
                            // Direction and margins are rewritten only when the fit result flips.
                            if (fits != inRow) {
                                inRow = fits
                                attr {
                                    if (inRow) {
                                        flexDirectionRow()
                                    } else {
                                        flexDirectionColumn()
                                    }
                                }
                                // The first item never gets a leading margin; the others switch
                                // between 16 left (row) and 8 top (column).
                                labels.drop(1).forEach { (item, _) ->
                                    item.attr {
                                        if (inRow) {
                                            marginTop(0.0f)
                                            marginLeft(16.0f)
                                        } else {
                                            marginLeft(0.0f)
                                            marginTop(8.0f)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The banner appears only when every question was right on the first attempt.
    if (presentation.allFirstCorrect) {
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                padding(16.0f)
                borderRadius(22.0f)
                backgroundColor(Design.sunSoft)
                marginTop(16.0f)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAG+0lEQVR4nO2Z4XXaSBRG36sApYJNKlhRgeUKYCtYuQKgAkMFlitYXEFwBZEqQKlg4wosKmDvWGDLg4RGICRnj+8593z5Mbx585AEJiqfHOVzQDV8DqiGDzGg7XY7JiYYSE4sIvequiJ7pfcBMZxQRP7BMm5UdSk90uuAGI5H/Ismy8jwm6qa7IW+BxRK9dWz50bPvIrYxyNuMZScJTVnZC19D2gpIn/jMR5UNZQzYJ+IMM+4IuYZNyWP0veAngkPj/GLg3wjT6Zin4y6X8ijKPYCTfvEGl0YcpiUPAn22hIHULP2/LULLgU9T4k7dGHGWSLyJNjrtxzQihihC4+cZUyeBHv9lgN6Jjx0wel5QU1T7xZDca+9J8Ml+8zIV3oZEAfxiTU2YUjzKVkJdSNigudwzz5T8oW+BmQauEObBA1XaDOj8YishLrPhIfn8O5qVewcDrIiRmizQMMt2jzS+JishLoZMcBz2LCPR76g2DkcZEuUcY2GH2jz7p0tg7IRMcFzWKjqXHYodgqHCKR8AK/vHGu2RBlD1qRkJbw0IkJpfiVtMKL+XAr0MaC51NxCrFkRI7RZqHUAF6i3JQ6gVu35axe0Db3GUvMQZs2UuEObRFUDaQj1tsQB1Ko9f+2CtqHX0mZhSL8padb4xBoPYE3jnqlXuielamvVLmgT+gyk5vmzh7UZMUCba1WNpQEVtQ72LKPrAc2l5vmzh7UrYoQ2C234HKJWREywyEId6nQ9oFhqnj97WDsl7tAm0dOeQxERSs7Bp1UVnQ2IBj3iGcsY0nBKvsJ6n1hjGV9Yn5EXp8sBzaX89npS1a9SAq8xQxigzUIdr4BzUbwoHNIjJjhFD20etOInVV67lPKfZDOM8J7XZuTFuMiAONgVEcibxxhyyJQ8gDqBlH/qFYllJ3USslUUz4aDXBGBvOnKTw7lk5VQOyX+RFdi2UnthDwLxcbQtE8Uh+JhU8zfPgGHSMlKdnvFUv4sqiPDWHITrdmrDKcB7Zo8dyBFzHCmNLwUB9g/lPyZc8qQimQYS26iDgMrHRANecQIAxEZo4dt8RNDl+aK0JNPLKXZ7VbHL8mHFUv+ZTUj33EwIBoJJf+C5mFbPGEsXAU0kZInQ3+BMGDJ37gBtkWGM/pbSgHFV9h8THzHc9lgLDvZNCVbh359IpA3B3guf9HvinzBHlAs+bOmKZ0MpA7694lA3jxlYIkW/pSxB7QlXEkwFqRgLB8QjhNIPqhAGrzxnEeJF17/YaDglnAllp3US8gPB8e5IgJ50wnOo8QLr/8wUDCWBpO2WGEsXFna7y1m+g8kf4ifQqJHbjFT9DueS4ax5CZ6oYHRr0/sBxJIO5+81Q9pA5uGwscxDrAtMlzhg575vKK/QPI/YMfoYVuYD5op/S2lwMGADDRhNh5jILl/YFukeKMNryp68ol/0GRbPGEsuSt6ysh3KNayay6QN8+9ujKc0dBSHGD/UNr58mquklh2sn9KHsVpQDY07BOBvDnApmR4rTVN7vb6gR42pfFAbE4akA2HCCQfVCD5Q9OVlKaHZCXUXhM+upJgLEjtWM5EsXU4VCD5sAKpH9iQg6TkAbs6P/AYCcaC1ImlZRQvCof0iOnOAdo8aPOfXDcYGXltRl6Miw9oD4edS/mP9r845DfyAF7zTHhos9D/y4/2ezisOag5cBkHtxnrfWKNZXxhfUZeHKcB0axHmHc/lJwlDc7IRlAnlvJn0ox6EfkKa6fEHdokWvhT4NK4DigiJljknkanpDPUmUs+aJtHao3JV1i7IkZos9CObi+D64CeCQ+LZDT6hXSGOoGUfyod1GJt2Z6Ga73Ap1UVlQOiQdPcLYZS3qghw0a3G3W3RBlD6qSkWeMTazyANZU9X4LKzWgyIibowj19T8laqBtLzXOINVPiDm0S7fD5Yzg2oGfCQxcObpEqqDuX/Mq0eaTGmDRrVsQIbRba4fPHcGxAGTFAFzY07pG1UDeQmucQa7ZEGUPWpGRnHBtQREzQhYU2eGepnREDtLlGww+02bCHR3aKYiUcJCJCKT+MYYMRjc+lAdRdESO0WaDhFm0e2WdMdopiLRwoIwZYZEPDHtkY6k2JO7RJ0HCFNjP2i8hOUayFA5nGJlhkoQ2vnD3U84k1NmHIfinZKU4DMnCoiAglp/FtZUO9jBigCxv288jOcR5Q2zCgFTFCFx4Z0JjsnD4HNCXu0IUZA4rIzulzQD6xRheGDCglO6e3ARkYUkYM8BhPqvpVekKxNxjQUsp/Ui3yoBU/yXZB3wMKJf/PwGPcqOP/n12CvgfkEb+k+jYz39S/MqCM7IVeB2RgSKFUX0U32uPVY+h9QAaGNCameIWGRzRfRmPpmQ8xoI/M54Bq+BxQDf8BP7TbZxOP8nIAAAAASUVORK5CYII=",
                18.0f,
                Design.sunInk
            )
            View {
                attr {
                    flex(1.0f)
                    marginLeft(8.0f)
                }
                resultText(
                    "\u8fd9\u4e00\u8f6e\u6ca1\u6709\u9519\u9898\uff0c\u592a\u68d2\u4e86\uff01",
                    14.0f,
                    Design.sunInk,
                    true
                )
            }
        }
    }
    // Prior-round mistakes come from the parent record or from priorSpeedrunMistakes. They are
    // shown as one UNANSWERED_MAKEUP group with the makeup and all-correct flags forced off.
    val prior = parent?.prior() ?: m.priorSpeedrunMistakes()
    if (prior.isNotEmpty()) {
        resultGroup(
            m, ResultOutcome.UNANSWERED_MAKEUP, prior, "\u524d\u51e0\u8f6e\u9519\u9898", false, awaitingScore, false,
            state, version, changed, rewardKey, subject, palette, returningQuestion, parent, onOriginal, onMaterial
        )
    }
    // Groups follow declaration order, the reverse of the bar and legend order, and empty outcomes
    // are skipped.
    for (outcome in ResultOutcome.values()) {
        val entries = presentation.entries(outcome)
        if (entries.isNotEmpty()) {
            resultGroup(
                m, outcome, entries, null, canMakeup, awaitingScore, presentation.allFirstCorrect,
                state, version, changed, rewardKey, subject, palette, returningQuestion, parent, onOriginal, onMaterial
            )
        }
    }
    // 底部操作区
    View {
        attr {
            flexDirectionRow()
            justifyContentCenter()
            marginTop(24.0f)
        }
        // The makeup button appears only for a live student task that allows makeup.
        if (activity == null && parent == null && canMakeup) {
            View {
                attr {
                    padding(12.0f)
                    borderRadius(22.0f)
                    backgroundColor(Design.sunSoft)
                }
                event {
                    // Starts the makeup through the same controller.makeup() call as the other
                    // makeup buttons.
                    click { m.makeup() }
                }
                resultText("\u53bb\u8865\u7b54", 15.0f, Design.sunInk, true)
            }
        }
    }
}

/*
 * Builds pieces of a learning result screen with the Kuikly view DSL: a large score whose
 * denominator and digits shrink to fit one row, a rounded action button, and a group of answer
 * cards for one outcome. The score row measures both texts once and rescales their fonts whenever
 * its width changes. The group rebuilds its content under vbind each time version changes, and it
 * reads whether it is expanded from the shared ResultUIState under its own key.
 */
private fun ViewContainer<*, *>.resultScoreValue(value: Int, denominator: String) {
    View {
        attr {
            alignSelfStretch()
            flexDirectionRow()
            alignItemsFlexEnd()
            marginTop(8f)
        }
        // These are captured by the layout callback below; the widths cache each text's natural
        // size at its full font, and lastFitWidth stops repeat fitting at the same width.
        lateinit var score: TextView
        lateinit var total: TextView
        var scoreTextWidth = 0f
        var totalTextWidth = 0f
        var lastFitWidth = 0f

        Text {
            score = this
            attr {
                text(value.toString())
                fontSize(64f)
                letterSpacing(-2f)
                lines(1)
                fontFamily("PlusJakartaSans-ExtraBold")
                fontWeightBold()
                color(Color.WHITE)
                // Only the score text is read aloud, so its label carries both numbers; a
                // denominator starting with "/ " is read as full marks, and any other one is read
                // straight after the value.
                accessibility(
                    if (denominator.startsWith("/ ")) {
                        "得分 ${value}，满分 ${denominator.removePrefix("/ ")} 分"
                    } else {
                        "获得 ${value} $denominator"
                    }
                )
            }
        }
        Text {
            total = this
            attr {
                text(denominator)
                fontSize(22f)
                lines(1)
                fontFamily("PlusJakartaSans-Bold")
                fontWeightBold()
                color(Color(0x8CFFFFFF.toLong()))
                marginLeft(8f)
                marginBottom(9f)
                // Hidden from accessibility because the score label already speaks it.
                setProp("dengkeAccessibilityHidden", true)
            }
        }
        // 行尾放不下时，先按比例收小分母，再收小分数。
        event {
            layoutFrameDidChange { frame ->
                if (frame.width <= 8f || frame.width == lastFitWidth) return@layoutFrameDidChange
                // Measured once against a huge bound to get the one-line width at 64f, so every
                // later scale is relative to the original sizes.
                if (scoreTextWidth <= 0f) scoreTextWidth = score.shadow?.calculateRenderViewSize(100000f, 100000f)?.width ?: 0f
                if (totalTextWidth <= 0f) totalTextWidth = total.shadow?.calculateRenderViewSize(100000f, 100000f)?.width ?: 0f
                // lastFitWidth is not set yet, so a failed measurement is retried on the next
                // frame.
                if (scoreTextWidth <= 0f || totalTextWidth <= 0f) return@layoutFrameDidChange
                lastFitWidth = frame.width
                val gap = 8f
                // Example: width 200, score 180, denominator 60 gives 192/240 = 0.8 here and (192
                // − 48)/180 = 0.8 below; at width 100 the floors of 0.6 and 0.4 apply and the row
                // can still overflow.
                val denominatorScale = ((frame.width - gap) / (scoreTextWidth + totalTextWidth)).coerceIn(0.60f, 1f)
                val scoreScale = ((frame.width - gap - totalTextWidth * denominatorScale) / scoreTextWidth).coerceIn(0.40f, 1f)
                score.attr {
                    fontSize(64f * scoreScale)
                    letterSpacing(-2f * scoreScale)
                }
                total.attr {
                    fontSize(22f * denominatorScale)
                    // The bottom margin follows the score's scale so the denominator stays aligned
                    // near the score's baseline.
                    marginBottom(9f * scoreScale)
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.resultAction(title: String, image: String, enabled: Boolean, palette: ResultPalette = ResultPalette.STUDENT, focusID: String? = null, courseStyle: Boolean = false, action: () -> Unit) {
    // Course style swaps to a sun background with deep ink, a soft shadow and a 16 radius;
    // otherwise the palette's deep color carries white content.
    val foreground = if (courseStyle) Design.deep else Color.WHITE
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            minHeight(56f)
            borderRadius(if (courseStyle) 16f else 18f)
            backgroundColor(if (courseStyle) Design.sun else palette.deep)
            if (courseStyle) boxShadow(BoxShadow(0f, 5f, 14f, Design.sun.opacity(0.35f)))
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
            // A disabled button is still drawn at half opacity and flagged for accessibility, and
            // the click handler ignores it.
            opacity(if (enabled) 1f else 0.5f)
            setProp("dengkeAccessibilityDisabled", !enabled)
            if (focusID != null) {
                setProp("dengkeAccessibilityFocusID", focusID)
            }
        }
        symbol(image, 19f, foreground)
        View { attr { marginLeft(8f) }; resultText(title, 16f, foreground, true, false) }
        event { click { if (enabled) action() } }
    }
}

private fun ViewContainer<*, *>.resultGroup(controller: LearningController, outcome: ResultOutcome, entries: List<ResultEntry>, titleOverride: String?, canMakeup: Boolean, pending: Boolean, allCorrect: Boolean, state: ResultUIState, version: () -> Int, changed: () -> Unit, identity: String, subject: String, palette: ResultPalette, returningQuestion: String?, parent: LearningParentResult?, onSelectKey: ((String) -> Unit)?, onAnswer: ((String, String) -> Unit)?) {
    // Only FIRST_CORRECT depends on allCorrect; an override replaces every outcome title.
    val title = titleOverride ?: when (outcome) {
        ResultOutcome.FIRST_CORRECT -> if (allCorrect) "全部答对" else "首次答对"
        ResultOutcome.CORRECTED -> "补答答对"
        ResultOutcome.REPEATED_MISTAKE -> "仍然答错"
        ResultOutcome.UNANSWERED_MAKEUP -> "答错的题"
    }
    val subtitle = when (outcome) {
        ResultOutcome.FIRST_CORRECT -> "${entries.size} 题"
        // While a correction is pending no score is shown; otherwise the points of each entry are
        // summed.
        ResultOutcome.CORRECTED -> if (pending) "补答结果，等待确认得分" else "共得 ${entries.sumOf { it.result.optInt("points") }} 分"
        ResultOutcome.REPEATED_MISTAKE -> "可以再练一练"
        ResultOutcome.UNANSWERED_MAKEUP -> if (canMakeup && !pending) "错题可以补答一次" else "看看答案，再练一练"
    }
    val color = when (outcome) {
        ResultOutcome.FIRST_CORRECT -> palette.correct
        ResultOutcome.CORRECTED -> Design.sunInk
        else -> Design.coral
    }
    val tint = when (outcome) {
        ResultOutcome.FIRST_CORRECT -> palette.correctTint
        ResultOutcome.CORRECTED -> Design.sunSoft
        else -> Design.coralSoft
    }
    // Including the override lets two groups with the same outcome and different titles expand
    // independently.
    val groupKey = "$identity|${outcome.name}|${titleOverride.orEmpty()}"
    View {
        attr { marginTop(28f) }
        vbind(version) {
            val expanded = state.expandedGroups.contains(groupKey)
            View {
                resultGroupHeader(outcome, expanded, palette, title, subtitle, color, tint, controller, state, groupKey, changed, entries)
            }
            // First-correct groups stay collapsed until the header expands them, while every other
            // outcome always lists its cards; the card whose key matches returningQuestion is
            // flagged.
            if (outcome != ResultOutcome.FIRST_CORRECT || expanded) {
                entries.forEach { entry ->
                    resultAnswerCard(controller, entry, state, version, changed, identity, subject, palette, entry.key == returningQuestion, parent, onSelectKey, onAnswer)
                }
            }
        }
    }
}

/**
 * The header of one outcome group: a dot in the outcome colour with the entry count, the title and
 * the subtitle. Only the first-correct group folds, so only its header toggles the group.
 */
private fun ViewContainer<*, *>.resultGroupHeader(
    outcome: ResultOutcome,
    expanded: Boolean,
    palette: ResultPalette,
    title: String,
    subtitle: String,
    color: Color,
    tint: Color,
    controller: LearningController,
    state: ResultUIState,
    groupKey: String,
    changed: () -> Unit,
    entries: List<ResultEntry>,
) {
    val folds = outcome == ResultOutcome.FIRST_CORRECT
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(44f)
            if (folds) {
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("$title，$subtitle，" + if (expanded) "已展开" else "已收起")
            }
        }
        View {
            attr {
                size(32f, 32f)
                borderRadius(16f)
                backgroundColor(tint)
                allCenter()
                marginRight(12f)
            }
            resultText(entries.size.toString(), 13f, color, bold = true, accessible = false)
        }
        View {
            attr { flex(1f) }
            resultText(title, 18f, palette.ink, true)
            View { attr { marginTop(2f) }; resultText(subtitle, 13f, palette.soft) }
        }
        if (folds) resultText(if (expanded) "收起" else "展开", 13f, palette.accent, true, false)
        event {
            click {
                if (folds && (controller.screen != "parent" || controller.parent.allowed())) {
                    state.toggleGroup(groupKey)
                    changed()
                }
            }
        }
    }
}

/**
 * One answer card: the number badge and prompt form the header, which reports the entry key (or
 * folds the card when no one listens for it), and the body lists the answers below it unless the
 * card is folded. The card that a return points at gets an accent border.
 */
private fun ViewContainer<*, *>.resultAnswerCard(
    controller: LearningController,
    entry: ResultEntry,
    state: ResultUIState,
    version: () -> Int,
    changed: () -> Unit,
    identity: String,
    subject: String,
    palette: ResultPalette,
    returning: Boolean,
    parent: LearningParentResult?,
    onSelectKey: ((String) -> Unit)?,
    onAnswer: ((String, String) -> Unit)?,
) {
    val correct = entry.outcome == ResultOutcome.FIRST_CORRECT || entry.outcome == ResultOutcome.CORRECTED
    val collapsed = state.collapsedCards.contains(entry.key)
    View {
        attr {
            marginTop(12f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
            if (returning) border(Border(2f, BorderStyle.SOLID, palette.accent))
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                padding(16f)
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            View { answerNumberBadge(entry, outcomeColor(entry.outcome, palette), palette.paper) }
            View {
                attr { flex(1f) }
                resultText(entry.question.optString("prompt"), 15f, palette.ink)
            }
            event {
                answerCardEvents(correct, parent, state, onSelectKey ?: { key -> state.toggleCard(key); changed() }, entry, controller)
            }
        }
        if (!collapsed) {
            View {
                answerCardBody(entry.result, palette, correct, controller, entry, entry.question, state, subject, onAnswer ?: { _, _ -> })
            }
        }
    }
}

/*
 * Builds the body of a learning result card: a round number badge, the card's click and layout
 * hooks, and a panel listing the first answer, any makeup answer or makeup outcome, and the
 * correct answer. Below the panel come a pronunciation button, the explanation and, for correct
 * entries only, the materials. Every answer line receives the same selection owner from
 * ResultUIState. Each click path clears that selection before calling its callback, so highlighted
 * text never carries over into what the callback shows next.
 */
/**
 * The 32 by 32 size with a 16 radius makes the badge a circle, and its number text is passed
 * accessible = false.
 */
private fun DivView.answerNumberBadge(entry: ResultEntry, textColor: Color, badgeColor: Color) {
    attr {
        size(32f, 32f)
        borderRadius(16f)
        backgroundColor(badgeColor)
        allCenter()
        marginRight(12f)
    }
    resultText(entry.number.toString(), 13f, textColor, bold = true, accessible = false)
}

private fun DivEvent.answerCardEvents(
    correct: Boolean,
    result: LearningParentResult?,
    state: ResultUIState,
    onSelect: (String) -> Unit,
    entry: ResultEntry,
    controller: LearningController,
) {
    click {
        // Clearing comes before onSelect, so any highlighted text is dropped before the selected
        // entry key is reported.
        state.selection.clear()
        onSelect(entry.key)
    }
    // The layout hook is registered only for correct entries that have a parent result, since only
    // those take part in restoring return focus.
    if (correct && result != null) {
        layoutFrameDidChange {
            val page = pager as LearningPage
            // Frames with zero height are skipped, so restoring waits until the card has actually
            // been laid out with a size.
            if (it.height > 0f) {
                // At restore time the lambda checks that the timeline still holds this same result
                // instance by identity, not equality. Because && short-circuits,
                // takeOriginalReturnFocus is called for this entry's key only when the result is
                // still current.
                page.restoreReadingReturnFocus(controller) {
                    controller.learningHistory.timeline.result === result &&
                        result.takeOriginalReturnFocus(entry.key)
                }
            }
        }
    }
}

private fun DivView.answerCardBody(
    result: JSONObject,
    palette: ResultPalette,
    correct: Boolean,
    controller: LearningController,
    entry: ResultEntry,
    item: JSONObject,
    state: ResultUIState,
    voice: String,
    onAnswerPicked: (String, String) -> Unit,
) {
    attr {
        paddingLeft(16f)
        paddingRight(16f)
        paddingBottom(16f)
    }
    View {
        attr {
            padding(14f)
            borderRadius(16f)
            backgroundColor(palette.paper)
        }
        // Correct entries label the first answer "你的答案", and incorrect ones label it "首次答案"; both
        // read firstAnswer from the result JSON.
        resultAnswerLine(
            if (correct) "你的答案" else "首次答案",
            resultAnswerText(item, result.optJSONObject("firstAnswer")),
            correct,
            palette,
            state.selection,
        )
        // A present makeupAnswer object is shown with makeupCorrect as its status, and optBoolean
        // yields false when that key is absent.
        result.optJSONObject("makeupAnswer")?.let { makeupAnswer ->
            resultAnswerLine(
                "补答答案",
                resultAnswerText(item, makeupAnswer),
                result.optBoolean("makeupCorrect"),
                palette,
                state.selection,
            )
        } ?: run {
            // Without a makeupAnswer object, a result-only line is drawn only if makeupCorrect is
            // a real Boolean; an absent key or any other type draws nothing.
            if (result.opt("makeupCorrect") is Boolean) {
                resultAnswerLine(
                    "补答结果",
                    if (result.optBoolean("makeupCorrect")) "答对（原文未记录）" else "答错（原文未记录）",
                    result.optBoolean("makeupCorrect"),
                    palette,
                    state.selection,
                )
            }
        }
        // The correct-answer line is always styled as correct, and it passes true as
        // resultAnswerText's third argument.
        resultAnswerLine(
            "正确答案",
            resultAnswerText(item, result.optJSONObject("answer"), true),
            correct = true,
            palette,
            state.selection,
        )
        val pronunciations = resultPronunciation(item, result, voice)
        // The button appears only when resultPronunciation returns at least one item, and its
        // minimum height is 44.
        if (pronunciations.isNotEmpty()) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(44f)
                    accessibility("朗读正确答案")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                    17f,
                    palette.accent,
                )
                View {
                    attr { marginLeft(6f) }
                    resultText("听发音", 12.5f, palette.accent, bold = true, accessible = false)
                }
                event {
                    click {
                        // Outside the parent screen speaking always proceeds, while on it
                        // controller.parent.allowed() must pass. Items are joined with ". ", so
                        // ["apple", "pear"] is spoken as "apple. pear".
                        if (controller.screen != "parent" || controller.parent.allowed()) {
                            controller.speak(pronunciations.joinToString(". "))
                        }
                    }
                }
            }
        }
    }
    // The explanation sits outside the paper-coloured panel but inside the body's 16 side and
    // bottom padding.
    resultExplanation(result, palette)
    if (correct) {
        // A picked material clears the selection, then reports the entry key together with the
        // picked value.
        resultMaterials(controller, entry, palette) {
            state.selection.clear()
            onAnswerPicked(entry.key, it)
        }
    }
}

private fun ViewContainer<*, *>.resultAnswerLine(
    title: String,
    value: String,
    correct: Boolean,
    palette: ResultPalette,
    selection: LearningTextSelectionOwner,
) {
    // Each line gets its own View, and that View is passed on as the last argument of
    // the shared resultAnswerLine.
    View {
        resultAnswerLine(selection, title, palette, value, correct)
    }
}

/*
 * Builds result-screen views that show the source materials a question cited. resultMaterials
 * looks up the question's material IDs in the task's materials and renders each one by kind.
 * Passages become resizable reading panels, and audio, image and video become tappable rows handed
 * to the open callback. Anything else becomes a titled card. A note follows when some cited IDs
 * have no saved material, and explanationBlock shows a quote and its translation beside an accent
 * bar.
 */
private fun DivView.explanationBlock(item: JSONObject, palette: ResultPalette) {
    attr {
        borderLeft(Border(3f, BorderStyle.SOLID, palette.accent))
        paddingLeft(12f)
        marginTop(10f)
    }
    resultText(item.optString("quote"), 13.5f, palette.soft)
    Text { attr { text(item.optString("translation")); fontSize(13.5f); color(palette.soft); marginTop(6f) } }
}

private fun ViewContainer<*, *>.resultMaterials(
    m: LearningController,
    entry: ResultEntry,
    palette: ResultPalette,
    open: (String) -> Unit
) {
    // The set drops duplicate IDs; the materials are shown in the task's order, not the
    // question's.
    val selected = entry.question.strings("materialIDs").toSet()
    val materials = entry.task.objects("materials").filter { it.optString("id") in selected }
    materials.forEach { item ->
        if (item.optString("kind") == "passage") {
            // Joining the entry key and the material id gives each passage in each result its own
            // disclosure state.
            val disclosure = ResultPassageDisclosure("${entry.key}|${item.optString("id")}")
            // This is read once when the view is built, so a viewport resize does not rebind it.
            val isSideBySide = m.parentContentViewport(pager.pageData.pageViewWidth) >= 768f
            // Rebuilt on every revision so the panel height follows the reading size.
            vbind({ disclosure.revision }) {
                val panelHeight = when (disclosure.reading.size) {
                    ReadingPanelSize.COMPACT -> 64f
                    ReadingPanelSize.REGULAR -> 300f
                    ReadingPanelSize.EXPANDED -> 480f
                }
                View {
                    attr { marginTop(8f); height(panelHeight) }
                    readingPanel(
                        item,
                        isSideBySide,
                        disclosure.reading,
                        true,
                        { disclosure.revision += 1 },
                        m,
                        { disclosure.revision },
                        materialAlwaysVisible = true,
                    )
                }
            }
        } else if (item.optString("kind") in setOf("audio", "image", "video")) {
            // Rows with an empty title still get a visible label and an accessibility label.
            val title = item.optString("title").ifEmpty { "查看原版材料" }
            View { attr { minHeight(44f); marginTop(6f); flexDirectionRow(); alignItemsCenter()
                accessibility(title)
                accessibilityRole(AccessibilityRole.BUTTON)
            }; resultText(title, 13.5f, palette.accent, true); event { click { open(item.optString("id")) } } }
        } else View { attr { marginTop(12f); padding(16f); borderRadius(16f); backgroundColor(Design.skySoft) }; resultText(item.optString("title"), 14f, palette.ink, true); if (item.optString("text").isNotEmpty()) View { attr { marginTop(8f) }; resultText(item.optString("text"), 16f, palette.ink) } }
    }
    // If the question selects a, b and c but only a and c are found, b is left over and the note
    // shows; an empty selection never shows it.
    if ((selected - materials.map { it.optString("id") }.toSet()).isNotEmpty()) View { attr { marginTop(12f); padding(16f); borderRadius(16f); backgroundColor(Design.skySoft) }; resultText("部分原版材料未保存", 14f, palette.soft) }
}
