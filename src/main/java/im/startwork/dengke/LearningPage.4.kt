/*
 * Tracks scroll offsets, sheet and menu state and observable version counters for a learning page
 * driven by a LearningController. It also turns view frames into page coordinates, adjusted for
 * how far the active parent or result surface has scrolled. Accessibility focus is either moved on
 * the view directly or, on Harmony and after a short delay, through the "DengkeLearning" native
 * module. Each delayed callback re-checks that the page is not destroyed, loading is visible, the
 * screen reader is on and the same controller is still current, so a late timer does nothing once
 * the user has moved on.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout

class LearningPage : Pager() {
    /**
     * While this is null, syncAnswerKeyboard returns without calling the native module.
     */
    private var account: LearningController? = null
    /**
     * Non-null only while openQuestionPicker is running; it is cleared right after the picker call
     * returns.
     */
    private var questionPickerOpener: String? = null
    /**
     * Delayed focus callbacks check this so they stop acting once it is set.
     */
    private var destroyed = false
    /**
     * Last enabled state sent to the native keyboard call, so the call goes out only when the
     * state changes.
     */
    private var simpleAnswerKeyboard = false
    private var notebookOriginalReturn: OriginalQuestionReturn? = null
    private var dataContentVersion by observable(0)
    internal var parentScrollIdentity by observable("")
        private set
    private var catalogDownloadProgress by observable(0)
    internal var homeScrollOffset = 0f
    internal var courseScrollOffset = 0f
    internal var resultScrollOffset = 0f
    internal var notebookScrollOffset = 0f
    /**
     * Keyed by parentScrollIdentity; a missing key counts as no scroll.
     */
    internal val parentScrollOffsets = mutableMapOf<String, Float>()

    internal fun parentFieldFrame(view: DeclarativeBaseView<*, *>): Frame {
        // Example: a converted y of 500 with 120 stored for the current parent identity gives a
        // returned y of 380.
        val frame = view.convertFrame(view.frame, null)
        return Frame(
            frame.x,
            frame.y - (parentScrollOffsets[parentScrollIdentity] ?: 0f),
            frame.width,
            frame.height
        )
    }
    private var parentChildMenu by observable<LearningParentChildMenu.Request?>(null)

    /**
     * Off Harmony the row is focused at once. On Harmony nothing happens unless the screen reader
     * is on, and after 100 ms the row must still be rendered and the request must still be the
     * current child menu.
     */
    internal fun focusChildMenuSelection(request: LearningParentChildMenu.Request, row: DeclarativeBaseView<*, *>) {
        // On Harmony the selected row is focused through the native module once it has rendered.
        if (pagerData.params.optString("clientPlatform") != "harmony") {
            row.accessibilityFocus()
            return
        }
        if (!screenReaderEnabled) return
        setTimeout(pagerId, 100) {
            if (destroyed || !loadingVisible || !screenReaderEnabled || !source.parent.childMenu.currentMenu(request) || row.renderView == null) {
                return@setTimeout
            }
            acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to "child-menu-selected")) {}
        }
    }
    internal fun readingFieldFrame(view: DeclarativeBaseView<*, *>): Frame {
        // Only the historyResult screen and a task whose displayed phase is "complete" subtract
        // resultScrollOffset; other non-parent screens return the converted frame unchanged.
        if (model.screen == "parent") return parentFieldFrame(view)
        val frame = view.convertFrame(view.frame, null)
        if (model.screen != "historyResult" && (model.screen != "task" || model.displayTask().optString("phase") != "complete")) {
            return frame
        }
        return Frame(frame.x, frame.y - resultScrollOffset, frame.width, frame.height)
    }
    internal fun openNotebookOriginal(m: LearningController, entry: JSONObject, key: String) {
        // Nothing is opened when the controller reports no notebook surface identity.
        val s = m.notebookSurfaceIdentity() ?: return
        // The offset is read before navigating, and the return record is kept only if navigation
        // actually reached notebookOriginal, stamped with navigationVersion plus one.
        val notebookScrollOffset = notebookScrollOffset
        m.viewNotebookOriginal(entry)
        if (m.screen == "notebookOriginal") {
            notebookOriginalReturn = OriginalQuestionReturn(s, m.navigationVersion + 1, key, notebookScrollOffset)
        }
    }

    /**
     * The caller's current() adds its own staleness check, which runs after the 160 ms delay along
     * with the page checks.
     */
    internal fun restoreReadingReturnFocus(m: LearningController, focusID: String = "original-question-return", current: () -> Boolean) {
        if (!screenReaderEnabled) return
        setTimeout(pagerId, 160) {
            if (!destroyed && loadingVisible && model == m && screenReaderEnabled && !coveredForAccessibility && current()) {
                acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to focusID)) {}
            }
        }
    }
    private var parentTrialConfirmation by observable<LearningParentChildMenu.TrialPrompt?>(null)
    private var libraryChoiceMenu by observable<LearningParentLibrary.ChoiceMenu?>(null)
    private var rewardPicker by observable<LearningParentRewards.Picker?>(null)
    private var securitySheetRevision by observable(0)
    private var securityContentVersion by observable(0)
    internal fun openQuestionPicker(m: LearningController, opener: String) {
        // A stale controller is ignored, so questionPickerOpener is never set for it.
        if (model != m) return
        questionPickerOpener = opener
        if (m.screen == "task") m.showTrialQuestions() else m.showPracticeQuestions()
        questionPickerOpener = null
    }

    private fun focusQuestionPicker(m: LearningController, focusID: String, current: () -> Boolean) {
        if (!screenReaderEnabled) return
        // Both values are captured before the 160 ms delay; if either changes meanwhile, focus is
        // skipped.
        val rewardOwner = m.rewardOwner
        val questionSheetRevision = questionSheetRevision
        setTimeout(pagerId, 160) {
            if (!destroyed && loadingVisible && model == m && m.rewardOwner == rewardOwner && screenReaderEnabled && questionSheetRevision == this.questionSheetRevision && current()) {
                acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to focusID)) {}
            }
        }
    }
    private var historyRangeIdentity by observable<String?>(null)
    private var questionSheetRevision by observable(0)
    private var questionSheetVersion by observable(0)
    /**
     * Any change in these joined controller fields yields a different string, so comparing two
     * fingerprints shows whether the question surface changed.
     */
    private fun questionSurfaceFingerprint(m: LearningController) =
        "${m.rewardOwner}|${m.presentationScreen}|${m.task}|${m.freeQuestion()}|" +
            "${m.practiceIndex}|${m.practiceFeedback}|${m.textAnswer}|${m.selected}|" +
            "${m.busy}|${m.pending}|${m.conflict}"
    private var reportSheetIdentity by observable<String?>(null)
    private var periodSheetIdentity by observable(0)
    private var reportImageRequest by observable(0)
    private var courseActivitySheet by observable<LearningNotice?>(null)
    private var membershipSheet by observable<LearningNotice?>(null)
    private var reportContentVersion by observable(0)
    internal var contentVersion by observable(0)
        private set
    private var answerInputVersion by observable(0)
    private var audioVersion by observable(0)
    private var audioControlVersion by observable(0)
    private var rewardSheetRevision by observable(0)
    private var rewardSheetVersion by observable(0)
    private fun rewardSurfaceFingerprint(m: LearningController) =
        "${m.rewardOwner}|${m.rewards.state}|${m.rewards.dailySpent}|${m.rewards.loading}|" +
            "${m.rewards.busy}|${m.rewards.pending}|${m.rewards.notice}|" +
            "${m.rewards.lastOrder}|${m.rewards.resultAlert}"
    private var rewardQuantityVersion by observable(0)
    private var wordResultsVersion by observable(0)
    private var notebookResultsVersion by observable(0)
    private var notebookPickerRevision by observable(0)
    private fun notebookSurfaceFingerprint(m: LearningController): String {
        // The entry list is read once and used both for the expanded-mistake lookup and in the
        // string.
        val list = m.notebookEntries()
        return "${m.notebookTime}|${m.notebookType}|${m.notebookLesson}|" +
            "${m.notebookFilter}|${m.notebookSolidExpanded}|${m.expandedNotebookMistakes(list)}|" +
            "$list|${m.notebookUndoID}|${m.message}"
    }
    private var resultVersion by observable(0)

    private fun syncAnswerKeyboard() {
        // Applies only on Harmony, and only after account is set and before the page is destroyed.
        if (pagerData.params.optString("clientPlatform") != "harmony" || account == null || destroyed) return
        // Example: the keyboard turns on once loading is visible, nothing covers the page for
        // accessibility and the model uses the English answer keyboard; a repeat call with the
        // same result sends nothing.
        val enabled = loadingVisible &&
            !coveredForAccessibility &&
            model.usesEnglishAnswerKeyboard()
        if (simpleAnswerKeyboard == enabled) return
        simpleAnswerKeyboard = enabled
        acquireModule<LearningModule>("DengkeLearning").call(
            "simpleAnswerKeyboard", obj("enabled" to enabled)
        ) {}
    }
}
