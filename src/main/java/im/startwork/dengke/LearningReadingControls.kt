/*
 * Holds the reading settings and the open text-size menu, loads the settings once from the native
 * port and saves every local change back. version rises on each load or save, and changed() asks
 * the owner to rerender. A Menu is a request object, and only the same still-current instance may
 * choose or close it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningReadingControls(
    private val port: NativePort,
    private val changed: () -> Unit
) {
    var textSize = ReadingTextSize.STANDARD
        private set
    private var _takesTurns = false
    val takesTurns: Boolean
        get() = _takesTurns
    var listeningSize = ReadingPanelSize.REGULAR
        private set
    var menu: Menu? = null
        private set
    var version = 0
        private set
    private var edits = 0
    private var loaded = false

    class Menu(
        val anchor: Frame?, val triggerFocusID: String,
        val current: () -> Boolean, val repaint: () -> Unit
    )

    fun load() {
        /**
         * Runs at most once, even if the first reply never arrives.
         */
        if (loaded) return
        loaded = true
        val edits = this.edits
        port.call("load", obj("scope" to "devicePresentation", "key" to "reading")) { result ->
            // Stored settings are ignored once the user has changed them locally.
            if (this.edits != edits) return@call
            val state = runCatching { JSONObject(result.optString("value")) }.getOrElse { obj() }
            // A missing index defaults to 1; an out-of-range index such as 7 falls back to
            // STANDARD.
            textSize = ReadingTextSize.values().getOrNull(state.optInt("textSize", 1)) ?: ReadingTextSize.STANDARD
            _takesTurns = state.optBoolean("takesTurns")
            // Any stored name except EXPANDED, COMPACT included, becomes REGULAR.
            listeningSize = if (state.optString("listeningSize") == "EXPANDED") ReadingPanelSize.EXPANDED else ReadingPanelSize.REGULAR
            version++
            changed()
        }
    }

    private fun save() {
        // Bumping edits makes a pending load reply skip its update; the reply to save is ignored.
        edits++
        version++
        val value = obj("textSize" to textSize.ordinal, "takesTurns" to takesTurns, "listeningSize" to listeningSize.name)
        port.call("save", obj("scope" to "devicePresentation", "key" to "reading", "value" to value.toString())) { }
    }

    fun setTakesTurns(value: Boolean) {
        _takesTurns = value
        save()
    }

    fun rememberListeningSize(value: ReadingPanelSize) {
        // COMPACT is never stored, and an unchanged size skips saving.
        if (value == ReadingPanelSize.COMPACT || value == listeningSize) return
        listeningSize = value
        save()
    }

    fun open(anchor: Frame?, triggerFocusID: String, current: () -> Boolean, repaint: () -> Unit) {
        if (!current()) return
        menu = Menu(anchor, triggerFocusID, current, repaint)
        changed()
    }

    /**
     * A stale Menu fails the identity check even if its current() still returns true.
     */
    fun isCurrent(request: Menu): Boolean = menu === request && request.current()

    fun sync() {
        val current = menu?.current ?: return
        // Unlike close, this clears the menu without calling changed().
        if (!current()) menu = null
    }

    /**
     * An old request is ignored, so a late close cannot dismiss a newer menu.
     */
    fun close(request: Menu? = menu) {
        if (request != null && menu === request) {
            menu = null
            changed()
        }
    }

    fun choose(request: Menu, value: ReadingTextSize) {
        if (!isCurrent(request)) return
        menu = null
        textSize = value
        save()
        request.repaint()
        changed()
    }
}
