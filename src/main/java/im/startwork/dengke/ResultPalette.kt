/*
 * Gives the student and parent audiences their colour sets for results, each filling the same ten
 * slots from deep tones to correct-answer shades.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color

internal enum class ResultPalette(
    val deep: Color,
    val accent: Color,
    val paper: Color,
    val ink: Color,
    val soft: Color,
    val faint: Color,
    val mintSoft: Color,
    val correct: Color,
    val correctSoft: Color,
    val correctTint: Color
) {
    STUDENT(Design.deep, Design.forest, Design.paper, Design.ink, Design.soft, Design.faint, Design.mintSoft, Design.ok, Design.okSoft, Design.okTint),
    /**
     * Parent reuses the parent colour for both accent and correct, and parentMintSoft for both
     * mintSoft and correctTint.
     */
    PARENT(
        Design.parentDeep, Design.parent, Design.parentPaper, Design.parentInk,
        Design.parentSoft, Design.parentFaint, Design.parentMintSoft, Design.parent, Design.parentMint, Design.parentMintSoft
    )
}
