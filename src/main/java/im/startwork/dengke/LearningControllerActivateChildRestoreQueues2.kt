/*
 * Defers a call to activateChildRestoreQueuedTasks on the stored controller and hands it the
 * parent's completion callback each time it runs.
 */
package im.startwork.dengke

class LearningControllerActivateChildRestoreQueues2(
    private val controller: LearningController,
    private val parentDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        controller.activateChildRestoreQueuedTasks(parentDone)
    }
}
