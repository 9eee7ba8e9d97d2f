/*
 * Draws a looping 64×48 loading sprite cut from a 640×288 sheet, alone or inside a
 * click-swallowing dimmed overlay. renderLoading rebinds whenever the page's visibility or
 * reduced-motion pair changes, so renderLoadingFrames is rebuilt with a fresh playing flag. Each
 * frame view starts a chain of timeouts on didAppear, and the chain ends once the view is removed
 * or the live check returns false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.View

/** Plays the loading sprite while the page is visible and does not ask for reduced motion. */
fun ViewContainer<*, *>.renderLoading(
    current: () -> Boolean,
    message: String = "正在加载…",
) {
    // When the pager is not a LearningPage, page is null, so the sprite is treated as visible
    // without reduced motion and plays.
    val page = pager as? LearningPage
    vbind({
        (page?.loadingVisible ?: true) to (page?.loadingReducedMotion ?: false)
    }) {
        // playing is fixed for this bind, while the closure below rereads the live page values, so
        // a pending timeout stops even before the rebind replaces the view.
        val playing =
            (page?.loadingVisible ?: true) && page?.loadingReducedMotion != true
        renderLoadingFrames(
            {
                playing &&
                    (page?.loadingVisible ?: true) &&
                    page?.loadingReducedMotion != true &&
                    current()
            },
            message,
            playing,
        )
    }
}

private fun ViewContainer<*, *>.renderLoadingFrames(
    current: () -> Boolean,
    message: String,
    playing: Boolean,
) {
    val asset = LearningLoadingAsset
    View {
        attr {
            size(64f, 48f)
            overflow(true)
            @Suppress("DEPRECATION")
            accessibility(message)
        }
        lateinit var sprite: ImageView
        var removed = false
        var started = false
        var index = 0
        // Steps through the 60-frame, 10-column sheet over two seconds.
        fun advance(target: DivView) {
            // Integer division spreads 2000 ms over 60 frames, giving delays of 33 or 34 that add
            // up to exactly 2000; for example index 2 gives 100 - 66 = 34.
            val delay = ((index + 1) * 2000) / 60 -
                (index * 2000) / 60
            target.setTimeout(delay) {
                if (!removed && current()) {
                    // The index wraps at 60, so index 13 shows column 3, row 1, that is left -192
                    // and top -48.
                    index = (index + 1) % 60
                    sprite.attr {
                        left(-(index % 10).toFloat() * 64f)
                        top(-(index / 10).toFloat() * 48f)
                    }
                    advance(target)
                }
            }
        }
        Image {
            sprite = this
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                size(640f, 288f)
                src(asset.source, false)
                resizeStretch()
                touchEnable(false)
            }
        }
        event {
            didAppear {
                // The started flag keeps a second didAppear from starting a parallel timer chain.
                if (playing && !started) {
                    started = true
                    advance(this@View)
                }
            }
            // Marking removal stops any pending timeout from touching the detached sprite.
            renderViewDidRemoved { removed = true }
        }
    }
}

/** A dimmed overlay that swallows clicks while showing the loading sprite. */
fun ViewContainer<*, *>.renderBlockingLoading(
    message: String = "正在保存…",
    current: () -> Boolean,
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
            // Semi-transparent black dims the content underneath.
            backgroundColor(Color(0x7A000000))
            allCenter()
            @Suppress("DEPRECATION")
            accessibility(message)
        }
        event {
            // The empty handler consumes taps so they never reach views under the overlay.
            click {}
        }
        renderLoading(current, message)
    }
}
