/*
 * Boolean check delegating to `openCourseContent$current$634` with the stored owner, controller
 * and navigation.
 */
package im.startwork.dengke

private class LearningControllerOpenCourseContent_4(
    private val owner: String,
    private val controller: LearningController,
    private val navigation: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`openCourseContent$current$634`(owner, controller, navigation)
}
