/*
 * Registers a Kuikly div as its own render view named DengkeReadingGroupQuestion.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class ReadingGroupQuestionView : DivView() {
    override fun viewName(): String = "DengkeReadingGroupQuestion"
    override fun isRenderView(): Boolean = true
}
