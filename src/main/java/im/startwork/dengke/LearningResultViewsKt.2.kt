/*
 * Builds pieces of a learning result screen with the Kuikly view DSL: a large score whose
 * denominator and digits shrink to fit one row, a rounded action button, and a group of answer
 * cards for one outcome. The score row measures both texts once and rescales their fonts whenever
 * its width changes. The group rebuilds its content under vbind each time version changes, and it
 * reads whether it is expanded from the shared ResultUIState under its own key.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text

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

private fun ViewContainer<*, *>.resultGroup(controller: LearningController, outcome: ResultOutcome, entries: List<ResultEntry>, titleOverride: String?, canMakeup: Boolean, pending: Boolean, allCorrect: Boolean, state: ResultUIState, version: () -> Int, changed: () -> Unit, identity: String, subject: String, palette: ResultPalette, returningQuestion: String, parent: LearningParentResult?, onSelectKey: ((String) -> Unit)?, onAnswer: ((String, String) -> Unit)?) {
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
