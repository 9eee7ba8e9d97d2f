/*
 * Predicate wrapping `openCourseContent$current$634`; owner, controller and navigation are fixed
 * when the object is built.
 */
package im.startwork.dengke

private class LearningControllerOpenCourseContent_5_2_1(
    private val owner: String,
    private val controller: LearningController,
    private val navigation: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`openCourseContent$current$634`(owner, controller, navigation)
}
