/*
 * The RichTextView counterpart, setting the same dengkeNativeWeight post-processor in willInit
 * after the base initialisation.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.RichTextView

class LearningTypographyRichTextView internal constructor() : RichTextView() {
    override fun willInit() {
        super.willInit()
        viewAttr.textPostProcessor("dengkeNativeWeight")
    }
}
