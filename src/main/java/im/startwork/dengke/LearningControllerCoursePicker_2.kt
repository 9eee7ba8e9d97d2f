/*
 * Function object that passes each picker option number, unchanged, to the controller's
 * selectCoursePickerOption.
 */
package im.startwork.dengke

private class LearningControllerCoursePicker_2(
    private val receiver: LearningController,
) : (Int) -> Unit {
    override fun invoke(option: Int) {
        receiver.selectCoursePickerOption(option)
    }
}
