/*
 * Returns the page's current notice target when asked; the result may be null.
 */
package im.startwork.dengke

private class LearningPageNoticeTargetGetter(private val page: LearningPage) : Function0<LearningNoticeTarget?> {
    override fun invoke(): LearningNoticeTarget? = page.noticeTarget()
}
