/*
 * Predicate that returns `withVocabularyResults$current$603` for the controller, the EntryAction
 * owner, the VocabularyEntryState value and the id, all captured at construction.
 */
package im.startwork.dengke

private class LearningControllerWithVocabularyResults_Read_3(
    private val controller: LearningController,
    private val owner: LearningController.EntryAction,
    private val value: VocabularyEntryState,
    private val id: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`withVocabularyResults$current$603`(controller, owner, value, id)
}
