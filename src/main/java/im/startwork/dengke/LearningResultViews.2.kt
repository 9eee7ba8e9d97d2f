/*
 * Builds parts of a learning-result screen with Kuikly views. A text helper sets shared
 * typography, and a segmented bar splits its width among outcomes in proportion to their entry
 * counts. A legend row per outcome shows a colored dot and a label that ends with that outcome's
 * count. The bar and the rows take their colors from outcomeColor with a ResultPalette, and each
 * row adds its container and label to a list the caller supplies.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.resultCopy(
    text: String,
    size: Float,
    color: Color,
    weight: String,
    grow: Boolean = false,
): TextView = Text {
    attr {
        text(text)
        fontSize(size)
        color(color)
        // Only "Medium" and "SemiBold" are recognized, and any other string falls back to regular
        // weight.
        if (weight == "Medium") fontWeightMedium() else if (weight == "SemiBold") fontWeightSemiBold() else fontWeightRegular()
        // Line height scales with font size, so a size of 12.5 gives 18.125.
        lineHeight(size * 1.45f)
        if (grow) flexGrow(1f)
    }
}

private data class ResultPalette(
    val accent: Color,
    val promise: Color,
    val allCorrect: Color,
    val correction: Color,
    val secondary: Color,
)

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

private fun ViewContainer<*, *>.challengeRow(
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
                text = when (outcome) {
                    ResultOutcome.FIRST_CORRECT -> if (presentation.allFirstCorrect) "答对" else "首次答对"
                    ResultOutcome.CORRECTED -> "补答答对"
                    ResultOutcome.REPEATED_MISTAKE -> "仍答错"
                    // The pending label shows only while the result is pending and not yet made
                    // up; otherwise this outcome reads as wrong.
                    ResultOutcome.UNANSWERED_MAKEUP -> if (pending && !madeUp) "待补答" else "答错"
                } + " ${presentation.entries(outcome).size}",
                size = 12.5f,
                color = Color(0xD9FFFFFF),
                weight = "SemiBold",
            )
        )
    }
}
