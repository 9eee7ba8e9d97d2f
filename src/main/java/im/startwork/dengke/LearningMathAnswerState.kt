/*
 * Tracks one math answer at a time. open starts a fresh numbered session for an owner and clears
 * the draft. accept stores drafts only for that session and owner. canSubmit then requires a ready
 * draft equal to the submitted text.
 */
package im.startwork.dengke

class LearningMathAnswerState {
    private var serial = 0L
    private var session = ""
    private var identity = ""
    private var text = ""
    private var ready = false

    fun newID(): String {
        serial += 1L
        return "math-$serial"
    }

    fun open(owner: String): String {
        session = newID()
        identity = owner
        text = ""
        ready = false
        return session
    }

    fun matches(id: String, owner: String): Boolean = id == session && owner == identity && id.isNotEmpty()

    fun accept(id: String, owner: String, value: String, complete: Boolean): Boolean {
        if (!matches(id, owner) || value.length > 2000) return false
        text = value
        ready = complete
        return true
    }

    fun canSubmit(owner: String, value: String): Boolean = session.isNotEmpty() && identity == owner && ready && text == value

    fun close(id: String) {
        // A stale id is ignored, so an older view's removal cannot end a newer session.
        if (id != session) return
        session = ""
        ready = false
    }

    fun invalidate() { ready = false }
}
