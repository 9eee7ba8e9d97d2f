package im.startwork.dengke

/**
 * Queries the session afresh on every invocation; nothing is cached.
 */
class LearningTrialSessionVideoAllowed(private val receiver: LearningTrialSession) : () -> Boolean {
    override operator fun invoke(): Boolean = receiver.allowed()
}
