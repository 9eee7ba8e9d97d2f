/*
 * Saves a list's vertical scroll offset under a key on each scroll event.
 * Saves happen only once the shared restored flag is set and the controller
 * still presents this listener's screen.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

internal class ScrollRestoreListener(
    private val restored: Ref.BooleanRef,
    private val controller: LearningController,
    private val screen: String,
    private val reports: LearningReports,
    private val scrollKey: String
) : (ListEvent) -> Unit {
    override fun invoke(event: ListEvent) {
        event.scroll { parameters ->
            if (restored.element && controller.presentationScreen == screen) {
                reports.rememberScroll(scrollKey, parameters.offsetY)
            }
        }
    }
}
