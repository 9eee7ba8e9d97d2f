/*
 * Predicate that hands captured, controller, nav and identity to `loadHistoryDetails$current$162`
 * and returns its Boolean; all four values are fixed at construction.
 */
package im.startwork.dengke

private class LearningControllerLoadHistoryDetails_Persist_1(
    private val captured: String,
    private val controller: LearningController,
    private val nav: Int,
    private val identity: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`loadHistoryDetails$current$162`(captured, controller, nav, identity)
}
