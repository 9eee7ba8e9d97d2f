/*
 * Tracks at most one text-selection menu in an observable property. Opening a menu on another text
 * view first clears the old view's selection.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView

class HarmonyTextSelection {
    class Menu(val textView: DivView, val x: Float, val y: Float)

    var menu: Menu? by observable(null)
        private set

    fun show(textView: DivView, x: Float, y: Float) {
        // The same view and position make no assignment, so observers are not notified.
        if (menu?.textView === textView && menu?.x == x && menu?.y == y) return
        if (menu?.textView !== textView) {
            clear()
        }
        menu = Menu(textView, x, y)
    }

    /**
     * Closes the menu only if this view owns it, and leaves its selection alone.
     */
    fun remove(textView: DivView) {
        if (menu?.textView === textView) {
            menu = null
        }
    }

    fun clear() {
        val current = menu
        // The menu is dropped before the selection is cleared.
        menu = null
        current?.textView?.clearSelection()
    }
}
