/*
 * Binds nine page values into a two-argument function that forwards them, together with the list
 * view and builder it receives, to LearningPage.listContent.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListView

class LearningPageListContent(
  val controller: LearningController,
  val firstText: String,
  val page: LearningPage,
  val firstFlag: Boolean,
  val secondFlag: Boolean,
  val thirdFlag: Boolean,
  val secondText: String,
  val fourthFlag: Boolean,
  val fifthFlag: Boolean,
) : Function2<Any?, Any?, Any?> {
  /**
   * Both arguments are cast unchecked, so they must be a ListView and a Function1 or the call
   * throws ClassCastException.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? =
    LearningPage.`listContent`(
        controller, firstText, page, firstFlag, secondFlag, thirdFlag, secondText, fourthFlag, fifthFlag,
        p1 as ListView<*, *>, p2 as Function1<*, *>
    )
}
