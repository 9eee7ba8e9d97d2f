/*
 * Tracks the result view's return target and text selection, plus which groups are expanded and
 * which cards are collapsed.
 */
package im.startwork.dengke

class ResultUIState {
    var returning: ResultReturn? = null
    val selection = LearningTextSelectionOwner()
    val expandedGroups = mutableSetOf<String>()
    val collapsedCards = mutableSetOf<String>()

    fun toggleGroup(key: String) {
        selection.clear()
        // If add returns false, the key was already present, so the key is removed instead; each
        // toggle first clears the selection.
        if (!expandedGroups.add(key)) expandedGroups.remove(key)
    }

    fun toggleCard(key: String) {
        selection.clear()
        if (!collapsedCards.add(key)) collapsedCards.remove(key)
    }
}
