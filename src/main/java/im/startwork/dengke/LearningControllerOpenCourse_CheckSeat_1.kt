/*
 * Predicate that returns `openCourse$current$628` evaluated for the stored owner, controller, page
 * and navigation, re-evaluated on every call.
 */
package im.startwork.dengke

private class LearningControllerOpenCourse_CheckSeat_1(
    private val owner: String,
    private val controller: LearningController,
    private val page: String,
    private val navigation: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`openCourse$current$628`(owner, controller, page, navigation)
}
