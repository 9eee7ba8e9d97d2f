/*
 * A private DivView that reports itself as a render view under its own view name.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

private class ChallengeVerificationToggle : DivView() {
    override fun viewName() = "DengkeChallengeVerificationToggle"

    override fun isRenderView() = true
}
