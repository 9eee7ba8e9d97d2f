/*
 * Turns a LearningTrialSession's allowed() into a no-argument permission check.
 */
package im.startwork.dengke

internal class LearningTrialSessionVideoAllowed(private val receiver: LearningTrialSession) : () -> Boolean {
    override operator fun invoke(): Boolean = receiver.allowed()
}
