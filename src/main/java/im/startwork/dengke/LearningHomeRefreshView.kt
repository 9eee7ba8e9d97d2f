/*
 * Marks a native render view named for either the home or a regular page.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View

class LearningHomeRefreshView(private val home: Boolean = true) : DivView() {
    override fun viewName(): String = if (home) "DengkeHomeRefresh" else "DengkePageRefresh"

    override fun isRenderView(): Boolean = true
}

/*
 * Builds a list whose pull-to-refresh can also be started by an accessibility action, and draws
 * that refresh header with its own indicator. learningRefreshList wraps the content list in a
 * container and keeps the RefreshView that content hands back. On Android it starts a refresh from
 * a registered accessibility event; on other platforms it does so from a button shown only to
 * screen readers. renderLearningRefreshHeader calls onRefresh when the header reaches REFRESHING.
 * While onRefresh runs it sets the page's startingRefresh, so endLearningRefresh called from
 * inside onRefresh leaves ending the refresh to the header.
 */
internal fun ViewContainer<*, *>.learningRefreshList(
    model: LearningController,
    home: Boolean = false,
    available: (() -> Boolean)?,
    exposesAccessibleAction: Boolean = true,
    content: ListView<*, *>.((RefreshView) -> Unit) -> Unit,
) {
    // With no availability check, the list is built plain and content gets a no-op callback, so
    // this wrapper can never start a refresh.
    if (available == null) {
        List { content { } }
        return
    }
    val page = pager as LearningPage
    val rewardOwner = model.rewardOwner
    val isAndroid = page.pageData.params.optString("clientPlatform") == "android"
    val label = if (home) "刷新课程" else "刷新"
    View {
        var refresh: RefreshView? = null
        var active = true
        // Checked again on every use, so a removed container, where active is false, or a page
        // that denies refresh never starts one.
        fun canRefresh() = active && page.canAccessRefresh(model, rewardOwner) && available()
        fun startRefresh(withInset: Boolean) {
            val element = refresh
            // Skipping a header that is already REFRESHING keeps a refresh in progress from being
            // restarted.
            if (element != null && canRefresh() && element.refreshState != RefreshViewState.REFRESHING) {
                // The 52-point top inset is set only when the header's grandparent is a
                // ScrollerView; otherwise the refresh starts with no inset.
                if (withInset) element.parent?.parent?.let { it as? ScrollerView<*, *> }?.setContentInset(52f, 0f, 0f, 0f)
                // The start is not animated when the page asks for reduced motion.
                element.beginRefresh(!page.loadingReducedMotion)
            }
        }
        attr {
            flex(1f)
            if (isAndroid && exposesAccessibleAction) {
                val refreshable = canRefresh()
                // The label is empty whenever refresh is not currently possible.
                setProp("dengkeRefreshLabel", if (refreshable) label else "")
                accessibility(
                    when {
                        !refreshable -> ""
                        home -> "我的课程"
                        else -> "可刷新内容"
                    },
                )
            }
        }
        event {
            if (isAndroid && exposesAccessibleAction) register("dengkeRefreshCourses") { startRefresh(true) }
            // Clearing both makes any later accessibility event or button tap a no-op once the
            // container is gone.
            renderViewDidRemoved {
                active = false
                refresh = null
            }
        }
        if (!isAndroid && exposesAccessibleAction) {
            // vbind rebuilds this block when the condition changes, so the button is present only
            // while a screen reader is on and refresh is allowed.
            vbind({ page.screenReaderEnabled && canRefresh() }) {
                if (page.screenReaderEnabled && canRefresh()) {
                    addChild(LearningHomeRefreshView(home)) {
                        attr {
                            height(44f)
                            width(104f)
                            alignSelfFlexEnd()
                        }
                        // Checking screenReaderEnabled again ignores a tap that arrives after the
                        // screen reader is turned off.
                        event { register("refreshCourses") { if (page.screenReaderEnabled) startRefresh(false) } }
                    }
                }
            }
        }
        // The RefreshView handed over here is the one startRefresh drives.
        List { content { refresh = it } }
    }
}

internal fun RefreshView.endLearningRefresh() {
    // A refresh started by this header is ended by the header itself once onRefresh returns.
    if ((pager as LearningPage).startingRefresh !== this) endRefresh()
}

internal fun RefreshView.renderLearningRefreshHeader(parentPalette: Boolean, loading: () -> Boolean, onRefresh: () -> Unit) {
    val page = pager as LearningPage
    val pagerId = page.pagerId
    val indicator = LearningHomeRefreshIndicator(
        pagerId,
        { page.loadingVisible },
        { page.loadingReducedMotion },
        if (parentPalette) Design.parent else Design.forest,
        if (parentPalette) Design.parentInk else Design.ink,
    )
    renderHomeRefreshIndicator(indicator)
    event {
        pullingPercentageChanged(indicator::follow)
        refreshStateDidChange { newState ->
            if (indicator.state == newState) return@refreshStateDidChange
            indicator.change(newState)
            if (newState == RefreshViewState.REFRESHING) {
                // With the loading indicator hidden, the refresh ends at once. If loading is
                // already under way, nothing is called and the refresh stays open until the loader
                // ends it.
                if (!page.loadingVisible) endRefresh()
                else if (!loading()) {
                    // The marker makes endLearningRefresh skip endRefresh for calls made
                    // synchronously inside onRefresh; finally clears it even if onRefresh throws.
                    page.startingRefresh = this@renderLearningRefreshHeader
                    try {
                        onRefresh()
                    } finally {
                        page.startingRefresh = null
                    }
                    // If onRefresh left no loading running, the header ends the refresh itself.
                    if (!loading()) endRefresh()
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.renderHomeRefreshIndicator(indicator: LearningHomeRefreshIndicator) {
    View {
        attr {
            size(32f, 32f)
            allCenter()
            // The spoken text follows the indicator state, so it changes as the user pulls.
            accessibility(
                when (indicator.state) {
                    RefreshViewState.PULLING -> "松手刷新"
                    RefreshViewState.REFRESHING -> "正在刷新…"
                    else -> "下拉刷新"
                },
            )
        }
        event { renderViewDidRemoved { indicator.remove() } }
        Canvas(
            {
                attr {
                    size(32f, 32f)
                    // The canvas takes no touches, so it never takes the pull gesture from the
                    // list.
                    touchEnable(false)
                }
            },
        ) { context, _, _ -> indicator.draw(context) }
    }
}
