/*
 * Holds the answer input mode and one handwriting session keyed by an identity string, and serves
 * that session's recognition, loading and saving through port calls. session creates a replacement
 * only when the key changes: it stops the old session, hooks the new one's changes to a revision
 * bump and onPendingChanged, then restores it. place switches the live session between handwriting
 * and keyboard, and blocksSubmission combines mode, session state and device readiness. Ink is
 * stored under the key prefixed with ink: inside the current scope.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray

/** 答案输入方式（键盘/手写）与手写会话的宿主，经 NativePort 识别与存取笔迹。 */
internal class LearningInkInput(
    private val port: NativePort,
    private val scope: () -> String,
) : InkHost {
    private var identity = ""
    var session: AnswerInkSession? = null
        private set
    /**
     * The session that place last applied a mode to, compared by reference to detect a replaced
     * session.
     */
    private var placed: AnswerInkSession? = null
    var moreOpen = false
        private set
    var mode = "keyboard"
        private set
    var requiresBoard = false
        private set
    var onPendingChanged: () -> Unit = {}
    val available get() = InkDevice.available

    fun toggleMore() { moreOpen = !moreOpen; InkDevice.revision += 1 }

    fun session(
        key: String, create: () -> AnswerInkSession,
    ): AnswerInkSession = session.let {
        if (it != null && key == identity) it
        else {
            it?.stop()
            val next = create()
            session = next; identity = key; moreOpen = false
            next.onChange = {
                InkDevice.revision += 1
                onPendingChanged()
            }
            next.restore()
            next
        }
    }

    fun place(mode: String, requiresBoard: Boolean) {
        val live = session
        // Nothing changed, so both the mode switch and the notification are skipped.
        if (this.mode == mode && this.requiresBoard == requiresBoard && placed === live) return
        // A change of requiresBoard alone does not resume or switch the session; only a mode
        // change or a different session does.
        val clear = this.mode != mode || placed !== live; placed = live
        this.mode = mode; this.requiresBoard = requiresBoard
        if (clear) {
            moreOpen = false
            if (mode == "handwriting") live?.resume() else live?.useKeyboard()
        }
        onPendingChanged()
    }

    fun blocksSubmission(key: String): Boolean {
        val live = session ?: return false
        // A key other than the current session's never blocks.
        if (key != identity) return false
        // In handwriting mode, submission waits on the session or, when a board is required, on
        // the device being ready for its language; in keyboard mode only restoring blocks.
        return if (mode == "handwriting") live.blocksSubmission ||
            (requiresBoard && !InkDevice.ready(live.language))
            else live.isRestoring
    }

    fun close() {
        session?.stop()
        session = null
        identity = ""
    }

    fun textEdited(key: String, value: String) {
        // Edits for any key other than the current session's are ignored.
        if (key == identity) session?.replaceText(value)
    }

    override fun recognize(language: String, strokes: List<DoubleArray>, done: (String?) -> Unit) {
        // Each stroke becomes its own nested array of values, and done gets null unless the reply
        // reports ok.
        port.call("handwritingRecognize", obj(
            "language" to language, "strokes" to JSONArray().also { all ->
                strokes.forEach { xyt -> all.put(JSONArray().also { one -> xyt.forEach(one::put) }) }
            },
        )) { reply -> done(reply.optString("text").takeIf { reply.optBoolean("ok") }) }
    }

    override fun loadInk(key: String, done: (String) -> Unit) {
        port.call("load", obj("scope" to scope(), "key" to "ink:$key")) {
            done(it.optString("value"))
        }
    }

    override fun saveInk(key: String, value: String, done: (Boolean) -> Unit) {
        port.call("save", obj("scope" to scope(), "key" to "ink:$key", "value" to value)) {
            done(it.optBoolean("ok"))
        }
    }
}
