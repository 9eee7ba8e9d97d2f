/*
 * Tracks whether the first-run guide should show by reading and writing a device-scoped marker
 * through NativePort, and passes app-lock trial start and end calls to the native side. seen stays
 * null until load's reply arrives, so ready and visible are both false until then. Together,
 * backgrounded and foregrounded fire trialReturned once when the app returns, if it was set when
 * the app went to the background.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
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
import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import kotlin.random.Random
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.views.DivAttr

/// Device-wide first-run presentation state.  The saved value is only a marker
/// and contains no account or child data.
internal class LearningFirstRunGuide(private val port: NativePort, private val changed: () -> Unit) {
  private var seen: Boolean? = null
  var replaying = false
    private set
  private var reading = false
  var trialReturned: (() -> Unit)? = null
  /// Set when the app is backgrounded while a trial return callback is pending.
  private var trialWentToDesktop = false
  val ready get() = seen != null
  val visible get() = seen == false

  /// Replays the guide without changing the saved state.
  fun replay() {
    if (replaying) return
    replaying = true
    changed()
  }

  fun load() {
    if (reading || seen != null) return
    reading = true
    port.call("load", obj("scope" to SCOPE, "key" to KEY)) { response ->
      if (seen != null) return@call
      // A failed read counts as seen and hides the guide; if finish or signedIn already set seen,
      // this reply is ignored.
      seen = !response.optBoolean("ok") || response.optString("value").isNotEmpty()
      changed()
    }
  }

  fun finish() {
    // Ending a replay never writes the marker or changes seen.
    if (replaying) { replaying = false; changed(); return }
    if (seen == true) return
    seen = true
    save()
    changed()
  }

  /// Marks the guide as seen.  Only a previously pending guide needs to repaint.
  fun signedIn() {
    if (seen == true) return
    // Only a guide that was showing needs a repaint; a null seen (not yet loaded) is set without
    // one.
    val repaint = seen == false
    seen = true
    save()
    if (repaint) changed()
  }

  fun startAppTrial(done: (JSONObject) -> Unit) {
    port.call("appLockTrialStart", obj(), done)
  }

  fun endAppTrial(done: (Boolean) -> Unit) {
    port.call("appLockTrialEnd", obj()) { response -> done(response.optBoolean("ok")) }
  }

  /**
   * Records only whether a trial callback was pending at the moment of backgrounding.
   */
  fun backgrounded() { trialWentToDesktop = trialReturned != null }
  fun foregrounded() {
    if (!trialWentToDesktop) return
    trialWentToDesktop = false
    trialReturned?.invoke()
  }

  private fun save() {
    port.call("save", obj("scope" to SCOPE, "key" to KEY, "value" to "1")) { }
  }

  private companion object {
    const val SCOPE = "devicePresentation"
    const val KEY = "firstRunGuide"
  }
}

/*
 * Builds and drives a paged first-run guide. renderFirstRunGuide chooses the pages and checklist,
 * then creates mutable holders for the current page, the trial flags, the caption and the views
 * attached later, and passes them to the view builder and to an 80 ms deferred step. MoveTo
 * scrolls the pager and calls Show, which refreshes the dots, the pictures and, through
 * UpdateButtons, every label and visibility. On the App-lock trial page the pager is held until
 * the trial is answered. ToggleTrial starts or ends the trial through the guide, with a busy flag
 * against repeated taps, and PlayTrialFilm cycles the captions on a timer.
 */
/**
 * Captions cycled by renderFirstRunGuidePlayTrialFilm. The list size sets the wrap-around, so with
 * four entries the frames run 0, 1, 2, 3, 0.
 */
internal val trialFilmCaptions = listOf(
    "从屏幕底部往上滑，回到桌面",
    "点开刚选的 App",
    "看到系统锁定提示",
    "再点开兑兑题，回到这里",
)

/**
 * Renders the first-run guide. When [canTryAppLock] is set, the Harmony pages are used and the
 * App-lock trial page sits at index 2.
 */
internal fun ViewContainer<*, *>.renderFirstRunGuide(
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
    val extras = ArrayList<GuideConfettiPiece>()
    // Starts at -1 so the first Show of page 0 is not dropped by its "same page" guard.
    val currentIndex = Ref.IntRef().apply { element = -1 }
    // When this is cleared, Show ignores every page change.
    val guideActive = Ref.BooleanRef().apply { element = true }
    // Set once the closing celebration has started; skip then does nothing.
    val celebrated = Ref.BooleanRef()
    val trialAnswered = Ref.BooleanRef()
    val trialBusy = Ref.BooleanRef()
    val trialActive = Ref.BooleanRef()
    val filmSeen = Ref.BooleanRef()
    // An empty caption means UpdateButtons falls back to its default footnote texts.
    val caption = Ref.ObjectRef<String>().apply { element = "" }
    val filmIndex = Ref.IntRef()
    val filmTick = Ref.ObjectRef<(Int?) -> Unit>()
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
        renderGuideRoot(
            still, guideActive, trialActive, guide, pictures, layout, pages, dotViews, design, skip, replaying,
            skipLabel, currentIndex, lastIndex, celebrated, trialBusy, pageList, canTryAppLock, trialPage,
            trialAnswered, white, filmSeen, caption, primary, primaryLabel, secondary, footnote, tablet, filmTick,
            checklist, hintLabel, hintSub, extras, this@renderFirstRunGuide, filmIndex, height, width, this,
        )
    }
    // setTimeout is asynchronous, so this step runs 80 ms later, after the View block above has
    // returned.
    setTimeout(pagerId, 80) {
        startFirstRunPulse(
            still, guideActive, pictures, currentIndex, lastIndex, canTryAppLock, trialPage, trialAnswered,
            trialActive, trialBusy, pageList, dotViews, white, filmSeen, replaying, caption, primary, primaryLabel,
            skip, skipLabel, secondary, footnote,
        )
    }
}

// Reads a view that is filled in later, failing like an uninitialized lateinit property.
private fun <T : Any> Ref.ObjectRef<out T?>.lateinitValue(name: String): T =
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
internal fun renderFirstRunGuideShow(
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
 * Shows one film caption frame, then schedules the next one 2.6 s later. Each successful trial
 * start counts up passes and plays under its own pass number, so the chain stops as soon as the
 * guide is gone, the trial ends, or a newer start has begun its own film.
 */
private fun renderFirstRunGuidePlayTrialFilm(
    alive: Ref.BooleanRef,
    trialActive: Ref.BooleanRef,
    passes: Ref.IntRef,
    filmTick: Ref.ObjectRef<(Int?) -> Unit>,
    instant: Boolean,
    container: ViewContainer<*, *>,
    frame: Int,
    pass: Int,
) {
    if (!alive.element || !trialActive.element || pass != passes.element) return
    filmTick.element?.invoke(frame)
    // In instant mode only the given frame is shown and no timer is scheduled. Otherwise the frame
    // advances with wrap-around, for example 3 becomes (3 + 1) % 4 = 0.
    if (!instant) setTimeout(container.pagerId, 2_600) { renderFirstRunGuidePlayTrialFilm(alive, trialActive, passes, filmTick, instant, container, (frame + 1) % trialFilmCaptions.size, pass) }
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
    alive: Ref.BooleanRef,
    filmTick: Ref.ObjectRef<(Int?) -> Unit>,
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
            toggleTrialOutcome(alive, trialBusy, trialActive, filmSeen, guide, filmTick, caption, trialAnswered, trialPage, pageList, instant, currentIndex, lastIndex, canTryAppLock, dotViews, pictures, white, replaying, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, it)
        }
        // Return here so that ending a trial never falls through into starting a new one.
        return
    }
    guide.startAppTrial {
        toggleTrialReply(alive, guide, trialBusy, trialActive, hintLabel, hintSub, filmIndex, caption, filmSeen, pageList, currentIndex, trialPage, lastIndex, replaying, canTryAppLock, primaryButton, primaryLabel, skipButton, skipLabel, secondaryButton, footnote, trialAnswered, filmTick, instant, container, it)
    }
}

/*
 * Private helpers for a first-run guide built from Kuikly views. Shared state lives in Ref boxes,
 * so every helper and every later callback reads and writes the same flags, hint text and view
 * handles. toggleTrialReply handles the reply to starting an app-lock trial and registers what
 * happens when the user comes back. toggleTrialOutcome handles the reply to ending the trial.
 * After each state change, updateButtons redraws the controls from these boxes. renderWords and
 * renderPicture build one page each and store the active page's views for later updates, while
 * celebrate plays the closing confetti and then finishes the guide.
 */
/**
 * Handles the reply to ending the trial lock. Nothing happens unless pendingBox is still set, so a
 * reply that arrives after the guide stopped waiting changes no state.
 */
private fun toggleTrialOutcome(
    pendingBox: Ref.BooleanRef,
    busyBox: Ref.BooleanRef,
    trialActiveBox: Ref.BooleanRef,
    trialReturnedBox: Ref.BooleanRef,
    guidePlugin: LearningFirstRunGuide,
    afterTrialRef: Ref.ObjectRef<(Int?) -> Unit>,
    hintBox: Ref.ObjectRef<String>,
    turnBox: Ref.BooleanRef,
    lastIndex: Int,
    stepCountBox: Ref.ObjectRef<PageListView<*, *>>,
    hasSelection: Boolean,
    pageBox: Ref.IntRef,
    activeIndex: Int,
    selected: Boolean,
    dotViews: List<DivView>,
    pictures: List<GuidePicture>,
    accent: Color,
    pictureSettled: Boolean,
    titleBox: Ref.ObjectRef<DivView>,
    introBox: Ref.ObjectRef<TextView>,
    detailBox: Ref.ObjectRef<DivView>,
    nextBox: Ref.ObjectRef<TextView>,
    stopBox: Ref.ObjectRef<DivView>,
    replayBox: Ref.ObjectRef<TextView>,
    confirmed: Boolean,
) {
    if (!pendingBox.element) {
        return
    }
    busyBox.element = false
    // On success both trial flags are cleared and the return callback is replaced with null, so a
    // later return to the app no longer rewrites this page. afterTrialRef is then called with null
    // before continueTrial moves the guide on.
    if (confirmed) {
        trialActiveBox.element = false
        trialReturnedBox.element = false
        guidePlugin.trialReturned = null
        afterTrialRef.element?.invoke(null)
        renderFirstRunGuideContinueTrial(
            turnBox,
            hintBox,
            lastIndex,
            stepCountBox,
            hasSelection,
            pendingBox,
            pageBox,
            activeIndex,
            selected,
            trialActiveBox,
            busyBox,
            dotViews,
            pictures,
            accent,
            trialReturnedBox,
            pictureSettled,
            titleBox,
            introBox,
            detailBox,
            nextBox,
            stopBox,
            replayBox,
        )
    } else {
        // On failure trialActiveBox is left as it was, so the lock still counts as running. Only
        // the hint changes, and the buttons are redrawn so the user can try again.
        hintBox.element = "\u6682\u65f6\u65e0\u6cd5\u89e3\u9664\uff0c\u8bf7\u91cd\u8bd5\u3002\u5230\u70b9\u4f1a\u81ea\u52a8\u89e3\u9664\u3002"
        renderFirstRunGuideUpdateButtons(
            stepCountBox,
            busyBox,
            trialActiveBox,
            trialReturnedBox,
            pageBox,
            lastIndex,
            activeIndex,
            pictureSettled,
            hintBox,
            selected,
            titleBox,
            introBox,
            detailBox,
            nextBox,
            stopBox,
            replayBox,
            turnBox,
        )
    }
}

/**
 * Handles the reply to starting the trial lock. It updates the trial flags, rewrites the trial
 * title and instructions, and starts the trial film.
 */
private fun toggleTrialReply(
    pendingBox: Ref.BooleanRef,
    guidePlugin: LearningFirstRunGuide,
    busyBox: Ref.BooleanRef,
    trialActiveBox: Ref.BooleanRef,
    appLockTextBox: Ref.ObjectRef<TextView>,
    hintTextBox: Ref.ObjectRef<TextView>,
    trialPasses: Ref.IntRef,
    hintBox: Ref.ObjectRef<String>,
    trialReturnedBox: Ref.BooleanRef,
    stepCountBox: Ref.ObjectRef<PageListView<*, *>>,
    pageBox: Ref.IntRef,
    lastIndex: Int,
    activeIndex: Int,
    pictureSettled: Boolean,
    selected: Boolean,
    titleBox: Ref.ObjectRef<DivView>,
    introBox: Ref.ObjectRef<TextView>,
    detailBox: Ref.ObjectRef<DivView>,
    nextBox: Ref.ObjectRef<TextView>,
    stopBox: Ref.ObjectRef<DivView>,
    replayBox: Ref.ObjectRef<TextView>,
    turnBox: Ref.BooleanRef,
    trialFilmBox: Ref.ObjectRef<(Int?) -> Unit>,
    tablet: Boolean,
    fallbackContainer: ViewContainer<*, *>,
    reply: JSONObject,
) {
    // If the guide is no longer waiting but the reply still reports success, the trial is ended at
    // once. Otherwise a lock started by a late reply would stay active with no page left to end
    // it.
    if (!pendingBox.element) {
        if (reply.optBoolean("ok")) {
            guidePlugin.endAppTrial {}
        }
        return
    }
    busyBox.element = false
    // The trial counts as active only when the reply's "ok" is true. A missing key reads as false,
    // so it takes the failure branch.
    trialActiveBox.element = reply.optBoolean("ok")
    if (trialActiveBox.element) {
        // lateinitValue throws if the trial title or instruction views were never built. Those
        // views must therefore exist before a successful reply arrives.
        appLockTextBox.lateinitValue("trialTitle").attr { text("\u56de\u5230\u684c\u9762\uff0c\n\u70b9\u5f00\u521a\u9009\u7684 App") }
        hintTextBox.lateinitValue("trialInstructions").attr {
            text(
                "\u770b\u5230\u7cfb\u7edf\u9501\u5b9a\u63d0\u793a\u540e\uff0c" +
                    "\u518d\u6253\u5f00\u5151\u5151\u9898\uff0c\u70b9\u4e0b\u65b9\u6309\u94ae\u89e3\u9664\u8bd5\u9501\u3002" +
                    "\u8fd9\u6b21\u8bd5\u7528\u4e0d\u6263\u79ef\u5206\u3002",
            )
        }
        // This callback runs later, when the user comes back from the locked app. It marks the
        // trial as returned, swaps both texts and redraws the buttons from whatever the boxes hold
        // at that moment.
        guidePlugin.trialReturned = {
            trialReturnedBox.element = true
            appLockTextBox.lateinitValue("trialTitle").attr { text("\u770b\u5230\u63d0\u793a\u4e86\u5417\uff1f\n\u8fd9\u5c31\u662f\u9501\u4f4f\u7684\u6837\u5b50") }
            hintTextBox.lateinitValue("trialInstructions").attr {
                text(
                    "\u6b63\u5f0f\u4f7f\u7528\u65f6\u53ef\u4ee5\u53ea\u9501\u6307\u5b9a\u7684 App\u3002" +
                        "\u5b69\u5b50\u6362\u4e86\u65f6\u95f4\u624d\u80fd\u6253\u5f00\uff0c\u5230\u70b9\u81ea\u52a8\u9501\u4e0a\u3002" +
                        "\u8fd9\u6b21\u8bd5\u7528\u4e0d\u6263\u79ef\u5206\u3002",
                )
            }
            renderFirstRunGuideUpdateButtons(
                stepCountBox,
                busyBox,
                trialActiveBox,
                trialReturnedBox,
                pageBox,
                lastIndex,
                activeIndex,
                pictureSettled,
                hintBox,
                selected,
                titleBox,
                introBox,
                detailBox,
                nextBox,
                stopBox,
                replayBox,
                turnBox,
            )
        }
        // trialPasses counts successful starts, and its new value is handed to the film as its pass
        // number. For example, the second successful start passes 2, starting at frame 0.
        trialPasses.element++
        renderFirstRunGuidePlayTrialFilm(
            pendingBox,
            trialActiveBox,
            trialPasses,
            trialFilmBox,
            tablet,
            fallbackContainer,
            0,
            trialPasses.element,
        )
    } else {
        // A failed start leaves trialActiveBox false and only sets the hint text.
        hintBox.element = "\u8fd9\u6b21\u6ca1\u6709\u8bd5\u9501\uff0c\u70b9\u8fd9\u91cc\u7ee7\u7eed"
    }
    // This runs on both branches, so clearing busyBox and the new trial state always reach the
    // buttons.
    renderFirstRunGuideUpdateButtons(
        stepCountBox,
        busyBox,
        trialActiveBox,
        trialReturnedBox,
        pageBox,
        lastIndex,
        activeIndex,
        pictureSettled,
        hintBox,
        selected,
        titleBox,
        introBox,
        detailBox,
        nextBox,
        stopBox,
        replayBox,
        turnBox,
    )
}

/**
 * Plays the closing celebration only once. appLockSeenBox is set on the first call, and every
 * later call returns immediately.
 */
private fun celebrate(
    appLockSeenBox: Ref.BooleanRef,
    reduceMotion: Boolean,
    confettiParts: List<GuideConfettiPiece>,
    guidePlugin: LearningFirstRunGuide,
    finishContainer: ViewContainer<*, *>,
    shouldFinishBox: Ref.BooleanRef,
) {
    if (appLockSeenBox.element) {
        return
    }
    appLockSeenBox.element = true
    // With reduced motion or no confetti pieces, the guide finishes at once without waiting for
    // the timer.
    if (reduceMotion || confettiParts.isEmpty()) {
        guidePlugin.finish()
        return
    }
    // Each piece is made visible first and then animated toward its own rotation and drift/fall
    // offset. Each uses its own duration and delay, so the pieces scatter at different times.
    for (piece in confettiParts) {
        piece.view.attr { opacity(1f) }
        piece.view.animateToAttr(Animation.easeOut(piece.seconds).delay(piece.delay)) {
            transform(
                Rotate(piece.turn),
                Scale(1f, 1f),
                Translate(0f, 0f, piece.drift, piece.fall),
                Anchor(0.5f, 0.5f),
            )
        }
    }
    // Finishing waits 1400 ms and checks shouldFinishBox only when the timer fires. Clearing that
    // box in the meantime stops the finish without stopping the animation.
    setTimeout(finishContainer.pagerId, 1400) {
        if (shouldFinishBox.element) {
            guidePlugin.finish()
        }
    }
}

/**
 * Builds the title and intro block for one page, taken from lines[pageIndex].
 */
private fun renderWords(
    container: ViewContainer<*, *>,
    returnFuneled: Boolean,
    lastIndex: Int,
    lines: List<Triple<List<String>, String, String>>,
    activeIndex: Int,
    scale: FirstRunGuideLayout,
    durationLabels: List<String>,
    titleBox: Ref.ObjectRef<TextView>,
    accent: Color,
    introBox: Ref.ObjectRef<TextView>,
    surface: FirstRunGuideDesign,
    pageIndex: Int,
) {
    // When returnFuneled is set and this is the last page, fixed texts replace the entry from
    // lines. In every other case lines must hold an entry for pageIndex, or the index lookup
    // throws.
    val step = if (returnFuneled && pageIndex == lastIndex) {
        Triple(listOf("\u90fd\u770b\u5b8c\u4e86\uff0c", "\u8fd9\u4e9b\u5c31\u662f\u5151\u5151\u9898"), "\u70b9\u4e0b\u9762\u7684\u6309\u94ae\uff0c\u56de\u5230\u521a\u624d\u7684\u9875\u9762\u3002", "")
    } else {
        lines[pageIndex]
    }
    val (titleLines, introLine, _) = step

    container.View {
        attr {
            paddingLeft(28f)
            paddingRight(28f)
            paddingTop(8f)
            // Bottom padding follows titleSize: above 40 it is 28, below 30 it is 14, and
            // otherwise 22. For example, a titleSize of 36 gives 22.
            paddingBottom(if (scale.titleSize > 40f) 28f else if (scale.titleSize < 30f) 14f else 22f)
            // Pages other than the active one get a single accessibility label. It joins the
            // title, the intro and, on the last page, the duration labels.
            if (pageIndex != activeIndex) {
                accessibility((listOf(titleLines.joinToString(""), introLine) + if (pageIndex == lastIndex) durationLabels else emptyList()).joinToString("\u3002"))
            }
        }
        // On the active page the title lines become one Text joined by newlines, stored in
        // titleBox for later text changes. Other pages render one Text per line.
        if (pageIndex == activeIndex) {
            Text {
                titleBox.element = this
                attr {
                    text(titleLines.joinToString("\n"))
                    fontSize(scale.titleSize)
                    lineHeight(scale.titleSize * 1.25f)
                    fontWeight700()
                    color(accent)
                }
            }
        } else {
            titleLines.forEach {
                Text {
                    attr {
                        text(it)
                        fontSize(scale.titleSize)
                        lineHeight(scale.titleSize * 1.25f)
                        fontWeight700()
                        color(accent)
                    }
                }
            }
        }
        // Only the active page's intro is stored in introBox, so titleBox and introBox only ever
        // point at the active page's views.
        Text {
            if (pageIndex == activeIndex) {
                introBox.element = this
            }
            attr {
                text(introLine)
                fontSize(scale.detailSize)
                lineHeight(scale.detailSize * 1.6f)
                color(surface.soft)
                // The top margin uses the same titleSize thresholds as the padding: 16 above 40, 8
                // below 30, and 12 otherwise.
                marginTop(if (scale.titleSize > 40f) 16f else if (scale.titleSize < 30f) 8f else 12f)
            }
        }
    }
}

/**
 * Builds the illustration for one page. Each call appends a new GuidePicture to pictures, so list
 * positions follow the order of the calls, and the whole block is hidden from accessibility.
 */
private fun renderPicture(
    container: ViewContainer<*, *>,
    scale: FirstRunGuideLayout,
    pictures: MutableList<GuidePicture>,
    appLockIndex: Int,
    tablet: Boolean,
    replayBox: Ref.ObjectRef<(Int?) -> Unit>,
    lastIndex: Int,
    selected: Boolean,
    durationLabels: List<String>,
    pageIndex: Int,
) {
    val heroScale = scale.heroScale
    val picture = GuidePicture(heroScale).also { pictures.add(it) }
    container.View {
        attr {
            flex(1f)
            allCenter()
            setProp("dengkeAccessibilityHidden", true)
        }
        View {
            // The base 390 by 400 box is multiplied by heroScale. For example, a heroScale of 0.5
            // gives 195 by 200.
            attr { size(390f * heroScale, heroScale * 400f) }
            // Branches are tested in order, so pages 0 and 1 always win even if appLockIndex or
            // lastIndex - 2 equals them. With lastIndex 4, page 2 gets the router picture, page 3
            // gets the setup picture, and other pages get the start picture unless they match
            // appLockIndex.
            when (pageIndex) {
                0 -> promisePicture(picture)
                1 -> pointsPicture(picture)
                appLockIndex -> {
                    lateinit var preview: DivView
                    View {
                        preview = this
                        attr { absolutePositionAllZero() }
                        appLockPicture(picture)
                    }
                    val replay = appLockFilm(picture, tablet)
                    // replayBox is filled with a wrapper around the film. A null pass shows the
                    // static preview and the rises, while any number hides them. In both cases the
                    // pass is then forwarded to the film's own replay.
                    replayBox.element = { pass ->
                        preview.attr { visibility(pass == null) }
                        if (pass == null) {
                            picture.rises.forEach { it.show(true) }
                        } else {
                            picture.rises.forEach { it.hide() }
                        }
                        replay(pass)
                    }
                }
                lastIndex - 2 -> routerPicture(picture, selected)
                lastIndex - 1 -> setupPicture(picture)
                else -> startPicture(picture, durationLabels)
            }
        }
    }
}

/*
 * Builds the first-run guide screen from nested builder functions that all share one set of Ref
 * holders: the current page, the busy, trial and completion flags, and the button and text views.
 * These holders are passed down explicitly. The root function lays out the backdrop, progress
 * bars, header with skip button, a paged list and the bottom buttons, and wires each click to a
 * handler that reads and writes those same holders. The page-list function records the list view,
 * keeps currentPage and the progress bars in step with page changes, and builds one page per entry
 * of pages. Each page draws its picture and its words in a row or a column, depending on
 * layout.sideBySide. Views are stored in the Ref holders while they are built, so handlers only
 * find them filled in after rendering.
 */
// Root view of the first-run guide: backdrop gradient, progress bars, header with the skip
// button, the page list, the bottom action buttons and, unless disabled, a decorative particle layer.
private fun renderGuideRoot(
    reduceMotion: Boolean,
    alive: Ref.BooleanRef,
    trialRunning: Ref.BooleanRef,
    guide: LearningFirstRunGuide,
    pictures: MutableList<GuidePicture>,
    layout: FirstRunGuideLayout,
    pages: List<Triple<List<String>, String, String>>,
    progressBars: MutableList<DivView>,
    design: FirstRunGuideDesign,
    skipButton: Ref.ObjectRef<DivView>,
    isClose: Boolean,
    skipText: Ref.ObjectRef<TextView>,
    currentPage: Ref.IntRef,
    finalPage: Int,
    busy: Ref.BooleanRef,
    completed: Ref.BooleanRef,
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    hasTrial: Boolean,
    trialPage: Int,
    scrolling: Ref.BooleanRef,
    accent: Color,
    trialDone: Ref.BooleanRef,
    pendingAction: Ref.ObjectRef<String>,
    continueButton: Ref.ObjectRef<DivView>,
    continueText: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    secondaryText: Ref.ObjectRef<TextView>,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<(Int?) -> Unit>,
    pageTexts: List<String>,
    wordsState: Ref.ObjectRef<TextView>,
    replyState: Ref.ObjectRef<TextView>,
    particles: ArrayList<GuideConfettiPiece>,
    rootContainer: ViewContainer<*, *>,
    attempt: Ref.IntRef,
    screenHeight: Float,
    screenWidth: Float,
    view: DivView,
): Unit {
    // The root fills its container with zero offsets, and alignItemsCenter centres the content
    // column, which is only layout.contentWidth wide, inside the full-screen gradient.
    view.attr {
        absolutePositionAllZero()
        alignItemsCenter()
        backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(0xFF17335F), 0f),
            ColorStop(Color(0xFF0D1F3F), 0.52f),
            ColorStop(Color(0xFF081428), 1f),
        )
    }
    view.event {
        // Swallows taps so they don't reach the views behind the guide.
        click { }
        // Teardown when the view is removed. Setting alive to false lets code that checks alive
        // stop touching views that are gone.
        renderViewDidRemoved {
            alive.element = false
            if (trialRunning.element) {
                // Drops whatever trialReturned holds, and only then ends a running trial with an
                // empty completion callback.
                guide.trialReturned = null
            }
            if (trialRunning.element) {
                guide.endAppTrial { }
            }
            // Every picture is told to stop. The stop function is optional, so pictures without
            // one are skipped.
            for (picture in pictures) {
                picture.stop?.invoke()
            }
        }
    }
    view.View {
        attr {
            flex(1f)
            // The inner column is given the same contentWidth as the page list and each page, so
            // the header, pages and buttons line up.
            width(layout.contentWidth)
        }
        View {
            attr {
                paddingLeft(24f)
                paddingRight(24f)
                paddingTop(8f)
            }
            View {
                attr {
                    flexDirectionRow()
                    // This is a custom property that hides the bars row from accessibility. The
                    // same progress is not announced separately.
                    setProp("dengkeAccessibilityHidden", true)
                }
                // One progress bar per page.
                for (index in pages.indices) {
                    View {
                        // Bars are appended in page order, so a bar's position in progressBars
                        // equals its page index. The pageIndexDidChanged handler depends on that
                        // when it recolours them.
                        progressBars.add(this)
                        attr {
                            flex(1f)
                            height(3f)
                            borderRadius(1.5f)
                            backgroundColor(Color(0x38FFFFFFL))
                            // The gap is added only between bars, never before the first one. For
                            // example, four pages give three 6-point gaps.
                            if (index > 0) {
                                marginLeft(6f)
                            }
                        }
                    }
                }
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentSpaceBetween()
                    height(44f)
                    marginTop(6f)
                }
                Text {
                    attr {
                        text("\u5151\u5151\u9898")
                        fontSize(15f)
                        fontWeight600()
                        color(design.pale)
                    }
                }
                View {
                    // Stores the skip button and its text in the shared holders so other handlers
                    // can change or hide them later.
                    skipButton.element = this
                    attr {
                        minWidth(44f)
                        height(44f)
                        allCenter()
                        // The accessibility label matches the visible text, and both are picked by
                        // isClose.
                        accessibility(if (isClose) "\u5173\u95ed" else "\u8df3\u8fc7")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    Text {
                        skipText.element = this
                        attr {
                            text(
                                if (isClose) {
                                    "\u5173\u95ed"
                                } else {
                                    "\u8df3\u8fc7"
                                }
                            )
                            fontSize(15f)
                            color(design.soft)
                        }
                    }
                    event {
                        click {
                            // Skip acts only when it is not on finalPage, no action is busy, no
                            // trial is running and the guide is not already completed. On the
                            // final page, a tap here does nothing.
                            if (currentPage.element != finalPage && !busy.element && !trialRunning.element && !completed.element) {
                                guide.finish()
                            }
                        }
                    }
                }
            }
        }
        // The page list is configured and filled by the helper below, which also stores it in
        // pageList.
        PageList {
            renderGuidePageList(
                pageList, pages, layout, currentPage, alive, finalPage, hasTrial, trialPage, scrolling,
                trialRunning, completed, progressBars, pictures, accent, trialDone, isClose, pendingAction,
                continueButton, continueText, skipButton, skipText, secondaryButton, secondaryText,
                reduceMotion, autoPlayPictures, pictureState, pageTexts, wordsState, replyState, design, this,
            )
        }
        View {
            attr {
                flexDirectionRow()
                justifyContentFlexEnd()
                paddingBottom(8f)
            }
            View {
                attr {
                    // In the side-by-side layout, the button column is fixed at 460 points and
                    // pushed to the right by justifyContentFlexEnd. It then sits under the
                    // 460-point words column of each page. Otherwise it takes the full row.
                    if (layout.sideBySide) {
                        width(FirstRunGuideLayout.TEXT_COLUMN)
                    } else {
                        flex(1f)
                    }
                    paddingLeft(24f)
                    paddingRight(24f)
                }
                View {
                    // The continue button and its text are stored so the click handlers can
                    // relabel or disable them as pages advance.
                    continueButton.element = this
                    attr {
                        height(56f)
                        borderRadius(16f)
                        backgroundColor(accent)
                        allCenter()
                        accessibility("\u7ee7\u7eed")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    Text {
                        continueText.element = this
                        attr {
                            text("\u7ee7\u7eed")
                            fontSize(17f)
                            fontWeight600()
                            color(design.ink)
                        }
                    }
                    event {
                        click {
                            // All paging, trial and completion logic for the main button lives in
                            // this handler. It gets the shared holders, the particles and the root
                            // container.
                            onGuideTap(
                                currentPage, finalPage, trialPage, busy, reduceMotion, particles, guide,
                                rootContainer, alive, completed, pendingAction, trialRunning, pageList, trialDone,
                                isClose, hasTrial, continueButton, continueText, skipButton, skipText,
                                secondaryButton, secondaryText, scrolling, pictureState, progressBars, pictures,
                                accent, wordsState, replyState, attempt, it,
                            )
                        }
                    }
                }
                View {
                    secondaryButton.element = this
                    attr {
                        height(44f)
                        allCenter()
                    }
                    Text {
                        secondaryText.element = this
                        attr {
                            // The secondary text starts empty. Its only handle for later updates
                            // is the secondaryText reference.
                            text("")
                            fontSize(13f)
                            color(design.soft)
                            textAlignCenter()
                        }
                    }
                    event {
                        click {
                            // Handler for the secondary button. It gets the same page, trial and
                            // button holders as the continue handler, but not the particles, guide
                            // or root container.
                            onStepTap(
                                currentPage, finalPage, busy, trialPage, trialRunning, completed, pageList,
                                reduceMotion, alive, hasTrial, scrolling, progressBars, pictures, accent, trialDone,
                                isClose, pendingAction, continueButton, continueText, skipButton, skipText,
                                secondaryButton, secondaryText, it,
                            )
                        }
                    }
                }
            }
        }
        // Side-by-side layouts get a bottom spacer of 20% of the screen height. For example, an
        // 800-point screen gives 160 points.
        if (layout.sideBySide) {
            View {
                attr {
                    height(screenHeight * 0.2f)
                }
            }
        }
    }
    // The particle layer is built only when reduceMotion is false. With reduced motion, nothing
    // decorative is added at all.
    if (!reduceMotion) {
        view.View {
            attr {
                absolutePositionAllZero()
                // The overlay is drawn after the content and covers the whole screen. Turning
                // touch off keeps it from intercepting taps meant for the buttons beneath.
                touchEnable(false)
                setProp("dengkeAccessibilityHidden", true)
            }
            val random = Random.Default
            // Five colours are available. Three come from the design and accent, and two are
            // fixed.
            val colors = listOf(design.amber, design.mint, accent, Color(0xFF6EA5FF), Color(0xFFFF8FA3))
            for (index in 0 until 48) {
                // nextFloat is in [0, 1), so sizes fall in [7, 13) points. For example, 0.5 gives
                // 10.
                val size = random.nextFloat() * 6f + 7f
                // Every third particle is a circle: indices 0, 3, 6 and so on, which is 16 of the
                // 48.
                val circle = index % 3 == 0
                View {
                    addConfettiPiece(
                        particles, random, screenHeight, screenWidth, size, circle, colors, index, this,
                    )
                }
            }
        }
    }
}

private fun renderGuidePageList(
    pageList: Ref.ObjectRef<PageListView<*, *>>,
    pages: List<Triple<List<String>, String, String>>,
    layout: FirstRunGuideLayout,
    currentPage: Ref.IntRef,
    alive: Ref.BooleanRef,
    finalPage: Int,
    hasTrial: Boolean,
    trialPage: Int,
    scrolling: Ref.BooleanRef,
    trialRunning: Ref.BooleanRef,
    completed: Ref.BooleanRef,
    progressBars: MutableList<DivView>,
    pictures: MutableList<GuidePicture>,
    accent: Color,
    trialDone: Ref.BooleanRef,
    isClose: Boolean,
    pendingAction: Ref.ObjectRef<String>,
    continueButton: Ref.ObjectRef<DivView>,
    continueText: Ref.ObjectRef<TextView>,
    skipButton: Ref.ObjectRef<DivView>,
    skipText: Ref.ObjectRef<TextView>,
    secondaryButton: Ref.ObjectRef<DivView>,
    secondaryText: Ref.ObjectRef<TextView>,
    reduceMotion: Boolean,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<(Int?) -> Unit>,
    pageTexts: List<String>,
    wordsState: Ref.ObjectRef<TextView>,
    replyState: Ref.ObjectRef<TextView>,
    design: FirstRunGuideDesign,
    pageListView: PageListView<*, *>,
): Unit {
    // The list is recorded before anything else so button handlers can drive paging through
    // pageList.
    pageList.element = pageListView
    // The list and each page are contentWidth wide, one page fills the list at a time and every
    // page is kept once built.
    pageListView.attr(FirstRunPageListConfigurer(layout, pages))
    pageListView.attr { showScrollerIndicator(false) }
    // Every page change, by a swipe or by code, goes through Show, which keeps currentPage, the
    // progress bars and the buttons in step and holds the list on an unanswered trial page.
    pageListView.event(
        FirstRunPageIndexListener(
            currentPage, alive, finalPage, hasTrial, trialPage, scrolling, trialRunning, completed, pageList,
            progressBars, pictures, accent, trialDone, isClose, pendingAction, continueButton, continueText,
            skipButton, skipText, secondaryButton, secondaryText, reduceMotion,
        )
    )
    // One child view per entry in pages, each built with its own index.
    for (index in pages.indices) {
        pageListView.View {
            renderGuidePage(
                index, layout, pictures, trialPage, autoPlayPictures, pictureState, finalPage, hasTrial,
                pageTexts, isClose, pages, wordsState, accent, replyState, design, this,
            )
        }
    }
}

// One guide page: the picture, then the words beside it (side by side) or below it.
private fun renderGuidePage(
    index: Int,
    layout: FirstRunGuideLayout,
    pictures: MutableList<GuidePicture>,
    trialPage: Int,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<(Int?) -> Unit>,
    finalPage: Int,
    hasTrial: Boolean,
    pageTexts: List<String>,
    isClose: Boolean,
    pages: List<Triple<List<String>, String, String>>,
    wordsState: Ref.ObjectRef<TextView>,
    accent: Color,
    replyState: Ref.ObjectRef<TextView>,
    design: FirstRunGuideDesign,
    view: DivView,
): Unit {
    // Each page matches pageItemWidth and becomes a row only when the layout is side by side.
    view.attr {
        flex(1f)
        width(layout.contentWidth)
        if (layout.sideBySide) {
            flexDirectionRow()
        }
    }
    // The picture is added first, so it sits on the left in a row and on top in a column.
    renderPicture(
        view, layout, pictures, trialPage, autoPlayPictures, pictureState, finalPage, hasTrial, pageTexts, index,
    )
    // Side by side, the words get their own fixed-width column. Otherwise they are appended
    // directly under the picture in the page view.
    if (layout.sideBySide) {
        view.View {
            renderGuideWordsColumn(
                index, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState,
                design, this,
            )
        }
    } else {
        renderWords(
            view, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState, design,
            index,
        )
    }
}

private fun renderGuideWordsColumn(
    index: Int,
    isClose: Boolean,
    finalPage: Int,
    pages: List<Triple<List<String>, String, String>>,
    trialPage: Int,
    layout: FirstRunGuideLayout,
    pageTexts: List<String>,
    wordsState: Ref.ObjectRef<TextView>,
    accent: Color,
    replyState: Ref.ObjectRef<TextView>,
    design: FirstRunGuideDesign,
    view: DivView,
): Unit {
    // This 460-point width matches the button column's width in the side-by-side layout.
    // justifyContentFlexEnd pushes the words to the bottom of the column.
    view.attr {
        width(FirstRunGuideLayout.TEXT_COLUMN)
        justifyContentFlexEnd()
    }
    renderWords(
        view, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState, design, index,
    )
}

/*
 * Wires the first-run learning guide's tap handling, confetti setup, pulse start-up and one
 * illustrated picture to the shared render functions. The guide's mutable state lives in Ref
 * holders (step index, trial and celebration flags, view slots) that callers create once and pass
 * to every handler, so all handlers read and write the same values. A guide tap either celebrates,
 * toggles the trial or advances, and a step tap either restarts from step 0 or continues the
 * trial. Confetti views are styled invisible and their random motion values are collected in a
 * shared list, and picture pulses start only after the guide has been shown.
 */
/**
 * Routes a tap on the guide surface to one of three render paths chosen by the current step; the
 * click event itself is never read. Branches are tested in order, so if celebrateStep equals
 * trialStep the celebration wins, and a negative step index never reaches the advance branch.
 */
private fun onGuideTap(
    stepIndex: Ref.IntRef,
    celebrateStep: Int,
    trialStep: Int,
    celebrated: Ref.BooleanRef,
    repeat: Boolean,
    confetti: ArrayList<GuideConfettiPiece>,
    guide: LearningFirstRunGuide,
    container: ViewContainer<*, *>,
    celebrationDone: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    trialTarget: Ref.ObjectRef<String>,
    trialLocked: Ref.BooleanRef,
    stepState: Ref.ObjectRef<PageListView<*, *>>,
    moved: Ref.BooleanRef,
    isTrialRunning: Boolean,
    isMoving: Boolean,
    hintRef: Ref.ObjectRef<DivView>,
    iconRef: Ref.ObjectRef<TextView>,
    bodyRef: Ref.ObjectRef<DivView>,
    footRef: Ref.ObjectRef<TextView>,
    tagRef: Ref.ObjectRef<DivView>,
    badgeRef: Ref.ObjectRef<TextView>,
    stepLock: Ref.BooleanRef,
    stepFrame: Ref.ObjectRef<(Int?) -> Unit>,
    trialPoints: List<DivView>,
    trialColors: List<GuidePicture>,
    accent: Color,
    labelRef: Ref.ObjectRef<TextView>,
    labelRef2: Ref.ObjectRef<TextView>,
    counter: Ref.IntRef,
    event: ClickParams
) {
    // The last step celebrates, the trial step toggles the trial, any other step advances.
    when {
        stepIndex.element == celebrateStep -> {
            // Celebration receives only the flags, confetti list, guide and container it needs;
            // the step index is not changed here.
            celebrate(
                celebrated,
                repeat,
                confetti,
                guide,
                container,
                celebrationDone
            )
        }

        stepIndex.element == trialStep -> {
            // Because of the >= 0 guard, a negative trialStep that equals a negative stepIndex
            // still matches this branch but renders nothing, instead of falling through to the
            // advance branch.
            if (stepIndex.element >= 0) renderFirstRunGuideToggleTrial(
                trialOn,
                trialTarget,
                trialLocked,
                guide,
                stepState,
                moved,
                stepIndex,
                trialStep,
                celebrateStep,
                isTrialRunning,
                isMoving,
                hintRef,
                iconRef,
                bodyRef,
                footRef,
                tagRef,
                badgeRef,
                stepLock,
                celebrationDone,
                stepFrame,
                repeat,
                trialPoints,
                trialColors,
                accent,
                labelRef,
                labelRef2,
                counter,
                container
            )
        }

        stepIndex.element >= 0 -> {
            // The target is stepIndex.element + 1, so step 2 asks for step 3; stepIndex itself is
            // passed along, so updating it is left to the move function.
            renderFirstRunGuideMoveTo(
                stepState,
                repeat,
                celebrationDone,
                stepIndex,
                celebrateStep,
                isMoving,
                trialStep,
                stepLock,
                trialLocked,
                trialOn,
                trialPoints,
                trialColors,
                accent,
                moved,
                isTrialRunning,
                trialTarget,
                hintRef,
                iconRef,
                bodyRef,
                footRef,
                tagRef,
                badgeRef,
                stepIndex.element + 1
            )
        }

    }
}

/**
 * Handles taps on the step card itself: at the celebration step it restarts, at the trial step it
 * continues the trial, and on any other step the tap is ignored.
 */
private fun onStepTap(
    stepIndex: Ref.IntRef,
    celebrateStep: Int,
    pending: Ref.BooleanRef,
    trialStep: Int,
    trialLocked: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    stepState: Ref.ObjectRef<PageListView<*, *>>,
    repeat: Boolean,
    celebrationDone: Ref.BooleanRef,
    isMoving: Boolean,
    stepLock: Ref.BooleanRef,
    trialPoints: List<DivView>,
    trialColors: List<GuidePicture>,
    accent: Color,
    moved: Ref.BooleanRef,
    isTrialRunning: Boolean,
    trialTarget: Ref.ObjectRef<String>,
    hintRef: Ref.ObjectRef<DivView>,
    iconRef: Ref.ObjectRef<TextView>,
    bodyRef: Ref.ObjectRef<DivView>,
    footRef: Ref.ObjectRef<TextView>,
    tagRef: Ref.ObjectRef<DivView>,
    badgeRef: Ref.ObjectRef<TextView>,
    event: ClickParams
) {
    // Restarting is blocked while pending is set, so a tap during an unfinished celebration does
    // not jump back; the target 0 sends the guide to its first step.
    if (stepIndex.element == celebrateStep && !pending.element) {
        renderFirstRunGuideMoveTo(
            stepState,
            repeat,
            celebrationDone,
            stepIndex,
            celebrateStep,
            isMoving,
            trialStep,
            stepLock,
            trialLocked,
            trialOn,
            trialPoints,
            trialColors,
            accent,
            moved,
            isTrialRunning,
            trialTarget,
            hintRef,
            iconRef,
            bodyRef,
            footRef,
            tagRef,
            badgeRef,
            0
        )
    } else if (stepIndex.element == trialStep && !trialLocked.element && !trialOn.element) {
        // Continuing is offered only when the trial is neither locked nor already on, so repeated
        // taps while it runs do not start it again.
        renderFirstRunGuideContinueTrial(
            stepLock,
            trialTarget,
            trialStep,
            stepState,
            repeat,
            celebrationDone,
            stepIndex,
            celebrateStep,
            isMoving,
            trialLocked,
            trialOn,
            trialPoints,
            trialColors,
            accent,
            moved,
            isTrialRunning,
            hintRef,
            iconRef,
            bodyRef,
            footRef,
            tagRef,
            badgeRef
        )
    }
}

/**
 * Styles one confetti view and appends its randomized motion to the shared list. Ranges: startX in
 * [-70, 70), fall in [0.55, 1.15) times fallDistance, spin in [-540, 540) degrees, delay in [0,
 * 0.35) s, duration in [0.9, 1.3) s. With fallDistance 400 and a draw of 0.5 the fall is 400 ×
 * 0.85 = 340.
 */
private fun addConfettiPiece(
    confetti: ArrayList<GuideConfettiPiece>,
    random: Random,
    fallDistance: Float,
    spreadWidth: Float,
    pieceSize: Float,
    isRound: Boolean,
    palette: List<Color>,
    index: Int,
    view: DivView
) {
    // Styling runs before the motion draws, so the same Random yields the horizontal position
    // first; reordering these steps would change every generated value for a seeded Random.
    view.attr {
        styleConfettiPiece(random, spreadWidth, pieceSize, isRound, palette, index, this)
    }
    confetti.add(
        GuideConfettiPiece(
            view = view,
            drift = random.nextFloat() * 140f - 70f,
            fall = fallDistance * (0.55f + random.nextFloat() * 0.6f),
            turn = random.nextFloat() * 1080f - 540f,
            delay = random.nextFloat() * 0.35f,
            seconds = 0.9f + random.nextFloat() * 0.4f
        )
    )
}

/**
 * Places one piece just above the area at a random horizontal spot and hides it.
 */
private fun styleConfettiPiece(
    random: Random,
    spreadWidth: Float,
    pieceSize: Float,
    isRound: Boolean,
    palette: List<Color>,
    index: Int,
    attr: DivAttr
) {
    attr.positionAbsolute()
    // left falls in [0, spreadWidth), e.g. spreadWidth 300 and a draw of 0.25 gives 75.
    attr.left(random.nextFloat() * spreadWidth)
    // A top of -24 starts the piece above the container's top edge.
    attr.top(-24f)
    // Round pieces are square and the others are half as tall, e.g. pieceSize 10 gives 10 × 5
    // strips.
    attr.size(pieceSize, if (isRound) pieceSize else pieceSize * 0.5f)
    // Half the size turns the square into a circle, while strips get slightly rounded 2-point
    // corners.
    attr.borderRadius(if (isRound) pieceSize / 2f else 2f)
    // Colors cycle through the palette by index, e.g. index 7 with 5 colors picks color 2; the
    // palette must be non-empty, since index % 0 throws ArithmeticException.
    attr.backgroundColor(palette[index % palette.size])
    // Pieces start fully transparent, so nothing shows until they are animated.
    attr.opacity(0f)
}

/**
 * Shows the guide, then, unless reduced motion is requested, starts an endless pulse on each
 * picture.
 */
private fun startFirstRunPulse(
    reduceMotion: Boolean,
    shown: Ref.BooleanRef,
    pictures: List<GuidePicture>,
    stepIndex: Ref.IntRef,
    initialStep: Int,
    isTrialRunning: Boolean,
    trialStep: Int,
    celebrationDone: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    trialLocked: Ref.BooleanRef,
    trialTarget: Ref.ObjectRef<PageListView<*, *>>,
    confetti: List<DivView>,
    accent: Color,
    moved: Ref.BooleanRef,
    isMoving: Boolean,
    stepState: Ref.ObjectRef<String>,
    hintRef: Ref.ObjectRef<DivView>,
    iconRef: Ref.ObjectRef<TextView>,
    bodyRef: Ref.ObjectRef<DivView>,
    footRef: Ref.ObjectRef<TextView>,
    tagRef: Ref.ObjectRef<DivView>,
    badgeRef: Ref.ObjectRef<TextView>
) {
    // The show call comes first because shown is read right after it, so pulses start only when
    // this call has left shown true.
    renderFirstRunGuideShow(
        shown,
        stepIndex,
        initialStep,
        isTrialRunning,
        trialStep,
        celebrationDone,
        trialOn,
        trialLocked,
        trialTarget,
        confetti,
        pictures,
        accent,
        moved,
        isMoving,
        stepState,
        hintRef,
        iconRef,
        bodyRef,
        footRef,
        tagRef,
        badgeRef,
        reduceMotion,
        0
    )
    // Each picture's pulse ring keeps growing and fading out.
    if (!reduceMotion && shown.element) {
        // Pictures with a null pulse are skipped; each ring animates over 2.8 s with ease-out
        // toward opacity 0 and scale 2.4, repeating forever.
        pictures.forEach { stage ->
            stage.pulse?.animateToAttr(
                Animation.easeOut(2.8f).repeatForever(true)
            ) {
                opacity(0f)
                transform(Scale(2.4f, 2.4f))
            }
        }
    }
}

/**
 * Builds one guide picture on the board: a tilted speech bubble asking to play ten more minutes, a
 * white card stating the family rule of learning before play time, and a round amber badge. Sizes
 * and paddings go through board.u, and each piece is added with its own numeric arguments and
 * rotation.
 */
private fun ViewContainer<*, *>.promisePicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    board.piece(this, 28f, 52f, 0.1f, rotate = -4f) {
        View {
            attr {
                paddingLeft(board.u(18f))
                paddingRight(board.u(18f))
                paddingTop(board.u(12f))
                paddingBottom(board.u(12f))
                // Three corners use 20 and one uses 6, so one corner is visibly tighter than the
                // others, which gives the bubble its shape.
                borderRadius(
                    board.u(20f),
                    board.u(20f),
                    board.u(6f),
                    board.u(20f)
                )
                backgroundColor(design.glass)
                border(Border(1f, BorderStyle.SOLID, design.glassLine))
            }
            Text {
                attr {
                    text("再玩十分钟嘛！")
                    fontSize(board.u(17f))
                    color(design.pale)
                }
            }
        }
    }
    // The card is the only piece here that is given an explicit width, 342.
    board.piece(this, 24f, 150f, 0.7f, rotate = -2f, width = 342f) {
        View {
            attr {
                paddingLeft(board.u(24f))
                paddingRight(board.u(24f))
                paddingTop(board.u(26f))
                paddingBottom(board.u(26f))
                borderRadius(board.u(26f))
                backgroundColor(Color(0xFFFFFFFFL))
                // The shadow falls 24 units below the card with a 48-unit blur in a translucent
                // black.
                boxShadow(BoxShadow(0f, board.u(24f), board.u(48f), Color(0x73000000L)))
            }
            Text {
                attr {
                    text("家里的新约定")
                    fontSize(board.u(13f))
                    color(design.cardSoft)
                }
            }
            Text {
                attr {
                    text("先学习，")
                    fontSize(board.u(30f))
                    lineHeight(board.u(39f))
                    fontWeight700()
                    color(design.ink)
                    marginTop(board.u(8f))
                }
            }
            Text {
                attr {
                    text("再换玩的时间")
                    fontSize(board.u(30f))
                    lineHeight(board.u(39f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
    board.piece(this, 316f, 124f, 0.7f, rotate = 12f) {
        View {
            attr {
                // A 58 × 58 box with radius 29, half its side, renders as a circle, and allCenter
                // centres the label inside it.
                size(board.u(58f), board.u(58f))
                borderRadius(board.u(29f))
                backgroundColor(design.amber)
                allCenter()
            }
            Text {
                attr {
                    text("约定")
                    fontSize(board.u(15f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
}

/*
 * Draws part of a first-run guide picture with Kuikly views: a labelled router with antennas, a
 * body, two wires and two device cards, plus helpers that lay out and update a small film strip.
 * Each drawing measure is given in the board's own units and passed through the GuidePicture's u
 * before it reaches an attribute. Colors come from FirstRunGuideDesign, except for a few literal
 * colors. filmState expects the film and caption views to exist already and throws
 * UninitializedPropertyAccessException if either is null.
 */
/**
 * Places a small absolute bar near the bottom of its container; for example, a containerWidth of
 * 390 gives a left edge of u(162), with the bar u(52) wide and u(3) tall.
 */
internal fun filmBar(
    picture: GuidePicture,
    containerWidth: Float,
    design: FirstRunGuideDesign,
    attr: DivAttr
) {
    attr.positionAbsolute()
    attr.left(picture.u((containerWidth - 66f) / 2f))
    attr.bottom(picture.u(8f))
    attr.width(picture.u(52f))
    attr.height(picture.u(3f))
    attr.borderRadius(picture.u(2f))
    attr.backgroundColor(design.pale)
}

// Shows the film only while a step is active, then highlights that step's dot, pip and caption.
internal fun filmState(
    film: DivView?,
    dots: List<DivView>,
    pips: List<DivView>,
    caption: TextView?,
    design: FirstRunGuideDesign,
    index: Int?
) {
    (film ?: throw UninitializedPropertyAccessException("lateinit property film has not been initialized")).attr {
        // A null index fades the whole film to invisible, and a step index makes it fully opaque.
        opacity(if (index == null) 0f else 1f)
    }
    // The early return leaves the dots, pips and caption in whatever state they were last styled
    // while the film is hidden.
    if (index == null) return
    dots.forEachIndexed { itemIndex, dot -> dot.attr { dotStyle(itemIndex, index) } }
    pips.forEachIndexed { itemIndex, pip -> pip.attr { pipStyle(itemIndex, index, design) } }
    (caption ?: throw UninitializedPropertyAccessException("lateinit property caption has not been initialized")).attr {
        // The index must fall within trialFilmCaptions, or the list lookup throws
        // IndexOutOfBoundsException.
        text(trialFilmCaptions[index])
    }
}

/**
 * Only the dot whose position equals activeIndex is shown; a null activeIndex matches no dot, so
 * every dot is hidden.
 */
internal fun DivAttr.dotStyle(index: Int, activeIndex: Int?) {
    opacity(if (activeIndex == index) 1f else 0f)
}

internal fun DivAttr.pipStyle(
    index: Int,
    activeIndex: Int?,
    design: FirstRunGuideDesign
) {
    // The pip at the active position turns amber and every other pip stays glassLine; a null
    // activeIndex leaves all pips glassLine.
    backgroundColor(if (activeIndex == index) design.amber else design.glassLine)
}

/**
 * Builds the router scene on a 390-unit-wide board. The label text depends on canTryAppLock, and
 * each child is absolutely placed at fixed board coordinates.
 */
private fun ViewContainer<*, *>.routerPicture(
    board: GuidePicture,
    canTryAppLock: Boolean
) {
    val design = FirstRunGuideDesign
    // A full-width row at top u(18) centres its child, so the pill label sits in the horizontal
    // middle of the board.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(board.u(18f))
            width(board.u(390f))
            alignItemsCenter()
        }
        View {
            attr {
                paddingLeft(board.u(14f))
                paddingRight(board.u(14f))
                paddingTop(board.u(6f))
                paddingBottom(board.u(6f))
                borderRadius(board.u(16f))
                backgroundColor(design.amber)
            }
            Text {
                attr {
                    text(
                        if (canTryAppLock) "选配硬件 · 需另外购买"
                        else "推荐搭配 · 需另外购买"
                    )
                    fontSize(board.u(14f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
    // The antennas stand at x 118 and 265 and tilt by -8 and +8 degrees, so they lean away from
    // each other.
    antenna(board, design, 118f, -8f)
    antenna(board, design, 265f, 8f)
    View {
        attr {
            positionAbsolute()
            left(board.u(85f))
            top(board.u(140f))
            // The body spans x 85 to 305, so it is centred on 195, which is half the 390-unit
            // board.
            size(board.u(220f), board.u(54f))
            borderRadius(board.u(18f))
            backgroundColor(Color(0xFFF4F7FB))
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(board.u(22f))
            paddingRight(board.u(22f))
            boxShadow(
                BoxShadow(
                    0f,
                    board.u(20f),
                    board.u(40f),
                    Color(0x73000000)
                )
            )
        }
        // Only the second and third dots get a u(8) left margin, which gives even gaps between the
        // three dots without adding space before the first.
        repeat(3) { index ->
            View {
                attr {
                    size(board.u(8f), board.u(8f))
                    borderRadius(board.u(4f))
                    backgroundColor(Color(0xFF2BA471))
                    if (index > 0) marginLeft(board.u(8f))
                }
            }
        }
        // This flexible spacer takes up the leftover width and pushes the label text against the
        // right padding.
        View { attr { flex(1f) } }
        Text {
            attr {
                text("兑兑题")
                fontSize(board.u(12f))
                fontWeight700()
                color(design.ink)
            }
        }
    }
    // The wires start at x 136 and 254, which is 195 minus and plus 59, at y 231. Their angles of
    // 134.1 and 45.9 add up to 180, so the two wires mirror each other.
    wire(board, 136f, 231f, 92f, 134.1f, design.mint, 2f)
    wire(board, 254f, 231f, 92f, 45.9f, Color(0x38FFFFFF), 1.5f)
    // The devices sit at x 100 and 290, 95 units either side of the centre line. The online device
    // uses scale 0.4 and the offline one uses 0.7.
    device(
        board,
        design,
        x = 100f,
        scale = 0.4f,
        image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEE0lEQVR4nO2bgW3bZhCF7yYwM0EzgjtBlQlqTxBmgrgT1N7AnUDkBNEGlSeoRkgmMD2B+11U/DBpUS+NSAE+6QMe3gG5E/UeYhswZLczezkXJDgXJJisoOfn5wr7E9W2pXH3P/BZmfu5UxZ0j31GL4k3+wmfDZ67xGrr8xfPvcEPxtEk8EYfsQoNma0knrmrnKDjme/wg3E0CbzZDrtAu5i8JJ43Vk7wxPMq/GAcTQJv+B77jMaYrCSeta+c4M7db20CHE0Gb7wxs49ojINL4hlLrLZxWnevbSIcTQoBGpupJF57idU2TusTlhM4mhyCNDZxSbzmEqttnNYnLidwNAsEamyiknitJVbbOK3PUE7gaDYI1tiBJfEaS6y2cVqfqZzA0awQsLGfLInbJVbbOK3PXE7g6CgQuLEfLIndJVbbOK0foZzA0dEgeGOiJNtS2zitH6mc4KgFBT9Q0j5aP2I5gSyIQAsz+w0tzOwSVegt06ENWpvZg7uvbQ+jBVFMhS3RFcrMCn1y9w5/xc6CKOcS+4Le22nw1cyuKWmD93DUg3Iq7B/03k6Lr2b2KyV1eMFRDwr6gl2hU2RFQdd4oVcQ5SzM7G90ynzwF9+4hwXd2vYX4EOe0A2Khjv8TUPO2szu0QUacucvftk2LGht2x/pQ645WuFpIGtt25/SQx7cfWH/MSzoEatQDw56exkga+SMvEM64r7Dv9MLztEz9goOentZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgP0Ou0A92O/tZYCsFfaIhjwRN/7tO73gHK3t/BnFB9/zGcVb2/0p1w7Vtj2O+U1Dzo/YParQkDvf8ynXhZ0/J/3Bxz4nHVDSCvsdnSKtD/7caldBFbZBv6BT4hu6pKAOLzh6BSVdYit0KiV9Q1eUs8F7ONoJJVVYY/m/3Fp0Qzkd/gpHe6GohW3/2nBh/BdEF+gt84Q2aG2IYta2B1nQqXMuSHAuSPAvoYobZ0M8P9EAAAAASUVORK5CYII=",
        title = "客厅电视",
        status = "还剩 18 分钟",
        online = true
    )
    device(
        board,
        design,
        x = 290f,
        scale = 0.7f,
        image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD70lEQVR4nO2c7U0bYRCE963AlwpCCU4FcSoIVBCnAtwBpgNTQaAC3EFMBXEJUAHnCpxndX/MoXhfjyOxhnuk1SIxnhmWLyHZFBvYy3CggOFAAfKBttvtxMy+MhMzGzMNk4mWWTMrM3sopaxM4OADcZiG9Ys5Z06JJfOzlNKyqznoQBxnzLpnzuw0eTSzC460ZldRmCo4TsP6w5zZafNoZl84UssOKUwVHOiedc68B5Yc6IIdUnUgjjMxs9/Me+JbqfjBXXuguZldMX02zIzxz0jLTgW9p2a2YEZMn+tSylwCag+0su5Xep8LQpbstNB9at1v3T4PpZSJBdQe6JnVMC8goOrxbwndvbf379NS/xN7L1UfICFb1isIqHr8W0N9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDasDen8t8xUyt49a6Z8K37KPBf8t6Bf5h/1Dg4C8H1ID9gnXJ7HKD/Yx9NPjL/UOBg78cUAP2z6yG2aXqmfA14C/3DwUO/nJADdi3rBGzywb7hn00+Mv9Q4GDvxxQA/YL1iWzyw32M/bR4C/3DwUO/nJALUQsWFPruDWzOfYt+2jwlvuHAgd/OSAD1Jf7hwIHfzkgA9SX+4cCB385IAPUl/uHAgd//1kwYl6Af9Xj3xK6N6xnps+G+v6+vVR9gISsbHhJ5r8hZG7dnwJ9WmZqXZi/nQp6/2AtmIbpc13+44t6Jza8LHw/HGnJ+s68B+5KKVOr4JADNaw185k5ZZ6YMQdq2SGFqYYjjVlL5lSP9MScc5w1u4rCHARHali3dnrfbnfMjOO07GoKI8GhJtb9c6WJ8SXLjJhMbJg1szKGw6xMQD7QR2E4UMBwoIC/bY8mZyJ3QHIAAAAASUVORK5CYII=",
        title = "孩子的平板",
        status = "已断网",
        online = false
    )
}

/**
 * Adds one absolutely placed view per call and leaves all of its layout to wireStyle.
 */
private fun ViewContainer<*, *>.wire(
    picture: GuidePicture,
    x: Float,
    y: Float,
    length: Float,
    angle: Float,
    color: Color,
    thickness: Float
) {
    View {
        attr {
            wireStyle(picture, x, y, length, thickness, color, angle)
        }
    }
}

private fun DivAttr.wireStyle(
    picture: GuidePicture,
    x: Float,
    y: Float,
    length: Float,
    thickness: Float,
    color: Color,
    angle: Float
) {
    positionAbsolute()
    // Subtracting half the length puts x at the horizontal middle of the unrotated bar; for
    // example, x 136 with length 92 gives a left edge of u(90).
    left(picture.u(x - length / 2f))
    top(picture.u(y))
    // Thickness is used raw here and in the radius, unlike the other measures. A radius of half
    // the thickness rounds both ends of the bar fully.
    size(picture.u(length), thickness)
    borderRadius(thickness / 2f)
    backgroundColor(color)
    transform(Rotate(angle))
}

private fun ViewContainer<*, *>.antenna(
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    x: Float,
    angle: Float
) {
    View {
        attr {
            positionAbsolute()
            left(picture.u(x))
            top(picture.u(74f))
            size(picture.u(7f), picture.u(76f))
            borderRadius(picture.u(4f))
            backgroundColor(design.pale)
            // Anchor(0.5f, 1f) puts the transform origin at the bottom middle, so the rotation
            // swings the top while the base stays put. The Scale of 1 and zero Translate leave
            // size and position unchanged.
            transform(Rotate(angle), Scale(1f, 1f), Translate(0f, 0f), Anchor(0.5f, 1f))
        }
    }
}

private fun ViewContainer<*, *>.device(
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    x: Float,
    scale: Float,
    image: String,
    title: String,
    status: String,
    online: Boolean
) {
    // The piece receives x minus 70, which is half of the 140f also passed, so the device at x 100
    // is given 30. Its content lambda builds the card from the online flag, image, title and
    // status.
    picture.piece(this, x - 70f, 262f, scale, 0f, 140f) {
        routerDeviceContent(online, picture, image, design, title, status, this)
    }
}

/*
 * Draws a two-card picture for a first-run guide onto a GuidePicture board, then hands the board
 * its play and stop callbacks. Each card is built by pictureCard, and its body is made of
 * absolutely placed views whose positions and sizes all go through board.u. Three views are
 * captured in Ref holders while the tree is built, so the play closure can reach them later. play
 * passes those holders, the board, this container and its argument on to playPictureAnimation.
 * stop and play share one counter, and stop only increments it.
 */
private fun ViewContainer<*, *>.setupPicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    // Ref.ObjectRef holders start empty. The View builders below fill them, so they stay empty
    // until setupPicture has built the views, and the play closure captures the holders rather
    // than the views.
    val handleRef = Ref.ObjectRef<DivView?>()
    val dotRef = Ref.ObjectRef<DivView?>()
    val knobRef = Ref.ObjectRef<DivView?>()
    card(
        this,
        board,
        design,
        24f,
        1,
        "\u63D2\u4E0A\u7535\u6E90",
        "\u5BB6\u91CC\u4EFB\u610F\u63D2\u5EA7",
    ) {
        // A pictureBox 2 units wide and 106 tall at x 113, which draws a thin vertical bar.
        pictureBox(board, 113f, 12f, 2f, 106f, Color(0x52FFFFFF))
        View {
            attr {
                positionAbsolute()
                left(board.u(100f))
                top(board.u(44f))
                size(board.u(14f), board.u(34f))
                borderRadius(board.u(3f))
                backgroundColor(Color(0x14FFFFFF))
                border(Border(1.8f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        View {
            // handleRef and this view are passed to buildPlug, which does the rest of this view's
            // setup.
            buildPlug(handleRef, design, board, this)
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(14f))
                top(board.u(80f))
                size(board.u(3f), board.u(20f))
                borderRadius(board.u(1.5f))
                backgroundColor(design.pale)
                // Scale(1, 1) and Translate(0, 0) change nothing, so only the -11 degree rotation
                // applies. Anchor(0.5, 1) pivots the bar around its bottom centre. The next view
                // uses the same values with +11 degrees, so the two bars tilt in opposite
                // directions.
                transform(
                    Rotate(-11f),
                    Scale(1f, 1f),
                    Translate(0f, 0f),
                    Anchor(0.5f, 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(45f))
                top(board.u(80f))
                size(board.u(3f), board.u(20f))
                borderRadius(board.u(1.5f))
                backgroundColor(design.pale)
                transform(
                    Rotate(11f),
                    Scale(1f, 1f),
                    Translate(0f, 0f),
                    Anchor(0.5f, 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(6f))
                top(board.u(98f))
                size(board.u(50f), board.u(18f))
                borderRadius(board.u(6f))
                backgroundColor(Color(0xFFF4F7FB))
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(board.u(8f))
            }
            // Draws two small dots in a row. Only the second one (it == 1) gets a 3-unit left
            // margin, so the first sits right at the 8-unit row padding.
            repeat(2) {
                View {
                    attr {
                        size(board.u(4f), board.u(4f))
                        borderRadius(board.u(2f))
                        backgroundColor(Color(0xFF2BA471))
                        if (it > 0) {
                            marginLeft(board.u(3f))
                        }
                    }
                }
            }
        }
    }
    // This card passes 203f and 2 where the first card passes 24f and 1, and it reuses the same
    // design.
    card(
        this,
        board,
        design,
        203f,
        2,
        "\u8FDE\u4E0A\u5BB6\u91CC Wi-Fi",
        "\u624B\u673A\u4E0A\u8DDF\u7740\u63D0\u793A\u70B9\u51E0\u4E0B",
    ) {
        // Outlined frame 54 by 116 units at (38, 6), with rounded corners of radius 11.
        View {
            attr {
                positionAbsolute()
                left(board.u(38f))
                top(board.u(6f))
                size(board.u(54f), board.u(116f))
                borderRadius(board.u(11f))
                backgroundColor(Color(0x0FFFFFFF))
                border(Border(1.8f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        pictureBox(board, 58f, 13f, 14f, 2f, Color(0x66FFFFFF), 1f)
        // The three 38 by 13 rows sit at y 28, 49 and 70, 21 units apart. Only the middle one,
        // built next, has an amber border, an icon and a bar.
        pictureBox(board, 46f, 28f, 38f, 13f, Color(0x1FFFFFFF), 4f)
        View {
            attr {
                positionAbsolute()
                left(board.u(46f))
                top(board.u(49f))
                size(board.u(38f), board.u(13f))
                borderRadius(board.u(4f))
                backgroundColor(Color(0x38FFB547))
                border(Border(1.4f, BorderStyle.SOLID, design.amber))
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(board.u(3f))
            }
            // Draws the embedded PNG icon at 8 units, passing design.amber along with it.
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
                board.u(8f),
                design.amber,
            )
            View {
                attr {
                    size(board.u(16f), board.u(2f))
                    borderRadius(board.u(1f))
                    backgroundColor(design.amber)
                    marginLeft(board.u(4f))
                }
            }
        }
        pictureBox(board, 46f, 70f, 38f, 13f, Color(0x1FFFFFFF), 4f)
        // knobRef captures this ring. It is a 12-unit circle (radius 6) at (66, 50), so its centre
        // is at (72, 56). Its opacity starts at 0, so it is invisible until something raises it.
        View {
            knobRef.element = this
            attr {
                positionAbsolute()
                left(board.u(66f))
                top(board.u(50f))
                size(board.u(12f), board.u(12f))
                borderRadius(board.u(6f))
                opacity(0f)
                border(Border(1.5f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        View {
            // The dot is 11 units with radius 5.5 at (66.5, 50.5), so its centre is also (72, 56)
            // and it sits exactly inside the knob ring. Like the ring, it starts at opacity 0.
            dotRef.element = this
            attr {
                positionAbsolute()
                left(board.u(66.5f))
                top(board.u(50.5f))
                size(board.u(11f), board.u(11f))
                borderRadius(board.u(5.5f))
                backgroundColor(Color(0xFFFFFFFF))
                opacity(0f)
            }
        }
    }
    // A full-width caption strip at y 312 and u(390) wide. alignItemsCenter centres the text
    // horizontally inside it.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(board.u(312f))
            width(board.u(390f))
            alignItemsCenter()
        }
        Text {
            attr {
                text("之后电视、平板改连它的 Wi-Fi，就归它管")
                fontSize(board.u(13f))
                color(design.soft)
            }
        }
    }
    // This single IntRef is captured by both closures. Every stop call increments it, and play
    // hands the same object to switchPlugDemo, so both see the current count.
    val stopCount = Ref.IntRef()
    board.stop = {
        stopCount.element++
    }
    board.play = {
        switchPlugDemo(stopCount, dotRef, board, handleRef, knobRef, this, it)
    }
}

/**
 * Draws one absolutely positioned plain rectangle. x, y, width, height and radius are all in board
 * units and each is converted through board.u. If no radius is given, it defaults to 0f.
 */
private fun ViewContainer<*, *>.pictureBox(
    board: GuidePicture,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    color: Color,
    radius: Float = 0f,
) {
    View {
        attr {
            positionAbsolute()
            left(board.u(x))
            top(board.u(y))
            size(board.u(width), board.u(height))
            borderRadius(board.u(radius))
            backgroundColor(color)
        }
    }
}

/*
 * Builds parts of a first-run guide: numbered step cards with an illustration slot, an animated
 * plug demo, and a stacked list of checked rows. The plug demo keeps its state in Ref holders.
 * plugRef is filled by buildPlug, lightRef and ringRef hold the other views, and runRef counts
 * animation runs. switchPlugDemo bumps the counter before it either shows a static end state or
 * starts loop, whose chained timers all go through later, so timers from an older run see a
 * different counter and do nothing. Every view access is a safe call, so steps are skipped while a
 * Ref is still empty.
 */
// One numbered step card with a 130x130 illustration slot filled by [content].
private fun card(
    container: ViewContainer<*, *>,
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    left: Float,
    step: Int,
    title: String,
    description: String,
    content: ViewContainer<*, *>.() -> Unit
) {
    picture.piece(container, left, 28f, 0.1f, 0f, 163f) {
        View {
            attr {
                alignItemsCenter()
                paddingLeft(picture.u(14f))
                paddingRight(picture.u(14f))
                paddingTop(picture.u(16f))
                paddingBottom(picture.u(18f))
                borderRadius(picture.u(22f))
                backgroundColor(Color(0x0DFFFFFF))
                border(Border(1.5f, BorderStyle.DASHED, Color(0x4DFFFFFF)))
            }
            // A row 135 wide that holds only the badge, so the badge sits at the start of the row
            // instead of being centred by the outer alignItemsCenter.
            View {
                attr {
                    width(picture.u(135f))
                    flexDirectionRow()
                }
                View {
                    attr {
                        paddingLeft(picture.u(9f))
                        paddingRight(picture.u(9f))
                        paddingTop(picture.u(3f))
                        paddingBottom(picture.u(3f))
                        borderRadius(picture.u(10f))
                        backgroundColor(Color(0x29FFB547))
                    }
                    Text {
                        attr {
                            // The step number is interpolated between two escaped characters, so
                            // the badge shows whatever value the caller passes, with no range
                            // check.
                            text("\u7b2c $step \u6b65")
                            fontSize(picture.u(13f))
                            fontWeight700()
                            color(design.amber)
                        }
                    }
                }
            }
            View {
                attr {
                    size(picture.u(130f), picture.u(130f))
                    marginTop(picture.u(10f))
                }
                // content runs with the 130x130 slot as its receiver, so anything it adds is laid
                // out inside that box; buildPlug gives its view the same 130x130 size and pins it
                // absolutely at 0,0.
                content(this)
            }
            Text {
                attr {
                    text(title)
                    fontSize(picture.u(17f))
                    fontWeight600()
                    color(Color(0xFFFFFFFFL))
                    marginTop(picture.u(10f))
                }
            }
            Text {
                attr {
                    text(description)
                    fontSize(picture.u(13f))
                    color(design.soft)
                    textAlignCenter()
                    marginTop(picture.u(4f))
                }
            }
        }
    }
}

// One plain rectangle of the plug drawing, placed like pictureBox.
private fun box(container: ViewContainer<*, *>, picture: GuidePicture, x: Float, y: Float, width: Float, height: Float, color: Color, radius: Float) =
    container.pictureBox(picture, x, y, width, height, color, radius)

// The plug drawing; starts pulled out to the left and is moved by [plugged].
private fun buildPlug(
    plugRef: Ref.ObjectRef<DivView?>,
    design: FirstRunGuideDesign,
    picture: GuidePicture,
    view: DivView
) {
    // The view is stored before styling so that plugged and loop can reach it later; until this
    // runs, their safe calls on plugRef do nothing.
    plugRef.element = view
    view.attr {
        positionAbsolute()
        left(0f)
        top(0f)
        size(picture.u(130f), picture.u(130f))
        // This starting offset equals the one plugged uses for the pulled-out state, so a
        // non-animated plugged(false) leaves the drawing unchanged.
        transform(Translate(0f, 0f, picture.u(-14f)))
    }
    box(view, picture, 35f, 60f, 27f, 2.5f, design.pale, 1.25f)
    box(view, picture, 35f, 60f, 2.5f, 40f, design.pale, 1.25f)
    box(view, picture, 86f, 53.5f, 18f, 3f, design.pale, 1.5f)
    box(view, picture, 86f, 65.5f, 18f, 3f, design.pale, 1.5f)
    box(view, picture, 62f, 46f, 25f, 30f, design.amber, 6f)
}

private fun plugged(picture: GuidePicture, plugRef: Ref.ObjectRef<DivView?>, inserted: Boolean, animated: Boolean) {
    // There are only two states: offset 0 means plugged in, and the same negative value as
    // buildPlug's start means pulled out. Inserting animates over 1.0 s and pulling out over 0.5
    // s, both ease-in-out; when not animated, the transform is set at once.
    val offset = if (inserted) 0f else picture.u(-14f)
    if (animated) {
        plugRef.element?.animateToAttr(Animation.easeInOut(if (inserted) 1.0f else 0.5f)) {
            transform(Translate(0f, 0f, offset))
        }
    } else {
        plugRef.element?.attr {
            transform(Translate(0f, 0f, offset))
        }
    }
}

private fun ring(ringRef: Ref.ObjectRef<DivView?>, expanded: Boolean, visible: Boolean) {
    // Sets the ring instantly. loop calls ring(false, true) to reset it to scale 1 and opacity 0.9
    // just before animating it to scale 2.8 and opacity 0, so every pulse starts from the same
    // small visible ring; the centre anchor keeps the scaling symmetric.
    val scale = if (expanded) 2.8f else 1.0f
    ringRef.element?.attr {
        opacity(if (visible) 0.9f else 0f)
        transform(Rotate(0f), Scale(scale, scale), Translate(0f, 0f), Anchor(0.5f, 0.5f))
    }
}

// Shows the finished state when [showStatic] is set, otherwise restarts the plug-in animation loop.
private fun switchPlugDemo(
    runRef: Ref.IntRef,
    lightRef: Ref.ObjectRef<DivView?>,
    picture: GuidePicture,
    plugRef: Ref.ObjectRef<DivView?>,
    ringRef: Ref.ObjectRef<DivView?>,
    container: ViewContainer<*, *>,
    showStatic: Boolean
) {
    // Incrementing first invalidates every pending later callback from the previous run, because
    // each callback compares the counter with the value it captured. This also happens in the
    // static branch, which is how a running loop gets stopped.
    runRef.element++
    val run = runRef.element
    if (showStatic) {
        plugged(picture, plugRef, true, false)
        lightRef.element?.attr {
            opacity(0.95f)
        }
        ring(ringRef, false, false)
    } else {
        loop(lightRef, picture, plugRef, ringRef, container, runRef, run)
    }
}

// Runs [action] after [delay] ms unless a newer run has started meanwhile.
private fun later(
    container: ViewContainer<*, *>,
    runRef: Ref.IntRef,
    run: Int,
    delay: Int,
    action: () -> Unit
): String {
    return setTimeout(container.pagerId, delay) {
        // The check runs when the timer fires, not when it is scheduled, so a superseded action is
        // skipped and schedules nothing further, which ends that chain.
        if (runRef.element == run) {
            action()
        }
    }
}

private fun loop(
    lightRef: Ref.ObjectRef<DivView?>,
    picture: GuidePicture,
    plugRef: Ref.ObjectRef<DivView?>,
    ringRef: Ref.ObjectRef<DivView?>,
    container: ViewContainer<*, *>,
    runRef: Ref.IntRef,
    run: Int
) {
    // Each cycle starts by resetting, without animation, to plug pulled out, light off and ring
    // hidden, so it begins the same way whatever state the previous cycle or a static display left
    // behind.
    plugged(picture, plugRef, false, false)
    lightRef.element?.attr {
        opacity(0f)
    }
    ring(ringRef, false, false)
    // One cycle: a 500 ms wait, then the plug slides in over 1.0 s. 1400 ms later the light
    // flashes on in 0.15 s while the ring pulses out over 1.1 s. 1600 ms after that the plug pulls
    // out and the light fades over 0.5 s, and 500 ms later the cycle restarts, so a cycle lasts
    // 4000 ms.
    later(container, runRef, run, 500) {
        plugged(picture, plugRef, true, true)
        later(container, runRef, run, 1400) {
            lightRef.element?.animateToAttr(Animation.easeOut(0.15f)) {
                opacity(0.95f)
            }
            ring(ringRef, false, true)
            ringRef.element?.animateToAttr(Animation.easeOut(1.1f)) {
                opacity(0f)
                transform(Rotate(0f), Scale(2.8f, 2.8f), Translate(0f, 0f), Anchor(0.5f, 0.5f))
            }
            later(container, runRef, run, 1600) {
                plugged(picture, plugRef, false, true)
                lightRef.element?.animateToAttr(Animation.easeInOut(0.5f)) {
                    opacity(0f)
                }
                later(container, runRef, run, 500) {
                    // The restart passes the same run value, so the loop continues until
                    // switchPlugDemo bumps the counter. The call comes from a timer callback, so
                    // the chain does not deepen the stack.
                    loop(lightRef, picture, plugRef, ringRef, container, runRef, run)
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.startPicture(board: GuidePicture, rows: List<String>) {
    val design = FirstRunGuideDesign
    // Centres a stack of 64-high rows with 12 gaps inside a height of 400, then lifts it by 6. For
    // 3 rows: (400 − 192 − 24) / 2 − 6 = 86.
    val top = (400f - rows.size * 64f - (rows.size - 1) * 12f) / 2f - 6f
    rows.forEachIndexed { index, row ->
        val position = index.toFloat()
        // Each row sits 76 below the previous one (64 height plus 12 gap), so 3 rows start at 86,
        // 162 and 238. The third argument grows by 0.22 per row, giving 0.1, 0.32 and 0.54.
        board.piece(this, 24f, top + 76f * position, position * 0.22f + 0.1f, 0f, 342f) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    height(board.u(64f))
                    paddingLeft(board.u(16f))
                    paddingRight(board.u(16f))
                    borderRadius(board.u(18f))
                    backgroundColor(design.glass)
                    border(Border(1f, BorderStyle.SOLID, design.glassLine))
                }
                View {
                    attr {
                        size(board.u(30f), board.u(30f))
                        borderRadius(board.u(15f))
                        backgroundColor(design.mint)
                        allCenter()
                    }
                    // The icon is an embedded PNG data URI, passed with a size and a color and
                    // drawn in the centre of the 30-wide mint circle.
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        board.u(16f),
                        Color(0xFF062A1BL)
                    )
                }
                Text {
                    attr {
                        text(row)
                        fontSize(board.u(17f))
                        fontWeight600()
                        color(Color(0xFFFFFFFFL))
                        marginLeft(board.u(14f))
                        // flex(1f) gives the label the width left after the 30-wide circle and its
                        // 14 margin, so the text fills the rest of the row.
                        flex(1f)
                    }
                }
            }
        }
    }
}
