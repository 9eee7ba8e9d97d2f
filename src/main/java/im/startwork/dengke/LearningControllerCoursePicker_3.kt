/*
 * Zero-argument action that calls update on the held controller every time it is invoked.
 */
package im.startwork.dengke

private class LearningControllerCoursePicker_3(
    private val receiver: LearningController,
) : () -> Unit {
    override fun invoke() {
        receiver.update()
    }
}
