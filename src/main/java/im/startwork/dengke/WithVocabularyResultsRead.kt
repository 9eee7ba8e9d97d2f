/*
 * Wraps LearningController.withVocabularyResultsCurrent as a no-argument Boolean callback over a
 * controller, entry action, entry state and id.
 */
package im.startwork.dengke

internal class WithVocabularyResultsRead(
    private val controller: LearningController,
    private val action: LearningController.EntryAction,
    private val state: VocabularyEntryState,
    private val id: String,
) : Function0<Boolean> {
    /**
     * The state object is passed by reference, so its contents at call time, not at construction,
     * are what the callee receives.
     */
    override fun invoke(): Boolean =
        LearningController.withVocabularyResultsCurrent(controller, action, state, id)
}
