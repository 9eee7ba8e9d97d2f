/*
 * Supplies a Float recomputed by LearningPage.contentViewport from the controller and page on
 * every call.
 */
package im.startwork.dengke

internal class LearningPageContentViewport2(
  private val controller: LearningController,
  private val page: LearningPage,
) : Function0<Float> {
  override fun invoke(): Float = page.contentViewport(controller)
}
