/*
 * Answers the refresh check through LearningPage.canRefresh on every call, using the page,
 * identity, controller and screen captured at construction.
 */
package im.startwork.dengke

internal class LearningPageCanRefresh(
  private val page: LearningPage,
  private val identity: String,
  private val controller: LearningController,
  private val screen: String,
) : Function0<Boolean> {
  override fun invoke(): Boolean = page.canRefresh(identity, controller, screen)
}
