/*
 * Supplier that asks the controller for milliseconds() anew on each call; nothing is cached.
 */
package im.startwork.dengke

private class LearningControllerUpgrades_3(
    private val receiver: LearningController,
) : () -> Long {
    override fun invoke(): Long = receiver.milliseconds()
}
