/*
 * Action that calls parentChanged on the held controller whenever it runs.
 */
package im.startwork.dengke

private class LearningControllerRouterCenter_5(
    private val receiver: LearningController,
) : () -> Unit {
    override fun invoke() { receiver.parentChanged() }
}
