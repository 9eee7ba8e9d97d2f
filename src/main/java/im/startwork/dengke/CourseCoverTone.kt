/*
 * Four cover color pairs; dark is true only for FOREST, whose white foreground sits on the forest
 * background.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color

enum class CourseCoverTone(val foreground: Color, val background: Color, val dark: Boolean) {
    FOREST(Color.WHITE, Design.forest, true),
    SKY(Design.sky, Design.skySoft, false),
    CORAL(Design.coral, Design.coralSoft, false),
    SUN(Design.sunInk, Design.sunSoft, false),
}
