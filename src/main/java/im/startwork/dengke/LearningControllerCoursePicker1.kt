/*
 * Returns the controller's coursePickerIdentity string, asked of the controller anew on every
 * call.
 */
package im.startwork.dengke

class LearningControllerCoursePicker1(
    private val controller: LearningController,
) : () -> String? {
    override fun invoke(): String? =
        controller.coursePickerIdentity()
}
