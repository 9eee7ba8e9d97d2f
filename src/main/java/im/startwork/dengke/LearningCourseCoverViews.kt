/*
 * A course's cover as a small book, the way the shelf draws it: the cached cover image when its
 * state is ready, otherwise the courseCoverMark text on the mark's tone. A failed image load is
 * reported to failed with the source that failed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Covers are 1.3 times as tall as they are wide. detail draws the smaller cover of a detail row;
 * imageHeight sets the height outright. Without a state only the mark is drawn.
 */
internal fun ViewContainer<*, *>.courseCover(
    title: String,
    courseId: String,
    detail: Boolean,
    imageHeight: Float = if (detail) 44f else 56f,
    state: ImageMediaState? = null,
    failed: (String) -> Unit = {},
) {
    val (mark, tone) = courseCoverMark(title, courseId)
    val width = imageHeight / 1.3f
    View {
        attr {
            size(width, imageHeight)
            borderRadius(BorderRectRadius(3f, 8f, 3f, 8f))
            backgroundColor(tone.background)
            allCenter()
            overflow(true)
            accessibility("$title 封面")
        }
        if (state != null && state.status == "ready") {
            Image {
                // Cover fit: the image fills the face and keeps its aspect ratio; the face clips
                // the excess.
                val aspect = state.width.toFloat() / state.height.coerceAtLeast(1)
                val drawWidth = maxOf(width, imageHeight * aspect)
                val drawHeight = drawWidth / aspect
                attr {
                    positionAbsolute()
                    left((width - drawWidth) / 2f)
                    top((imageHeight - drawHeight) / 2f)
                    size(drawWidth, drawHeight)
                    src(state.source)
                    resizeStretch()
                    touchEnable(false)
                }
                event { loadFailure { failed(state.source) } }
            }
        } else {
            Text {
                attr {
                    text(mark)
                    fontSize((if (mark.length > 2) 0.26f else 0.34f) * width)
                    fontWeight800()
                    color(tone.foreground)
                    lines(1)
                }
            }
        }
    }
}
