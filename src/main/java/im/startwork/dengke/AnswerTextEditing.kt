/*
 * Holds the editable answer text with undo and redo stacks of earlier and later values. Every edit
 * passes through record, which ignores no-op changes, keeps at most 100 past values by dropping
 * the oldest, and clears the redo stack. reset replaces the text and forgets both stacks.
 */
package im.startwork.dengke

/** Editable text only: bounded history without retaining any handwritten ink. */
class AnswerTextEditing(text: String = "") {
    var text: String = text
        private set
    private val past = mutableListOf<String>()
    private val future = mutableListOf<String>()
    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()
    val canDelete: Boolean get() = text.isNotEmpty()

    fun reset(value: String) { text = value; past.clear(); future.clear() }

    private fun record(value: String) {
        if (value == text) return
        past += text
        if (past.size > 100) past.removeAt(0)
        future.clear()
        text = value
    }

    /**
     * Removes as many trailing characters as lastCharacterLength reports.
     */
    fun deleteBackward() { if (canDelete) record(text.dropLast(lastCharacterLength(text))) }
    fun insert(value: String) { record(text + value) }
    fun clear() { record("") }

    fun undo() {
        val previous = past.removeLastOrNull() ?: return
        future += text
        text = previous
    }

    fun redo() {
        val next = future.removeLastOrNull() ?: return
        past += text
        text = next
    }
}
