/*
 * Supplies a width recomputed by LearningPage.quizWidth on every call from the draft-notice flag,
 * page, scratch paper and controller.
 */
package im.startwork.dengke

internal class LearningPageQuizWidth2(
  private val draftNotice: Boolean,
  private val page: LearningPage,
  private val paper: LearningScratchPaper,
  private val controller: LearningController,
) : Function0<Float> {
  override fun invoke(): Float = page.quizWidth(draftNotice, paper, controller)
}
