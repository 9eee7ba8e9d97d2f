/*
 * Draws a popover's arrow. parentPopoverArrow places a 28 by 14 canvas at the placement's arrow
 * position, or returns null when arrowLeft is null. drawParentPopoverArrow fills a round-tipped
 * triangle and outlines only its slanted sides.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.CanvasContext
import com.tencent.kuikly.core.views.CanvasView
import kotlin.math.PI

fun ViewContainer<*, *>.parentPopoverArrow(placement: LearningMenuPlacement): CanvasView? =
    placement.arrowLeft?.let { arrowLeft ->
        var arrow: CanvasView? = null
        Canvas(
            {
                // Captures the created view so it can be returned after Canvas finishes building
                // it.
                arrow = this
                attr {
                    positionAbsolute()
                    left(arrowLeft)
                    top(placement.arrowTop)
                    size(28f, 14f)
                    touchEnable(false)
                }
            },
            { c, _, _ -> drawParentPopoverArrow(c, placement.pointsUp, pager.pageData.density) },
        )
        arrow
    }

fun drawParentPopoverArrow(
    c: CanvasContext,
    pointsUp: Boolean,
    density: Float,
    fill: Color = Color.WHITE,
    stroke: Color = Color(0xFFD5D5D9L),
) {
    c.save()
    // To point down, the shape is translated to the box's far corner and rotated half a turn, so
    // it flips in place.
    if (!pointsUp) {
        c.translate(28f, 14f)
        c.rotate(PI.toFloat())
    }
    c.beginPath()
    c.moveTo(0f, 14f)
    c.lineTo(11.5f, 2.5f)
    c.quadraticCurveTo(14f, 0f, 16.5f, 2.5f)
    c.lineTo(28f, 14f)
    c.closePath()
    c.fillStyle(fill)
    c.fill()
    c.beginPath()
    // The stroke is inset half a unit and leaves the base open.
    c.moveTo(0.5f, 13.5f)
    c.lineTo(11.5f, 2.5f)
    c.quadraticCurveTo(14f, 0f, 16.5f, 2.5f)
    c.lineTo(27.5f, 13.5f)
    c.strokeStyle(stroke)
    // Dividing by density keeps the line one device pixel wide; for example, it is about 0.333 at
    // density 3.
    c.lineWidth(1f / density)
    c.stroke()
    c.restore()
}
