/*
 * Records freehand ink strokes for one question and paints them over a ruled sheet on a Kuikly
 * canvas. bind resets the sheet when the question changes, and toggle and hide show or hide it.
 * begin, move and end feed one pointer's points into the newest stroke. Every change to the ink or
 * to visibility calls the changed callback so the owner can repaint through draw.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.CanvasContext
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.View

// Per-question pen-and-paper overlay.
class LearningScratchPaper(private val changed: () -> Unit = {}) {
    data class Point(val x: Float, val y: Float)

    private val strokes = mutableListOf<MutableList<Point>>()
    // Id of the pointer now drawing. Null means no stroke takes points, so only one pointer inks
    // at a time.
    private var pointer: Int? = null
    var open: Boolean = false
        private set
    var identity: String = ""
        private set

    val hasInk: Boolean get() = strokes.isNotEmpty()

    // A new question starts from a blank sheet; re-binding the same one keeps the ink.
    fun bind(question: String) {
        if (identity == question) return
        identity = question
        hide()
        clear()
    }

    fun toggle() {
        if (open) { hide() } else if (identity.isNotEmpty()) { open = true; changed() }
    }

    fun hide() {
        if (!open) return
        open = false
        pointer = null
        changed()
    }

    fun begin(id: Int, x: Float, y: Float) {
        // A second pointer is ignored while one is down. Non-finite coordinates never enter a
        // stroke.
        if (!open || pointer != null || !x.isFinite() || !y.isFinite()) return
        pointer = id
        strokes += mutableListOf(Point(x, y))
        changed()
    }

    fun move(id: Int, x: Float, y: Float) {
        // Only begin sets pointer, after appending a stroke, and undo and clear null it before
        // removing strokes, so last() here always finds a stroke.
        if (pointer != id || !x.isFinite() || !y.isFinite()) return
        val current = strokes.last()
        val last = current.last()
        val dx = x - last.x; val dy = y - last.y
        // Points closer than 1.5 to the previous one are dropped. For example, a step of (1, 1)
        // gives 2, which is below 2.25, so it is skipped.
        if (dx * dx + dy * dy < 2.25f) return
        current += Point(x, y)
        changed()
    }

    // With no id, any active stroke ends. With an id, only the matching pointer ends. No ink
    // changes here, so changed is not called.
    fun end(id: Int? = null) {
        if (id != null && pointer != id) return
        pointer = null
    }

    fun undo() {
        if (!hasInk) return
        pointer = null
        strokes.removeAt(strokes.lastIndex)
        changed()
    }

    fun clear() {
        pointer = null
        strokes.clear()
        changed()
    }

    // Ink that no longer fits a narrower canvas is scaled down in place to fit it.
    fun fit(width: Float, height: Float) {
        if (width < 120f || height < 80f || strokes.isEmpty()) return
        // Starting at 1 keeps the divisors positive. Ink reaching x=300 on a 200-wide canvas gives
        // a scale of 196/300, about 0.65, which is applied to both axes.
        var right = 1f; var bottom = 1f
        strokes.forEach { stroke -> stroke.forEach { right = maxOf(right, it.x); bottom = maxOf(bottom, it.y) } }
        val scale = minOf(1f, (width - 4f) / right, (height - 4f) / bottom)
        if (scale == 1f) return
        pointer = null
        strokes.forEach { stroke -> for (j in stroke.indices) stroke[j] = stroke[j].let { Point(it.x * scale, it.y * scale) } }
        changed()
    }

    // Ruled sheet plus the ink strokes. A lone pointer-down paints its dot.
    fun draw(canvas: CanvasContext, width: Float, height: Float) {
        canvas.beginPath()
        var y = 24f
        while (y < height) { canvas.moveTo(0f, y); canvas.lineTo(width, y); y += 24f }
        canvas.strokeStyle(Design.line)
        canvas.lineWidth(1f)
        canvas.stroke()
        canvas.strokeStyle(Design.ink)
        canvas.fillStyle(Design.ink)
        canvas.lineWidth(2.75f)
        canvas.lineCapRound()
        strokes.forEach { stroke ->
            val origin = stroke.first()
            canvas.beginPath()
            // A one-point stroke has no segment to stroke, so it is filled as a dot whose radius
            // is half the line width.
            if (stroke.size == 1) { canvas.arc(origin.x, origin.y, 1.375f, 0f, 6.2831855f, false); canvas.fill(); return@forEach }
            canvas.moveTo(origin.x, origin.y)
            for (i in 1..stroke.lastIndex) canvas.lineTo(stroke[i].x, stroke[i].y)
            canvas.stroke()
        }
    }
}

/*
 * Renders a scratch-paper drawing panel and the button that opens it, and drives a
 * LearningScratchPaper from header buttons and raw touch events. scratchPaperButton is the shared
 * building block: a tappable row with an optional icon and label, whose enabled state is passed as
 * a lambda so it can be read again reactively. renderScratchToggle binds on the revision and the
 * paper's open flag, and toggles the paper only when the paper belongs to the question that m
 * currently reports. renderScratchPaper draws the paper on a Canvas and routes touch events into
 * begin, move and end. Every callback there goes through isCurrentPaper, so a removed view, a
 * closed paper or a paper that has moved to another identity is never changed. The revision lambda
 * is read inside bindings and the draw pass only to register a dependency, so any stroke change
 * re-evaluates them.
 */
/**
 * Builds a button whose touch target is at least 44 by 44. enabled is a lambda rather than a
 * Boolean, so it is evaluated separately in three places: for the disabled prop, inside each vbind
 * for the icon and label colours, and again when the button is clicked. accessibilityLabel
 * defaults to the visible label. An icon-only button can pass a distinct accessibility label
 * instead.
 */
fun ViewContainer<*, *>.scratchPaperButton(label: String, accessibilityLabel: String = label, icon: String? = null, selected: Boolean = false, enabled: () -> Boolean = { true }, action: () -> Unit) = View {
    attr {
        minHeight(44f)
        minWidth(44f)
        paddingLeft(8f)
        paddingRight(8f)
        flexDirectionRow()
        allCenter()
        accessibility(accessibilityLabel)
        accessibilityRole(AccessibilityRole.BUTTON)
        // Publishes the inverse of enabled under a custom prop name, so assistive tooling sees the
        // disabled state even though the view stays clickable.
        setProp("dengkeAccessibilityDisabled", !enabled())
        // Only the selected state gets a background, and the radius of 22 is half the 44 minimum
        // height, which gives a pill shape at minimum size.
        if (selected) {
            backgroundColor(Design.mint)
            borderRadius(22f)
        }
    }
    // vbind on enabled re-creates the icon when enabled's result flips, swapping the colour
    // between forest and faint; with a null icon nothing is added.
    if (icon != null) vbind(enabled) {
        symbol(icon, 16f, if (enabled()) Design.forest else Design.faint)
    }
    // An empty label produces an icon-only button, as the collapse button below does. The label's
    // left margin is applied only when an icon precedes it.
    if (label.isNotEmpty()) vbind(enabled) {
        View {
            attr {
                if (icon != null) marginLeft(4f)
            }
            uiText(label, 14f, if (enabled()) Design.forest else Design.faint, true)
        }
    }
    // enabled is checked again at click time, so a tap that arrives after the paper lost its ink
    // runs nothing even if the visuals have not yet updated.
    event { click { if (enabled()) action() } }
}

/**
 * The binding lambda calls revision() only to register it as a dependency and returns paper.open.
 * A change to either one rebuilds the button, which keeps its selected state and its open or close
 * accessibility label in step with the paper.
 */
internal fun ViewContainer<*, *>.renderScratchToggle(
    m: LearningController,
    paper: LearningScratchPaper,
    revision: () -> Int
) = vbind({ revision(); paper.open }) {
    // The action runs only when the paper has an identity and that identity equals
    // m.scratchQuestionIdentity(). A paper that is still tied to an earlier question, or that has
    // no identity, ignores the tap.
    scratchPaperButton(
        label = "草稿",
        accessibilityLabel = if (paper.open) "收起草稿" else "打开草稿",
        icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=",
        selected = paper.open,
        action = {
            if (paper.identity.isNotEmpty() && paper.identity == m.scratchQuestionIdentity()) {
                // The keyboard is dismissed only on the closed-to-open transition, before toggle
                // flips the flag; closing leaves it alone.
                if (!paper.open) m.dismissParentKeyboard()
                paper.toggle()
            }
        }
    )
}

/**
 * Gate shared by every callback in renderScratchPaper. It holds only while the view is alive, the
 * paper is open and the paper still carries the identity pinned at render time. For example, after
 * hide() sets open false, undo, clear and touches all become no-ops until the paper is shown
 * again.
 */
private fun isCurrentPaper(active: Boolean, paper: LearningScratchPaper, identity: String): Boolean =
    active && paper.open && paper.identity == identity

internal fun ViewContainer<*, *>.renderScratchPaper(
    paper: LearningScratchPaper,
    revision: () -> Int
) {
    // Pin the paper's identity so callbacks only act on the paper they were
    // created for, and stop acting once the view has been removed.
    val identity = paper.identity
    // Captured by all callbacks below and cleared in renderViewDidRemoved; it is a plain local, so
    // it is not observed by any binding.
    var active = true
    View {
        attr {
            flex(1f)
            borderRadius(16f)
            border(Border(1f, BorderStyle.SOLID, Design.line))
            overflow(true)
        }
        // Header row with the title on the left, taking the remaining width, followed by the undo,
        // clear and collapse buttons.
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(16f)
                paddingRight(6f)
                backgroundColor(Design.mintSoft)
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility("草稿")
                }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=", 16f, Design.forest)
                View { attr { width(4f) } }
                uiText("草稿", 16f, Design.forest, true)
            }
            // Undo and clear read revision() before hasInk, so their enabled lambdas re-evaluate
            // after every stroke change. They are disabled while the paper has no ink.
            scratchPaperButton("撤销", icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADmElEQVR4nO2azXHbVhhF71eB4A60ziZOB2IHUgVBKhBdQegKTFUgqAOqgpCLbDPcZB2qAsMNRDnfyJyM+YP3QALEj96ZuXMX4owujsgnCpQpUUkSFCAJCpAEBUiCAiRBAZKgAElQgCQoQOuCXl9fM+p3kuuNwsw+0YPgEoIeqVw/8oCkKd17WhV0RI5TIugD3XtaE1Qhx3kxs2sNACONE5DjfDazmQZA44Ii5DyZWa6B0KigsclxGhM0RjlOI4LGKsc5W9CY5ThnCRq7HOdkQe9BjnOSoPcix6kt6D3JcWoJem9ynChBiMmoP8lPpGtKsibORtKCrMyspBsnVtBf1C+kzyyI30ZZqkFiBf1LRT22Byz19sfwUg0QddEDE7RljqRP9FlEXTSChvASO8SaTOyM8ylKkIOkv6k+HNJ12Ui6Q9Kark20IAdJhaRfyTH8hvxvdGuwIaM+kmtJN5JuyRWpYiNeAWwr6VoYqQUDC3UsaRc2TamZqkWt2VX7mDBSGwYV6p+kjJqTql0P7JrS0Rg5CQYVqh5zcUkOu2Z6+xzuGBOr8RbAyMkwptDwJC3ZNKGjMHIWjCnUT0mFju+aWOSzyMjZBMY4F5fEpoza6PDB/cyeWzqIkUZgUKH+SZpSX8gebDEqSNSDYmFQof5JKqkrsssdWxZ0JUYahUGFeiSpYs+TRdy7MtI4FaO2PDBuSrcOW3JJj2SXlZndKEArghyGFTouqWTcB7p12HEj6Q+yy8q6FOQwrtBhSS9mdq0LwIaM+kp2ifohGWkVBhbal/TZLvjfHWx4pfZgQ/D6gw9oAvbNqVxvzNk104Xge2fUoWfQN3b41yq5iKAuQdCN+noG9QEE5erjb7G+gKBC+2eg82RdvQ/qEwjy8+fQWXOHoAVdyagFIWdKfSF7ICfq2qMeNESQk1H/EO9dnvFzSwcZs6BHKtdhJnbJ+0F9AzkzHb+juLKI315bRicIOS5mpuNMLPLZ44xGEGIyyg/kXMd5QM6UjmYUgpBzT810+EDesrIaL60tgxOEDJfwM7nW/5+sZqSKF/IRQSVdCyOd8P1C/bzIFb7Ac3ght8hZ07Ux0gkImlP3pE1WxOWU9EkY6QQEfaUy0ha1D+RDdCmopK5I06zIDDlLNYCRTkDQnLonTfFM5k2J2dKZIOe7pFz1nknfyJo4G0kLpCzoVuhU0BBIggIkQQGSoABJUIAkKEASFCAJCpAEBfgPCL5nWIXR+RoAAAAASUVORK5CYII=", enabled = { revision(); paper.hasInk }, action = {
                if (isCurrentPaper(active, paper, identity)) paper.undo()
            })
            scratchPaperButton("清空", icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC", enabled = { revision(); paper.hasInk }, action = {
                if (isCurrentPaper(active, paper, identity)) paper.clear()
            })
            // Positional arguments: an empty label, a separate accessibility label and an icon.
            // enabled is left at its default, so collapsing is always available while the paper is
            // current.
            scratchPaperButton(
                "",
                "收起草稿",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmuC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                action = { if (isCurrentPaper(active, paper, identity)) paper.hide() }
            )
        }
        // Writing area. It owns the touch handling, while the Canvas inside it only paints.
        View {
            attr {
                flex(1f)
                backgroundColor(Color.WHITE)
                accessibility("草稿书写区")
            }
            Canvas({
                attr {
                    flex(1f)
                    // Touches are handled by the enclosing view.
                    touchEnable(false)
                }
            }) { canvas, width, height ->
                // Read the revision during the draw pass so stroke changes
                // redraw the canvas; the value itself is unused.
                revision()
                // Draws with the size the Canvas reports for this pass.
                paper.draw(canvas, width, height)
            }
            event {
                // Passes every new frame size to paper.fit, but only while this view is still the
                // current paper's view.
                layoutFrameDidChange {
                    if (isCurrentPaper(active, paper, identity)) {
                        paper.fit(frame.width, frame.height)
                    }
                }
                // Starts a stroke keyed by pointerId. Coordinates are clamped to the frame, so on
                // a 300-wide frame an x of -3 becomes 0 and an x of 310 becomes 300.
                touchDown { touch ->
                    if (!isCurrentPaper(active, paper, identity)) return@touchDown
                    // Ignore multi-touch contacts so an extra finger does not
                    // start a stroke.
                    if (touch.touches.size > 1) return@touchDown
                    paper.begin(
                        touch.pointerId,
                        touch.x.coerceIn(0f, frame.width),
                        touch.y.coerceIn(0f, frame.height)
                    )
                }
                // Each move is clamped the same way, so no point leaves the writing area.
                touchMove { touch ->
                    if (isCurrentPaper(active, paper, identity)) paper.move(
                        touch.pointerId, touch.x.coerceIn(0f, frame.width), touch.y.coerceIn(0f, frame.height)
                    )
                }
                // On release the final position is sent as a move before end, so the lift-off
                // point is part of the stroke.
                touchUp { touch ->
                    if (!isCurrentPaper(active, paper, identity)) return@touchUp
                    paper.move(
                        touch.pointerId, touch.x.coerceIn(0f, frame.width), touch.y.coerceIn(0f, frame.height)
                    )
                    // end is given the lifting pointer's id, whereas cancel and removal below call
                    // end without one.
                    paper.end(touch.pointerId)
                }
                // A cancelled gesture ends the open stroke without sending a final point.
                touchCancel { touch -> if (isCurrentPaper(active, paper, identity)) paper.end() }
                // Finish any open stroke and stop handling input once the
                // view has been removed.
                renderViewDidRemoved {
                    if (isCurrentPaper(active, paper, identity)) paper.end()
                    // Cleared only after end has run, because clearing it first would make
                    // isCurrentPaper false and skip ending the stroke.
                    active = false
                }
            }
        }
    }
}
