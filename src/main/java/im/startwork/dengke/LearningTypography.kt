/*
 * Only on the Android client platform, registers creators under the TextView and RichTextView
 * names that build the typography subclasses. For any other clientPlatform value, nothing is
 * registered.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.pager.IViewCreator
import com.tencent.kuikly.core.pager.Pager

fun Pager.registerLearningTypography() {
    if (pagerData.params.optString("clientPlatform") != "android") return
    registerViewCreator(
        "TextView",
        object : IViewCreator {
            override fun createView(): LearningTypographyTextView = LearningTypographyTextView()
        }
    )
    registerViewCreator(
        "RichTextView",
        object : IViewCreator {
            override fun createView(): LearningTypographyRichTextView = LearningTypographyRichTextView()
        }
    )
}
