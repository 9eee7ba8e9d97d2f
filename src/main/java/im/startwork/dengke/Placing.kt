/*
 * Positions Kuikly attrs inside a fixed-size frame through one combined transform.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate

// Places an attr by absolute offsets, expressed as fractions of width/height.
internal class Placing(
    val width: Float,
    val height: Float
) {
    /**
     * Divides the absolute x and y by the stored size, so width 200 and x 50 gives 0.25; rotation
     * stays zero and the anchor sits at the left edge.
     */
    fun place(attr: Attr, x: Float, y: Float, scale: Float = 1F, anchorY: Float = 0F): Attr =
        attr.transform(
            Rotate(0F), Scale(scale, scale), Translate(x / width, y / height),
            Anchor(0F, anchorY)
        ) as Attr
}
