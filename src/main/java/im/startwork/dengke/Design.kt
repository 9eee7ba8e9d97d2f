/*
 * Shared palette of fully opaque colors, split into a main set and a parent-prefixed set, with
 * some RGB values also kept as raw constants.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color

object Design {
    const val paperRGB = 0xF3F1EA
    const val parentPaperRGB = 0xF1F2F6

    /**
     * ORs the 24-bit RGB constant with 0xFF000000 to set full alpha, so 0xF3F1EA becomes
     * 0xFFF3F1EA while paperRGB stays usable as a plain number.
     */
    val paper = Color(paperRGB.toLong() or 0xFF000000L)
    val ink = Color(0xFF13231C)
    val soft = Color(0xFF5B6B63)
    val faint = Color(0xFF98A39C)
    val sky = Color(0xFF3A76D1)
    val sunInk = Color(0xFFA36B00)
    val attentionInk = Color(0xFF8A5A00)
    val line = Color(0xFFE6E2D7)
    val forest = Color(0xFF1E6B4E)
    val deep = Color(0xFF0F3A2B)
    val mint = Color(0xFFD6ECDF)
    val mintSoft = Color(0xFFEAF5EE)
    /**
     * Like paperRGB, sunRGB stays a const so the raw RGB value and the opaque Color below are
     * built from one number.
     */
    const val sunRGB = 0xF6B93F
    val sun = Color(sunRGB.toLong() or 0xFF000000L)
    val sunSoft = Color(0xFFFDF0D3)
    val coral = Color(0xFFE5654A)
    val coralSoft = Color(0xFFFBE6DF)
    val skySoft = Color(0xFFE2ECF9)
    val ok = Color(0xFF17804F)
    val okSoft = Color(0xFFD3F0DF)
    val okTint = Color(0xFFE8F7EE)
    /** The student page's ground, the same colour as paper. */
    val page = Color(paperRGB.toLong() or 0xFF000000L)
    val cream = Color(0xFFFBF6EA)
    val green = Color(0xFF2F8F5B)

    /**
     * Same full-alpha widening as paper, applied to parentPaperRGB.
     */
    val parentPaper = Color(parentPaperRGB.toLong() or 0xFF000000L)
    val parent = Color(0xFF3D4BA0)
    val parentDeep = Color(0xFF232B5C)
    val parentInk = Color(0xFF1A1F36)
    val parentSoft = Color(0xFF5F6680)
    val parentFaint = Color(0xFF8B91A8)
    val parentLine = Color(0xFFE6E8EE)
    val parentMint = Color(0xFFDFE3F5)
    val parentMintSoft = Color(0xFFEBEEF9)
    val parentGlow = Color(0xFF333E85)
}
