/*
 * Switches one view between hidden, which is transparent and offset vertically by lift, and shown,
 * which is opaque at rest. Rotation, scale and anchor stay the same in both states, so only
 * opacity and the offset change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.views.DivView

internal class GuideRise(
    private val view: DivView,
    private val delay: Float,
    private val turn: Float,
    private val lift: Float,
) {
    fun hide() = view.attr {
        opacity(0f)
        transform(
            Rotate(turn),
            Scale(1f, 1f),
            Translate(0f, 0f, 0f, lift),
            Anchor(0.5f, 0.5f),
        )
    }

    /**
     * With still set, the shown state is applied at once; otherwise it eases out over 0.6 seconds
     * after this piece's delay, which staggers the pieces.
     */
    fun show(still: Boolean) {
        if (still) {
            view.attr {
                opacity(1f)
                transform(
                    Rotate(turn),
                    Scale(1f, 1f),
                    Translate(0f, 0f, 0f, 0f),
                    Anchor(0.5f, 0.5f),
                )
            }
        } else {
            view.animateToAttr(Animation.easeOut(0.6f).delay(delay)) {
                opacity(1f)
                transform(
                    Rotate(turn),
                    Scale(1f, 1f),
                    Translate(0f, 0f, 0f, 0f),
                    Anchor(0.5f, 0.5f),
                )
            }
        }
    }
}
