/*
 * Holds UI state for one question: a text selection owner and a transcript toggle. Both are reset
 * when bind gets a new key.
 */
package im.startwork.dengke

class OriginalQuestionUIState {
    val selection = LearningTextSelectionOwner()
    var transcript = false
        private set
    private var identity = ""

    fun bind(key: String) {
        // Binding the same key again keeps the current selection and transcript.
        if (identity == key) return
        selection.clear()
        identity = key
        transcript = false
    }

    fun toggleTranscript() {
        transcript = !transcript
    }
}
