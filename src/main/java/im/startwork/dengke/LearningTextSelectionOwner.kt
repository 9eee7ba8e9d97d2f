/*
 * Keeps at most one view with a live text selection: starting in a new view clears the previous
 * one, and remove forgets a view without clearing it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

class LearningTextSelectionOwner {
    private var active: DivView? = null

    fun start(view: DivView) {
        if (active === view) return
        clear()
        active = view
    }

    fun clear() {
        val previous = active
        active = null
        previous?.clearSelection()
    }

    fun remove(view: DivView) {
        if (active === view) active = null
    }
}
