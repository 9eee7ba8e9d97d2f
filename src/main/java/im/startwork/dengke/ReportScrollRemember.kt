package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

// Remembers the list's scroll offset once restoring is done and the screen is still shown.
private class ReportScrollRemember(
    private val ref: Ref.BooleanRef,
    private val controller: LearningController,
    private val screen: String,
    private val reports: LearningReports,
    private val scrollKey: String,
) : (ListEvent) -> Unit {
    override fun invoke(event: ListEvent) {
        event.scroll { params ->
            if (ref.element) {
                // Events arriving after the user has left this screen are dropped.
                if (controller.presentationScreen != screen) return@scroll
                reports.rememberScroll(scrollKey, params.offsetY)
            }
        }
    }
}
