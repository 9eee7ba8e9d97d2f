/*
 * Extends the base render view with props that shape how accessibility services see it, let it
 * take over edge gestures, and host a text selection helper. setProp stores each prop in a field
 * and resetProp returns that field to its default. onInitializeAccessibilityNodeInfo reads these
 * fields to describe the node. performAccessibilityAction runs the stored callbacks, or turns a
 * click into a synthetic tap through the recorded touch listener. While gesture exclusion is on
 * and a touch callback is set, dispatchTouchEvent takes every touch and forwards it as a map
 * instead of passing it on to children.
 */
package im.startwork.dengke

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import com.tencent.kuikly.core.render.android.css.ktx.hasEventListener
import com.tencent.kuikly.core.render.android.expand.component.KRView

internal class LearningAccessibleView(context: Context) : KRView(context) {
    /**
     * The string constants name props handled in setProp, and the two resource ids serve as custom
     * accessibility action ids matched in performAccessibilityAction.
     */
    companion object {
        const val PAGE_CONTAINER = "dengkePageContainer"
        private val REFRESH_ACTION = R.id.accessibility_refresh_courses
        private val REMOVE_NOTEBOOK_ACTION = R.id.accessibility_remove_notebook_entry
        const val REFRESH_COURSES = "dengkeRefreshCourses"
        const val REFRESH_LABEL = "dengkeRefreshLabel"
        const val REMOVE_NOTEBOOK_ENTRY = "dengkeRemoveNotebookEntry"
    }

    private var textSelection: LearningTextSelection? = null
    /**
     * Null leaves whatever the base class reports in the node info, while a value overrides it.
     */
    private var accessibilityChecked: Boolean? = null
    private var accessibilityDisabled = false
    private var accessibilitySelected: Boolean? = null
    private var exitGestureExclusion = false
    /**
     * Touch, refresh and remove callbacks each receive a single map argument.
     */
    private var exitGestureTouch: ((Any?) -> Unit)? = null
    private var gestureTouchListener: OnTouchListener? = null
    /**
     * Holds the focus highlight setting from before the first page-container prop, so it can be
     * restored later.
     */
    private var originalPageFocusHighlight: Boolean? = null
    private var refreshCourses: ((Any?) -> Unit)? = null
    private var refreshLabel = "刷新课程"
    private var removeNotebookEntry: ((Any?) -> Unit)? = null

    /**
     * The rect covers the whole view in its own coordinates and is built from the current width
     * and height. Below Q this does nothing.
     */
    private fun updateExitGestureExclusion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            systemGestureExclusionRects =
                if (exitGestureExclusion) listOf(Rect(0, 0, width, height)) else emptyList()
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Rebuilds the rect so it tracks the new size. A rect built at zero size before layout
        // would exclude nothing.
        if (exitGestureExclusion) updateExitGestureExclusion()
    }

    override fun onDetachedFromWindow() {
        // Closes any open selection helper before the view leaves the window.
        textSelection?.close()
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Touches take the normal path unless both the flag and the callback are set.
        val callback = exitGestureTouch?.takeIf { exitGestureExclusion } ?: return super.dispatchTouchEvent(event)
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> "down"
            MotionEvent.ACTION_MOVE -> "move"
            MotionEvent.ACTION_UP -> "up"
            // A second finger going down ends the gesture as cancel. Any other action, such as a
            // secondary pointer lifting, is consumed with no report.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> "cancel"
            else -> return true
        }
        // Raw screen pixels are divided by density to give dp, so rawX 540 at density 3.0 is
        // reported as 180.
        val density = resources.displayMetrics.density
        callback(
            mapOf(
                "phase" to phase,
                "pointer" to event.getPointerId(0),
                "x" to event.rawX / density,
                "y" to event.rawY / density,
                "count" to event.pointerCount
            )
        )
        // The event is consumed, so neither children nor the base view ever see it.
        return true
    }

    override fun setOnTouchListener(l: OnTouchListener?) {
        // The listener is recorded so performAccessibilityAction can call it directly for a
        // synthetic tap.
        gestureTouchListener = l
        super.setOnTouchListener(l)
    }

    override fun setProp(propKey: String, propValue: Any): Boolean = when {
        propKey == "dengkeTextSelection" && propValue == true -> {
            // The existing helper is reused, so setting true again keeps one instance. Values
            // other than true fall through to the base class.
            val selection = textSelection ?: LearningTextSelection(this).also { textSelection = it }
            super.setProp("selectStart", selection::show)
            super.setProp("selectChange", selection::move)
            super.setProp("selectCancel", selection::cancel)
            true
        }
        propKey == "dengkeAccessibilityHeading" && propValue is Boolean -> {
            // Below P the prop is accepted but has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = propValue
            true
        }
        propKey == "dengkeAccessibilitySelected" && propValue is Boolean -> {
            accessibilitySelected = propValue
            true
        }
        propKey == "dengkeAccessibilityChecked" && propValue is Boolean -> {
            accessibilityChecked = propValue
            true
        }
        propKey == "dengkeAccessibilityDisabled" && propValue is Boolean -> {
            accessibilityDisabled = propValue
            true
        }
        propKey == "dengkeExitGestureExclusion" -> {
            // Any value other than true turns exclusion off.
            exitGestureExclusion = propValue == true
            updateExitGestureExclusion()
            true
        }
        propKey == "dengkeExitGestureTouch" -> {
            @Suppress("UNCHECKED_CAST")
            exitGestureTouch = propValue as? ((Any?) -> Unit)
            true
        }
        propKey == "dengkeRefreshCourses" -> {
            @Suppress("UNCHECKED_CAST")
            refreshCourses = propValue as? ((Any?) -> Unit)
            true
        }
        propKey == "dengkeRefreshLabel" && propValue is String -> {
            refreshLabel = propValue
            // An empty label hides the refresh action and leaves importance at AUTO. A non-empty
            // label sets YES so the node stays reported to services.
            importantForAccessibility = if (refreshLabel.isEmpty()) {
                IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            true
        }
        propKey == "dengkeRemoveNotebookEntry" -> {
            @Suppress("UNCHECKED_CAST")
            removeNotebookEntry = propValue as? ((Any?) -> Unit)
            true
        }
        propKey == PAGE_CONTAINER && propValue is Boolean -> {
            // The original is captured only once, so a repeated true does not record false as the
            // original. Setting false restores it.
            if (originalPageFocusHighlight == null) {
                originalPageFocusHighlight = defaultFocusHighlightEnabled
            }
            defaultFocusHighlightEnabled = if (propValue) false else originalPageFocusHighlight!!
            true
        }
        else -> super.setProp(propKey, propValue)
    }

    override fun resetProp(propKey: String): Boolean = when {
        propKey == "dengkeTextSelection" -> {
            // Drops the helper so that the next enable creates a fresh one.
            textSelection?.close()
            textSelection = null
            super.resetProp("selectStart")
            super.resetProp("selectChange")
            super.resetProp("selectCancel")
            true
        }
        propKey == "dengkeAccessibilityHeading" -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = false
            true
        }
        propKey == "dengkeAccessibilitySelected" -> {
            accessibilitySelected = null
            true
        }
        propKey == "dengkeAccessibilityChecked" -> {
            accessibilityChecked = null
            true
        }
        propKey == "dengkeAccessibilityDisabled" -> {
            accessibilityDisabled = false
            true
        }
        propKey == "dengkeExitGestureExclusion" -> {
            exitGestureExclusion = false
            updateExitGestureExclusion()
            true
        }
        propKey == "dengkeExitGestureTouch" -> {
            exitGestureTouch = null
            true
        }
        propKey == "dengkeRefreshCourses" -> {
            refreshCourses = null
            true
        }
        propKey == "dengkeRefreshLabel" -> {
            refreshLabel = "刷新课程"
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
            true
        }
        propKey == "dengkeRemoveNotebookEntry" -> {
            removeNotebookEntry = null
            true
        }
        propKey == PAGE_CONTAINER -> {
            // Restores the captured setting and clears it, so the next set captures again.
            originalPageFocusHighlight?.let { defaultFocusHighlightEnabled = it }
            originalPageFocusHighlight = null
            true
        }
        else -> super.resetProp(propKey)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        accessibilitySelected?.let(info::setSelected)
        accessibilityChecked?.let {
            // Reporting the Switch class lets services treat the node as a toggle.
            info.className = Switch::class.java.name
            info.isCheckable = true
            info.isChecked = it
        }
        if (accessibilityDisabled) info.isEnabled = false
        // A refresh action needs both a callback and a non-empty label.
        if (refreshCourses != null && refreshLabel.isNotEmpty()) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(REFRESH_ACTION, refreshLabel))
        }
        if (removeNotebookEntry != null) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(REMOVE_NOTEBOOK_ACTION, "移出错题本"))
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // Disabled blocks only clicks. Custom actions still go through the checks below.
        if (accessibilityDisabled && action == AccessibilityNodeInfo.ACTION_CLICK) return false
        val callback = when (action) {
            // A missing callback or an empty label refuses the action, so an action that is not
            // advertised is never run.
            REFRESH_ACTION -> refreshCourses?.takeIf { refreshLabel.isNotEmpty() } ?: return false
            REMOVE_NOTEBOOK_ACTION -> removeNotebookEntry ?: return false
            // A click has no callback, so it continues to base handling and then the synthetic
            // tap.
            AccessibilityNodeInfo.ACTION_CLICK -> null
            else -> return super.performAccessibilityAction(action, arguments)
        }
        var node: View? = this
        while (node != null) {
            // Refuse when this view or an ancestor is disabled or hides its descendants from accessibility.
            if (!node.isEnabled || node.importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                return false
            }
            node = node.parent as? View
        }
        // Never emit gestures into a detached, hidden or empty view.
        if (!isAttachedToWindow || !isShown || width <= 0 || height <= 0) return false
        // Custom action callbacks receive an empty map.
        callback?.let {
            it(emptyMap<String, Any>())
            return true
        }
        // Base click handling runs first, and the synthetic tap is used only if it declines.
        if (super.performAccessibilityAction(action, arguments)) return true
        if (!hasEventListener(1)) return false
        // Synthesize a tap at the view's centre through the gesture listener.
        val listener = gestureTouchListener ?: return false
        // A shared downTime ties the down and up events into one gesture.
        val downTime = SystemClock.uptimeMillis()
        val screenLocation = IntArray(2).also(::getLocationOnScreen)
        // The fold calls the listener before the ||, so both events are delivered even when the
        // first is handled. The result is true if either one was handled.
        return listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).fold(false) { handled, actionType ->
            val event = MotionEvent.obtain(
                downTime,
                SystemClock.uptimeMillis(),
                actionType,
                screenLocation[0] + width / 2f,
                screenLocation[1] + height / 2f,
                0
            )
            // Shifting by the screen offset leaves local coordinates at the centre. A view at
            // screen (100, 400) sized 200x80 is built at (200, 440) and reads (100, 40).
            event.offsetLocation(-screenLocation[0].toFloat(), -screenLocation[1].toFloat())
            try {
                listener.onTouch(this, event) || handled
            } finally {
                // Recycling happens in finally, so the event returns to the pool even if the
                // listener throws.
                event.recycle()
            }
        }
    }
}
