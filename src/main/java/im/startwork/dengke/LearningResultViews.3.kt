/*
 * Renders the part of a learning result screen below the score, choosing exactly one of four
 * branches in a fixed order of precedence: a parent result object, then a history activity, then
 * answers that still need syncing, then the settled state. Inside each branch, status text and
 * action buttons are chosen from loading, failure and cache flags. Each click goes back to the
 * result object or to LearningController. Most buttons are disabled while controller.busy is true.
 * The caller must work out every decision flag (answersUnsynced, canMakeup, confirmingScore,
 * makeupOffered, showSpeedrun) beforehand, because this function only reads them.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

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
                renderChallengeResultsLambda91Lambda51(palette, result, this)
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
                        tag = "result-repractice-return",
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
                            renderChallengeResultsLambda91Lambda64Lambda61Lambda60(controller, identity, state, scrollOffset)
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
                primary = true,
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
                primary = true,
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
                primary = true,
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
                primary = true,
            ) {
                // The retry is a primary button, disabled while busy, and starts a new attempt
                // through controller.startSpeedrun().
                controller.startSpeedrun()
            }
        }
    }
}
