/*
 * Stand-in for Tencent Kuikly's scrolling views (Scroller, List, PageList, Refresh), which no
 * package registry here serves. Written for this project from its callers. The renderer reports
 * scrolling as "scroll" (and "scrollEnd", "dragBegin", "dragEnd") with data {"offsetX",
 * "offsetY", "contentWidth", "contentHeight", "viewWidth", "viewHeight", "isDragging"}; a page
 * list's page change as "pageIndexDidChanged" {"index"}; a refresh header's state as
 * "refreshStateDidChange" {"state": "IDLE"|"PULLING"|"REFRESHING"}. Offsets set by the page go to
 * the renderer as the method "contentOffset" {"offsetX","offsetY","animated"}.
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.event.eventData
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * This stub defines only SELF_FIRST, unlike Kuikly, whose KRNestedScrollMode also offers SELF_ONLY
 * and PARENT_FIRST.
 */
enum class KRNestedScrollMode(val value: String) { SELF_FIRST("SELF_FIRST") }

open class ScrollerAttr : ContainerAttr() {
    fun showScrollerIndicator(show: Boolean) = setProp("showScrollerIndicator", show)
    fun bouncesEnable(enable: Boolean) = setProp("bouncesEnable", enable)
    fun scrollEnable(enable: Boolean) = setProp("scrollEnabled", enable)
    fun nestedScroll(forward: KRNestedScrollMode, backward: KRNestedScrollMode) = setProp("nestedScroll", "${forward.value}|${backward.value}")
}

/**
 * This stub's ScrollParams keeps only the offsets and the content size, unlike Kuikly's, which
 * also carries viewWidth, viewHeight and isDragging; the renderer's data holds those keys, but
 * scrollParams reads none of them.
 */
class ScrollParams(
    val offsetX: Float,
    val offsetY: Float,
    val contentWidth: Float,
    val contentHeight: Float,
)

open class ScrollerEvent : Event() {
    fun scroll(handler: (ScrollParams) -> Unit) = register(SCROLL) { handler(scrollParams(it)) }
    fun scrollEnd(handler: (ScrollParams) -> Unit) = register(SCROLL_END) { handler(scrollParams(it)) }
    fun dragBegin(handler: (ScrollParams) -> Unit) = register(DRAG_BEGIN) { handler(scrollParams(it)) }
    fun dragEnd(handler: (ScrollParams) -> Unit) = register(DRAG_END) { handler(scrollParams(it)) }

    internal fun scrollParams(data: Any?): ScrollParams {
        val json = eventData(data)
        fun f(key: String) = json.optDouble(key, 0.0).toFloat()
        return ScrollParams(f("offsetX"), f("offsetY"), f("contentWidth"), f("contentHeight"))
    }

    companion object {
        const val SCROLL = "scroll"
        const val SCROLL_END = "scrollEnd"
        const val DRAG_BEGIN = "dragBegin"
        const val DRAG_END = "dragEnd"
    }
}

/** Stands for a scroller's content; not a view of its own in the renderer. */
class ScrollerContentView : DeclarativeBaseView<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "ScrollerContent"
    override fun isRenderView() = false

    internal fun contentSize(width: Float, height: Float) {
        frame = Frame(0f, 0f, width, height)
    }
}

open class ScrollerView<A : ScrollerAttr, E : ScrollerEvent> : ViewContainer<A, E>() {
    /** The offset the renderer reported last (or the page set). */
    var curOffsetX = 0f
        private set
    var curOffsetY = 0f
        private set

    /** The scrolled content, whose frame has the content size the renderer reported. */
    val contentView: ScrollerContentView = ScrollerContentView()

    @Suppress("UNCHECKED_CAST")
    override fun createAttr(): A = ScrollerAttr() as A
    @Suppress("UNCHECKED_CAST")
    override fun createEvent(): E = ScrollerEvent() as E
    override fun viewName() = "KRScrollView"

    override fun didInit() {
        super.didInit()
        // The renderer reports scrolling even when the page has no handler, so the offset is known.
        if (!event.hasHandler(ScrollerEvent.SCROLL)) event.register(ScrollerEvent.SCROLL) { }
    }

    override fun onRendererEvent(name: String, data: Any?) {
        if (name != ScrollerEvent.SCROLL && name != ScrollerEvent.SCROLL_END && name != ScrollerEvent.DRAG_END && name != ScrollerEvent.DRAG_BEGIN) return
        val json = eventData(data)
        if (!json.has("offsetY") && !json.has("offsetX")) return
        curOffsetX = json.optDouble("offsetX", 0.0).toFloat()
        curOffsetY = json.optDouble("offsetY", 0.0).toFloat()
        if (json.has("contentHeight")) contentView.contentSize(json.optDouble("contentWidth", 0.0).toFloat(), json.optDouble("contentHeight", 0.0).toFloat())
    }

    /** Space around the content ("contentInset" method, {"top","left","bottom","right","animated"}). */
    fun setContentInset(top: Float = 0f, left: Float = 0f, bottom: Float = 0f, right: Float = 0f, animated: Boolean = false) {
        callRenderViewMethod("contentInset", JSONObject().put("top", top.toDouble()).put("left", left.toDouble()).put("bottom", bottom.toDouble()).put("right", right.toDouble()).put("animated", animated).toString())
    }

    fun setContentOffset(offsetX: Float, offsetY: Float, animated: Boolean = false) {
        curOffsetX = offsetX
        curOffsetY = offsetY
        callRenderViewMethod("contentOffset", JSONObject().put("offsetX", offsetX.toDouble()).put("offsetY", offsetY.toDouble()).put("animated", animated).toString())
    }
}

fun ViewContainer<*, *>.Scroller(init: ScrollerView<ScrollerAttr, ScrollerEvent>.() -> Unit) {
    addChild(ScrollerView<ScrollerAttr, ScrollerEvent>(), init)
}

open class ListAttr : ScrollerAttr()
open class ListEvent : ScrollerEvent()

open class ListView<A : ListAttr, E : ListEvent> : ScrollerView<A, E>() {
    @Suppress("UNCHECKED_CAST")
    override fun createAttr(): A = ListAttr() as A
    @Suppress("UNCHECKED_CAST")
    override fun createEvent(): E = ListEvent() as E
    override fun viewName() = "KRListView"
}

fun ViewContainer<*, *>.List(init: ListView<ListAttr, ListEvent>.() -> Unit) {
    addChild(ListView<ListAttr, ListEvent>(), init)
}

open class PageListAttr : ListAttr() {
    fun pageDirection(isHorizontal: Boolean) = setProp("flexDirection", if (isHorizontal) "row" else "column")
    fun pageItemWidth(width: Float) = setProp("pageItemWidth", width)
    fun pageItemHeight(height: Float) = setProp("pageItemHeight", height)
    fun defaultPageIndex(index: Int) = setProp("defaultPageIndex", index)
    fun keepItemAlive(keep: Boolean) = setProp("keepItemAlive", keep)
    fun offscreenPageLimit(limit: Int) = setProp("offscreenPageLimit", limit)
}

open class PageListEvent : ListEvent() {
    fun pageIndexDidChanged(handler: (JSONObject) -> Unit) = register(PAGE_INDEX_DID_CHANGED) { handler(eventData(it)) }

    companion object {
        const val PAGE_INDEX_DID_CHANGED = "pageIndexDidChanged"
    }
}

open class PageListView<A : PageListAttr, E : PageListEvent> : ListView<A, E>() {
    @Suppress("UNCHECKED_CAST")
    override fun createAttr(): A = PageListAttr() as A
    @Suppress("UNCHECKED_CAST")
    override fun createEvent(): E = PageListEvent() as E
    override fun viewName() = "KRPageListView"

    fun scrollToPageIndex(index: Int, animated: Boolean = false) {
        callRenderViewMethod("scrollToPageIndex", JSONObject().put("index", index).put("animated", animated).toString())
    }
}

fun ViewContainer<*, *>.PageList(init: PageListView<PageListAttr, PageListEvent>.() -> Unit) {
    addChild(PageListView<PageListAttr, PageListEvent>(), init)
}

enum class RefreshViewState { IDLE, PULLING, REFRESHING }

open class RefreshAttr : ContainerAttr() {
    fun setRefreshEnable(enable: Boolean) = setProp("refreshEnable", enable)
}

open class RefreshEvent : Event() {
    fun refreshStateDidChange(handler: (RefreshViewState) -> Unit) = register(REFRESH_STATE_DID_CHANGE) {
        val state = eventData(it).optString("state")
        handler(RefreshViewState.values().firstOrNull { s -> s.name == state } ?: RefreshViewState.IDLE)
    }

    fun pullingPercentageChanged(handler: (Float) -> Unit) = register(PULLING_PERCENTAGE_CHANGED) {
        handler(eventData(it).optDouble("percentage", 0.0).toFloat())
    }

    companion object {
        const val REFRESH_STATE_DID_CHANGE = "refreshStateDidChange"
        const val PULLING_PERCENTAGE_CHANGED = "pullingPercentageChanged"
    }
}

open class RefreshView : ViewContainer<RefreshAttr, RefreshEvent>() {
    var refreshState = RefreshViewState.IDLE
        private set

    override fun createAttr() = RefreshAttr()
    override fun createEvent() = RefreshEvent()
    override fun viewName() = "KRRefreshView"

    override fun onRendererEvent(name: String, data: Any?) {
        if (name != RefreshEvent.REFRESH_STATE_DID_CHANGE) return
        val state = eventData(data).optString("state")
        refreshState = RefreshViewState.values().firstOrNull { it.name == state } ?: RefreshViewState.IDLE
    }

    fun beginRefresh(animated: Boolean = true) {
        callRenderViewMethod("beginRefresh", JSONObject().put("animated", animated).toString())
    }

    fun endRefresh() {
        refreshState = RefreshViewState.IDLE
        callRenderViewMethod("endRefresh")
    }
}

fun ViewContainer<*, *>.Refresh(init: RefreshView.() -> Unit) {
    addChild(RefreshView(), init)
}
