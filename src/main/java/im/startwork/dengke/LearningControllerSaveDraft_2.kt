/*
 * Action that calls `saveDraft$failed$786` with the captured string, the controller and the key,
 * and returns nothing.
 */
package im.startwork.dengke

private class LearningControllerSaveDraft_2(
    private val captured: String,
    private val controller: LearningController,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        LearningController.`saveDraft$failed$786`(captured, controller, key)
    }
}
