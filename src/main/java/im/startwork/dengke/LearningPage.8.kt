/*
 * Drives a Kuikly pager that turns host pager events into updates of the learning model and its
 * source, and ties page lifecycle to background work. Appear and disappear toggle visibility
 * flags, foreground or background the source and guide, and resync the system bar and answer
 * keyboard. Destroy tears down presenters and source state, then sets destroyed. Several
 * self-rescheduling setTimeout loops poll speech, answers and resend countdowns, and each stops at
 * its next run once destroyed is true. Calls on source are made only after account is initialized.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View
import kotlin.math.max

class LearningPage : Pager() {
    private lateinit var account: LearningController
    private lateinit var backNavigation: LearningBackNavigation
    private var destroyed = false
    private lateinit var noticePresenter: LearningNoticePresenter
    private var parentRootPager: LearningParentRootPages? = null
    private val harmonyTextSelection = HarmonyTextSelection()

    override fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {
        when (pagerEvent) {
            "configurationDidChanged" -> {
                // A missing fontSizeScale reaches updateFontScale as -1.0. The system bar is
                // resynced only after super has handled the change.
                if (!destroyed) updateFontScale(eventData.optDouble("fontSizeScale", -1.0))
                super.onReceivePagerEvent(pagerEvent, eventData)
                syncSystemBarSurface()
            }
            "dengkeFontScaleChanged" -> if (!destroyed) {
                updateFontScale(eventData.optDouble("fontScale", -1.0))
            }
            "dengkeScreenReaderChanged" -> if (!destroyed && eventData.opt("screenReader") is Boolean) {
                // The is Boolean check means an absent or non-boolean value leaves
                // screenReaderEnabled unchanged, instead of taking optBoolean's fallback.
                screenReaderEnabled = eventData.optBoolean("screenReader")
            }
            "dengkeReduceMotionChanged" -> if (!destroyed && eventData.opt("reduceMotion") is Boolean) {
                loadingReducedMotion = eventData.optBoolean("reduceMotion")
            }
            "dengkeSystemBack" -> if (!destroyed && ::backNavigation.isInitialized) {
                backNavigation.handle(eventData.optInt("revision"))
            }
            "dengkeUsageInteraction" -> if (!destroyed && ::account.isInitialized && !model.isParentTrial) source.usageInteraction()
            "dengkeCourseDownloadBackgroundEnded" -> if (!destroyed && ::account.isInitialized) {
                source.courseDownloads.backgroundTaskEnded(eventData.optInt("revision"))
            }
            "dengkeNetworkChanged" -> if (!destroyed && ::account.isInitialized) {
                // as? Boolean yields null for a missing or non-boolean field, and the change is
                // then dropped.
                val value = eventData.opt("available") as? Boolean
                if (value != null) source.networkChanged(value)
            }
            "dengkeAppLink" -> if (!destroyed && ::account.isInitialized) {
                source.openAppLink(eventData.optString("url"))
            }
            "dengkeHandwritingModels" -> if (!destroyed) {
                // runCatching turns unparsable states into null for InkDevice.update. The version
                // bump follows either way, and model.changed fires only while the parent input
                // settings page is shown.
                InkDevice.update(
                    runCatching { JSONObject(eventData.optString("states")) }.getOrNull()
                )
                answerInputVersion += 1
                if (model.screen == "parent" && model.parent.page == "parentInputSettings") {
                    model.changed()
                }
            }
            else -> super.onReceivePagerEvent(pagerEvent, eventData)
        }
    }

    /**
     * A guide that the model is replaying wins over the account's own first-run guide.
     */
    private fun getDisplayedGuide(): LearningFirstRunGuide =
        if (model.firstRunGuide.replaying) model.firstRunGuide else account.firstRunGuide

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Set before foregrounding so that canAccessRefresh can pass again once the page is
        // visible.
        loadingVisible = true
        if (::account.isInitialized) {
            source.foregrounded()
            if (guideVisible) getDisplayedGuide().foregrounded()
        }
        if (::noticePresenter.isInitialized) noticePresenter.setVisible(true)
        syncSystemBarSurface()
        syncAnswerKeyboard()
    }

    /**
     * These steps mirror pageDidAppear in reverse order, with super called last rather than first.
     */
    override fun pageDidDisappear() {
        loadingVisible = false
        harmonyTextSelection.clear()
        syncAnswerKeyboard()
        if (::account.isInitialized) model.imagePreview?.let(model::closeImagePreview)
        syncSystemBarSurface()
        homeRefreshPolling.cancel()
        if (::noticePresenter.isInitialized) noticePresenter.setVisible(false)
        if (::account.isInitialized) {
            if (guideVisible) getDisplayedGuide().backgrounded()
            source.backgrounded()
        }
        super.pageDidDisappear()
    }

    override fun pageWillDestroy() {
        setHarmonyExitEdge(false)
        parentRootPager?.destroy()
        homeRefreshPolling.cancel()
        if (::noticePresenter.isInitialized) noticePresenter.destroy()
        if (::account.isInitialized) {
            source.cancelHomeRefresh()
            source.parentStorage.reset()
            source.syncDiagnostics.reset()
            source.parentTrial.end()
            source.courseDownloads.reset()
            source.stopSpeech()
        }
        // Set after the cleanup above. The tick loops and event handlers check this flag and do
        // nothing from here on.
        destroyed = true
        super.pageWillDestroy()
    }

    private fun tickSpeech() {
        // Reschedules itself every 250 ms, so each call starts a loop that runs until destroyed is
        // set.
        if (destroyed) return
        model.pollSpeech()
        model.reports.tick()
        setTimeout(pagerId, 250) { tickSpeech() }
    }

    // 每 5 秒执行一次答案同步，页面销毁后通过 destroyed 检查自然停止。
    private fun tickAnswers() {
        if (destroyed) return
        model.answerSyncTick()
        setTimeout(pagerId, 5_000) { tickAnswers() }
    }

    private fun tickHomeRefreshWait(m: LearningController) {
        if (!destroyed) {
            homeRefreshPolling.start { m.advanceHomeRefreshWait() }
        }
    }

    /**
     * All conditions must hold: the page is live and visible, it is not covered for accessibility,
     * m is the very same controller instance as model (identity, not equality), and m.rewardOwner
     * equals owner.
     */
    internal fun canAccessRefresh(m: LearningController, owner: String) =
        !destroyed && loadingVisible && !coveredForAccessibility && model === m && m.rewardOwner == owner

    private fun tickCode() {
        // countdown is still updated after destroy; only the rescheduling stops, and it also stops
        // once the value is 0 or less.
        countdown = model.resendSeconds()
        if (countdown > 0 && !destroyed) setTimeout(pagerId, 1_000) { tickCode() }
    }

    private fun tickParentCode() {
        // Shows the longer of the two resend timers, so 12 and 40 shows 40, and ticking continues
        // until both have run out.
        parentSeconds = max(model.parent.resendSeconds(), model.parent.resendSeconds(true))
        if (parentSeconds > 0 && !destroyed) setTimeout(pagerId, 1_000) { tickParentCode() }
    }

    private fun ViewContainer<*, *>.withDraftSidebar(model: LearningController, content: ViewContainer<*, *>.() -> Unit) {
        // Without the sidebar, the content renders straight into the receiver. Otherwise the
        // sidebar and the content go into a flex row, with the sidebar first.
        if (!showsDraftSidebar(model, pagerData.pageViewWidth)) {
            content(this)
            return
        }
        View {
            attr {
                flex(1f)
                flexDirectionRow()
                backgroundColor(Design.parentPaper)
            }
            // Re-render the parent sidebar whenever the parent content version changes.
            vbind({ parentContentVersion }) {
                renderParentSidebar(source)
            }
            content(this)
        }
    }
}
