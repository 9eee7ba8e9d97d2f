/*
 * Binds current() to one controller, route and course as a no-argument predicate.
 */
package im.startwork.dengke

internal class CurrentCourseCheck(
    private val controller: LearningController,
    private val route: String,
    private val courseID: String
) : () -> Boolean {
    override fun invoke(): Boolean = current(controller, route, courseID)
}
