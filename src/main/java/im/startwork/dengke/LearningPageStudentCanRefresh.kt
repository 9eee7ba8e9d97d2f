/*
 * Answers the refresh check by calling LearningPage.studentCanRefresh each time with the page,
 * controller, screen, course-refresh flag and refresh course captured at construction.
 */
package im.startwork.dengke

internal class LearningPageStudentCanRefresh(
  private val page: LearningPage,
  private val controller: LearningController,
  private val screen: String,
  private val courseRefreshScreen: Boolean,
  private val refreshCourse: String,
) : Function0<Boolean> {
  override fun invoke(): Boolean = LearningPage.`studentCanRefresh`(page, controller, screen, courseRefreshScreen, refreshCourse)
}
