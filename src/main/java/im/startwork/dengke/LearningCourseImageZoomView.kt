/*
 * Shows one course image from app storage, lets the user pan it with one finger and pinch-zoom it
 * with two, and fires a close callback when a pinch shrinks it. setProp supplies the source,
 * description and callback; setSource decodes the bitmap and resets zoom and offset. Touch
 * handling updates the shared zoom, x and y fields, and every change ends in layoutImage, which
 * clamps the offset and writes the image matrix.
 */
package im.startwork.dengke

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.tencent.kuikly.core.render.android.expand.component.KRView
import java.io.File
import java.net.URI
import kotlin.math.hypot
import kotlin.math.min

class LearningCourseImageZoomView(context: Context) : KRView(context) {
    private val picture = ImageView(context).apply {
        scaleType = ImageView.ScaleType.MATRIX
        setCropToPadding(true)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    private var close: ((Any) -> Unit)? = null
    /**
     * zoom multiplies the fit-to-view scale, and x and y offset the image centre from the view
     * centre in pixels.
     */
    private var zoom = 1f
    private var x = 0f
    private var y = 0f
    private var startZoom = 1f
    private var startSpan = 0f
    /**
     * Set on a second finger and cleared only on the next ACTION_DOWN, so a gesture that has
     * pinched never pans afterwards.
     */
    private var wasPinching = false
    private val drag = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onScroll(
            start: MotionEvent?,
            event: MotionEvent,
            distanceX: Float,
            distanceY: Float,
        ): Boolean {
            if (!wasPinching && event.pointerCount == 1 && zoom > 1f) {
                x -= distanceX
                y -= distanceY
                layoutImage()
            }
            return true
        }
    })

    init {
        addView(picture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun setProp(propKey: String, propValue: Any): Boolean =
        when (propKey) {
            "imageSource" -> {
                // A non-string value becomes an empty source, which fails inside runCatching and
                // clears the picture.
                setSource(propValue as? String ?: "")
                true
            }

            "imageTitle" -> {
                picture.contentDescription = propValue as? String
                true
            }

            "shrinkToClose" -> {
                @Suppress("UNCHECKED_CAST")
                close = propValue as? ((Any) -> Unit)
                true
            }

            "imageAspect" -> true
            else -> super.setProp(propKey, propValue)
        }

    private fun setSource(source: String) {
        // Any failure, such as a bad URI, a path outside the root or an undecodable file, yields a
        // null bitmap and an empty picture.
        val bitmap = runCatching {
            val file = File(URI(source)).canonicalFile
            val root = File(context.filesDir, "course-images").canonicalFile
            // Only files named by a 64-char hex hash, two levels below the course image root, are loaded.
            require(file.parentFile?.parentFile == root && file.name.matches(Regex("[a-f0-9]{64}")))
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            // Downsample until both sides fit within 4096 pixels.
            var size = 1
            // Doubles the sample size, so a 10000x3000 image tries 1, then 2 (5000 is still too
            // wide), then stops at 4 (2500x750).
            while (bounds.outWidth / size > 4096 || bounds.outHeight / size > 4096) size *= 2
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = size })
        }.getOrNull()
        picture.setImageBitmap(bitmap)
        resetImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetImage()
    }

    private fun resetImage() {
        zoom = 1f
        x = 0f
        y = 0f
        layoutImage()
    }

    private fun layoutImage() {
        val drawable = picture.drawable ?: return
        if (width <= 0 || height <= 0) return
        // The fit scale keeps the whole image visible; a 1000x500 view with a 2000x2000 image
        // gives min(0.5, 0.25) = 0.25.
        val base = min(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        val scale = base * zoom
        val imageWidth = drawable.intrinsicWidth * scale
        val imageHeight = drawable.intrinsicHeight * scale
        // Half the overflow bounds the offset, and an image narrower than the view is pinned at
        // offset 0, so it stays centred.
        val maxX = ((imageWidth - width) / 2f).coerceAtLeast(0f)
        val maxY = ((imageHeight - height) / 2f).coerceAtLeast(0f)
        x = x.coerceIn(-maxX, maxX)
        y = y.coerceIn(-maxY, maxY)
        picture.imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - imageWidth) / 2f + x, (height - imageHeight) / 2f + y)
        }
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                wasPinching = false
                startSpan = 0f
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                wasPinching = true
                startZoom = zoom
                // A third finger sets startSpan to 0, which stops zooming until the gesture
                // restarts.
                startSpan = if (event.pointerCount == 2) span(event) else 0f
            }

            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 2 && startSpan > 0f) zoomAt(event)

            MotionEvent.ACTION_POINTER_UP -> {
                // The lifting pointer is still counted here, so 2 means the gesture is dropping
                // back to one finger.
                if (event.pointerCount == 2 && startSpan > 0f && picture.drawable != null) {
                    zoomAt(event)
                    // Closes only when this pinch shrank the image and it ended at or below the
                    // fit size; the callback is posted so it runs after touch handling.
                    if (zoom < startZoom && zoom <= 1f) post { close?.invoke(emptyMap<String, Any>()) }
                }
                startSpan = 0f
            }

            MotionEvent.ACTION_CANCEL -> startSpan = 0f
        }
        // The detector receives every event, so it sees the whole gesture sequence.
        drag.onTouchEvent(event)
        return true
    }

    private fun span(event: MotionEvent): Float =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    private fun zoomAt(event: MotionEvent) {
        // Zoom scales with finger spread: a span growing from 200 to 400 turns startZoom 1 into 2,
        // clamped to 0.75–6.
        val next = (startZoom * span(event) / startSpan).coerceIn(0.75f, 6f)
        val factor = next / zoom
        // The focus is measured from the view centre, the same frame as x and y, so the point
        // between the fingers stays still while the zoom changes.
        val focusX = (event.getX(0) + event.getX(1) - width) / 2f
        val focusY = (event.getY(0) + event.getY(1) - height) / 2f
        x = focusX - (focusX - x) * factor
        y = focusY - (focusY - y) * factor
        zoom = next
        layoutImage()
    }

    override fun onDestroy() {
        // Drops the callback and bitmap so neither outlives the destroyed view.
        close = null
        picture.setImageDrawable(null)
        super.onDestroy()
    }

    override val reusable: Boolean get() = false
}
