/*
 * Hides a rendered view, together with everything inside it, from accessibility services and
 * puts it back, and moves accessibility focus to the view tagged with a focus id. The view's own
 * setting is saved in a weak map before the first change and restored by restore, so discarded
 * views can still be collected.
 */
package im.startwork.dengke

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import java.util.WeakHashMap

internal class LearningAccessibilityAdapter {
    private val originals = WeakHashMap<View, Int>()

    /** Hiding covers the descendants too; showing again gives the view its own setting back. */
    fun set(view: View, hidden: Boolean) {
        if (!originals.containsKey(view)) originals[view] = view.importantForAccessibility
        view.importantForAccessibility = if (hidden) {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            originals.getValue(view)
        }
    }

    fun restore(view: View) {
        originals.remove(view)?.let { view.importantForAccessibility = it }
    }

    companion object {
        /**
         * Looks for the shown view whose focus tag equals id under root and asks it to take
         * accessibility focus. False when no such view is shown or it does not take focus.
         */
        fun focus(root: View, id: String): Boolean {
            val target = find(root, id) ?: return false
            return target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }

        private fun find(view: View, id: String): View? {
            if (!view.isShown) return null
            if (view.getTag(R.id.learning_accessibility_focus) == id) return view
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) find(view.getChildAt(index), id)?.let { return it }
            }
            return null
        }
    }
}
