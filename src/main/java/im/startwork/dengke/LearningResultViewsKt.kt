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
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderChallengeResults(
    m: LearningController,
    state: ResultUIState,
    version: () -> Int,
    parent: LearningParentResult?,
    returningQuestion: String?,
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
    if (activity != null && (if (parent != null) !parent.isCurrent() else !m.historyIsCurrent())) {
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
                            backgroundColor(palette.color(outcome))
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
                                backgroundColor(palette.color(outcome))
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
                    // localMakeup is passed so that startMakeup receives whether eligibility came
                    // from the local score rather than the server flag.
                    click { m.startMakeup(localMakeup) }
                }
                resultText("\u53bb\u8865\u7b54", 15.0f, Design.sunInk, true)
            }
        }
    }
}
