/*
 * Maps each reading text size choice to point sizes, with separate phone and wide-screen values
 * for body, prompt and option text.
 */
package im.startwork.dengke

import kotlin.math.round

enum class ReadingTextSize(
    val title: String,
    private val phone: Float,
    private val tablet: Float,
    private val tabletPrompt: Float,
    private val tabletOption: Float
) {
    SMALL("小", 20f, 26f, 28f, 20f),
    STANDARD("标准", 24f, 30f, 30f, 22f),
    LARGE("大", 28f, 36f, 34f, 26f),
    EXTRA_LARGE("特大", 32f, 44f, 38f, 30f);

    fun points(wide: Boolean): Float = if (wide) tablet else phone

    /**
     * Spacing is 40% of the body size, rounded; STANDARD on a phone gives 24 × 0.4 = 9.6, which
     * becomes 10.
     */
    fun spacing(wide: Boolean): Float = round(points(wide) * 0.4f)

    /**
     * On a phone, prompt and option sizes are fixed no matter which choice is made.
     */
    fun promptPoints(wide: Boolean): Float = if (wide) tabletPrompt else 22f

    fun optionPoints(wide: Boolean): Float = if (wide) tabletOption else 17f
}
