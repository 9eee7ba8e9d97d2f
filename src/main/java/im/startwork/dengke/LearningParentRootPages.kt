/*
 * Builds a horizontal pager with one page per parent root, where each page is a scrollable list
 * with an optional pull-to-refresh header and a body that rebuilds when the version changes.
 * render creates the pager and stores each page's refresh view and retained-scroll helper in maps
 * keyed by root. sync then moves the pager to the controller's current root, tells each scroll
 * helper whether its page is active, and ends any refresh whose loading has cleared. Scroll
 * offsets go into the caller's offsets map, so they outlive this object. destroy runs when the
 * pager's render view is removed and releases the helpers and references.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.View

/**
 * The order here fixes the page indices, because index() maps model.parent.root to its position in
 * this list; "settings" is the only root that gets no refresh header.
 */
internal val parentRootPages = listOf("overview", "library", "rewards", "devices", "settings")

class LearningParentRootPages(
    private val model: LearningController,
    private val version: () -> Int,
    private val libraryInputVersion: () -> Int,
    private val rewardInputVersion: () -> Int,
    private val offsets: MutableMap<String, Float>,
) {
    // Captured once at construction; active() compares it with the live rewardOwner, so after the
    // owner changes every page reports inactive, ignores touches and refuses to refresh.
    private val owner = model.rewardOwner
    private val refreshes = mutableMapOf<String, RefreshView>()
    private val positions = mutableMapOf<String, LearningRetainedScroll>()
    private var pager: PageListView<*, *>? = null
    // The last applied page width; the layout callback compares against it and skips resizes that
    // did not change anything.
    private var width = 1f
    // The page last scrolled to; sync scrolls only when index() differs from it.
    private var selectedIndex = index()

    private fun active(root: String): Boolean = model.rewardOwner == owner && model.parent.hasAccess && model.parent.root == root

    // An unknown root gives indexOf -1, which is clamped to 0, so the pager falls back to the
    // "overview" page.
    private fun index(): Int = parentRootPages.indexOf(model.parent.root).coerceAtLeast(0)

    // Overview counts as loading while any of its sources is; router loading counts only when the
    // router is configured. For example, library pullRefreshLoading true makes both "overview" and
    // "library" report loading.
    private fun refreshLoading(root: String): Boolean = when (root) {
        "overview" -> model.parentLibrary.pullRefreshLoading || model.parentRewards.loading || model.routerConfigured && model.routerCenter.loading
        "library" -> model.parentLibrary.pullRefreshLoading
        "rewards" -> model.parentRewards.loading
        "devices" -> model.parentDevices.loading
        else -> false
    }

    fun sync() {
        index().takeIf { it != selectedIndex }?.also { selectedIndex = it; pager?.scrollToPageIndex(it, false) }
        positions.forEach { (root, scroll) -> scroll.sync(active(root)) }
        // Headers are ended only here, once their loading flag is false; a refresh that is still
        // loading keeps its header showing.
        refreshes.forEach { (root, refresh) -> if (!refreshLoading(root)) refresh.endLearningRefresh() }
    }

    fun destroy() {
        positions.values.forEach(LearningRetainedScroll::destroy)
        positions.clear()
        // Dropping the pager reference stops later sync calls from scrolling a removed view.
        pager = null
        refreshes.clear()
    }

    fun render(container: ViewContainer<*, *>) {
        container.PageList {
            this@LearningParentRootPages.pager = this
            // Seeded from the viewport, so a first layout event with the same width does nothing.
            width = parentRootViewport(getPager().pageData.pageViewWidth)
            attr {
                val parentWidth = parentRootViewport(getPager().pageData.pageViewWidth)
                flex(1f)
                width(parentWidth)
                pageDirection(isHorizontal = true)
                pageItemWidth(parentWidth)
                defaultPageIndex(index())
                keepItemAlive(true)
                offscreenPageLimit(2)
                // Swiping is disabled, so pages change only through sync and resize handling;
                // keepItemAlive keeps every page mounted, which keeps its scroll helper and
                // refresh view usable.
                scrollEnable(false)
            }
            event {
                layoutFrameDidChange { frame ->
                    if (frame.width > 0f && frame.width != width) {
                        width = frame.width
                        this@LearningParentRootPages.pager?.attr { pageItemWidth(width) }
                        this@LearningParentRootPages.pager?.scrollToPageIndex(index(), false)
                    }
                }
                renderViewDidRemoved { destroy() }
            }
            parentRootPages.forEach { root ->
                View {
                    attr {
                        flex(1f)
                        width(parentRootViewport(getPager().pageData.pageViewWidth))
                    }
                    fun canRefresh(): Boolean {
                        // version() is read so that the attr blocks calling canRefresh depend on
                        // it and are evaluated again when the version changes.
                        @Suppress("UNUSED_EXPRESSION")
                        version()
                        return model.parent.hasRootPages && model.parent.canPageRoot && active(root)
                    }
                    learningRefreshList(
                        model = model,
                        available = if (root == "settings") null else ::canRefresh,
                    ) { attachRefresh ->
                        // Scroll offsets are kept per owner and root page.
                        val key = "$owner|parentRoot|$root"
                        // The helper reads and writes the offset under the owner- and root-scoped
                        // key, and applies restored offsets vertically without animation.
                        val position =
                            LearningRetainedScroll(
                                read = { offsets[key] ?: 0f },
                                save = { offsets[key] = it },
                                move = { setContentOffset(0f, it, false) },
                            )
                        // positions keeps the latest helper per root; sync and destroy iterate it.
                        positions[root] = position
                        position.sync(active(root))
                        attr {
                            flex(1f)
                            version()
                            // Only the page for the active root accepts touches.
                            touchEnable(active(root))
                        }
                        event {
                            // Drag start, vertical offset and layout are forwarded so the helper
                            // can save and reapply the offset.
                            dragBegin { position.dragBegin() }
                            scroll { position.scroll(it.offsetY) }
                            layoutFrameDidChange { position.layout() }
                        }
                        if (root != "settings") {
                            Refresh {
                                attachRefresh(this)
                                refreshes[root] = this
                                attr {
                                    height(52f)
                                    allCenter()
                                    setRefreshEnable(canRefresh())
                                }
                                renderLearningRefreshHeader(parentPalette = true, loading = { refreshLoading(root) }) {
                                    // A refresh started on an inactive page, or while paging roots
                                    // is not allowed, is ended at once. Devices reloads by calling
                                    // open().
                                    if (model.parent.canPageRoot && active(root)) {
                                        when (root) {
                                            "overview" -> model.parent.refreshOverview()
                                            "library" -> model.parentLibrary.refresh()
                                            "rewards" -> model.parentRewards.refresh()
                                            "devices" -> model.parentDevices.open()
                                        }
                                        // If the chosen reload sets no loading flag, this sync
                                        // ends the header immediately.
                                        sync()
                                    } else {
                                        endRefresh()
                                    }
                                }
                            }
                        }
                        View {
                            attr {
                                val page = getPager().pageData.pageViewWidth
                                // Viewports of 768 or wider get 24 top padding; narrower ones get
                                // 4.
                                paddingTop(if (page >= 768f) 24f else 4f)
                                paddingBottom(24f)
                                width(parentRootViewport(page))
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    val page = getPager().pageData.pageViewWidth
                                    // On narrow viewports, overview uses the page width minus 24,
                                    // so 375 gives 351; all other cases use parentRootBodyWidth.
                                    width(if (root == "overview" && page < 768f) page - 24f else parentRootBodyWidth(page))
                                }
                                // The key combines version and viewport width, so a change in
                                // either rebuilds the body, for example from "3|375.0" to
                                // "4|375.0".
                                vbind({ "${version()}|${getPager().pageData.pageViewWidth}" }) {
                                    when (root) {
                                        "overview" -> renderParentOverview(model)
                                        "library" -> {
                                            renderParentLibraryRoot(model, libraryInputVersion)
                                            renderParentLibraryStatus(model)
                                        }
                                        "rewards" -> renderParentRewardBody(model, rewardInputVersion, root = true)
                                        "devices" -> renderParentDevices(model)
                                        else -> renderParentSettings(model)
                                    }
                                    // The inline notice appears only under the page of the current
                                    // root.
                                    if (model.parent.root == root && model.parent.inlineNotice.isNotEmpty()) parentCopy(model.parent.inlineNotice)
                                }
                            }
                            // Layout changes of the content also reach the helper, so it can
                            // reapply the offset after the content size changes.
                            event { layoutFrameDidChange { position.layout() } }
                        }
                    }
                }
            }
        }
    }
}
