/*
 * Holds one confetti view with its drift, fall, turn, delay and duration.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class GuideConfettiPiece(
    val view: DivView,
    val drift: Float,
    val fall: Float,
    val turn: Float,
    val delay: Float,
    val seconds: Float,
)
