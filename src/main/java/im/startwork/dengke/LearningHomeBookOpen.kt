package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

// The book flies from its shelf slot and opens: the cover leaf swings from flat
// to edge on, the inside cover turns over, and the page behind it grows to the
// full screen while the course opens underneath.
internal fun LearningPage.openHomeBook(
    m: LearningController,
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    button: DeclarativeBaseView<*, *>,
    column: Float
) {
    // Only one opening runs at a time; a tap while bookOpening is set does nothing.
    if (bookOpening != null) return
    val container = pageContainer
    val screen = container?.frame
    // Not installed, reduced motion or no measured page: open the course directly.
    if (!entry.installed || loadingReducedMotion || screen == null || screen.width <= 0f || screen.height <= 0f) {
        m.openCourse(entry.id)
        return
    }
    // The cover frame below subtracts homeScrollOffset from this frame's y.
    val origin = button.convertFrame(button.frame, null)
    val bookWidth = homeShelfBookWidth(metrics, column)
    // The book is centred in its column and bottom-aligned in its slot: with column 120, bookWidth
    // 90, slotHeight 200 and bookHeight 160, it sits 15 right of and 40 below the button origin,
    // less the scroll offset.
    val cover = Frame(origin.x + (column - bookWidth) / 2f, origin.y - homeScrollOffset + metrics.slotHeight - metrics.bookHeight, bookWidth, metrics.bookHeight)
    // Storing this object is what current() later compares by identity.
    bookOpening = HomeBookOpening(m, entry, metrics, cover, screen)
}

// Rotation about the Y axis, used to swing the cover leaves.
private fun yTurn(degrees: Float) = Rotate(0f, 0f, degrees)

/**
 * Lifts the cover and then calls openCourse. It polls until the course is showing, then either
 * opens the book over the page or, if loading stops or times out, fades the overlay out. Every
 * timer checks that this opening is still the page's current one.
 */
internal fun ViewContainer<*, *>.renderHomeBookOpening(page: LearningPage, o: HomeBookOpening) {
    val model = o.model
    val entry = o.entry
    val metrics = o.metrics
    val screen = o.screen
    val lifted = o.lifted
    val startW = o.cover.width
    val startH = o.cover.height
    val paperRadius = BorderRectRadius(4f, 10f, 4f, 10f)
    // Offsets and scale that put the full page onto the lifted book.
    val shiftX = lifted.x - screen.x
    val shiftY = lifted.y - screen.y
    val coverScale = lifted.width / screen.width
    val settleScale = screen.height / startH
    val sheet = Placing(screen.width, screen.height)
    val book = Placing(startW, startH)
    // Each backdrop band paired with the backdrop inside it.
    val bands = mutableListOf<Pair<DivView, DivView>>()
    // These views are assigned while the tree below is built. The helpers that use them run only
    // from after() timers, once the tree exists.
    lateinit var front: DivView
    lateinit var coverPlace: DivView
    lateinit var coverFade: DivView
    lateinit var inside: DivView
    lateinit var scrim: DivView
    lateinit var paper: DivView
    lateinit var blank: DivView
    lateinit var fold: DivView

    // Milliseconds spent polling, in 16 ms steps; the 10_000 limit allows about 625 checks.
    var watched = 0

    // Offsets of the four backdrop bands (left, right, above, below) around a
    // w x h frame at (lx, ly).
    fun bandOffsets(frame: Frame, lx: Float, ly: Float, w: Float, h: Float) =
        listOf(
            lx - frame.width to 0f,
            lx + w to 0f,
            0f to ly - frame.height,
            0f to ly + h
        )

    // The reader backdrop at full page width.
    fun ViewContainer<*, *>.backdrop() {
        attr { backgroundColor(Design.paper) }
        renderStudentBackdrop(page.pagerData.pageViewWidth)
    }

    // A newer opening, or a reset to null, makes this one stale, so its pending timers do nothing.
    fun current() = page.bookOpening === o
    // Seconds become milliseconds, so 0.24 gives a 240 ms timeout.
    fun after(seconds: Float, block: () -> Unit) =
        setTimeout(page.pagerId, (seconds * 1000).toInt()) { if (current()) block() }
    fun finish() {
        // Put the page container back in place and drop the overlay.
        page.pageContainer?.attr { sheet.place(this, 0f, 0f) }
        page.bookOpening = null
    }

    // On this path the page container was never shrunk, so only the overlay needs fading.
    // bookOpening is cleared at 0.17 s, just after the 0.15 s fades end.
    fun close() {
        // Give up: the overlay fades out in place.
        scrim.animateToAttr(Animation.easeOut(0.15f)) { opacity(0f) }
        coverFade.animateToAttr(Animation.easeOut(0.15f)) { opacity(0f) }
        bands.forEach { (band, _) -> band.attr { opacity(0f) } }
        paper.attr { opacity(0f) }
        after(0.17f) { page.bookOpening = null }
    }

    // Timeline: the front leaf turns from 0 to 0.24 s, and the inside cover then turns until 0.48
    // s. The cover fades from 0.49 to 0.60 s, the 0.6 s move ends at 0.6 s, and finish runs at
    // 0.63 s, after everything has settled.
    fun open() {
        val move = Animation.easeInOut(HomeBookOpening.OPEN_SECONDS)
        page.pageContainer?.animateToAttr(move) { sheet.place(this, 0f, 0f) }
        paper.animateToAttr(move) { sheet.place(this, 0f, 0f) }
        // The hole grows to the full screen, pushing the bands just off screen. Each inner
        // backdrop moves by the opposite amount, so the backdrop itself appears not to move.
        bandOffsets(screen, 0f, 0f, screen.width, screen.height).forEachIndexed { i, (x, y) ->
            bands[i].first.animateToAttr(move) { sheet.place(this, x, y) }
            bands[i].second.animateToAttr(move) { sheet.place(this, -x, -y) }
        }
        // The page grows to full screen while its blank and spine shading fade
        // and the cover settles to screen height.
        blank.animateToAttr(Animation.easeInOut(0.35f).delay(0.07f)) { opacity(0f) }
        fold.animateToAttr(move) { opacity(0f) }
        coverPlace.animateToAttr(move) {
            // The cover is centred vertically at settleScale: with height 800 and startH 160, its
            // y is screen.y + 320 and it is scaled up to 800 high.
            book.place(this, screen.x, screen.y + (screen.height - startH) / 2f, settleScale, 0.5f)
        }
        // The front leaf turns edge on, the inside cover takes over and keeps
        // turning, then the whole cover fades out.
        front.animateToAttr(Animation.easeIn(0.24f)) {
            // The leaf is hinged at its left edge by Anchor(0, 0.5) and stops at -89.5, just short
            // of -90.
            transform(yTurn(-89.5f), Scale(1f, 1f), Translate(0f, 0f), Anchor(0f, 0.5f))
        }
        after(0.24f) {
            front.attr { opacity(0f) }
            // The inside leaf starts at -90, so it takes over where the front leaf stopped and
            // turns on to -168.
            inside.attr { opacity(1f) }
            inside.animateToAttr(Animation.easeOut(0.24f)) {
                transform(yTurn(-168f), Scale(1f, 1f), Translate(0f, 0f), Anchor(0f, 0.5f))
            }
        }
        after(0.49f) {
            coverFade.animateToAttr(Animation.linear(0.11f)) { opacity(0f) }
        }
        after(0.63f) { finish() }
    }

    fun watch() {
        if (!current()) return
        // The course is showing: put the page onto the book, drop the scrim
        // and open.
        if (model.screen == "course" && model.course.optString("id") == entry.id) {
            // The page shrinks into the hole and the paper and bands appear together. The scrim is
            // dropped 30 ms later, once the bands stand in for it around the book.
            after(0.02f) {
                page.pageContainer?.attr { sheet.place(this, shiftX, shiftY, coverScale) }
                paper.attr { opacity(1f) }
                bands.forEach { (band, _) -> band.attr { opacity(1f) } }
                after(0.03f) {
                    scrim.attr { opacity(0f) }
                    open()
                }
            }
            return
        }
        watched += 16
        // Still loading: check again shortly. Timed out or no longer loading:
        // put the book back rather than hang.
        if (model.busy && watched <= 10_000) {
            setTimeout(page.pagerId, 16) { watch() }
        } else {
            close()
        }
    }

    // The overlay fills the container and has an empty click handler for the length of the
    // animation.
    View {
        attr {
            positionAbsolute()
            top(0f); left(0f); right(0f); bottom(0f)
            overflow(true)
            setProp("dengkeAccessibilityHidden", true)
        }
        event {
            click { }
        }
        // Scrim: a copy of the reader backdrop that fades in behind the book.
        View {
            scrim = this
            attr {
                positionAbsolute()
                left(screen.x); top(screen.y); size(screen.width, screen.height)
                overflow(true)
                opacity(0f)
            }
            backdrop()
        }
        // The page: blank paper with spine shading, placed onto the lifted book.
        View {
            paper = this
            attr {
                positionAbsolute()
                left(screen.x); top(screen.y); size(screen.width, screen.height)
                opacity(0f)
                // This is the same placement watch() gives the page container, so the paper lies
                // exactly under the shrunken page.
                sheet.place(this, shiftX, shiftY, coverScale)
            }
            View {
                blank = this
                attr {
                    positionAbsolute()
                    top(0f); left(0f); right(0f); bottom(0f)
                    backgroundColor(bookPaper)
                }
            }
            View {
                fold = this
                attr {
                    positionAbsolute()
                    // The spine shading covers 14% of the width, 56 on a 400-wide screen, and runs
                    // from 16% ink to clear.
                    top(0f); left(0f); bottom(0f); width(screen.width * 0.14f)
                    backgroundLinearGradient(
                        direction = Direction.TO_RIGHT,
                        ColorStop(Design.ink.opacity(0.16f), 0f),
                        ColorStop(Design.ink.opacity(0f), 1f)
                    )
                }
            }
        }
        // Backdrop bands around the book; each inner backdrop cancels its
        // band's offset so it stays where the page is.
        bandOffsets(screen, shiftX, shiftY, lifted.width, lifted.height).forEach { (x, y) ->
            View {
                val band = this
                attr {
                    positionAbsolute()
                    left(screen.x); top(screen.y); size(screen.width, screen.height)
                    overflow(true)
                    opacity(0f)
                    sheet.place(this, x, y)
                }
                View {
                    // The pair is added when the inner view is built, keeping bandOffsets order.
                    bands.add(band to this)
                    attr {
                        positionAbsolute()
                        top(0f); left(0f); size(screen.width, screen.height)
                        sheet.place(this, -x, -y)
                    }
                    backdrop()
                }
            }
        }
        // The cover book, its leaves hinged at the left edge.
        View {
            coverFade = this
            attr {
                positionAbsolute()
                top(0f); left(0f); right(0f); bottom(0f)
            }
            View {
                coverPlace = this
                attr {
                    positionAbsolute()
                    top(0f); left(0f); size(startW, startH)
                    // The cover starts at its shelf position, unscaled.
                    book.place(this, o.cover.x, o.cover.y, 1f, 0.5f)
                }
                // Front leaf: the printed cover.
                View {
                    front = this
                    attr {
                        positionAbsolute()
                        top(0f); left(0f); size(startW, startH)
                        transform(yTurn(0f), Scale(1f, 1f), Translate(0f, 0f), Anchor(0f, 0.5f))
                    }
                    homeShelfPrintedCover(model, entry, metrics, startW)
                    homeShelfTag(entry, metrics, startW)
                }
                // Back leaf: the inside cover.
                View {
                    inside = this
                    attr {
                        positionAbsolute()
                        top(0f); left(0f); size(startW, startH)
                        borderRadius(paperRadius); opacity(0f); backgroundLinearGradient(Direction.TO_RIGHT, ColorStop(Color(0xFFE3E3DE), 0f), ColorStop(Color(0xFFF6F5F1), 1f))
                        transform(yTurn(-90f), Scale(1f, 1f), Translate(0f, 0f), Anchor(0f, 0.5f))
                    }
                }
            }
        }
    }
    // The lift lasts 0.16 s, moving the cover to lifted.x, 8 above its shelf y, at 1.05 scale,
    // while the scrim fades in.
    after(0.02f) {
        val move = Animation.easeOut(HomeBookOpening.LIFT_SECONDS)
        scrim.animateToAttr(move) { opacity(1f) }
        coverPlace.animateToAttr(move) {
            book.place(this, lifted.x, o.cover.y - 8f, 1.05f, 0.5f)
        }
        after(0.02f + HomeBookOpening.LIFT_SECONDS) {
            // openCourse runs only here, 0.2 s after the overlay is built, once the book has
            // lifted; polling starts right after.
            model.openCourse(entry.id)
            watch()
        }
    }
}
