/*
 * Answers the refresh check through LearningPage.parentCanRefresh on every call, using the page,
 * identity, controller and parent screen captured at construction.
 */
package im.startwork.dengke

internal class LearningPageCanRefresh2(
  private val page: LearningPage,
  private val identity: String,
  private val controller: LearningController,
  private val parentScreen: String,
) : Function0<Boolean> {
  override fun invoke(): Boolean = page.parentCanRefresh(identity, controller, parentScreen)
}
