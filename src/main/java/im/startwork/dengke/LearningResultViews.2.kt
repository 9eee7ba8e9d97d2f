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

