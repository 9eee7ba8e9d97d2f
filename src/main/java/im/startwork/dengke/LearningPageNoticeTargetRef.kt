/*
 * Wraps a LearningPage as a bound, zero-argument function reference to noticeTarget, so calling it
 * returns that page's current notice target or null.
 */
package im.startwork.dengke

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LearningPageNoticeTargetRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    LearningPage::class.java,
    "noticeTarget",
    "noticeTarget()Lim/startwork/dengke/LearningNoticeTarget;",
    0,
), () -> LearningNoticeTarget? {
    override fun invoke(): LearningNoticeTarget? = (receiver as LearningPage).noticeTarget()
}
