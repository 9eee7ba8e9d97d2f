/*
 * Renders math questions through a MathControlView fed a JSON configuration and routes its
 * mathState events back into the controller. renderMathAnswer opens an answer session and passes
 * each message through LearningMathInputSession. It resizes the view, scrolls the enclosing
 * scroller to the reported focus and forwards draft text to editMathAnswer, and removal closes
 * both sessions. renderReadonlyMath does the same for a locked copy that only reports height.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ScrollerView

fun mathHostConfiguration(q: JSONObject, session: String, initial: String, locked: Boolean, readOnly: Boolean): JSONObject? {
    // An invalid configuration, oversized initial text or an empty session yields null, which
    // callers treat as nothing to render.
    if (!LearningMath.validPublicConfiguration(q) || initial.length > 2000 || session.isEmpty()) return null
    val source = q.optJSONObject("math") ?: return null
    val math = obj()
    listOf("kind", "unit", "labels", "columns", "shape", "parts", "mode", "givenDegrees").forEach { key ->
        if (source.has(key)) math.put(key, source.opt(key))
    }
    return obj("session" to session, "math" to math, "initial" to initial, "locked" to locked, "readOnly" to readOnly)
}

// Returns the scroll offset that brings the focused range into view, or null when the input is unusable.
fun mathFocusScrollOffset(current: Float, viewport: Float, top: Float, bottom: Float, content: Float): Float? {
    // Example: with viewport 400 the margin is 12. At offset 0, a range with top 500 and bottom
    // 540 lies below the view, so the third case gives 540-400+12 = 152 before clamping.
    if (listOf(current, viewport, top, bottom, content).any { !it.isFinite() } || viewport <= 0 || top < 0 || bottom <= top || content < bottom) return null
    val margin = kotlin.math.min(12f, viewport / 4)
    val desiredTop = (top - 28f).coerceAtLeast(0f)
    val next = when {
        bottom - desiredTop > viewport - margin * 2 -> top - margin
        desiredTop < current + margin -> desiredTop - margin
        bottom > current + viewport - margin -> bottom - viewport + margin
        else -> current
    }
    // Content shorter than the viewport pins the offset to 0.
    return next.coerceIn(0f, (content - viewport).coerceAtLeast(0f))
}

private fun revealFocus(control: MathControlView, value: JSONObject) {
    if (!value.has("focusTop") || control.frame.width <= 0f) return
    var ancestor = control.parent
    while (ancestor != null && ancestor !is ScrollerView) ancestor = ancestor.parent
    val scroller = ancestor as? ScrollerView ?: return
    val controlFrame = control.convertFrame(control.frame, scroller)
    // Focus values come in the host's viewport width, so they are scaled to the control's width
    // and then offset by its frame in scroller coordinates.
    val scale = control.frame.width / value.optDouble("viewportWidth").toFloat()
    val top = controlFrame.y + value.optDouble("focusTop").toFloat() * scale
    val bottom = controlFrame.y + value.optDouble("focusBottom").toFloat() * scale
    val content = scroller.contentView?.frame?.height ?: return
    val next = mathFocusScrollOffset(scroller.curOffsetY, scroller.frame.height, top, bottom, content) ?: return
    // Moves of one point or less are skipped.
    if (kotlin.math.abs(next - scroller.curOffsetY) > 1) scroller.setContentOffset(scroller.curOffsetX, next, false)
}

fun ViewContainer<*, *>.renderMathAnswer(m: LearningController, q: JSONObject, locked: Boolean) {
    val identity = m.mathAnswerIdentity
    val id = m.mathAnswers.open(identity)
    val session = LearningMathInputSession(id, false)
    session.locked = locked
    val configuration = mathHostConfiguration(q, id, m.textAnswer, locked, false)
    // Without a configuration, the session just opened is closed again and nothing is added.
    if (configuration == null) { m.mathAnswers.close(id); return }
    val view = MathControlView()
    addChild(view) {
        attr { height(view.contentHeight); setProp("mathConfig", configuration.toString()); accessibility("数学作答") }
        event {
            register("mathState") { payload ->
                val state = payload as? JSONObject ?: return@register
                // Messages count only while the controller's answer identity still equals the one
                // captured at render time and the reader is active.
                val response = session.accept(state, identity == m.mathAnswerIdentity && m.readerActive) ?: return@register
                val measuredHeight = response.optDouble("height").toFloat()
                if (kotlin.math.abs(measuredHeight - view.contentHeight) > 1f) view.contentHeight = measuredHeight
                revealFocus(view, response)
                if (response.has("text")) m.editMathAnswer(id, identity, response.optString("text"), response.optBoolean("ready"))
            }
            renderViewDidRemoved { session.close(); m.mathAnswers.close(id) }
        }
    }
}

fun ViewContainer<*, *>.renderReadonlyMath(m: LearningController, q: JSONObject) {
    val owner = m.readingControlIdentity
    // The readonly id takes a fresh serial but opens no answer session, so it never touches the
    // stored draft.
    val session = LearningMathInputSession(m.mathAnswers.newID() + "-readonly", true)
    val configuration = mathHostConfiguration(q, session.id, "", true, true) ?: return
    val view = MathControlView()
    addChild(view) {
        attr { height(view.contentHeight); setProp("mathConfig", configuration.toString()); accessibility("数学原题图示") }
        event {
            register("mathState") { payload ->
                val response = session.accept(payload as? JSONObject ?: return@register, owner == m.readingControlIdentity && m.readerActive) ?: return@register
                val measuredHeight = response.optDouble("height").toFloat()
                if (kotlin.math.abs(measuredHeight - view.contentHeight) > 1f) view.contentHeight = measuredHeight
            }
            renderViewDidRemoved { session.close() }
        }
    }
}
