/*
 * Supplies a height recomputed by LearningPage.quizHeight on every call from the page, controller
 * and scratch paper.
 */
package im.startwork.dengke

internal class LearningPageQuizHeight(
  private val page: LearningPage,
  private val controller: LearningController,
  private val paper: LearningScratchPaper,
) : Function0<Float> {
  override fun invoke(): Float = page.quizHeight(controller, paper)
}
