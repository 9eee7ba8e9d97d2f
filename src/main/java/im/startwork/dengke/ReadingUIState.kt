/*
 * Holds the reading panel's size, hint visibility, toggled glossary ids and text selection.
 * Binding a new set key resets all of them, while binding a new question resets only the selection
 * and the hint, so callers bind the set before its question.
 */
package im.startwork.dengke

// Panel size and glossary survive question changes only while their parent
// reading set stays bound.
internal class ReadingUIState {
    private var identity: String = ""
    var size: ReadingPanelSize = ReadingPanelSize.REGULAR
        private set
    var hint: Boolean = false
        private set
    val glossary: MutableSet<String> = LinkedHashSet()
    val selection = LearningTextSelectionOwner()
    private var questionID: String = ""

    val key: String
        get() = identity

    /**
     * Repeating the current key is a no-op that keeps size and glossary; a new key also clears the
     * question id.
     */
    fun bind(key: String, initialSize: ReadingPanelSize = ReadingPanelSize.REGULAR) {
        if (identity == key) return
        selection.clear()
        identity = key
        size = initialSize
        glossary.clear()
        questionID = ""
        hint = false
    }

    fun bindQuestion(id: String) {
        // Rebinding the same question keeps the hint and the selection.
        if (id == questionID) return
        selection.clear()
        questionID = id
        hint = false
    }

    fun toggleHint() { hint = !hint }

    fun resize() { size = size.next() }

    fun fold() { size = size.folded() }

    fun toggleFullScreen() { size = size.fullScreenToggled() }

    fun regular() { size = ReadingPanelSize.REGULAR }

    fun matches(key: String): Boolean = identity == key

    /**
     * add returns false when the id is already present, so a second call removes it.
     */
    fun toggleGlossary(id: String) {
        if (!glossary.add(id)) glossary.remove(id)
    }
}
