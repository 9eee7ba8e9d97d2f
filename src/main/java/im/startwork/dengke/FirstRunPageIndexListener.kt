/*
 * Turns page-change events from the guide's page list into a full redraw through
 * renderFirstRunGuideShow. The listener holds no state of its own. The page index, the trial
 * flags, the view handles and the trial note all arrive as Ref boxes, so each redraw reads their
 * current contents rather than values copied when the listener was built. Plain Boolean and Int
 * settings, such as last, trialPage and still, are fixed for the listener's lifetime.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PageListEvent
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.TextView
import kotlin.jvm.internal.Ref

internal class FirstRunPageIndexListener(
    private val index: Ref.IntRef,
    private val alive: Ref.BooleanRef,
    private val last: Int,
    private val canTryAppLock: Boolean,
    private val trialPage: Int,
    private val trialAnswered: Ref.BooleanRef,
    private val trialActive: Ref.BooleanRef,
    private val trialBusy: Ref.BooleanRef,
    private val list: Ref.ObjectRef<PageListView<*, *>>,
    private val segments: List<DivView>,
    private val pictures: List<GuidePicture>,
    private val white: Color,
    private val trialReturned: Ref.BooleanRef,
    private val replaying: Boolean,
    private val trialNote: Ref.ObjectRef<String>,
    private val primary: Ref.ObjectRef<DivView>,
    private val primaryLabel: Ref.ObjectRef<TextView>,
    private val skip: Ref.ObjectRef<DivView>,
    private val skipLabel: Ref.ObjectRef<TextView>,
    private val secondary: Ref.ObjectRef<DivView>,
    private val footnote: Ref.ObjectRef<TextView>,
    private val still: Boolean
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { data ->
            val optIndex = (data as? JSONObject)
                ?.optInt("index", index.element)
                ?: (data as? Int)
                ?: index.element
            // The new index is passed last and apart from index, whose box this listener never
            // writes, so the render sees both the stored index and the one the event reported.
            renderFirstRunGuideShow(
                alive,
                index,
                last,
                canTryAppLock,
                trialPage,
                trialAnswered,
                trialActive,
                trialBusy,
                list,
                segments,
                pictures,
                white,
                trialReturned,
                replaying,
                trialNote,
                primary,
                primaryLabel,
                skip,
                skipLabel,
                secondary,
                footnote,
                still,
                optIndex
            )
        }
    }
}
