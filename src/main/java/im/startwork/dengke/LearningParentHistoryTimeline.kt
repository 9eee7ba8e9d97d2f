/*
 * Wraps a LearningParentHistory as a no-argument callback that calls its changed().
 */
package im.startwork.dengke

private class LearningParentHistoryTimeline(private val receiver: LearningParentHistory) : Function0<Unit> {
    override fun invoke() = receiver.changed()
}
