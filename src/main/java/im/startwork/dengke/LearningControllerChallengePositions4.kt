/*
 * Returns the controller's milliseconds() value, asked for anew on every call.
 */
package im.startwork.dengke

class LearningControllerChallengePositions4(
    private val controller: LearningController,
) : () -> Long {
    override fun invoke(): Long =
        controller.milliseconds()
}
