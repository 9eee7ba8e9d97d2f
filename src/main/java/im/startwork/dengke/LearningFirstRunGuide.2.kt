/*
 * Builds and drives a paged first-run guide. renderFirstRunGuide chooses the pages and checklist,
 * then creates mutable holders for the current page, the trial flags, the caption and the views
 * attached later, and passes them to the view builder and to an 80 ms deferred step. MoveTo
 * scrolls the pager and calls Show, which refreshes the dots, the pictures and, through
 * UpdateButtons, every label and visibility. On the App-lock trial page the pager is held until
 * the trial is answered. ToggleTrial starts or ends the trial through the guide, with a busy flag
 * against repeated taps, and PlayTrialFilm cycles the captions on a timer.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref

/**
 * Captions cycled by renderFirstRunGuidePlayTrialFilm. The list size sets the wrap-around, so with
 * four entries the frames run 0, 1, 2, 3, 0.
 */
private val trialFilmCaptions = listOf(
    "从屏幕底部往上滑，回到桌面",
    "点开刚选的 App",
    "看到系统锁定提示",
    "再点开兑兑题，回到这里",
)

/**
 * Renders the first-run guide. When [canTryAppLock] is set, the Harmony pages are used and the
 * App-lock trial page sits at index 2.
 */
fun ViewContainer<*, *>.renderFirstRunGuide(
    width: Float,
    height: Float,
    still: Boolean,
    canTryAppLock: Boolean,
    tablet: Boolean,
    guide: LearningFirstRunGuide,
) {
    // Page content and layout are chosen once per render; every helper below reads these values
    // and never rebuilds them.
    val design = FirstRunGuideDesign
    val layout = FirstRunGuideLayout.of(width, height)
    // Only the pages list changes with tablet; the plain pages ignore it.
    val pages = if (canTryAppLock) design.harmonyPages(tablet) else design.pages
    // The extra item is inserted at index 2 so the checklist lines up with the trial page at index
    // 2. For example, a four-item checklist becomes five items, with the new item third.
    val checklist = if (canTryAppLock) {
        design.checklist.toMutableList().apply { add(2, "锁住这台设备上的 App") }
    } else {
        // Without the trial, the shared checklist is used as is and is not copied.
        design.checklist
    }
    // Index of the specific-App trial page (only meaningful when canTryAppLock).
    val trialPage = if (canTryAppLock) 2 else -1
    // The last page drives the final labels and hides skip. An empty pages list gives -1, and Show
    // then rejects every page.
    val lastIndex = pages.size - 1
    val replaying = guide.replaying
    val white = Color(0xFFFFFFFF)
    val dotViews = mutableListOf<DivView>()
    val pictures = mutableListOf<GuidePicture>()
    val extras = mutableListOf<DivView>()
    // Starts at -1 so the first Show of page 0 is not dropped by its "same page" guard.
    val currentIndex = Ref.IntRef().apply { element = -1 }
    // When this is cleared, Show ignores every page change.
    val guideActive = Ref.BooleanRef().apply { element = true }
    val trialDone = Ref.BooleanRef()
    val trialAnswered = Ref.BooleanRef()
    val trialBusy = Ref.BooleanRef()
    val trialActive = Ref.BooleanRef()
    val filmSeen = Ref.BooleanRef()
    // An empty caption means UpdateButtons falls back to its default footnote texts.
    val caption = Ref.ObjectRef<String>().apply { element = "" }
    val filmIndex = Ref.IntRef()
    val filmTick = Ref.ObjectRef<(Int) -> Unit>()
    // These holders stay null until the views are attached inside the View block. The
    // lateinitValue reads below throw if a button is refreshed before that.
    val pageList = Ref.ObjectRef<PageListView<*, *>>()
    val primary = Ref.ObjectRef<DivView>()
    val primaryLabel = Ref.ObjectRef<TextView>()
    val skip = Ref.ObjectRef<DivView>()
    val skipLabel = Ref.ObjectRef<TextView>()
    val secondary = Ref.ObjectRef<DivView>()
    val footnote = Ref.ObjectRef<TextView>()
    val hintLabel = Ref.ObjectRef<TextView>()
    val hintSub = Ref.ObjectRef<TextView>()
    // The builder gets every shared holder, so state written there and in the helpers below is the
    // same state.
    View {
        renderFirstRunGuideLambda99(
            still, guideActive, trialActive, guide, pictures, layout, pages, dotViews, design, skip, replaying,
            skipLabel, currentIndex, lastIndex, trialDone, trialBusy, pageList, canTryAppLock, trialPage,
            trialAnswered, white, filmSeen, caption, primary, primaryLabel, secondary, footnote, tablet, filmTick,
            checklist, hintSub, hintLabel, extras, this@renderFirstRunGuide, filmIndex, height, width, this,
        )
    }
    // setTimeout is asynchronous, so this step runs 80 ms later, after the View block above has
    // returned.
    setTimeout(pagerId, 80) {
        renderFirstRunGuideLambda102(
            still, guideActive, pictures, currentIndex, lastIndex, canTryAppLock, trialPage, trialAnswered,
            trialActive, trialBusy, pageList, dotViews, white, filmSeen, replaying, caption, primary, primaryLabel,
            skip, skipLabel, secondary, footnote,
        )
    }
}

// Reads a view that is filled in later, failing like an uninitialized lateinit property.
private fun <T : Any> Ref.ObjectRef<T>.lateinitValue(name: String): T =
    element ?: throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")

/**
 * Derives every button text, visibility and accessibility property from the shared flags. It is
 * called after each page change and at the start of each trial toggle, and keeps no state of its
 * own.
 */
private fun renderFirstRunGuideUpdateButtons(
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    trialBusy: Ref.BooleanRef,
    trialActive: Ref.BooleanRef,
    filmSeen: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    trialPage: Int,
    lastIndex: Int,
    replaying: Boolean,
    caption: Ref.ObjectRef<String>,
    canTryAppLock: Boolean,
    primaryButton: Ref.ObjectRef<DivView>,
    primaryLabel: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipLabel: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    footnote: Ref.ObjectRef<TextView>,
    trialAnswered: Ref.BooleanRef,
) {
    // Keep the pager on the trial page until the trial has been answered and nothing is running.
    pageList.element?.attr { (this as ScrollerAttr).scrollEnable(currentIndex.element != trialPage || (trialAnswered.element && !trialActive.element && !trialBusy.element)) }
    // Labels are chosen in priority order: busy, trial running, trial page, last page, otherwise
    // continue. While the trial runs, the text also depends on whether filmSeen is set.
    val primaryText = if (trialBusy.element) "请稍候…"
        else if (trialActive.element) (if (filmSeen.element) "看到了，解开并继续" else "不回桌面了，直接继续")
        else if (currentIndex.element == trialPage) "现在试一下"
        else if (currentIndex.element == lastIndex) (if (replaying) "看完了" else "确定开启")
        else "继续"
    // While the trial runs or the trial page is showing, a non-empty caption replaces the default
    // footnote. The page before last gets a hint that depends on canTryAppLock. Every other page
    // gets an empty footnote.
    val secondaryText = if (trialActive.element) (caption.element.ifEmpty { if (filmSeen.element) "还没看到？可以再回桌面试一下" else "约 5 分钟后自动解开" })
        else if (currentIndex.element == trialPage) (caption.element.ifEmpty { "先不试，继续" })
        else if (currentIndex.element == lastIndex) "从头再看一遍"
        else if (currentIndex.element == lastIndex - 1) (if (canTryAppLock) "现在没有路由器也能先用，以后随时再加" else "还没有也能先学习、攒积分，时间由家长按约定兑现")
        else ""
    // The label text doubles as the accessible description of the button.
    primaryButton.lateinitValue("primary").attr { accessibility(primaryText) }
    primaryLabel.lateinitValue("primaryLabel").attr { text(primaryText) }
    // Skip is hidden on the last page and while a trial is running or busy.
    val showSkip = currentIndex.element != lastIndex && !trialActive.element && !trialBusy.element
    // visibility and the custom accessibility prop are always set together, so a hidden skip
    // button is also hidden from accessibility.
    skipButton.lateinitValue("skip").attr { visibility(showSkip); setProp("dengkeAccessibilityHidden", !showSkip) }
    skipLabel.lateinitValue("skipLabel").attr { visibility(showSkip) }
    secondaryButton.lateinitValue("secondary").attr {
        accessibility(secondaryText)
        // Only the last page and the idle trial page treat the footnote as a tappable button;
        // elsewhere it is announced as plain text.
        accessibilityRole(if (currentIndex.element == lastIndex || (currentIndex.element == trialPage && !trialActive.element)) AccessibilityRole.BUTTON else AccessibilityRole.NONE)
    }
    // The footnote is larger (15 instead of 13) on exactly the pages where it acts as a button.
    footnote.lateinitValue("footnote").attr { text(secondaryText); fontSize(if (currentIndex.element == lastIndex || currentIndex.element == trialPage) 15f else 13f) }
}

/**
 * Makes page the current page and syncs the visuals. It is the single place where currentIndex
 * changes.
 */
private fun renderFirstRunGuideShow(
    guideActive: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    lastIndex: Int,
    canTryAppLock: Boolean,
    trialPage: Int,
    trialAnswered: Ref.BooleanRef,
    trialActive: Ref.BooleanRef,
    trialBusy: Ref.BooleanRef,
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    dotViews: List<DivView>,
    pictures: List<GuidePicture>,
    white: Color,
    filmSeen: Ref.BooleanRef,
    replaying: Boolean,
    caption: Ref.ObjectRef<String>,
    primaryButton: Ref.ObjectRef<DivView>,
    primaryLabel: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipLabel: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    footnote: Ref.ObjectRef<TextView>,
    instant: Boolean,
    page: Int,
) {
    // Repeated, out-of-range or post-guide calls are no-ops. This also absorbs a second call for
    // the same page, for example from a scroll callback that follows MoveTo.
    if (!guideActive.element || page == currentIndex.element || page < 0 || page > lastIndex) return
    // Before the trial is answered, the pager is held on the trial page.
    if (canTryAppLock && currentIndex.element == trialPage && !(trialAnswered.element && !trialActive.element && !trialBusy.element)) {
        // Snaps back without animation, so a swipe away from an unanswered trial visibly bounces
        // back and currentIndex stays unchanged.
        pageList.element?.scrollToPageIndex(trialPage, false)
        return
    }
    currentIndex.element = page
    // Dots up to and including the current page are white; later dots are dimmed. For example, on
    // page 1 of 4, dots 0 and 1 are white and dots 2 and 3 are dim.
    dotViews.forEachIndexed { index, dot -> dot.attr { backgroundColor(if (index > page) Color(0x38FFFFFF) else white) } }
    renderFirstRunGuideUpdateButtons(pageList, trialBusy, trialActive, filmSeen, currentIndex, trialPage, lastIndex, replaying, caption, canTryAppLock, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, trialAnswered)
    // Only the current page's picture shows its rising views and plays, and every other picture is
    // hidden and stopped. instant skips the entry animation.
    pictures.forEachIndexed { index, picture ->
        picture.rises.forEach { if (index == page) it.show(instant) else it.hide() }
        if (index == page) picture.play?.invoke(instant) else picture.stop?.invoke()
    }
}

/**
 * Programmatic navigation: the pager scrolls, animated unless instant, then Show updates state. If
 * the trial hold applies, Show scrolls straight back.
 */
private fun renderFirstRunGuideMoveTo(
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    instant: Boolean,
    guideActive: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    lastIndex: Int,
    canTryAppLock: Boolean,
    trialPage: Int,
    trialAnswered: Ref.BooleanRef,
    trialActive: Ref.BooleanRef,
    trialBusy: Ref.BooleanRef,
    dotViews: List<DivView>,
    pictures: List<GuidePicture>,
    white: Color,
    filmSeen: Ref.BooleanRef,
    replaying: Boolean,
    caption: Ref.ObjectRef<String>,
    primaryButton: Ref.ObjectRef<DivView>,
    primaryLabel: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipLabel: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    footnote: Ref.ObjectRef<TextView>,
    target: Int,
) {
    pageList.element?.scrollToPageIndex(target, !instant)
    renderFirstRunGuideShow(guideActive, currentIndex, lastIndex, canTryAppLock, trialPage, trialAnswered, trialActive, trialBusy, pageList, dotViews, pictures, white, filmSeen, replaying, caption, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, instant, target)
}

/**
 * Marks the trial answered before moving, so the hold check in Show lets the pager leave trialPage
 * for trialPage + 1. This works only if the trial is neither running nor busy.
 */
private fun renderFirstRunGuideContinueTrial(
    trialAnswered: Ref.BooleanRef,
    caption: Ref.ObjectRef<String>,
    trialPage: Int,
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    instant: Boolean,
    guideActive: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    lastIndex: Int,
    canTryAppLock: Boolean,
    trialActive: Ref.BooleanRef,
    trialBusy: Ref.BooleanRef,
    dotViews: List<DivView>,
    pictures: List<GuidePicture>,
    white: Color,
    filmSeen: Ref.BooleanRef,
    replaying: Boolean,
    primaryButton: Ref.ObjectRef<DivView>,
    primaryLabel: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipLabel: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    footnote: Ref.ObjectRef<TextView>,
) {
    trialAnswered.element = true
    // Clears any trial caption so later pages show their own footnotes.
    caption.element = ""
    renderFirstRunGuideMoveTo(pageList, instant, guideActive, currentIndex, lastIndex, canTryAppLock, trialPage, trialAnswered, trialActive, trialBusy, dotViews, pictures, white, filmSeen, replaying, caption, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, trialPage + 1)
}

/**
 * Shows one film caption frame, then schedules the next one 2.6 s later. The chain stops as soon
 * as the trial ends, showing is cleared, or the user leaves the trial page.
 */
private fun renderFirstRunGuidePlayTrialFilm(
    trialActive: Ref.BooleanRef,
    showing: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    filmTick: Ref.ObjectRef<(Int) -> Unit>,
    instant: Boolean,
    container: ViewContainer<*, *>,
    frame: Int,
    trialPage: Int,
) {
    if (!trialActive.element || !showing.element || trialPage != currentIndex.element) return
    filmTick.element?.invoke(frame)
    // In instant mode only the given frame is shown and no timer is scheduled. Otherwise the frame
    // advances with wrap-around, for example 3 becomes (3 + 1) % 4 = 0.
    if (!instant) setTimeout(container.pagerId, 2_600) { renderFirstRunGuidePlayTrialFilm(trialActive, showing, currentIndex, filmTick, instant, container, (frame + 1) % trialFilmCaptions.size, trialPage) }
}

/**
 * Starts the App trial if none is running and ends it otherwise. Completion is reported through
 * the guide's callbacks, which receive the shared state and the callback result.
 */
private fun renderFirstRunGuideToggleTrial(
    trialBusy: Ref.BooleanRef,
    caption: Ref.ObjectRef<String>,
    trialActive: Ref.BooleanRef,
    guide: LearningFirstRunGuide,
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    filmSeen: Ref.BooleanRef,
    currentIndex: Ref.IntRef,
    trialPage: Int,
    lastIndex: Int,
    replaying: Boolean,
    canTryAppLock: Boolean,
    primaryButton: Ref.ObjectRef<DivView>,
    primaryLabel: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipLabel: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    footnote: Ref.ObjectRef<TextView>,
    trialAnswered: Ref.BooleanRef,
    trialDone: Ref.BooleanRef,
    filmTick: Ref.ObjectRef<(Int) -> Unit>,
    instant: Boolean,
    dotViews: List<DivView>,
    pictures: List<GuidePicture>,
    white: Color,
    hintLabel: Ref.ObjectRef<TextView>,
    hintSub: Ref.ObjectRef<TextView>,
    filmIndex: Ref.IntRef,
    container: ViewContainer<*, *>,
) {
    // A toggle already in flight ignores further taps until its callback clears trialBusy.
    if (trialBusy.element) return
    trialBusy.element = true
    caption.element = ""
    // Refreshes the buttons straight away, so the busy label appears and skip is hidden while the
    // guide call is pending.
    renderFirstRunGuideUpdateButtons(pageList, trialBusy, trialActive, filmSeen, currentIndex, trialPage, lastIndex, replaying, caption, canTryAppLock, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, trialAnswered)
    if (trialActive.element) {
        guide.endAppTrial {
            renderFirstRunGuideToggleTrialLambda14(trialDone, trialBusy, trialActive, filmSeen, guide, filmTick, caption, trialAnswered, trialPage, pageList, instant, currentIndex, lastIndex, canTryAppLock, dotViews, pictures, white, replaying, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, it)
        }
        // Return here so that ending a trial never falls through into starting a new one.
        return
    }
    guide.startAppTrial {
        renderFirstRunGuideToggleTrialLambda21(trialDone, guide, trialBusy, trialActive, hintLabel, hintSub, filmIndex, caption, filmSeen, pageList, currentIndex, trialPage, lastIndex, replaying, canTryAppLock, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, trialAnswered, filmTick, instant, container, it)
    }
}
