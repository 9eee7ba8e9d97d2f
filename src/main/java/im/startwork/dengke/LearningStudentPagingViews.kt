/*
 * Layout and refresh helpers of the student column that LearningPage's body draws: the scrolling
 * list that holds one screen's body, the pull-to-refresh header above it, the widths of the home
 * column and the draft sidebar's presence and inset.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.pager.PageData
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.View

/** The controller that the student screens draw: the trial's presented one, else the page's source. */
internal fun ViewContainer<*, *>.studentModel(): LearningController =
    (pager as LearningPage).source.let { it.parentTrial.presentedController ?: it }

/** The home column: the page width less the inset on both sides, between 1 and 1080. */
internal fun homeLayoutWidth(width: Float): Float = (width - 2 * homeInset(width)).coerceIn(1f, 1080f)

/** The parent sidebar shows beside a parent trial's draft on wide pages. */
internal fun showsDraftSidebar(m: LearningController, width: Float): Boolean =
    width >= 768f && m.isParentTrial && m.trialSession?.draft != null

/** Top margin of content drawn beside the draft sidebar; none without it. */
internal fun ViewContainer<*, *>.sidebarTopInset(): Float =
    if (showsDraftSidebar(studentModel(), pager.pageData.pageViewWidth)) 24f else 0f

/** The student home sits on the paper colour, like the page root. */
internal fun LearningPage.studentBackgroundColor(m: LearningController): Color = Design.paper

/**
 * The scrolling list of one student screen. The list is handed to the body, which sizes itself
 * and may restore an offset into it; the home list's offset is kept on the page.
 */
internal fun ViewContainer<*, *>.studentPagingContent(page: LearningPage, body: DivView.(ListView<*, *>) -> Unit) {
    List {
        val list = this
        attr {
            flex(1f)
            showScrollerIndicator(false)
        }
        if (page.source.screen == "courses") event {
            scroll { if (!it.offsetY.isNaN() && !it.offsetY.isInfinite()) page.homeScrollOffset = it.offsetY }
        }
        View { body(list) }
    }
}

/** Screens that animate in; the plain form draws the content straight into a flexible column. */
internal fun ViewContainer<*, *>.withLearningAnimation(m: LearningController, pageData: PageData, content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr { flex(1f) }
        content()
    }
}

/**
 * A pull-to-refresh header: the header builder draws into it, and a pull that reaches the
 * refreshing state runs the action while enabled() holds, else the header closes again.
 */
internal fun ViewContainer<*, *>.headerRefresh(
    enabled: () -> Boolean,
    refresh: RefreshView.() -> Unit,
    header: RefreshView.() -> Unit,
) {
    Refresh {
        attr {
            height(52f)
            allCenter()
        }
        header()
        event {
            refreshStateDidChange { state ->
                if (state == RefreshViewState.REFRESHING) {
                    if (enabled()) refresh() else endRefresh()
                }
            }
        }
    }
}

internal fun RefreshView.finishHeaderRefresh() = endRefresh()

/** The header's content: a hint that follows the state key. */
internal fun RefreshView.renderRefreshHeader(width: Float, version: Int, state: () -> Any?, reload: () -> Unit) {
    View {
        attr {
            width(width)
            minHeight(44f)
            allCenter()
        }
        vbind(state) {
            uiText("下拉刷新", 13f, Design.faint)
        }
    }
}

/**
 * The leading slot of the page's top bar: a round back button, drawn as an exit while a task is
 * open and filled on the sun background. Every screen that reaches this slot can go back.
 */
internal fun DivView.headerLeading(
    taskOpen: Boolean,
    screen: String,
    showsProgress: Boolean,
    taskView: Boolean,
    courseBack: Boolean,
    sunBackground: Boolean,
    hasLeading: Boolean,
    reportView: Boolean,
    controller: LearningController,
) {
    val bar = this
    with(pager as LearningPage) {
        bar.renderBackButton(taskOpen, screen, sunBackground, sunBackground, false, false, false, false, controller, bar)
    }
}
