/*
 * Lays out a guide picture in design units scaled by k. Each piece is placed absolutely, starts
 * transparent and offset by u(22f), and registers a GuideRise so all pieces can later be shown or
 * hidden together.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class GuidePicture(val k: Float) {
    val rises = mutableListOf<GuideRise>()
    var pulse: DivView? = null
    var play: ((Boolean) -> Unit)? = null
    var stop: (() -> Unit)? = null

    /**
     * Converts design units to layout units, so k = 2 turns 22 into 44.
     */
    fun u(value: Float) = value * k

    @JvmName("pieceIn")
    fun ViewContainer<*, *>.piece(
        x: Float,
        y: Float,
        delay: Float,
        turn: Float = 0f,
        width: Float? = null,
        body: ViewContainer<*, *>.() -> Unit,
    ) {
        View {
            attr {
                positionAbsolute()
                left(u(x))
                top(u(y))
                width?.let { width(u(it)) }
                opacity(0f)
                // This starting state matches GuideRise.hide with a lift of u(22f).
                transform(
                    Rotate(turn),
                    Scale(1f, 1f),
                    Translate(0f, 0f, 0f, u(22f)),
                    Anchor(0.5f, 0.5f),
                )
            }
            // Registered before body runs, so a piece precedes any pieces nested inside it in
            // rises.
            rises += GuideRise(this, delay, turn, u(22f))
            body()
        }
    }

    /** The same piece, placed in [container] (the drawing helpers name their container first). */
    fun piece(
        container: ViewContainer<*, *>,
        x: Float,
        y: Float,
        delay: Float,
        rotate: Float = 0f,
        width: Float? = null,
        body: ViewContainer<*, *>.() -> Unit,
    ) = container.piece(x, y, delay, rotate, width, body)
}
