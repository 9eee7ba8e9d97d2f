/*
 * Shared text and symbol views that most view files call. systemText and uiText draw a text in the
 * system font, courseText one in Plus Jakarta Sans by weight name (as the result and original
 * question screens do). symbol draws an icon: an image (a data URL) tinted with the colour, or, for
 * a symbol name such as the reward symbols, a short text glyph in its place. Each returns the view
 * it adds, so callers can chain .attr { } or keep it to measure or focus.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.CanvasContext
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView

/** Symbol names that screens use for fixed icons. */
object AppSymbols {
    const val parentCourse = "book"
    const val parentReward = "gift"
    const val parentScreen = "wifi"
    const val parentLock = "lock.fill"
}

// A text glyph stands in for each named symbol; any other value is taken as an image source.
private val symbolGlyphs = mapOf(
    "tv" to "▭", "gift" to "✿", "book" to "▤", "gamecontroller" to "✚", "figure.walk" to "⚑",
    "wifi" to "≋", "lock.fill" to "■", "star.fill" to "★", "clock" to "◷", "nosign" to "⊘",
)

/**
 * weight (or fontWeight) wins over bold, and bold over medium; with none of them the text has
 * weight 400. letterSpacing adds the small spacing of captions.
 */
internal fun ViewContainer<*, *>.systemText(
    value: String,
    fontSize: Float,
    color: Color = Design.ink,
    bold: Boolean = false,
    weight: Int? = null,
    medium: Boolean = false,
    letterSpacing: Boolean = false,
): TextView {
    lateinit var label: TextView
    Text {
        label = this
        attr {
            text(value)
            this.fontSize(fontSize)
            this.color(color)
            if (letterSpacing) this.letterSpacing(0.5f)
            when (weight ?: if (bold) 700 else if (medium) 500 else 400) {
                900 -> fontWeight900()
                800 -> fontWeight800()
                700 -> fontWeight700()
                600 -> fontWeight600()
                500 -> fontWeight500()
                else -> fontWeight400()
            }
        }
    }
    return label
}

internal fun ViewContainer<*, *>.systemText(text: String, fontSize: Float, color: Color, fontWeight: Int): TextView =
    systemText(text, fontSize, color, weight = fontWeight)

internal fun systemText(view: ViewContainer<*, *>, text: String, fontSize: Float, color: Color = Design.ink, bold: Boolean = false): TextView =
    view.systemText(text, fontSize, color, bold)

@JvmName("uiTextIn")
internal fun ViewContainer<*, *>.uiText(text: String, fontSize: Float, color: Color = Design.ink, bold: Boolean = false): TextView =
    systemText(text, fontSize, color, bold)

internal fun uiText(view: ViewContainer<*, *>, text: String, fontSize: Float, color: Color = Design.ink, bold: Boolean = false): TextView =
    view.systemText(text, fontSize, color, bold)

/**
 * The weight name picks the font file and the numeric weight, e.g. "Bold" gives
 * PlusJakartaSans-Bold at 700; "Regular" and any other name give 400.
 */
internal fun ViewContainer<*, *>.courseText(
    value: String,
    fontSize: Float,
    color: Color = Design.ink,
    weight: String = "Regular",
): TextView {
    lateinit var label: TextView
    Text {
        label = this
        attr {
            text(value)
            this.fontSize(fontSize)
            this.color(color)
            fontFamily("PlusJakartaSans-$weight")
            when (weight) {
                "ExtraBold" -> fontWeight800()
                "Bold" -> fontWeight700()
                "SemiBold" -> fontWeight600()
                else -> fontWeight400()
            }
        }
    }
    return label
}

/** A square icon of [size]; without a tint an image keeps its own colours. */
@JvmName("symbolIn")
internal fun ViewContainer<*, *>.symbol(image: String, size: Float, tint: Color? = null): DeclarativeBaseView<*, *> {
    lateinit var icon: DeclarativeBaseView<*, *>
    val glyph = symbolGlyphs[image]
    if (glyph != null) {
        Text {
            icon = this
            attr {
                text(glyph)
                fontSize(size)
                color(tint ?: Design.ink)
                textAlignCenter()
            }
        }
    } else {
        Image {
            icon = this
            attr {
                src(image)
                this.size(size, size)
                if (tint != null) tintColor(tint)
            }
        }
    }
    return icon
}

@JvmName("symbolColored")
internal fun ViewContainer<*, *>.symbol(image: String, fontSize: Float, color: Color): DeclarativeBaseView<*, *> =
    symbol(image, fontSize, tint = color)

internal fun symbol(view: ViewContainer<*, *>, image: String, size: Float, tint: Color? = null): DeclarativeBaseView<*, *> =
    view.symbol(image, size, tint)

/**
 * The side inset of the student home and course pages: 16 on phones, 24 from 768 (an 800 page
 * gives 24) and 40 from 1024 (a 1200 page gives 40).
 */
internal fun homeInset(width: Float): Float = if (width >= 1024f) 40f else if (width >= 768f) 24f else 16f

/**
 * The width of the course practice, overview and result content: the page less the home inset
 * on both sides, at most 720 and at least 1.
 */
internal fun coursePracticeContentWidth(width: Float): Float = (width - 2 * homeInset(width)).coerceIn(1f, 720f)

internal fun LearningController.parentContentViewport(viewport: Float): Float = parentContentViewport(this, viewport)

internal fun CanvasContext.drawParentPopoverArrow(pointsUp: Boolean, density: Float, fill: Color = Color.WHITE, stroke: Color = Color(0xFFD5D5D9L)) =
    drawParentPopoverArrow(this, pointsUp, density, fill, stroke)
