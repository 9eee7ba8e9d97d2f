/*
 * Each invocation re-runs `openCourseContent$current$634` for the captured owner, controller and
 * navigation, returning its result as is.
 */
package im.startwork.dengke

private class LearningControllerOpenCourseContent_5_1(
    private val owner: String,
    private val controller: LearningController,
    private val navigation: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`openCourseContent$current$634`(owner, controller, navigation)
}
