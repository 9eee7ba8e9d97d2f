/*
 * Exposes the controller's millisecond reading as a no-argument callable, queried afresh on every
 * call.
 */
package im.startwork.dengke

internal class DayClockMilliseconds(
    private val controller: LearningController,
) : Function0<Long> {
    override fun invoke(): Long = controller.milliseconds()
}
