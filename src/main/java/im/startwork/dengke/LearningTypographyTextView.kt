/*
 * A TextView that sets the dengkeNativeWeight text post-processor during willInit, after the base
 * setup.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.TextView

class LearningTypographyTextView internal constructor() : TextView() {
    override fun willInit() {
        super.willInit()
        viewAttr.textPostProcessor("dengkeNativeWeight")
    }
}
