/*
 * Builds the learning pager's shared controls and parent-area screens: a round back or exit
 * button, a question-picker toolbar button, and layout methods that each size a container, hide it
 * while a parent gate is pending, then hand it to a dedicated renderer. Renderers get lambdas that
 * read version counters such as parentContentVersion, so they can observe changes; the
 * original-question screen also gets lambdas that increment them. Scroll offsets are kept per
 * scroll identity and written only while that identity is current. refreshParentPage sends a
 * pull-to-refresh to the loader that matches controller.parent.page.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.RefreshView

/**
 * The reading and original-question states are created once per page, so every call to
 * renderOriginalQuestionLayout passes the same instances.
 */
class LearningPage : Pager() {
    /**
     * Assigned through the catalog layout's callback with the RefreshView that renderer supplies.
     */
    private var parentRefresh: RefreshView? = null
    /**
     * Replaced on every renderParentRootLayout call by the newly built root pages object.
     */
    private var parentRootPager: LearningParentRootPages? = null
    private val readingState = ReadingUIState()
    private val originalState: OriginalQuestionUIState
    /**
     * Offsets keyed by scroll identity; the same map goes to LearningParentRootPages and is
     * written by the course sheet callback.
     */
    internal val parentScrollOffsets: MutableMap<String, Float>

    internal fun ViewContainer.renderBackButton(isExit: Boolean, style: String, sun: Boolean, filled: Boolean, compact: Boolean, landscape: Boolean, outlined: Boolean, elevated: Boolean, controller: LearningController, attrs: DivView) {
        attrs.attr {
            // Cards style, sun, filled or compact give 44, otherwise 40; a radius of half the size
            // makes a circle, e.g. 44 gives 22.
            val size = if(style == "cards" || sun || filled || compact) 44f else 40f; size(size, size); borderRadius(size / 2f); allCenter()
            // The first matching branch wins, so landscape overrides everything: a landscape exit
            // button gets sunSoft even when sun is set.
            backgroundColor(if(landscape) Design.sunSoft else if(isExit && sun) Design.paper else if(style == "cards" || outlined) Color.TRANSPARENT else Color.WHITE)
            // A width of 1 divided by density is one physical pixel, e.g. about 0.333 at density
            // 3. Exit, filled or compact take the ink tint, and elevated applies only when none of
            // those hold.
            if(outlined) border(Border(1f / pagerData.density, BorderStyle.SOLID, if(isExit || filled || compact) Design.ink.opacity(0.15f) else if(elevated) Design.parentInk.opacity(0.15f) else Design.line))
            // Because && binds tighter than ||, the shadow appears when exit and sun both hold, or
            // whenever filled is set.
            if(isExit && sun || filled) boxShadow(BoxShadow(0f, 2f, 6f, Design.ink.opacity(0.06f)))
            // The right margin is 0 for cards, 8 for compact and 12 otherwise.
            accessibility(if(isExit) "退出" else "返回"); accessibilityRole(AccessibilityRole.BUTTON); marginRight(if(style == "cards") 0f else if(compact) 8f else 12f)
        }
        // One 20-unit icon for exit and another for back, tinted forest for cards style or exit
        // and ink otherwise.
        attrs.symbol(if(isExit) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC"
        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg=="
        , 20f, if(style == "cards" || isExit) Design.forest else Design.ink)
        // Exit and back share this handler; isExit changes only the look and the label.
        attrs.event { click { controller.back() } }
    }


    internal fun ViewContainer.renderQuestionPickerButton(controller: LearningController, attrs: DivView) {
        // The focus ID set here is the same string passed to openQuestionPicker on click. A
        // minimum height of 44 with radius 22 gives a pill shape.
        attrs.attr { minHeight(44f); minWidth(64f); marginLeft(12f); paddingLeft(12f); paddingRight(12f); borderRadius(22f); border(Border(1f / pagerData.density, BorderStyle.SOLID, Design.line)); allCenter(); accessibility("题目一览"); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityFocusID", "question-picker-toolbar") }
        attrs.uiText(if(controller.isParentTrial) "全部题目" else "题目", 17f, Design.forest)
        // Clicks while the controller is busy are ignored.
        attrs.event { click { if(!controller.busy) openQuestionPicker(controller, "question-picker-toolbar") } }
    }


    // Reading the version ties this check to parent content updates.
    internal fun canRefresh(identity: String, controller: LearningController, page: String): Boolean { parentContentVersion; return identity == parentScrollIdentity && controller.parent.hasAccess && controller.parent.page == page && (page !in routerPullRefreshPages || controller.parentDevices.canRefreshDetail) && (page !in rewardTargetPages || controller.parentRewards.kind == "netTime" && controller.parentRewards.canManage) }

    internal fun ViewContainer.renderParentRootLayout(controller: LearningController, parent: DivView) {
        // Reading parentGateVersion inside attr ties visibility to gate changes; the container
        // shows only when the gate is empty. The layout methods below all repeat this line.
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Builds a fresh root pages object with version-reader lambdas and the shared offsets map,
        // renders it into parent, then keeps it in parentRootPager.
        parentRootPager = LearningParentRootPages(controller, { parentContentVersion }, { parentLibraryInputVersion }, { parentRewardInputVersion }, parentScrollOffsets).also { it.render(parent) }
    }

    internal fun ViewContainer.renderRouterBindingLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Besides the version readers, the router binding renderer gets a lambda that reads
        // routerBindingClock.
        parent.renderRouterBindingLayout(controller, { parentContentVersion }, { routerBindingInputVersion }, { routerBindingClock })
    }

    internal fun ViewContainer.renderCatalogLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // The trailing lambda receives the renderer's RefreshView and stores it in parentRefresh.
        parent.renderParentCatalogLayout(controller, { parentContentVersion }, { parentLibraryInputVersion }) { parentRefresh = it }
    }

    internal fun ViewContainer.renderCourseSheetLayout(controller: LearningController, sheetHeight: Float, identity: String, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // An offset is stored only while identity still equals parentScrollIdentity, so scrolling
        // from a sheet built for an earlier identity cannot overwrite the current page's offset.
        parent.renderParentCourseSheet(controller, { parentContentVersion }, { parentLibraryInputVersion }, { contentVersion }, sheetHeight) { offset ->
            if(identity == parentScrollIdentity) parentScrollOffsets[identity] = offset
        }
    }

    internal fun ViewContainer.renderCatalogProductLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // When catalogSelection is null, nothing is rendered inside the container.
        controller.parentLibrary.catalogSelection?.let { selection -> parent.renderCatalogProductPage(controller, selection, { catalogDownloadProgress }, { parentContentVersion }) }
    }

    internal fun ViewContainer.renderOriginalQuestionLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Width goes through parentRootViewport while height is passed raw; the last two lambdas
        // increment parentContentVersion and readingVersion so the renderer can signal its own
        // changes.
        parent.renderOriginalQuestionLayout(controller, originalState, readingState, { parentRootViewport(pagerData.pageViewWidth) }, { pagerData.pageViewHeight }, { parentContentVersion }, { readingVersion }, { parentContentVersion += 1 }, { readingVersion += 1 })
    }

    internal fun ViewContainer.refreshParentPage(identity: String, controller: LearningController, refresh: RefreshView) {
        // A stale identity or lost access ends the spinner at once and loads nothing.
        if(identity != parentScrollIdentity || !controller.parent.hasAccess) { refresh.endRefresh(); return }
        val page = controller.parent.page
        // There is no else branch: other pages start no load, and this method does not end the
        // refresh for them.
        when {
            // The three router pages share one detail refresh.
            page == "routerDetail" || page == "routerDevice" || page == "routerMore" -> controller.parentDevices.refreshDetail()
            page in rewardTargetPages -> controller.parentRewards.refreshNet()
            page == "parentCourseAuthor" -> controller.parentLibrary.author.refresh()
            page == "parentRewards" -> controller.parentRewards.refresh()
            // The local device page reloads both the app lock and the rewards.
            page == "localDevice" -> { controller.appLock.refresh(); controller.parentRewards.refresh() }
            page == "parentRewardLedger" -> controller.rewards.loadLedger()
            page == "parentPointHistory" -> controller.parent.pointHistory.refresh()
            page == "parentMembership" -> controller.parentMembership.refresh()
            page == "parentPurchases" -> controller.parent.purchases.refresh()
            page == "parentLibrary" || page == "parentCatalog" -> controller.parentLibrary.refresh()
            // All four history and statistics pages sync statistics first, then refresh the
            // history.
            page == "parentHistory" || page == "parentStatistics" || page == "parentHistoryCourse" || page == "parentHistoryCourseDay" -> { controller.syncStatistics(); controller.parentHistory.refresh() }
        }
    }
}
