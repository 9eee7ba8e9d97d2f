package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.base.event.TouchParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.RichTextAttr
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * A Kuikly Pager that holds the learning page's state. Properties declared with the observable
 * delegate notify Kuikly's reactive system when written, so views bound to them update. Plain vars
 * change without triggering any update.
 */
class LearningPage : Pager() {
    internal var startingRefresh: RefreshView? = null
    /**
     * A plain counter starting at 0. Writing it refreshes nothing; only writes to the observable
     * scratchRevision below can trigger an update.
     */
    private var scratchChanges = 0
    /**
     * Delayed focus callbacks check this so they stop acting once it is set.
     *
     * Checked first in syncSystemBarSurface, so once it is true no further colors are sent.
     *
     * Every delayed callback in this file checks this flag first, so no focus call or undo expiry
     * runs against a torn-down page.
     *
     * Guards deferred work: drag steps scheduled through setTimeout and the blocking loading
     * liveness check both skip when this is true.
     */
    private var destroyed = false
    private var rewardRefresh: RefreshView? = null
    private var ledgerRefresh: RefreshView? = null
    /**
     * Set only when the "courses" list is built with refresh enabled; the other refresh fields
     * follow the same pattern for their screens.
     */
    private var homeRefresh: RefreshView? = null
    /**
     * Scroll offsets are plain Floats starting at 0f. Storing a new offset on every scroll event
     * therefore never forces a re-render.
     */
    internal var homeScrollOffset = 0f
    /**
     * Declared internal rather than private, so other code in the same module can read and write
     * this offset directly.
     */
    internal var notebookScrollOffset = 0f
    private var courseRefresh: RefreshView? = null
    internal var courseScrollOffset = 0f
    private var dataRefresh: RefreshView? = null
    /**
     * Assigned through the catalog layout's callback with the RefreshView that renderer supplies.
     */
    private var parentRefresh: RefreshView? = null
    /**
     * Assigned through the refreshRef callback when renderReportBlock builds the report layout;
     * null until then.
     */
    private var reportRefresh: RefreshView? = null
    internal var resultScrollOffset = 0f
    /**
     * Holds values from the last layout pass. The next pass compares them with fresh ones to
     * decide whether renderVersion must rise.
     */
    private var layoutHomeLoading = false
    private var layoutVideoWatching = false
    /**
     * Two separate ReadingUIState instances. Each is a val, so the page keeps the same object for
     * its whole life and changes happen inside it.
     */
    private val studyReadingState = ReadingUIState()
    /**
     * A single instance, so the plain question header and the reading layout see the same reading
     * state.
     */
    private val readingState = ReadingUIState()
    /**
     * Holds the text selection menu; the overlay draws only while menu is non-null and the page is
     * not covered for accessibility.
     */
    internal val harmonyTextSelection = HarmonyTextSelection()
    private var scratchRevision by observable(0)
    /**
     * Bound to the current question identity on every sync and hidden while a question video is
     * being watched.
     *
     * Created once when the page is constructed and handed to every rebuild of the card practice
     * sheet, so scratch content outlives those rebuilds.
     *
     * Created once per page and passed to renderScratchToggle on every rebuild of the header, so
     * each render of the toggle works with the same instance.
     */
    private val scratchPaper =
        LearningScratchPaper { scratchRevision = ++scratchChanges }
    /**
     * Held as a val with no delegate, so the reference itself is never replaced and observers
     * never see a new instance assigned here.
     */
    private val originalState = OriginalQuestionUIState()
    private var readingVersion by observable(0)
    private var readingMenu by observable<LearningReadingControls.Menu?>(null)
    /**
     * Last readingControls.version seen, so readingVersion rises once per change and not on every
     * sync.
     */
    private var readingPreferencesVersion = 0
    private var coursePicker by observable<LearningCoursePicker.Request?>(null)
    /**
     * Keyed by a String paired with an Int, so two entries with the same String but different Ints
     * are distinct keys.
     *
     * Keyed by identity and index, filled by attachStructuredChoice and emptied by
     * detachStructuredChoice; focusStructuredChoice only reads it.
     */
    private val structuredChoiceViews = mutableMapOf<Pair<String, Int>, DeclarativeBaseView<*, *>>()
    private var readingIdentity: String? = null
    private var notebookPickerFrame: NotebookPickerFrame? = null
    /**
     * Same pattern as questionFrame, but for the reward exchange sheet keyed on
     * rewardSheetRevision.
     */
    private var rewardFrame: RewardSheetFrame? = null
    /**
     * Non-null only while openQuestionPicker is running; it is cleared right after the picker call
     * returns.
     *
     * Stored in each new QuestionSheetFrame as its opener. When the sheet closes while being
     * retained, focus returns to this id.
     */
    private var questionPickerOpener: String? = null
    /**
     * Pending notebook return position; it is read and then cleared by the next notebook list
     * build, so it applies at most once.
     */
    private var notebookOriginalReturn: OriginalQuestionReturn? = null
    /**
     * Last legal document seen by syncLegalDocumentFocus, compared by reference to detect opening
     * or closing.
     */
    private var focusedLegalDocument: LegalDocument? = null
    /**
     * The focus revision counters all start at 0. They are plain Ints, so changing them does not
     * notify observers.
     *
     * Each *FocusRevision counter is raised when its sheet or menu changes. A pending focus timer
     * captures the value and does nothing if the counter has moved on since.
     */
    private var childMenuFocusRevision = 0
    private var readingMenuFocusRevision = 0
    private var childSheetFocusRevision = 0
    private var routerWiFiBandsFocusRevision = 0
    private var routerDayFocusRevision = 0
    private var routerAllowFocusRevision = 0
    private var routerEditorFocusRevision = 0
    /**
     * Incremented on every request, so an older pending timer sees a mismatched revision and drops
     * out.
     */
    private var legalFocusRevision = 0
    private var structuredChoiceFocusRevision = 0
    private lateinit var backNavigation: LearningBackNavigation
    /**
     * Replaced on every renderParentRootLayout call by the newly built root pages object.
     */
    private var parentRootPager: LearningParentRootPages? = null
    internal var pageContainer: DivView? = null
    private lateinit var noticePresenter: LearningNoticePresenter
    /**
     * Last enabled state sent to the native keyboard call, so the call goes out only when the
     * state changes.
     */
    private var simpleAnswerKeyboard = false
    /**
     * Last value sent to the platform, so repeated calls with the same value send nothing.
     */
    private var harmonyExitEdge = false
    private var routerAllowCustom = false
    /**
     * While this is null, syncAnswerKeyboard returns without calling the native module.
     *
     * Built in created() and compared by identity with model (model === account) to tell when the
     * login controller is the active model.
     */
    private lateinit var account: LearningController
    private var renderVersion by observable(0)
    internal var courseHomeSingleColumn by observable(false)
    /**
     * Starts at 1.0, a neutral scale. It is observable, so assigning a new scale updates views
     * bound to it.
     */
    internal var systemFontScale by observable(1.0)
    private var countdown by observable(0)
    private var loginDigits by observable("")
    private var loginStateVersion by observable(0)
    private var parentDigits by observable("")
    private var parentSeconds by observable(0)
    private var parentContentVersion by observable(0)
    private var savingIdentity by observable("")
    internal var loadingVisible by observable(false)
    internal var loadingReducedMotion by observable(false)
    internal var coveredForAccessibility by observable(false)
    private var guideVisible by observable(false)
    private var guideOwnsLogin by observable(false)
    /**
     * Non-null while the question picker sheet should show; the sheet redraws only when
     * questionSheetRevision changes, and its liveness lambda compares against this field with ===,
     * so assigning a new frame retires the old sheet.
     */
    private var questionFrame: QuestionSheetFrame? = null
    /**
     * A nullable observable that starts as null. Any non-null value later assigned notifies views
     * bound to this property.
     */
    private var hintSheet by observable<OpenQuestionHint?>(null)
    private var hintVideoVersion by observable(0)
    /**
     * Same role as coursePickerModel, for the reading menu's closed-by-toggle test.
     *
     * Controller whose readingControls must report readingMenu as current before the text size
     * menu is drawn; while null, nothing is drawn.
     */
    private var readingMenuModel: LearningController? = null
    /**
     * Records the model that was active when coursePicker was last read, so a picker that vanished
     * under a different model does not count as closed by toggle.
     *
     * Controller that must confirm the open coursePicker is current; while null, the course picker
     * layer draws nothing even if coursePicker is set.
     */
    private var coursePickerModel: LearningController? = null
    private var imagePreview by observable<CourseImagePreview?>(null)
    private var parentRewardInputVersion by observable(0)
    /**
     * Same pattern for the security sheet, keyed on securitySheetRevision and page width; its
     * digit callback also re-runs the liveness test before editing.
     */
    private var securityFrame: SecuritySheetFrame? = null
    /**
     * Nullable Long, null until a value is assigned; because it is observable, each assignment
     * notifies bound views.
     */
    private var routerWallTime by observable<Long?>(null)
    private var parentLibraryInputVersion by observable(0)

    /*
     * Holds the learning page's observable state and moves screen-reader focus to specific controls
     * after the UI changes. Each focus helper first captures a snapshot of the current state, such as
     * a revision counter, a device version or the current page. It then schedules a 160 ms timer, and
     * the timer acts only if that snapshot still matches, the page is alive, the screen reader is on
     * and nothing covers the page. Focus then goes either to a registered view or through the
     * "DengkeLearning" module's "focusAccessibilityControl" call by control id.
     */
    // Holds the learning page's state and its accessibility focus handling.

    internal var parentGateVersion by observable(0)
        private set
    private var parentGateStateVersion by observable(0)
    private var parentExitProgress by observable(0f)
    internal var bookOpening by observable<HomeBookOpening?>(null)
    internal var screenReaderEnabled by observable(false)
        private set
    internal var openAssignmentResults by observable(setOf<String>())
    // Polling ticks fire after 50 ms and are dropped once the page is destroyed.
    private val homeRefreshPolling by lazy {
        LearningHomeRefreshPolling { callback -> setTimeout(pagerId, 50) { if (!destroyed) callback() } }
    }
    internal var dataScrollIdentity by observable<String?>(null)
        private set
    /**
     * A later attach for the same key replaces the earlier view.
     */
    internal fun attachStructuredChoice(identity: String, index: Int, view: DeclarativeBaseView<*, *>) {
        structuredChoiceViews[identity to index] = view
    }
    internal fun detachStructuredChoice(identity: String, index: Int, view: DeclarativeBaseView<*, *>) {
        // Removes only the same instance, so a late detach from an old view cannot drop a newer
        // view registered under the same key.
        if (structuredChoiceViews[identity to index] === view) {
            structuredChoiceViews.remove(identity to index)
        }
    }
    internal fun focusStructuredChoice(m: LearningController, identity: String, index: Int) {
        if (!loadingVisible || !screenReaderEnabled) return
        // Calls for index 1 and then index 2 within 160 ms take revisions 1 and 2; the first timer
        // then sees 1 != 2 and does nothing.
        val revision = ++structuredChoiceFocusRevision
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || revision != structuredChoiceFocusRevision ||
                model !== m || !m.readerActive || m.mathAnswerIdentity != identity ||
                !screenReaderEnabled || coveredForAccessibility
            ) return@setTimeout
            // The view must still be registered and have a render view when the timer fires.
            val target = structuredChoiceViews[identity to index]?.takeIf { view ->
                view.renderView != null
            } ?: return@setTimeout
            // On the "harmony" platform, focus goes through the bridge using the id from
            // structuredChoiceFocusID; elsewhere the view focuses itself.
            if (pagerData.params.optString("clientPlatform") == "harmony") {
                val bridge = acquireModule<LearningModule>("DengkeLearning")
                bridge.call("focusAccessibilityControl", obj(
                    "id" to structuredChoiceFocusID(index),
                )) {}
            } else {
                target.accessibilityFocus()
            }
        }
    }
    internal fun restoreRouterAppFocus(m: LearningController, id: String) {
        if (!screenReaderEnabled) return
        // Version, scope and page are captured now, and the timer compares against them to skip
        // focus after any change.
        val devices = m.parentDevices
        val routerVersion = devices.version
        val routerDeviceScope = devices.deviceScope
        val parentPage = m.parent.page
        // This helper has no revision counter, so two quick requests can both fire.
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || model !== m || !screenReaderEnabled ||
                coveredForAccessibility || !m.parent.hasAccess || m.parent.page != parentPage ||
                devices.version != routerVersion ||
                devices.deviceScope != routerDeviceScope
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj("id" to "router-app-$id")) {}
        }
    }
    internal fun restoreRouterWiFiBandsFocus(
        m: LearningController,
        editor: LearningParentDevices.Editor,
        combined: Boolean,
    ) {
        if (!screenReaderEnabled) return
        val routerVersion = m.parentDevices
        // As in focusStructuredChoice, only the newest request survives the 160 ms wait.
        val revision = ++routerWiFiBandsFocusRevision
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || source !== m ||
                !screenReaderEnabled || revision != routerWiFiBandsFocusRevision ||
                !routerVersion.currentEditor(editor) || routerVersion.center.busy ||
                !routerVersion.wifiBands || routerVersion.wifiCombined != combined
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj(
                "id" to "router-editor-wifi-bands")) {}
        }
    }
    private fun updateFontScale(value: Double) {
        // Rejects NaN, infinite, zero or negative values, so the previous scale stays in place.
        if (value.isInfinite() || value.isNaN() || value <= 0) return
        systemFontScale = value
        // For example, 1.35 sets single column, while 1.3 clears it.
        courseHomeSingleColumn = value >= 1.35
    }
    private fun syncLegalDocumentFocus(m: LearningController) {
        val previous = focusedLegalDocument
        val next = m.aboutLegalDocument
        if (previous === next) return
        focusedLegalDocument = next
        // The revision is bumped even when the screen reader is off, which cancels any timer
        // already pending.
        val revision = ++legalFocusRevision
        if (!screenReaderEnabled) return
        val rewardOwner = m.rewardOwner
        // If a document opened, focus moves to its close control; if one closed, focus moves to
        // that document's row. Both being null cannot reach here, because the earlier identity
        // check returns first.
        val controlId = next?.let { "legal-document-close" } ?: previous?.let {
            legalDocumentRowFocusID(it)
        } ?: return
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || !screenReaderEnabled ||
                model !== m || m.rewardOwner != rewardOwner ||
                revision != legalFocusRevision || m.screen != "parent" ||
                !m.parent.hasAccess || m.parent.page != "parentAbout" ||
                m.aboutLegalDocument !== next || m.legalPrompt.isNotEmpty() ||
                (next == null && coveredForAccessibility)
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj("id" to controlId)) {}
        }
    }
    /**
     * Dragging is allowed only on the root parent overview page, outside trial mode, with nothing
     * covering the page and no notice target.
     */
    private fun canDragParentExit() = !destroyed && loadingVisible &&
        model.parent.page == "parentOverview" && model.parent.canPageRoot &&
        !model.isParentTrial && !coveredForAccessibility && noticeTarget() == null
    private fun setHarmonyExitEdge(enabled: Boolean) {
        // Does nothing on other platforms or when the flag already has the requested value.
        if (pagerData.params.optString("clientPlatform") != "harmony" ||
            harmonyExitEdge == enabled
        ) return
        harmonyExitEdge = enabled
        val bridge = acquireModule<LearningModule>("DengkeLearning")
        bridge.call("parentExitEdge", obj("enabled" to enabled)) {}
    }

    /*
     * Tracks scroll offsets, sheet and menu state and observable version counters for a learning page
     * driven by a LearningController. It also turns view frames into page coordinates, adjusted for
     * how far the active parent or result surface has scrolled. Accessibility focus is either moved on
     * the view directly or, on Harmony and after a short delay, through the "DengkeLearning" native
     * module. Each delayed callback re-checks that the page is not destroyed, loading is visible, the
     * screen reader is on and the same controller is still current, so a late timer does nothing once
     * the user has moved on.
     */

    private var dataContentVersion by observable(0)
    internal var parentScrollIdentity by observable("")
        private set
    private var catalogDownloadProgress by observable(0)
    /**
     * Keyed by parentScrollIdentity; a missing key counts as no scroll.
     *
     * Parent-area scroll offsets, cleared when parentScrollOwner changes to another rewardOwner.
     *
     * Offsets keyed by scroll identity; the same map goes to LearningParentRootPages and is
     * written by the course sheet callback.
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
    private var historyRangeIdentity by observable("")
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
    private var reportSheetIdentity by observable("")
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
        if (pagerData.params.optString("clientPlatform") != "harmony" || !::account.isInitialized || destroyed) return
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

    /*
     * Works out the top and bottom system bar colors from whichever sheets, confirmations and overlays
     * are open, and sends them to the native module only when the pair changes. syncSystemBarSurface
     * reads the controller from model, picks a base background through hasParentSurface, and applies
     * each visible layer to a LearningSystemBarSurface in a fixed order. The reactive state fields
     * hold the sheet identities, dialogs and versions that those checks read. Nothing is sent until
     * account is initialized, and nothing is sent after destroyed is set.
     */
    // Works out the system bar surface for the page from the sheets, confirmations and overlays
    // that are open, and holds the delegated state that those checks read.

    /**
     * Last key sent as "top/bottom" in decimal ints. It starts as null, so the first sync always
     * calls the module.
     */
    private var systemBarSurface: String? = null
    private var publicationSheetIdentity by observable("")
    private var publicationSheetVersion by observable(0)
    private var nameSheetIdentity by observable("")
    private var nameSheetVersion by observable(0)
    private var configurationNumberIdentity by observable("")
    private var configurationNumberVersion by observable(0)
    private var configurationConfirmation by observable<LearningCourseConfiguration.SavePrompt?>(null)
    private var childSheetIdentity by observable("")
    private var childSheetVersion by observable(0)
    private var childInputVersion by observable(0)
    private var routerEditor by observable<LearningParentDevices.Editor?>(null)
    private var routerEditorVersion by observable(0)
    private var routerAllowDialog by observable<LearningParentDevices.AllowDialog?>(null)
    private var routerAllowVersion by observable(0)
    private var routerConfirmation by observable<LearningNotice?>(null)
    private var routerConfirmationVersion by observable(0)
    private var devicePrerequisiteSheet by observable<LearningNotice?>(null)
    private var rewardDeletion by observable<LearningNotice?>(null)
    private var rewardDeletionVersion by observable(0)
    private var routerBindingInputVersion by observable(0)
    private var routerBindingClock by observable(0)
    private var routerDayEditor by observable<LearningParentDevices.DayEditor?>(null)
    private var routerDayVersion by observable(0)
    /**
     * True when a trial draft exists outside the student experience, or when the presentation
     * screen is a listed login, parent or report screen or one of LearningData.roots. That choice
     * selects the 0xF1F2F6 base instead of 0xF3F1EA.
     */
    private fun hasParentSurface(controller: LearningController): Boolean {
        if (controller.trialSession?.draft != null && controller.trialSession?.studentExperience != true) {
            return true
        }
        return controller.presentationScreen in listOf("login", "guardian", "verify", "account", "parent", "childSwitch") ||
            controller.presentationScreen in LearningData.roots ||
            controller.presentationScreen in listOf("report", "reportHistory", "reportShare", "learningDataHistory")
    }
    private fun syncSystemBarSurface() {
        if (destroyed || !::account.isInitialized) return
        val c = model
        val width = pagerData.pageViewWidth
        // Pages narrower than 768 count as compact. On a compact page the top bar turns 0xF6B93F
        // while the draft notice shows, and sheets default to no inset.
        val compact = width < 768f
        val background = if (hasParentSurface(c)) 0xF1F2F6 else 0xF3F1EA
        var surface = LearningSystemBarSurface(
            top = if (compact && showsDraftExperienceNotice(c)) 0xF6B93F else background,
            bottom = background
        )

        // Applies a sheet's colors to the surface while the sheet is visible.
        fun sheet(visible: Boolean, maxWidth: Float, color: Int = 0xF1F2F6, dim: Int = 102, inset: Boolean = !compact) {
            if (visible) surface = surface.sheet(width, maxWidth, color, dim, inset)
        }

        fun confirmation(visible: Boolean) {
            sheet(visible, 768f, dim = 122)
        }

        // Prints six uppercase hex digits, with zero padding for small values: 0x081428 becomes
        // "81428", which is padded to "#081428".
        fun hex(value: Int): String = "#" + value.toString(16).padStart(6, '0').uppercase()

        val parentPrompt =
            c.screen == "parent" && c.parent.gate.isEmpty() && c.parentLibrary.update.visible
        // Each step builds on the surface left by the previous steps, so later layers are applied
        // on top of earlier ones and the order of these calls shapes the result.
        sheet(parentPrompt, 720f, inset = false)
        sheet(publicationSheetIdentity.isNotEmpty(), 640f, inset = false)
        if (nameSheetIdentity.isNotEmpty()) surface = surface.overlay(102)
        if (configurationNumberIdentity.isNotEmpty()) surface = surface.overlay(102)
        confirmation(configurationConfirmation != null)
        sheet(childSheetIdentity.isNotEmpty(), 640f, inset = false)
        // The day editor is a 600-wide sheet on compact pages but only a light overlay of 56 on
        // wide ones.
        if (compact) sheet(routerDayEditor != null, 600f, inset = false)
        else if (routerDayEditor != null) surface = surface.overlay(56)
        val editor = routerEditor
        if (editor != null) {
            // The editor's own sheet flag decides between a 600-wide sheet and a plain overlay of
            // 102.
            if (editor.sheet) sheet(true, 600f, inset = false)
            else surface = surface.overlay(102)
        }
        confirmation(routerAllowDialog != null)
        confirmation(routerConfirmation != null)
        confirmation(devicePrerequisiteSheet != null)
        confirmation(rewardDeletion != null)
        confirmation(parentTrialConfirmation != null)
        confirmation(membershipSheet != null)
        if (source.parentLibrary.author.cancellation.busy) surface = surface.overlay(102)
        securityFrame?.let { frame ->
            sheet(true, 720f, if (frame.screen == "childSwitch") 0xF3F1EA else 0xF1F2F6)
        }
        sheet(c.isCardPractice, Float.MAX_VALUE, 0xF3F1EA)
        sheet(c.aboutLegalDocument != null, 640f, 0xFFFFFF, inset = !compact)
        if (c.legalPrompt.isNotEmpty()) surface = surface.overlay(102)
        // Report and period sheets share one layer: 720 wide on compact and 590 otherwise, always
        // with dim 61.
        sheet(reportSheetIdentity.isNotEmpty() || periodSheetIdentity != 0, if (compact) 720f else REPORT_SHARE_MAX_WIDTH, dim = REPORT_SHARE_SCRIM_ALPHA)
        sheet(rewardFrame != null, 720f, 0xF3F1EA)
        sheet(notebookPickerFrame != null, 600f, 0xF3F1EA)
        sheet(historyRangeIdentity.isNotEmpty(), 720f, 0xF3F1EA)
        sheet(questionFrame != null, if (c.isCardPractice) 580f else 720f, 0xF3F1EA)
        if (imagePreview != null) {
            surface = surface.overlay(77)
            // On compact pages an image preview also forces the bottom bar to white after the
            // overlay.
            if (compact) surface = surface.copy(bottom = 0xFFFFFF)
        }
        if (savingIdentity.isNotEmpty() && loadingVisible) surface = surface.overlay(122)
        // The guide replaces the whole surface, so every layer applied above is discarded.
        if (guideVisible) surface = LearningSystemBarSurface(top = 0x17335F, bottom = 0x081428)
        // A surface of 0xF1F2F6 over 0xF1F2F6 gives the key "15856374/15856374", and an unchanged
        // key skips the native call.
        val key = "${surface.top}/${surface.bottom}"
        // Only tells the native side when the colors actually change.
        if (systemBarSurface != key) {
            systemBarSurface = key
            acquireModule<LearningModule>("DengkeLearning").call(
                "setSystemBarSurface",
                obj("topColor" to hex(surface.top), "bottomColor" to hex(surface.bottom))
            ) {}
        }
    }
    /**
     * Uses the guest controller while one exists, otherwise the account itself.
     */
    val source: LearningController
        get() = account.guestController ?: account
    /**
     * A controller presented by the parent trial takes priority over source. This is the
     * controller the surface checks read.
     */
    private val model: LearningController
        get() = source.parentTrial.presentedController ?: source

    /*
     * Picks at most one notice for the page to show and turns it into a LearningNoticeTarget, and
     * tracks when the audio controls need redrawing. noticeTarget checks the controller state in a
     * fixed order of priority and returns the first notice whose conditions hold, so the order of the
     * checks decides which notice wins when several are pending. Each target carries an owner, an
     * identity string, the notice and confirm and optional cancel callbacks that act on the same
     * request object. audioUpdated always bumps audioVersion, and bumps audioControlVersion only when
     * the control signature changes.
     */
    // This file shows part of the LearningPage class: it picks the notice to show for the current screen and keeps the audio control version in step with the audio state.
    // Members used here but declared in other parts of the class:
    // private var audioVersion: Int
    // private var audioControlVersion: Int
    // val source: LearningController
    // private val model: LearningController

  /**
   * Last signature seen by audioUpdated; it starts as null, so the first call always counts as a
   * change.
   */
  private var audioControlSignature: String? = null
  // This reads active notice from the current data and other state.
  internal fun noticeTarget(): LearningNoticeTarget? {
    // The cancellation is read from source, not from model, and the target it builds is owned by
    // source.
    val cancellation = source.parentLibrary.author.cancellation
    val resumeRequest = cancellation.request
    // Both the request and a confirmation must be present, and this check runs before the gate
    // check below, so this notice still shows while the parent gate is up.
    if (resumeRequest != null && cancellation.confirmation != null) {
      return LearningNoticeTarget(
        owner = source,
        host = resumeRequest.identity,
        notice = resumeRequest.notice,
        cancel = { cancellation.cancel(resumeRequest) },
        acknowledge = { cancellation.confirm(resumeRequest) },
      )
    }
    // While the parent screen has a gate that is not empty, no other notice is offered, whatever
    // else is pending.
    if (model.screen == "parent" && model.parent.gate.isNotEmpty()) return null
    // A seat confirmation shows only with parent access and only on the parentMembership page, and
    // it takes priority over a payment confirmation on that page.
    model.parentMembership.seatConfirmation?.takeIf {
      model.parent.hasAccess && model.parent.page == "parentMembership"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request.notice,
        cancel = { model.parentMembership.cancelSeatConfirmation(request) },
        acknowledge = { model.parentMembership.assignSeat(request) },
      )
    }
    model.parentMembership.paymentConfirmation?.takeIf {
      model.parent.hasAccess && model.parent.page == "parentMembership"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request.notice,
        cancel = { model.parentMembership.answerPayment(request, false) },
        acknowledge = { model.parentMembership.answerPayment(request, true) },
      )
    }
    // Result notices for membership and point top-up share one path; here the lambda parameter
    // source shadows the class's source property and means the pair's controller.
    listOf(
      model.parentMembership to "parentMembership",
      model.parentPointTopUp to "parentPointTopUp",
    ).forEach { (source, page) ->
      source.result?.takeIf { model.parent.hasAccess && model.parent.page == page }?.let { result ->
        return LearningNoticeTarget(
          owner = model,
          host = "${model.rewardOwner}|$page|result",
          notice = result,
          acknowledge = { source.acknowledgeResult(result) },
        )
      }
    }
    val author = model.parentLibrary.author
    // Removal confirmation needs only parent access, with no check of the page.
    model.parentLibrary.removalConfirmation?.takeIf {
      model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cancelStatusRemoval(request) },
        acknowledge = { model.parentLibrary.confirmStatusRemoval(request) },
      )
    }
    model.parentDevices.connections.confirmation?.takeIf {
      // A connection confirmation is skipped when it is the very same object as
      // prerequisiteConfirmation, because the check compares references with !==.
      model.parent.hasAccess && it !== model.parentDevices.connections.prerequisiteConfirmation
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentDevices.connections.cancel(request) },
        acknowledge = { model.parentDevices.connections.confirm(request) },
      )
    }
    // The uplink confirmation has no access or screen check, and its identity comes from
    // devices.identity rather than from the owner and page.
    model.parentDevices.binding.let { devices ->
      devices.uplinkConfirmation?.let { request ->
        return LearningNoticeTarget(
          owner = model,
          host = devices.identity,
          notice = request,
          cancel = { devices.cancelConnection(request) },
          acknowledge = { devices.confirmConnection(request) },
        )
      }
    }
    // The author's confirmation counts only while the author is active, and confirming it calls
    // regenerate.
    author.confirmation?.takeIf { author.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { author.cancel(request) },
        acknowledge = { author.regenerate(request) },
      )
    }
    // A generation failure during import outranks the import's own exit confirmation below, and it
    // offers only a confirm action.
    model.parentLibrary.importing.generationFailure?.takeIf { model.parentLibrary.importing.active }?.let { failure ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.parentLibrary.importing.identity}|${model.parent.page}",
        notice = failure,
        acknowledge = { model.parentLibrary.importing.acknowledgeGenerationFailure(failure) },
      )
    }
    model.parentLibrary.importing.confirmation?.takeIf { model.parentLibrary.importing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.importing.cancelExit(request) },
        acknowledge = { model.parentLibrary.importing.confirmExit(request) },
      )
    }
    model.parentLibrary.pointPurchaseConfirmation?.takeIf {
      model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cancelPointPurchase(request) },
        acknowledge = { model.parentLibrary.confirmPointPurchase(request) },
      )
    }
    // When the request has no cancelButton, cancel is null, so the target has no cancel action.
    model.parentLibrary.editing.confirmation?.takeIf { model.parentLibrary.editing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = request.cancelButton?.let { { model.parentLibrary.editing.cancel(request) } },
        acknowledge = { model.parentLibrary.editing.confirm(request) },
      )
    }
    model.parentLibrary.sharing.confirmation?.takeIf { model.parentLibrary.sharing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.sharing.cancel(request) },
        acknowledge = { model.parentLibrary.sharing.confirm(request) },
      )
    }
    model.parentStorage.confirmation?.takeIf { model.parent.hasAccess && model.parent.page == "parentStorage" }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentStorage.cancel(request) },
        acknowledge = { model.parentStorage.confirm(request) },
      )
    }
    // Cleanup confirmation needs the parent screen and the course maintenance page, with no check
    // of access.
    model.parentLibrary.cleanup.confirmation?.takeIf {
      model.screen == "parent" && model.parent.page == "parentCourseMaintenance"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cleanup.cancel(request) },
        acknowledge = { model.parentLibrary.cleanup.confirm(request) },
      )
    }
    // Update confirmation needs the parent screen and a visible update panel.
    model.parentLibrary.update.confirmation?.takeIf {
      model.screen == "parent" && model.parentLibrary.update.visible
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.update.cancelConfirmation(request) },
        acknowledge = { model.parentLibrary.update.confirm(request) },
      )
    }
    model.parentRewards.confirmation?.takeIf {
      // A rewards confirmation is held back while currentDeletion reports it for the given
      // request.
      model.screen == "parent" && !model.parentRewards.currentDeletion(it)
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentRewards.cancelConfirmation(request) },
        acknowledge = { model.parentRewards.confirm(request) },
      )
    }
    // The withdrawal identity includes the selected course ID, so switching courses gives a new
    // identity.
    model.parentLibrary.assignments.withdrawal?.takeIf {
      model.screen == "parent" && model.parent.page == "parentCourse" && model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|parentCourse|${model.parentLibrary.selectedID}",
        notice = request,
        cancel = { model.parentLibrary.assignments.cancelWithdrawal(request) },
        acknowledge = { model.parentLibrary.assignments.confirmWithdrawal(request) },
      )
    }
    // Each fallback notice is kept only when its own screen condition holds, so a null value means
    // "not chosen" in the confirm branch below.
    val shareNotice = model.reports.shareAlert?.takeIf {
      model.screen == "reportShare" || model.reports.period.visible
    }
    val rewardResult = model.rewards.resultAlert?.takeIf { model.screen == "rewards" }
    val parentDeviceError = model.parentDevices.readError?.takeIf { model.screen == "parent" }
    val childError = model.parent.childDetail.error?.takeIf { model.parent.childDetail.visible }
    val parentError = model.parent.errorAlert?.takeIf { model.parent.hasAccess }
    // The chain of elvis operators sets the order of priority, and the when in confirm tests the
    // same values in the same order. Example: if shareNotice is null and rewardResult is set, the
    // notice is rewardResult and confirm calls model.rewards.acknowledgeResult. If none of these
    // is set, the target falls back to model.errorNotice, and null is returned only when that is
    // null too.
    return (
      shareNotice
        ?: rewardResult
        ?: parentDeviceError
        ?: childError
        ?: parentError
        ?: model.errorNotice
    )?.let { notice ->
      LearningNoticeTarget(
        owner = model,
        host = "${model.rewardOwner}|${model.screen}|${model.parent.page}|${model.parent.gate}",
        notice = notice,
        acknowledge = {
          when {
            shareNotice != null -> model.reports.acknowledgeShareNotice(notice)
            rewardResult != null -> model.rewards.acknowledgeResult(notice)
            parentDeviceError != null -> model.parentDevices.acknowledgeReadError(notice)
            childError != null -> model.parent.childDetail.acknowledge(notice)
            parentError != null -> model.parent.acknowledgeError(notice)
            else -> model.acknowledgeError(notice)
          }
        },
      )
    }
  }
  /**
   * audioVersion rises on every call, while audioControlVersion rises only when the controls
   * identity or the message changes. Example: two calls with the same identity and message raise
   * audioVersion by 2 and audioControlVersion by at most 1.
   */
  private fun audioUpdated() {
    audioVersion++
    val signature = "${model.audioControlsIdentity}|${model.message}"
    if (signature != audioControlSignature) {
      // The signature is stored before the version is bumped, so repeat calls with the same
      // signature do not bump the version again.
      audioControlSignature = signature
      audioControlVersion++
    }
  }
  /**
   * Registers one LearningModule under the name "DengkeLearning", and each call builds a new
   * module and a new map.
   */
  override fun createExternalModules(): Map<String, Module> =
    mapOf("DengkeLearning" to LearningModule())

    /*
     * Sets up a Kuikly pager for learning: on creation it reads launch parameters, builds a
     * LearningController with a sync block supplied by this page, wires notice, back-navigation, clock
     * and router callbacks, and then restores the session. The sync block turns model and source state
     * into many version and revision counters. Most counters rise only when a string signature or an
     * object identity shows that the state behind them changed. Open sheets are held in frame objects
     * that record the model, owner and fingerprint they were opened for, so a closing sheet can be
     * told apart from a screen change. Screen-reader focus moves run on delayed timers. Each timer
     * checks a revision counter and the destroyed flag, so only the newest request acts.
     */
    /**
     * The pager keeps its sync bookkeeping in private fields. The last-seen values here are compared
     * with fresh state on every sync to decide which counters to raise.
     */

    /**
     * Stored scroll offsets keyed by scroll identity. They are cleared whenever dataOwner sees a
     * new rewardOwner.
     */
    internal val dataOffsets = mutableMapOf<String, Float>()
    private var dataOwner: String? = null
    private var dataSignature: String? = null
    private var parentScrollOwner: String? = null
    /**
     * The last routerDetail scroll identity, so the offset saved for a previous router detail can
     * be dropped when a different one opens.
     */
    private var lastRouterDetailScrollIdentity = ""
    /**
     * Last content, gate and report signatures. The matching version counter rises only when a
     * newly built string differs from the one stored here.
     */
    private var parentContentSignature: String? = null
    private var parentGateSignature: String? = null
    private var reportContentSignature: String? = null
    /**
     * Base presentation screen and question identity from the last layout pass, used to detect a
     * real surface change.
     */
    private var layoutScreen: String? = null
    private var layoutQuestionIdentity: String? = null
    /**
     * The notebook undo ID that already has an expiry timer, so each undo ID schedules one timer
     * only.
     */
    private var undoTimerID: String? = null
    /**
     * Child ID whose sheet was last open. When the sheet closes, focus can return to that child's
     * row.
     */
    private var childSheetFocusChild = ""
    // Wires the page to its model and source and syncs the sheets, menus, focus restoration,
    // refresh views and signatures used for rendering.
    override fun created() {
        // The font scale defaults to 1.0 when the parameter is absent. The motion, screen-reader
        // and typography settings are applied before the controller exists, because its sync block
        // reads screenReaderEnabled.
        super.created()
        loadingReducedMotion = pagerData.params.optBoolean("reduceMotion")
        screenReaderEnabled = pagerData.params.optBoolean("screenReader")
        updateFontScale(pagerData.params.optDouble("fontScale", 1.0))
        registerLearningTypography()
        // The trailing block is this page's sync routine. Each run rebuilds sheet state, focus
        // requests, scroll identities and signatures from the current model and source. It can run
        // before noticePresenter and backNavigation are assigned below, which is why those are
        // checked with isInitialized.
        account = LearningController(acquireModule<NativePort>("DengkeLearning")) {
            // During phone verification the digits shown are the challenge code. In every other
            // case they are the parent's typed input.
            parentDigits = if (model.screen == "verify" && model.parent.challengeMethod == "phone") model.challengeCode else model.parent.input
            val parentLibraryAuthor = source.parentLibrary.author
            // An empty identity means no publication sheet, and that empty value counts as "not
            // covered" in coveredForAccessibility.
            publicationSheetIdentity = if (parentLibraryAuthor.publicationVisible) parentLibraryAuthor.identity else ""
            publicationSheetVersion += 1
            nameSheetIdentity = source.parentLibrary.nameEditor.identity
            nameSheetVersion += 1
            configurationNumberIdentity = source.parentLibrary.configuration.numberEditor.identity
            configurationNumberVersion += 1
            val parentLibraryConfiguration = source.parentLibrary.configuration
            val parentLibraryConfirmation = parentLibraryConfiguration.confirmation
            // The confirmation is kept only while the configuration still treats it as current. A
            // stale confirmation becomes null and so closes its sheet.
            configurationConfirmation = if (parentLibraryConfirmation != null && parentLibraryConfiguration.currentConfirmation(parentLibraryConfirmation)) {
                parentLibraryConfirmation
            } else { null }
            val previousChildSheetIdentity = childSheetIdentity
            childSheetIdentity = source.parent.childDetail.identity
            // Focus work happens only when the child sheet identity actually changes. A sync that
            // leaves the sheet as it was raises childSheetVersion and nothing else.
            if (previousChildSheetIdentity != childSheetIdentity) {
                val textIdentity = childSheetIdentity
                val detail = source.parent.childDetail
                val previousFocusChild = childSheetFocusChild
                // Empty when the sheet has closed. A non-empty identity records the child it
                // shows, for example "c1", so a later close can refocus that child's row.
                childSheetFocusChild = detail.childID.takeIf { textIdentity.isNotEmpty() } ?: ""
                val requestRevision = ++childSheetFocusRevision
                // This delayed focus move happens only with a screen reader on the harmony client.
                // The timer re-checks that the owner, parent access and account page are unchanged
                // before acting.
                if (screenReaderEnabled && pagerData.params.optString("clientPlatform") == "harmony") {
                    val rewardOwner = source.rewardOwner
                    setTimeout(pagerId, 180) {
                        if (destroyed || requestRevision != childSheetFocusRevision || source.rewardOwner != rewardOwner || !source.parent.hasAccess || source.parent.page != "account" || !screenReaderEnabled) return@setTimeout
                        val target = when {
                            // A still-current sheet takes focus to its close control. A closed
                            // sheet (empty identity) returns focus to the previous child's row,
                            // but only if nothing else covers the screen and that child still
                            // appears in the profile's children list.
                            detail.current(textIdentity) -> "parent-child-close"
                            textIdentity.isEmpty() && !coveredForAccessibility && previousFocusChild.isNotEmpty() && source.profile.objects("children").any { it.optString("id") == previousFocusChild } -> parentChildRowFocusID(previousFocusChild)
                            else -> null
                        }
                        if (target != null) acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to target)) { }
                    }
                }
            }
            childSheetVersion += 1
            val previousRouterEditor = routerEditor
            // Only an editor the devices model still reports as current is kept. The !== below
            // compares references, so a new editor object with the same content still counts as a
            // change.
            val editor = source.parentDevices.editor?.takeIf { source.parentDevices.currentEditor(it) }
            routerEditor = editor
            if (previousRouterEditor !== editor) {
                val requestRevision = ++routerEditorFocusRevision
                if (screenReaderEnabled && pagerData.params.optString("clientPlatform") == "harmony") setTimeout(pagerId, 180) {
                    val devices = source.parentDevices
                    if (destroyed || !loadingVisible || !screenReaderEnabled || requestRevision != routerEditorFocusRevision) return@setTimeout
                    // The chain is checked in order: a current Wi-Fi editor gets its heading, a
                    // current router-name editor gets its input, and a closed editor returns focus
                    // to the button that opened it. Returning focus needs the screen uncovered and
                    // canRestoreRouterEditorFocus to hold; any other case gives null and no focus
                    // call.
                    val target = if (editor != null && editor.wifi && devices.currentEditor(editor)) "router-editor-wifi-heading" else if (editor != null && editor.kind == LearningParentDevices.EditorKind.RouterName && devices.currentEditor(editor)) "router-editor-rename-input" else if (editor != null || previousRouterEditor == null || coveredForAccessibility || !devices.canRestoreRouterEditorFocus(previousRouterEditor)) null else if (previousRouterEditor.wifi) "router-editor-wifi-open" else "router-editor-rename-open"
                    if (target != null) acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to target)) { }
                }
            }
            routerEditorVersion += 1
            val previousRouterAllowDialog = routerAllowDialog
            val previousRouterAllowCustom = routerAllowCustom
            val allow = source.parentDevices.allowDialog?.takeIf { source.parentDevices.currentAllow(it) }
            routerAllowDialog = allow
            routerAllowCustom = allow?.custom == true
            // A change is a different dialog object or a flip of the custom flag. Either one
            // advances routerAllowFocusRevision, so older pending timers give up.
            val routerAllowChanged = previousRouterAllowDialog !== allow || previousRouterAllowCustom != routerAllowCustom
            if (routerAllowChanged) routerAllowFocusRevision += 1
            val harmony = pagerData.params.optString("clientPlatform") == "harmony"
            // On harmony both opening and closing move focus. On other platforms only closing
            // (allow == null) does.
            if (routerAllowChanged && screenReaderEnabled && (harmony || allow == null)) {
                val rewardOwner = source.rewardOwner
                val requestRevision = routerAllowFocusRevision
                val custom = routerAllowCustom
                // The target is chosen now, when the change happens. The timer re-checks whether
                // it is still valid after the delay.
                val target = if (allow == null) "router-allow-open" else if (custom) "router-allow-custom-cancel" else "router-allow-heading"
                setTimeout(pagerId, 180) {
                    // && binds tighter than ||. The test therefore aborts when an open dialog is
                    // no longer current, or when a closed dialog cannot restore focus: no previous
                    // dialog, the screen is covered, or the parent page or device scope differs
                    // from when the dialog was opened.
                    if (destroyed || !loadingVisible || !screenReaderEnabled || source.rewardOwner != rewardOwner || requestRevision != routerAllowFocusRevision || !source.parent.hasAccess || allow != null && !source.parentDevices.currentAllow(allow) || allow == null && (
                        previousRouterAllowDialog == null ||
                        coveredForAccessibility ||
                        source.parent.page != previousRouterAllowDialog.page ||
                        source.parentDevices.deviceScope != previousRouterAllowDialog.scope
                    )) return@setTimeout
                    acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to target)) { }
                }
            }
            routerAllowVersion += 1
            // Each of these sheets is kept only while its owning model reports it current. The
            // matching Version counter rises on every sync whether or not the sheet changed.
            routerConfirmation = source.parentDevices.confirmation?.takeIf { source.parentDevices.currentConfirmation(it) }
            routerConfirmationVersion += 1
            devicePrerequisiteSheet = source.parentDevices.connections.prerequisiteConfirmation
            rewardDeletion = source.parentRewards.deletionConfirmation
            rewardDeletionVersion += 1
            val previousChildMenu = parentChildMenu
            val childMenu = source.parent.childMenu
            // A menu that is no longer current is treated as closed, so the reference check below
            // notices the switch to null.
            val menu = childMenu.menu?.takeIf { childMenu.currentMenu(it) }
            parentChildMenu = menu
            if (previousChildMenu !== menu) {
                val requestRevision = ++childMenuFocusRevision
                // Focus is restored only when a menu closes (it was non-null, now null). Opening a
                // menu schedules nothing, though it still advances the revision so an earlier
                // pending restore is cancelled.
                if (screenReaderEnabled && menu == null && previousChildMenu != null) setTimeout(pagerId, 180) {
                    if (!destroyed && loadingVisible && screenReaderEnabled && requestRevision == childMenuFocusRevision && !coveredForAccessibility && childMenu.canRestoreMenuFocus(previousChildMenu)) acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to if (previousChildMenu.student) "child-menu-student" else "child-menu-parent")) { }
                }
            }
            parentTrialConfirmation = source.parent.childMenu.confirmation?.takeIf { source.parent.childMenu.currentConfirmation(it) }
            val previousLibraryChoiceMenu = libraryChoiceMenu
            val choiceMenu = source.parentLibrary.choiceMenu?.takeIf { source.parentLibrary.currentChoiceMenu(it) }
            libraryChoiceMenu = choiceMenu
            // When the choice menu closes, focus goes to its trigger. The trigger ID comes from
            // the part of kind after the first ':', for example "a:b" gives "b"; a kind without
            // ':' is used whole. The same restore check runs again when the focus is applied.
            if (previousLibraryChoiceMenu != null && choiceMenu == null && source.parentLibrary.canRestoreConfigurationChoiceFocus(previousLibraryChoiceMenu)) restoreReadingReturnFocus(source, configurationChoiceTriggerFocusID(previousLibraryChoiceMenu.kind.substringAfter(':'))) { source.parentLibrary.canRestoreConfigurationChoiceFocus(previousLibraryChoiceMenu) }
            rewardPicker = source.parentRewards.picker?.takeIf { source.parentRewards.currentPicker(it) }
            val previousRouterDayEditor = routerDayEditor
            val dayEditor = source.parentDevices.dayEditor?.takeIf { source.parentDevices.currentDayEditor(it) }
            routerDayEditor = dayEditor
            if (previousRouterDayEditor !== dayEditor) {
                val requestRevision = ++routerDayFocusRevision
                // Opening a day editor moves focus only on harmony. Closing one moves focus on any
                // platform while a screen reader is on.
                if (screenReaderEnabled && (harmony || dayEditor == null)) setTimeout(pagerId, 180) {
                    if (destroyed || !screenReaderEnabled || requestRevision != routerDayFocusRevision) return@setTimeout
                    // A current editor focuses its heading. A closed editor focuses the row of the
                    // day it edited, but only when the screen is uncovered and canRestoreDayFocus
                    // allows it; otherwise there is no focus move.
                    val target = if (dayEditor != null && source.parentDevices.currentDayEditor(dayEditor)) "router-day-heading" else if (dayEditor != null || previousRouterDayEditor == null || coveredForAccessibility || !source.parentDevices.canRestoreDayFocus(previousRouterDayEditor)) null else routerDayRowFocusID(previousRouterDayEditor.day)
                    if (target != null) acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to target)) { }
                }
            }
            routerDayVersion = source.parentDevices.dayVersion
            routerWallTime = source.parentDevices.wallTime
            // Skipped on the first run if the sync block fires before backNavigation is assigned
            // later in created().
            if (::backNavigation.isInitialized) backNavigation.sync()
            // The version is compared before readingControls.sync() runs, so a change made by that
            // sync is picked up on the next pass.
            if (readingPreferencesVersion != model.readingControls.version) {
                readingPreferencesVersion = model.readingControls.version
                readingVersion += 1
            }
            model.readingControls.sync()
            val previousReadingMenu = readingMenu
            val newReadingMenu = model.readingControls.menu
            // It counts as closed by toggle only if the menu went from open to null under the same
            // model and the old menu still reports itself current. A menu lost to a model switch
            // or an invalidated menu gets no focus return.
            val closedByToggle = previousReadingMenu != null &&
                newReadingMenu == null &&
                readingMenuModel === model &&
                previousReadingMenu.current()
            readingMenuModel = model
            readingMenu = newReadingMenu
            val readingMenuOpen = newReadingMenu != null
            if (previousReadingMenu !== newReadingMenu) {
                val requestRevision = ++readingMenuFocusRevision
                val retainedModel = model
                // The timer is scheduled only when the menu is open or has just been closed by
                // toggle. It also bails if the model has been replaced in the meantime.
                if (screenReaderEnabled && (readingMenuOpen || closedByToggle)) setTimeout(pagerId, 180) {
                    if (destroyed || !loadingVisible || !screenReaderEnabled || requestRevision != readingMenuFocusRevision || model !== retainedModel) return@setTimeout
                    val target = if (newReadingMenu != null && retainedModel.readingControls.isCurrent(newReadingMenu)) {
                        "selected-reading-size"
                    } else if (!closedByToggle || previousReadingMenu == null || !previousReadingMenu.current() || coveredForAccessibility) {
                        null
                    } else {
                        previousReadingMenu.triggerFocusID
                    }
                    if (target != null) acquireModule<LearningModule>("DengkeLearning").call("focusAccessibilityControl", obj("id" to target)) { }
                }
            }
            val previousCoursePicker = coursePicker
            // A picker counts as closed by toggle only if it went from open to null under the same
            // model while its owner still matches coursePickerIdentity().
            val closedViaToggle = previousCoursePicker != null &&
                model.coursePicker.menu == null &&
                coursePickerModel === model &&
                previousCoursePicker.owner == model.coursePickerIdentity()
            coursePickerModel = model
            coursePicker = model.coursePicker.menu
            val coursePickerOpen = coursePicker != null
            // The security sheet shows for childSwitch and verify screens, and for the guardian
            // screen only while guardian verification is in progress.
            val showSecurity = model.screen in listOf("childSwitch", "verify") || (model.screen == "guardian" && model.parent.guardianVerification)
            val showQuestionPicker = model.screen in listOf("practiceQuestions", "trialQuestions")
            val showRewardSheet = model.screen == "rewardConfirm" && model.rewards.selected != null
            val notebookPicker = model.notebookPicker
            // Retaining means the picker has just closed but its frame still belongs to this model
            // and owner, on the notebook screen, with an unchanged fingerprint. Such a close is
            // treated as an overlay change and does not refresh the content under it.
            val retainingNotebookPicker = notebookPicker == null && notebookPickerFrame?.let { frame ->
                frame.model === model &&
                    frame.owner == model.rewardOwner &&
                    model.screen == "notebook" &&
                    frame.fingerprint == notebookSurfaceFingerprint(model)
            } == true
            if (notebookPicker != null) {
                val current = notebookPickerFrame
                // A new frame and revision are made only when the model, owner or picker object
                // changes. A picker that stays open keeps its frame and revision.
                if (current == null || current.model !== model || current.owner != model.rewardOwner || current.picker !== notebookPicker) {
                    notebookPickerFrame = NotebookPickerFrame(
                        model = model,
                        owner = model.rewardOwner,
                        picker = notebookPicker,
                        fingerprint = notebookSurfaceFingerprint(model)
                    )
                    notebookPickerRevision += 1
                }
            } else if (notebookPickerFrame != null) {
                notebookPickerFrame = null
                notebookPickerRevision += 1
            }
            // Same retaining test as the notebook picker, without the owner and screen checks.
            val retainingRewardSheet = !showRewardSheet && rewardFrame?.let { frame ->
                frame.model === model &&
                    frame.fingerprint == rewardSurfaceFingerprint(model)
            } == true
            if (showRewardSheet) {
                // showRewardSheet was true only if selected was non-null when it was read above.
                val selected = model.rewards.selected!!
                val current = rewardFrame
                if (current == null || current.model !== model || current.owner != model.rewardOwner || current.offer !== selected) {
                    rewardFrame = RewardSheetFrame(
                        model = model,
                        owner = model.rewardOwner,
                        offer = selected,
                        fingerprint = rewardSurfaceFingerprint(model)
                    )
                    rewardSheetRevision += 1
                }
                // The revision rises only for a new frame, but the version rises on every sync
                // while the sheet is open.
                rewardSheetVersion += 1
            } else if (rewardFrame != null) {
                rewardFrame = null
                rewardSheetRevision += 1
            }
            historyRangeIdentity = if (model.historyRangeOpen && model.screen == "historyPractice") model.practiceMenuIdentity() else ""
            val previousQuestionFrame = questionFrame
            // Evaluated before questionFrame is changed below, so it reflects the sheet that is
            // about to close.
            val retainingQuestionSheet = !showQuestionPicker && previousQuestionFrame?.let { frame ->
                frame.model === model &&
                    frame.fingerprint == questionSurfaceFingerprint(model)
            } == true
            if (showQuestionPicker) {
                val current = questionFrame
                // A new frame is needed when the model, owner, question screen or underlying
                // presentation screen changes. Switching between practiceQuestions and
                // trialQuestions therefore reopens the sheet and moves focus to its heading.
                if (
                    current == null ||
                    current.model !== model ||
                    current.owner != model.rewardOwner ||
                    current.screen != model.screen ||
                    current.base != model.presentationScreen
                ) {
                    val frame = QuestionSheetFrame(
                        model = model,
                        owner = model.rewardOwner,
                        screen = model.screen,
                        base = model.presentationScreen,
                        fingerprint = questionSurfaceFingerprint(model),
                        opener = questionPickerOpener
                    )
                    questionFrame = frame
                    questionSheetRevision += 1
                    // The predicate makes a delayed focus apply only if this exact frame is still
                    // open on the same screen.
                    focusQuestionPicker(model, "question-picker-heading") {
                        questionFrame === frame && model.screen == frame.screen
                    }
                }
                questionSheetVersion += 1
            } else if (previousQuestionFrame != null) {
                questionFrame = null
                questionSheetRevision += 1
                // Focus goes back to the opener only for a retained close, where the surface
                // fingerprint is unchanged. The move is also re-checked against the screen still
                // being uncovered and the sheet still closed.
                if (retainingQuestionSheet) previousQuestionFrame.opener?.let { focusQuestionPicker(model, it) { !coveredForAccessibility && questionFrame == null && questionSurfaceFingerprint(model) == previousQuestionFrame.fingerprint } }
            }
            if (showSecurity) {
                val current = securityFrame
                if (
                    current == null ||
                    current.model !== model ||
                    current.owner != model.rewardOwner ||
                    current.screen != model.screen ||
                    current.base != model.presentationScreen
                ) {
                    // Unlike the other frames this one stores no fingerprint, so a closed security
                    // sheet is never treated as retained.
                    securityFrame = SecuritySheetFrame(
                        model = model,
                        owner = model.rewardOwner,
                        screen = model.screen,
                        base = model.presentationScreen
                    )
                    securitySheetRevision += 1
                }
            } else if (securityFrame != null) {
                securityFrame = null
                securitySheetRevision += 1
            }
            // These callbacks are bound again on every sync so they stay attached to whatever
            // object model currently is, which can change, as the model === account tests show.
            model.answerInputChanged = { answerInputVersion += 1 }
            model.audioChanged = { audioUpdated() }
            model.hintVideoChanged = { hintVideoVersion += 1 }
            model.hintVideoUIVersion = { hintVideoVersion }
            model.audioUIVersion = { audioVersion }
            model.audioControlUIVersion = { audioControlVersion }
            loginDigits = model.code
            loginStateVersion += 1
            if (showSecurity) securityContentVersion += 1
            val historyScrollOwner = model.learningData.history
            // Saved data scroll offsets belong to one rewardOwner. Changing owner throws all of
            // them away.
            if (dataOwner != model.rewardOwner) {
                dataOwner = model.rewardOwner
                dataOffsets.clear()
            }
            // The identity joins owner, screen, history page and a page-specific key. For example
            // owner "o", screen "s", page "parentStatistics", period "week" and day 3 give
            // "o|s|parentStatistics|week|3".
            dataScrollIdentity = "${model.rewardOwner}|${model.screen}|${historyScrollOwner.page}|${when (historyScrollOwner.page) {
                "parentHistoryResult", "parentHistoryOriginal" -> historyScrollOwner.timeline.result.identity
                "parentHistoryCourse", "parentHistoryCourseDay" -> "${historyScrollOwner.timeline.courseID}|${historyScrollOwner.timeline.day}"
                "parentStatistics" -> "${historyScrollOwner.period}|${historyScrollOwner.day}"
                else -> ""
            }}"
            val dataSignature = "${model.rewardOwner}|${model.screen}|${historyScrollOwner.page}|${historyScrollOwner.version}|${historyScrollOwner.rewards}|${model.reports.items}|${model.reports.next}|${model.reports.historyLoading}|${model.reports.historyLoaded}|${model.reports.historyNotice}|${model.reports.latestNewDay}|${model.reports.overviewReport}|${model.reports.overviewNotice}|${model.reports.overviewLoading}"
            // On learningDataHistory the content version rises on every sync. On other screens it
            // rises only when the joined signature string differs from the stored one.
            if (model.screen == "learningDataHistory" || this.dataSignature != dataSignature) {
                this.dataSignature = dataSignature
                dataContentVersion += 1
            }
            // On data root screens the pull-to-refresh ends once loading stops. Elsewhere it ends
            // at once, unless history is still loading on the learningDataHistory screen.
            if (model.screen in LearningData.roots) {
                if (!model.learningData.loading) dataRefresh?.endLearningRefresh()
            } else if (model.screen != "learningDataHistory" || !historyScrollOwner.isLoading) {
                dataRefresh?.endLearningRefresh()
            }
            val parentPage = model.parent
            val courseScrollID = model.parentLibrary.selectedID
            // Runs when the parent library is shown after a course page for the same selected
            // course, as the scroll identity still built last sync shows. Focus returns to that
            // course's card, with the same conditions re-checked when the focus is applied.
            if (parentPage.hasAccess && parentPage.page == "parentLibrary" && courseScrollID.isNotEmpty() && parentScrollIdentity == "${model.rewardOwner}|parentCourse|$courseScrollID") restoreReadingReturnFocus(model, "parent-course-card-$courseScrollID") { parentPage.hasAccess && parentPage.page == "parentLibrary" && model.parentLibrary.selectedID == courseScrollID }
            savingIdentity = if (parentPage.saving) "${model.rewardOwner}|${parentPage.page}" else ""
            if (parentScrollOwner != model.rewardOwner) { parentScrollOwner = model.rewardOwner; parentScrollOffsets.clear() }
            val accountScope = "${model.rewardOwner}|parentPointHistory"
            // parentScrollIdentity still holds last sync's value here. Entering point history from
            // anywhere except itself or the top-up page drops its saved offset, so it opens at the
            // top, while returning from top-up keeps the position.
            if (parentPage.page == "parentPointHistory" && parentScrollIdentity != accountScope && parentScrollIdentity != "${model.rewardOwner}|parentPointTopUp") parentScrollOffsets.remove(accountScope)
            // The first matching branch wins. All root pages share the key "parentRootPages" and
            // so share one scroll slot. Pages whose scroll depends on a selected item add that
            // item's identity, so different items keep separate offsets.
            val parentScrollContent = when (parentPage.page) {
                "parentOverview", "home",
                "parentLibrary",
                "parentRewards", "parentDevices" -> "parentRootPages"
                "parentAddCourse" -> "${parentPage.page}|${model.parentLibrary.usesCatalogList()}|${model.parentLibrary.catalogIdentity}"
                in model.parentLibrary.author.pages -> "${parentPage.page}|${model.parentLibrary.author.draftID}"
                in model.parentLibrary.editing.pages -> model.parentLibrary.editing.identity
                in model.parentLibrary.sharing.pages -> "${parentPage.page}|${model.parentLibrary.sharing.identity}"
                in model.parentLibrary.contents.pages -> "${parentPage.page}|${model.parentLibrary.contents.identity}"
                in model.parentLibrary.importing.routes -> model.parentLibrary.importing.scrollIdentity
                "parentCourse",
                "parentCourseAdvanced",
                "parentCourseInfo",
                "parentCourseRevision",
                "parentCourseMaintenance",
                    in model.parentLibrary.configuration.pages -> "${parentPage.page}|${model.parentLibrary.selectedID}"
                "parentCatalog", "parentCatalogProduct", "parentCatalogTrial" -> "${parentPage.page}|${model.parentLibrary.catalogIdentity}|${model.parentLibrary.catalogSelection?.identity}"
                "parentMaintenanceConfirm" -> "${parentPage.page}|${model.parentLibrary.courseMaintenance.identity}"
                "parentAssignment" -> "${parentPage.page}|${model.parentLibrary.assignments.identity}|${model.parentLibrary.assignments.step}|${model.parentLibrary.assignments.saved}"
                "parentHistory",
                "parentHistoryCourses",
                "parentPasscode", "parentAbout", "parentMembership", ParentLegalList.Information.page, ParentLegalList.Partners.page, ParentLegalList.Help.page -> parentPage.page
                "routerBind" -> "${parentPage.page}|${model.parentDevices.binding.identity}"
                "routerDetail" -> "${parentPage.page}|${model.parentDevices.detailScrollIdentity}"
                "routerDevice" -> "${parentPage.page}|${model.parentDevices.deviceScrollIdentity}"
                "parentStatistics" -> "${parentPage.page}|${model.parentHistory.period}|${model.parentHistory.day}"
                "parentHistoryResult", "parentHistoryOriginal" -> "${parentPage.page}|${model.parentHistory.timeline.result.identity}"
                "parentHistoryCourse", "parentHistoryCourseDay" -> "${parentPage.page}|${model.parentHistory.timeline.courseID}|${model.parentHistory.timeline.day}"
                "rewardType", "rewardRouter", "rewardConnection", "rewardEditor", "rewardDone" -> "${parentPage.page}|${model.parentRewards.original?.optString("id").orEmpty()}"
                "parentRewardOrder" -> "${parentPage.page}|${model.parentRewards.orderID}"
                "parentRewardLedger",
                "parentPointHistory",
                "parentPointTopUp",
                "parentPurchases",
                    "parentPurchaseDetail" -> parentPage.page
                in model.parentDevices.pages -> "${parentPage.page}|${model.parentDevices.controllerID}|${model.parentDevices.deviceID}"
                else -> "parentShared"
            }
            // Prefixed with rewardOwner so offsets never carry over between owners, matching the
            // clear above.
            parentScrollIdentity = "${model.rewardOwner}|$parentScrollContent"
            // Opening a different router detail removes the offset saved for the previous one
            // before recording the new identity.
            if (parentPage.page == "routerDetail" && lastRouterDetailScrollIdentity != parentScrollIdentity) { parentScrollOffsets.remove(lastRouterDetailScrollIdentity); lastRouterDetailScrollIdentity = parentScrollIdentity }
            // Each refresh view is ended once its screen is no longer showing or its loading flags
            // are clear. A spinner therefore never outlives the work it waited for.
            if (parentPage.gate.isNotEmpty() || parentPage.page !in parentPullRefreshPages || !model.parentPullRefreshBusy()) parentRefresh?.endLearningRefresh()
            if (model.screen != "courses" || (!model.homeRefreshing && !model.busy)) homeRefresh?.endLearningRefresh()
            if (model.screen != "rewards" || (!model.rewards.loading && !model.rewards.busy)) rewardRefresh?.endLearningRefresh()
            if (model.screen != "rewardLedger" || !model.rewards.ledgerLoading) ledgerRefresh?.endLearningRefresh()
            if (!model.studentPullRefreshBusy(model.screen)) courseRefresh?.endLearningRefresh()
            if (!model.reportPullRefreshBusy(model.screen)) reportRefresh?.endLearningRefresh()
            val rewardsData = model.rewards
            val rewardContent = if (parentPage.page == "parentRewardLedger") "${rewardsData.ledger}|${rewardsData.range}|${rewardsData.kind}|${rewardsData.ledgerLoading}|${rewardsData.moreLoading}|${rewardsData.ledgerFailed}|${rewardsData.moreFailed}" else ""
            // On the catalog product page this also copies the download progress into
            // catalogDownloadProgress as a side effect. The progress number itself stays out of
            // the signature, so it does not raise parentContentVersion.
            val downloadContent = if (parentPage.page == "parentCourseInfo") model.courseDownloads.version.toString() else if (parentPage.page == "parentCatalogProduct") {
                model.parentLibrary.catalogPackage?.let { model.courseDownloads.state(it) }?.let { download ->
                    catalogDownloadProgress = download.progress
                    "${download.installed}|${download.checking}|${download.downloading}|${download.message}"
                } ?: ""
            } else ""
            // The signature lists every value the parent content depends on. A change in any part
            // produces a different string and one version bump below.
            val parentSignature = "${model.readingControls.version}|${if (parentPage.page == "parentAbout") model.appVersionDescription + model.upgrades.available else ""}|${parentPage.page}|${parentPage.editingChild}|${model.childID}|${model.profile.objects("children")}|${parentPage.length}|${parentPage.busy}|${parentPage.notice}|${model.busy}|${model.parentRewards.version}|${model.parentLibrary.version}|${model.parentLibrary.author.version}|${model.parentLibrary.importing.version}|${model.parentLibrary.cleanup.version}|${model.parentLibrary.contents.version}|${model.parentLibrary.configuration.version}|${model.parentHistory.version}|${model.parentStorage.version}|${model.parentMembership.version}|${model.syncDiagnostics.version}|${parentPage.root}|${model.profile.optBoolean("challengeCodeRequired")}|${model.profile.optInt("challengeAccessMinutes")}|$rewardContent|${source.parentTrial.version}|${source.parentTrial.preparing}|${source.parentTrial.notice}|$downloadContent"
            val override = model.questionHint?.takeUnless { it.sheet }?.owner.orEmpty()
            // Day number of the router wall time at UTC+8.
            val routerDay = model.parentDevices.currentWallTime?.plus(28_800_000L)?.floorDiv(86_400_000L)
            val lock = model.appLock
            // Empty unless the app lock is enabled on one of appLockParentPages. On localDevice,
            // tokenCount counts distinct tokens over enabled controls, so a token shared by two
            // controls counts once.
            val appLockContent = if (lock.enabled && parentPage.page in appLockParentPages) {
                val tokenCount = if (parentPage.page == "localDevice") lock.selections().filter(AppLockControl::enabled).flatMap(AppLockControl::tokens).distinct().size else 0
                val control = if (parentPage.page == "rewardConnection" || parentPage.page == "rewardEditor") model.parentRewards.appControl else null
                "${lock.supported}|${lock.access}|${lock.tablet}|${lock.loaded}|${lock.damaged}|${lock.busy}|${lock.deviceID}|${lock.attention}|${lock.incidentAt}|$tokenCount|${control?.id}|${control?.tokens?.size}"
            } else ""
            val signature = "$parentSignature|${model.parentHistory.rewards}|${model.parentImagePresentation()}|$override|${model.parentLibrary.courseMaintenance.version}|${model.parentLibrary.assignments.version}|${model.routerCenter.version}|${model.parentDevices.version}|$appLockContent|$routerDay|${model.appConfiguration.version}|${parentPage.pointHistory.version}|${parentPage.purchases.version}|${model.parentPointTopUp.version}|${parentPage.showsAllAttentions}"
            // While a gate is showing the content signature is not updated. The first sync after
            // the gate clears therefore bumps the version if anything changed.
            if (parentPage.gate.isEmpty() && parentContentSignature != signature) {
                parentContentSignature = signature
                parentContentVersion += 1
            }
            // The phone and unlock gates depend only on owner and entered length. The setup gate
            // also tracks the page. Any other gate value, including an empty one, includes busy,
            // notice, lock and readiness state.
            val gateSignature = when (parentPage.gate) {
                in listOf("phone", "unlock") -> "${parentPage.gate}|${model.rewardOwner}|${parentPage.length}"
                "setup" -> "setup|${parentPage.setupLength}|${parentPage.page}|${model.rewardOwner}"
                else -> "${parentPage.gate}|${parentPage.busy}|${parentPage.notice}|${parentPage.length}|${parentPage.locked}|${parentPage.phoneReady()}|${parentPage.setupLength}|${parentPage.confirmingPassword()}"
            }
            if (parentGateSignature != gateSignature) {
                parentGateSignature = gateSignature
                parentGateVersion += 1
            }
            // Raised on every sync, unlike parentGateVersion, which follows the signature.
            parentGateStateVersion += 1
            // General content versions rise only when no sheet, picker or menu is open, closing by
            // toggle or being retained. Overlay changes therefore do not refresh the screen
            // beneath them.
            if (!coursePickerOpen && !closedViaToggle && !readingMenuOpen && !closedByToggle && !showSecurity && !showQuestionPicker && !retainingQuestionSheet && !showRewardSheet && !retainingRewardSheet && notebookPicker == null && !retainingNotebookPicker) { contentVersion += 1; wordResultsVersion += 1; notebookResultsVersion += 1 }
            // The report signature is built only on report screens. The stored value persists
            // while away, so returning with unchanged data causes no bump.
            if (model.screen in listOf("report", "reportHistory")) {
                val reports = model.reports
                val reportSignature = "${model.rewardOwner}|${reports.day}|${reports.today}|${reports.fixed}|${reports.envelope}|${reports.rewardFigures}|${reports.notice}|${reports.expanded}|${reports.recent}|${reports.recentLoading}|${reports.recentNotice}|${reports.items}|${reports.next}|${reports.historyLoading}|${reports.historyLoaded}|${reports.historyNotice}|${reports.latestNewDay}|${model.appConfiguration.reportSharingEnabled}"
                if (reportSignature != reportContentSignature) { reportContentSignature = reportSignature; reportContentVersion += 1 }
            }
            reportSheetIdentity = if (model.screen == "reportShare") "${model.rewardOwner}|${model.reports.day}" else ""
            // Zero means no period sheet and -1 means no current image request.
            // coveredForAccessibility tests periodSheetIdentity against zero.
            periodSheetIdentity = model.reports.period.identity.takeIf { model.reports.period.presented } ?: 0
            reportImageRequest = model.reports.imageRequest.takeIf(model.reports::imageCurrent) ?: -1
            val observedBasePage = model.presentationScreen
            scratchPaper.bind(model.scratchQuestionIdentity())
            if (model.questionVideo.watching) scratchPaper.hide()
            // The home screen counts as loading only while it is the base screen, its catalog is
            // empty, it is not ready and the model is busy.
            val homeLoading = observedBasePage == "courses" && model.catalog.isEmpty() && !model.homeReady && model.busy
            val homeLoadingChanged = layoutHomeLoading != homeLoading
            // The layout pass runs when no overlay is open or retained, when the base screen
            // changed, or when video watching toggled on task or practice. It runs even under an
            // overlay in those last two cases.
            if ((
                !showSecurity && !showQuestionPicker && !retainingQuestionSheet && !showRewardSheet && !retainingRewardSheet &&
                    notebookPicker == null && !retainingNotebookPicker
                ) ||
                this.layoutScreen != observedBasePage ||
                (model.screen in listOf("task", "practice") && this.layoutVideoWatching != model.questionVideo.watching)
            ) {
                layoutVideoWatching = model.questionVideo.watching
                val readingSurface = if (model.isCardPractice) null else readingSurface(model)
                val readingSurfaceChanged = readingIdentity != readingSurface?.identity.orEmpty()
                readingIdentity = readingSurface?.identity.orEmpty()
                // Only task and practice screens have a current question, and card practice never
                // does. Other screens give an empty question identity.
                val formula = if (model.isCardPractice) null else when (model.screen) {
                    "task" -> model.currentQuestion()
                    "practice" -> model.freeQuestion()
                    else -> null
                }
                // The identity covers everything that changes what the question surface shows,
                // including pending, conflict and video state. Any change among these forces a
                // re-render.
                val currentQuestionIdentity = formula?.let { "${model.screen}|${model.childID}|${model.course.optString("id")}|${model.task.optString("id")}|${model.task.optString("phase")}|${model.practiceIndex}|${it.optString("id")}|${model.pending}|${model.conflict}|${model.questionVideo.watching}" }.orEmpty()
                val questionSurfaceChanged = layoutQuestionIdentity != currentQuestionIdentity
                layoutQuestionIdentity = currentQuestionIdentity
                val showsAnswerKeyboard = readingSurface == null && currentQuestionIdentity.isNotEmpty()
                // These screens keep the layout when no answer keyboard is shown. Any other screen
                // without a keyboard raises renderVersion on every layout pass.
                val retainingAnswerKeyboard = model.isCardPractice || readingSurface != null ||
                    model.screen in listOf(
                        "login", "guardian", "rewards", "rewardLedger", "notebook", "notebookOriginal",
                        "resultOriginal", "words", "courses", "course", "courseOverview", "lessonContent",
                        "directory", "lessonLearning", "learningContents", "contentLearning", "historyDays",
                        "historyDay", "historyResult", "study", "studyItem", "studyMaterial", "cards", "report",
                        "reportHistory", "reportShare", "choices",
                        "practiceMenu", "historyPractice"
                    ) ||
                    (model.screen == "task" && model.task.optString("phase") == "complete")
                // These screens re-render from this pass only when the screen itself changes.
                // Their content has its own counters.
                if (model.screen in listOf("parent", "learningDataHistory", "learningDataHome", "learningDataTimeline")) {
                    if (layoutScreen != model.screen) renderVersion += 1
                } else if (
                    homeLoadingChanged ||
                    readingSurfaceChanged ||
                    questionSurfaceChanged ||
                    (!showsAnswerKeyboard && !retainingAnswerKeyboard) ||
                    layoutScreen != observedBasePage
                ) { renderVersion += 1 }
                // Stored after the comparisons above so each one sees the previous pass's values.
                layoutScreen = observedBasePage
                layoutHomeLoading = homeLoading
            }
            // Only the first sync that sees a new undo ID schedules the 5_001 ms expiry. Later
            // syncs with the same ID do nothing.
            if (model.notebookUndoID.isNotEmpty() && undoTimerID != model.notebookUndoID) { undoTimerID = model.notebookUndoID; setTimeout(pagerId, 5_001) { if (!destroyed) model.expireNotebookUndo() } }
            // Each ticker starts only when its counter sits at zero and a resend wait exists, so
            // repeated syncs do not stack tickers.
            if (model.screen == "login" && countdown == 0 && model.resendSeconds() > 0) tickCode()
            // The larger of the two resend waits decides whether the parent ticker starts.
            if (parentSeconds == 0 && maxOf(parentPage.resendSeconds(), parentPage.resendSeconds(true)) > 0) tickParentCode()
            hintSheet = model.questionHint?.takeIf { it.sheet && it.owner == model.questionHintOwner }
            imagePreview = model.imagePreview
            courseActivitySheet = model.courseActivityConfirmation
            membershipSheet = model.membershipPrompt.notice
            // The guide counts as shown while either the model or the account replays it, or on
            // the login screen while the model is the account and the guide is visible.
            val guideShown = model.firstRunGuide.replaying || account.firstRunGuide.replaying || (model === account && account.firstRunGuide.visible && model.screen == "login")
            if (guideVisible != guideShown) guideVisible = guideShown
            // While the account is on login, the guide owns the screen if it is shown or not yet
            // ready.
            guideOwnsLogin = model === account && model.screen == "login" && (guideShown || !account.firstRunGuide.ready)
            // True whenever any sheet, menu, dialog, preview, guide, card practice or saving state
            // is showing. The focus-restore checks above use it to avoid moving focus behind an
            // overlay.
            coveredForAccessibility = guideShown ||
                hintSheet != null ||
                imagePreview != null ||
                coursePickerOpen ||
                readingMenuOpen ||
                showSecurity ||
                showQuestionPicker ||
                showRewardSheet ||
                notebookPicker != null ||
                devicePrerequisiteSheet != null ||
                model.isCardPractice ||
                model.aboutLegalDocument != null ||
                model.legalPrompt.isNotEmpty() ||
                model.screen == "reportShare" ||
                periodSheetIdentity != 0 ||
                courseActivitySheet != null ||
                membershipSheet != null ||
                publicationSheetIdentity.isNotEmpty() ||
                nameSheetIdentity.isNotEmpty() ||
                configurationNumberIdentity.isNotEmpty() ||
                configurationConfirmation != null ||
                childSheetIdentity.isNotEmpty() ||
                routerDayEditor != null ||
                routerEditor != null ||
                routerAllowDialog != null ||
                routerConfirmation != null ||
                rewardDeletion != null ||
                rewardPicker != null ||
                libraryChoiceMenu != null ||
                parentChildMenu != null ||
                parentTrialConfirmation != null ||
                (model.screen == "parent" && parentPage.gate.isEmpty() && (model.parentLibrary.update.visible || parentPage.page == "accountDelete")) ||
                parentPage.saving
            // These syncs run last because they read the flags set above, such as
            // coveredForAccessibility. The noticePresenter check covers a run made before it is
            // assigned.
            if (::noticePresenter.isInitialized) noticePresenter.sync()
            syncLegalDocumentFocus(model)
            parentRootPager?.sync()
            syncSystemBarSurface()
            syncAnswerKeyboard()
        }
        source.parentDevices.binding.inputsChanged = { routerBindingInputVersion += 1 }
        source.parentDevices.binding.clockChanged = { routerBindingClock += 1 }
        // Delayed wakes requested by the router center go through the pager's timer and are
        // dropped if the page has been destroyed.
        source.routerCenter.scheduleConfirmationWake = { delay, callback ->
            setTimeout(pagerId, delay) { if (!destroyed) callback() }
        }
        // On a notice change the general content version always rises. The extra counter follows
        // the active surface: the security sheet if shown, else data screens, else the render
        // version, except that report, reportShare and rewards screens raise nothing more and
        // report raises its own report counter.
        noticePresenter = LearningNoticePresenter(acquireModule<NativePort>("DengkeLearning"), ::noticeTarget) {
            contentVersion += 1
            if (securityFrame != null) {
                securityContentVersion += 1
            } else if (model.screen == "learningDataHistory" || model.screen in LearningData.roots) {
                dataContentVersion += 1
            } else if (model.screen !in listOf("report", "reportShare", "rewards")) {
                renderVersion += 1
            } else if (model.screen == "report") {
                reportContentVersion += 1
            }
        }
        // While the publication sheet is visible, back navigation follows source instead of model.
        // Each state change is reported to the native module with its enabled flag and revision.
        backNavigation = LearningBackNavigation({ if (source.parentLibrary.author.publicationVisible) source else model }) { enabled, revision ->
            acquireModule<LearningModule>("DengkeLearning").call("navigationState", obj("enabled" to enabled, "revision" to revision)) { }
        }
        // These initial bindings cover the model before the first sync. The sync block binds the
        // same callbacks again.
        model.answerInputChanged = { answerInputVersion += 1 }
        model.audioChanged = { audioUpdated() }
        model.hintVideoChanged = { hintVideoVersion += 1 }
        model.hintVideoUIVersion = { hintVideoVersion }
        model.audioUIVersion = { audioVersion }
        model.audioControlUIVersion = { audioControlVersion }
        // Set only here, unlike the callbacks the sync block re-binds on each run.
        model.parentRewardInputChanged = { parentRewardInputVersion += 1 }
        source.parentDevices.clockPresentation = {
            // Reading routerWallTime ties the clock presentation to its updates.
            routerWallTime
            source.parentDevices.currentWallTime
        }
        model.parentLibraryInputChanged = { parentLibraryInputVersion += 1 }
        model.parentChildInputChanged = { childInputVersion += 1 }
        // Sends the first navigation state now that backNavigation exists, since syncs before this
        // point skipped it.
        backNavigation.sync()
        val baseURL = pagerData.params.optString("baseURL")
        // The main and public bank URLs are replaced only by a non-empty value that passes
        // validBaseURL. The router URLs are checked with validBaseURL alone.
        if (baseURL.isNotEmpty() && validBaseURL(baseURL)) model.baseURL = baseURL
        val publicBankURL = pagerData.params.optString("publicBankURL")
        if (publicBankURL.isNotEmpty() && validBaseURL(publicBankURL)) model.publicBankBaseURL = publicBankURL
        val routerCenterURL = pagerData.params.optString("routerCenterURL")
        if (validBaseURL(routerCenterURL)) model.routerCenterBaseURL = routerCenterURL
        val routerLocalURL = pagerData.params.optString("routerLocalURL")
        if (validBaseURL(routerLocalURL)) model.routerLocalBaseURL = routerLocalURL
        ClientIdentity.platform = pagerData.params.optString("clientPlatform")
        ClientIdentity.version = pagerData.params.optString("clientVersion")
        InkDevice.available = pagerData.params.optBoolean("handwritingAvailable")
        InkDevice.start(acquireModule<NativePort>("DengkeLearning"))
        // Without an explicit clientIdentity parameter the value falls back to "platform/version"
        // built from the two parameters just read.
        model.configurationClientIdentity = pagerData.params.optString("clientIdentity").ifEmpty { "${ClientIdentity.platform}/${ClientIdentity.version}" }
        syncSystemBarSurface()
        // The session is restored only after every callback and URL is in place. The app link is
        // opened after that, so it acts on the restored state.
        model.restoreSession()
        pagerData.params.optString("appLink").takeIf { it.isNotEmpty() }?.let { source.openAppLink(it) }
        // The answer and speech tickers start last, once session and app-link handling have been
        // set up.
        tickAnswers()
        tickSpeech()
    }

    /*
     * Drives a Kuikly pager that turns host pager events into updates of the learning model and its
     * source, and ties page lifecycle to background work. Appear and disappear toggle visibility
     * flags, foreground or background the source and guide, and resync the system bar and answer
     * keyboard. Destroy tears down presenters and source state, then sets destroyed. Several
     * self-rescheduling setTimeout loops poll speech, answers and resend countdowns, and each stops at
     * its next run once destroyed is true. Calls on source are made only after account is initialized.
     */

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

    /*
     * Builds the learning page as a Kuikly Pager. The root sets host props, then draws a student
     * content column that picks exactly one screen branch from model state, then stacks overlay layers
     * such as sheets, menus, the guide and loading screens. Each overlay has its own vbind. Each
     * vbind's first lambda names the state whose change rebuilds that layer. Counters like
     * contentVersion and renderVersion are read there only to force a rebuild. Sheets backed by a
     * frame object get a liveness lambda that compares the frame with current page fields, so a sheet
     * left over from an older state stops acting. On the parent screen, a left edge strip drives
     * LearningParentExitDrag, and its progress reveals a student home backdrop underneath.
     */
    /**
     * Pager whose body() rebuilds each region independently through vbind. Many of the fields and
     * helpers body() reads live with the rest of the class.
     */

    /**
     * Overlay layers are declared after the student column, so they stack above it; each reads
     * page state directly because the builder runs with the pager as receiver.
     */
    override fun body(): ViewBuilder {
        // Captured so nested builder lambdas, whose receiver is a view, can still reach pager
        // state.
        val page = this
        return {
            attr {
                setProp("dengkeLegacyTextMetrics", true)
                backgroundColor(Design.paper)
                setProp("dengkePreferSystemFont", true)
                // Bounce and overscroll are turned off on the root; in-page scrolling is left to
                // the content views.
                setProp("bounces", false)
                overScrollMode("never")
            }
            // Reading contentVersion registers it as a dependency, so canDragParentExit() is
            // re-evaluated after each content bump even if that check depends on state that is not
            // observable.
            vbind({
                page.contentVersion
                page.canDragParentExit()
            }) {
                // Passes the result to setHarmonyExitEdge; this vbind creates no views.
                page.setHarmonyExitEdge(page.canDragParentExit())
            }
            vbind({ page.reportImageRequest }) {
                // A negative request value means no report image is wanted; zero or above draws
                // the layer from model.reports.
                if (page.reportImageRequest >= 0) {
                    renderReportImageLayer(page.model.reports)
                }
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionColumn()
                }
                // Updates the column's attribute in place instead of rebuilding it, so covering
                // the page for accessibility keeps student view state intact.
                vbind({ page.coveredForAccessibility }) {
                    this@View.attr {
                        setProp("dengkeAccessibilityHidden", page.coveredForAccessibility)
                    }
                }
                // Bumping renderVersion rebuilds the whole student column. While the guide owns
                // login, the column stays empty.
                vbind({ page.renderVersion to page.guideOwnsLogin }) {
                    if (page.guideOwnsLogin) {
                        return@vbind
                    }
                    val model = page.model

                    // Decides whether a pull-to-refresh may still act. Reading contentVersion ties
                    // callers to content changes. It is true only when the model still shows the
                    // screen captured at build time and, when requireId is set, the same course
                    // id. Example: built on "historyDay" for course "a"; if the course becomes
                    // "b", it returns false.
                    fun studentCanRefresh(expectedScreen: String, requireId: Boolean, expectedCourseId: String): Boolean {
                        page.contentVersion
                        return model.screen == expectedScreen &&
                            (!requireId || model.course.optString("id") == expectedCourseId)
                    }

                    // Width handed to the refresh header, derived from the model and the current
                    // page width.
                    fun contentViewport(): Float = parentContentViewport(model, page.pagerData.pageViewWidth)

                    // presentationScreen chooses the branch drawn here, while studentCanRefresh
                    // checks model.screen; the two are read separately.
                    val screen = model.presentationScreen
                    // The trial banner shows for a parent trial that has no draft, or whose
                    // session is in student experience. A draft with studentExperience false shows
                    // no banner.
                    if (
                        model.isParentTrial &&
                        (model.trialSession?.draft == null || model.trialSession?.studentExperience == true)
                    ) {
                        renderTrialBanner(model)
                    }
                    // True on historyResult, or on a task whose displayed phase is "complete",
                    // with the activity revealed and no conflict, trial result or review feedback
                    // pending. Because it is tested first below, it beats every other branch.
                    val complete = screen == "historyResult" || (
                        screen == "task" &&
                            model.displayTask().optString("phase") == "complete" &&
                            model.activityRevealed() &&
                            !model.conflict &&
                            model.trialResult() == null &&
                            model.reviewFeedback == null
                        )
                    val sessionAttached = page.hasParentSurface(model)
                    val draftNotice = showsDraftExperienceNotice(model)
                    // The practice notice only replaces content on the practice screen; on "join"
                    // a separate branch further down reuses the same notice.
                    val practiceNotice = draftNotice && screen == "practice"
                    val activityCourse = model.course.optString("id")
                    // On these screens a refresh also requires the course id to be unchanged.
                    val courseScoped = listOf("courseOverview", "historyDays", "historyDay").contains(screen)
                    val library = listOf("course", "notebook", "historyDays", "historyDay").contains(screen)
                    // resumable and library only feed into the content key below, so flipping
                    // either rebuilds the content from scratch.
                    val resumable = screen == "courses" || screen == "rewards" || screen == "rewardLedger" || library
                    val startsFromParent = screen == "parent"
                    if (startsFromParent) {
                        // Student home shown underneath while the parent screen is dragged away
                        vbind({ page.parentExitProgress > 0f }) {
                            // The backdrop exists only while a drag is in progress, so it costs
                            // nothing when the parent screen sits still.
                            if (page.parentExitProgress > 0f) {
                                View {
                                    attr {
                                        // Fills the page, ignores touches and is hidden from
                                        // accessibility, so it is purely visual under the moving
                                        // parent screen.
                                        positionAbsolute()
                                        left(0f)
                                        right(0f)
                                        top(0f)
                                        bottom(0f)
                                        backgroundColor(Design.paper)
                                        touchEnable(false)
                                        setProp("dengkeAccessibilityHidden", true)
                                    }
                                    renderStudentBackdrop(page.pagerData.pageViewWidth)
                                    View {
                                        attr {
                                            // Uses the same centered width as the normal home
                                            // layout, so the revealed home lines up with what
                                            // appears after the exit.
                                            width(homeLayoutWidth(page.pagerData.pageViewWidth))
                                            alignSelfCenter()
                                            paddingTop(4f)
                                        }
                                        renderHome(model) { page.contentVersion }
                                    }
                                }
                            }
                        }
                    }
                    // The sidebar wrapper supplies sidebarTopInset(), which the home screen uses
                    // as its top margin below.
                    withDraftSidebar(model) {
                    View {
                        // The branches are tested in order and the first match wins. Each sets a
                        // distinct key, so switching branch replaces the subtree instead of
                        // reusing views from another screen.
                        if (complete) {
                            key = "student-activity"
                            renderAppAnimation { page.renderVersion }
                            renderChallengeResultLayout(model, page.resultState, { page.resultVersion }, { page.contentVersion }) { page.resultVersion++ }
                        } else if (sessionAttached && model.draftNotice.length > 0) {
                            key = "student-draft-recovery"
                            renderDraftRecovery()
                        } else if (sessionAttached && model.sessionConflict.length > 0) {
                            key = "student-session-conflict"
                            renderSessionConflict()
                        } else if (sessionAttached && !model.canCreateTrialSession()) {
                            key = "student-trial-prerequisite"
                            renderTrialPrerequisite()
                        } else if (model.shouldRenderTaskWithoutNetwork()) {
                            key = "student-offline-blocked"
                            renderOfflineBlocked()
                        } else if (practiceNotice) {
                            key = "student-practice-notice"
                            renderDraftExperienceNotice(model, model.draftExperienceNotice)
                        } else if (model.shouldRenderHomeWithoutNetwork()) {
                            key = "student-offline-home"
                            View {
                                attr { width(homeLayoutWidth(page.pagerData.pageViewWidth)); alignSelfCenter() }
                                renderOfflinePracticeProgress(model)
                            }
                        } else if (screen == "") {
                            key = "student-loading"
                            View {
                                attr {
                                    paddingTop(72f)
                                    allCenter()
                                }
                                attr { accessibility("正在整理学习内容") }
                                ActivityIndicator {
                                    attr { backgroundColor(Design.paper); isGrayStyle(true) }
                                }
                            }
                        } else if (model.shouldRenderJoin()) {
                            key = "student-join-code"
                            renderStudentPairingBoundary()
                        } else if (draftNotice && screen == "join") {
                            key = "student-protected-source-boundary"
                            renderDraftExperienceNotice(model, model.draftExperienceNotice)
                        } else if (screen == "parent") {
                            key = "student-parent"
                            renderParentArea(model)
                        } else if (screen in setOf("study", "studyItem", "studyMaterial", "cards", "resultOriginal", "notebookOriginal") || (screen in setOf("task", "practice") && model.questionVideo.watching)) {
                            // These screens scroll in lists of their own, so they sit outside the paging list.
                            key = "student-list-$screen"
                            View { headerBar(screen, model, sessionAttached, false, false, false) }
                            renderStudyScreen(screen, model)
                        } else if (screen in setOf("task", "practice") && (readingSurface(model) ?: plainQuestionSurface(model)) != null) {
                            // A question in progress: the top bar, the question beside or above the
                            // scratch paper, and the answer actions below.
                            key = "student-question-$screen"
                            View { headerBar(screen, model, sessionAttached, false, screen == "task", false) }
                            renderQuestionSurface(screen, model)
                        } else if (screen in setOf("report", "reportHistory", "reportShare") || screen in LearningData.roots || screen == "learningDataHistory") {
                            // Reports and learning data keep their scroll and pull refresh in lists of their own.
                            key = "student-data-$screen"
                            View { headerBar(screen, model, sessionAttached, false, false, false) }
                            if (screen.startsWith("report")) vbind({ page.reportContentVersion; "${model.rewardOwner}|${model.reports.day}" }) { renderReportBlock(model, screen) }
                            else vbind({ dataScrollIdentity }) { renderDataScreen(model) }
                        } else {
                            // Any change in screen, flags, course id or practice menu identity
                            // yields a new key, which rebuilds the content fresh. Example: screen
                            // "course" with course id "7" gives "student-course-true-true-7-"
                            // followed by the menu identity.
                            key = "student-$screen-$resumable-$library-${activityCourse}-${model.practiceMenuIdentity()}"
                            if (screen != "home") View { headerBar(screen, model, sessionAttached, false, screen == "task", false) }
                            View {
                                // Checked once at build: pull-to-refresh is attached only if the
                                // screen still matches right now.
                                val stableRefresh = studentCanRefresh(
                                    screen,
                                    courseScoped,
                                    activityCourse
                                )
                                attr {
                                    flex(1f)
                                    if (screen == "home") {
                                        marginTop(this@withDraftSidebar.sidebarTopInset())
                                        alignItemsCenter()
                                        backgroundColor(page.studentBackgroundColor(model))
                                    }
                                }
                                // Arguments are the enabled check (always true), the refresh
                                // action and the header builder.
                                if (stableRefresh) headerRefresh(
                                    { true },
                                    {
                                        // Re-checked when the user pulls, since they may have
                                        // navigated after the build. finishHeaderRefresh still
                                        // runs, so the header is not left spinning.
                                        if (!studentCanRefresh(
                                                screen,
                                                courseScoped,
                                                activityCourse
                                            )
                                        ) {
                                            finishHeaderRefresh()
                                            return@headerRefresh
                                        }
                                        // Runs the model's render hook if one is set, then
                                        // refreshes the displayed session. The header is finished
                                        // as soon as that call returns.
                                        model.render?.invoke()
                                        page.source.refreshDisplayedSession()
                                        // A home refresh waits for work in flight: the wait is polled until it reads.
                                        page.tickHomeRefreshWait(page.source)
                                        finishHeaderRefresh()
                                    },
                                    {
                                        // The Triple lambda lets the header notice when render
                                        // version, guide ownership or annual overview presence
                                        // changes.
                                        renderRefreshHeader(
                                            contentViewport(),
                                            page.contentVersion,
                                            { Triple(page.renderVersion, page.guideOwnsLogin, model.annualOverview == null) }
                                        ) {
                                            // Clears the overview first and bumps contentVersion,
                                            // so bound views rebuild in the empty state before the
                                            // new fetch starts.
                                            model.annualOverview = null
                                            page.contentVersion += 1
                                            model.annualOverview
                                        }
                                    }
                                )
                                View {
                                    // Only these screens are wrapped in withLearningAnimation. The
                                    // different key prefixes force a full rebuild when moving
                                    // between wrapped and unwrapped screens.
                                    if (listOf("home", "books", "bookEditor", "pages", "practice").contains(screen)) {
                                        key = "student-reactive-$screen"
                                        withLearningAnimation(model, pagerData) {
                                            studentPagingContent(page) { learningBody(null, notebookOriginalReturn?.takeIf { screen == "notebook" }, screen, model, false, false, Ref.BooleanRef(), it) }
                                        }
                                    } else {
                                        key = "student-dynamic-$screen"
                                        studentPagingContent(page) { learningBody(null, notebookOriginalReturn?.takeIf { screen == "notebook" }, screen, model, false, false, Ref.BooleanRef(), it) }
                                    }
                                }
                                // The start button of a history practice stays below its list.
                                if (screen == "historyPractice") vbind({ page.contentVersion }) { renderHistoryPracticeFooter(model) }
                            }
                        }
                    }
                    }
                    // The exit drag is only built when the student column started from the parent
                    // screen.
                    if (startsFromParent) {
                        // While a drag is possible, the value lists owner, paging revision and
                        // page size; otherwise it is null. Any change rebuilds the controller and
                        // the edge strip, so both capture fresh values.
                        vbind({
                            page.contentVersion
                            val pageViewWidth = page.pagerData.pageViewWidth
                            val pageViewHeight = page.pagerData.pageViewHeight
                            if (page.canDragParentExit()) {
                                listOf(model.rewardOwner, model.parent.rootPagingRevision, pageViewWidth, pageViewHeight)
                            } else {
                                null
                            }
                        }) {
                            if (page.canDragParentExit()) {
                                // These snapshots feed the liveness lambda, so a controller from
                                // an earlier build stops acting once any of them differs.
                                val activeWidth = page.pagerData.pageViewWidth
                                val activeHeight = page.pagerData.pageViewHeight
                                val activeOwner = model.rewardOwner
                                val activeRevision = model.parent.rootPagingRevision
                                // Callbacks in order: write progress into parentExitProgress;
                                // schedule the next step after 16 ms, skipped if the page is
                                // destroyed; fire an edge haptic through the learning module; the
                                // liveness test; and finally request a return to learning.
                                val dragController = LearningParentExitDrag(
                                    { value -> page.parentExitProgress = value },
                                    { next -> setTimeout(page.pagerId, 16) { if (!page.destroyed) next() } },
                                    {
                                        page.acquireModule<LearningModule>("DengkeLearning")
                                            .call("edgeHaptic", obj()) {}
                                    },
                                    {
                                        // Uses === on the model, so swapping in a new model object
                                        // invalidates this controller even if its fields match.
                                        page.model === model &&
                                            page.canDragParentExit() &&
                                            model.rewardOwner == activeOwner &&
                                            model.parent.rootPagingRevision == activeRevision &&
                                            activeWidth == page.pagerData.pageViewWidth &&
                                            activeHeight == page.pagerData.pageViewHeight
                                    },
                                    { model.parent.requestReturnToLearning() }
                                )
                                // Swallows taps while the exit drag is in progress
                                vbind({ page.parentExitProgress > 0f }) {
                                    // The blocker exists only while progress is positive, so taps
                                    // pass through normally at rest.
                                    if (page.parentExitProgress > 0f) {
                                        View {
                                            attr {
                                                positionAbsolute()
                                                top(0f)
                                                bottom(0f)
                                                left(0f)
                                                right(0f)
                                            }
                                            // An empty click handler absorbs taps on the covered
                                            // content.
                                            event { click { } }
                                        }
                                    }
                                }
                                // Left edge strip that drives the drag; Android reports native gesture touches
                                View {
                                    // The platform comes from the page params; any value other
                                    // than "android" takes the Kuikly touch path.
                                    val androidSystemExit = page.pagerData.params
                                        .optString("clientPlatform") == "android"
                                    // On Android the strip is capped at 196 high; elsewhere it
                                    // covers the full height. Example: height 800 gives zone 196
                                    // and top (800 − 196) / 2 = 302; height 150 gives zone 150 and
                                    // top 0.
                                    val zoneHeight = if (androidSystemExit) {
                                        min(196f, activeHeight)
                                    } else activeHeight
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        top((activeHeight - zoneHeight) / 2f)
                                        // A 22 wide strip pinned to the left edge is the only area
                                        // that starts the drag.
                                        width(22f)
                                        height(zoneHeight)
                                        if (androidSystemExit) {
                                            // Asks the host to exclude this strip from system
                                            // gestures, only on Android.
                                            setProp("dengkeExitGestureExclusion", true)
                                        }
                                        setProp("dengkeAccessibilityHidden", true)
                                    }
                                    event {
                                        if (androidSystemExit) {
                                            // Android touches arrive through this named host
                                            // event. A payload that is not a JSONObject is
                                            // dropped, and fields are read with opt getters.
                                            register("dengkeExitGestureTouch") { raw ->
                                                val data = raw as? JSONObject ?: return@register
                                                val pointer = data.optInt("pointer")
                                                val x = data.optDouble("x").toFloat()
                                                val y = data.optDouble("y").toFloat()
                                                val count = data.optInt("count")
                                                // Phases other than down, move, up and cancel are
                                                // ignored. begin gets the snapshot width; end and
                                                // cancel get the reduced-motion setting.
                                                when (data.optString("phase")) {
                                                    "down" -> dragController.begin(
                                                        pointer,
                                                        x,
                                                        y,
                                                        count,
                                                        activeWidth
                                                    )
                                                    "move" -> dragController.move(pointer, x, y, count)
                                                    "up" -> dragController.end(
                                                        pointer,
                                                        x,
                                                        y,
                                                        count,
                                                        page.loadingReducedMotion
                                                    )
                                                    "cancel" -> dragController.cancel(page.loadingReducedMotion)
                                                }
                                            }
                                        } else {
                                            // Other platforms feed Kuikly touch events with page
                                            // coordinates and the current touch count.
                                            touchDown {
                                                dragController.begin(it.pointerId, it.pageX, it.pageY, it.touches.size, activeWidth)
                                            }
                                            touchMove {
                                                dragController.move(it.pointerId, it.pageX, it.pageY, it.touches.size)
                                            }
                                            touchUp {
                                                dragController.end(it.pointerId, it.pageX, it.pageY, it.touches.size, page.loadingReducedMotion)
                                            }
                                            touchCancel {
                                                dragController.cancel(page.loadingReducedMotion)
                                            }
                                        }
                                        // Resets the controller when the strip's view is removed,
                                        // for example when this vbind rebuilds with a new
                                        // controller.
                                        renderViewDidRemoved { dragController.reset() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            vbind({ bookOpening }) {
                // Draws the book opening layer while bookOpening is non-null.
                bookOpening?.let { opening -> renderHomeBookOpening(page, opening) }
            }
            vbind({ harmonyTextSelection.menu to coveredForAccessibility }) {
                // The selection menu is held back while the page is covered, matching the
                // accessibility hiding on the column.
                if (!coveredForAccessibility) {
                    harmonyTextSelection.menu?.let { menu ->
                        renderHarmonyTextSelection(harmonyTextSelection, menu)
                    }
                }
            }
            vbind({ parentContentVersion }) {
                // The course update sheet shows only on the parent screen with an empty gate, and
                // is re-evaluated on each parentContentVersion bump.
                if (model.screen == "parent" && model.parent.gate.isEmpty()) {
                    renderCourseUpdateSheet(model)
                }
            }
            // Reading both version counters before the Boolean makes the layer rebuild on every
            // bump, not only when the Boolean flips.
            vbind({
                parentContentVersion
                parentGateVersion
                model.screen == "parent" &&
                    model.parent.gate.isEmpty() &&
                    model.parent.page == "accountDelete"
            }) {
                // The builder runs on any counter change, so the condition is tested again before
                // drawing.
                if (model.screen == "parent" && model.parent.gate.isEmpty() && model.parent.page == "accountDelete") {
                    // The sheet's lambda reads parentContentVersion and model.busy, so it tracks
                    // both.
                    renderAccountDeletion(model) {
                        parentContentVersion
                        model.busy
                    }
                }
            }
            vbind({ publicationSheetIdentity }) {
                val identity = publicationSheetIdentity
                // The publication sheet draws only while its identity is not empty; the name,
                // configuration number and child sheets below follow the same rule.
                if (identity.isNotEmpty()) {
                    renderCoursePublicationSheet(source, identity) { publicationSheetVersion }
                }
            }
            vbind({ nameSheetIdentity }) {
                val identity = nameSheetIdentity
                if (identity.isNotEmpty()) {
                    // Takes two lambdas: one for the sheet's own version, one for the shared
                    // parent library input version.
                    renderCourseNameSheet(source, identity, { nameSheetVersion }, { parentLibraryInputVersion })
                }
            }
            vbind({ configurationNumberIdentity }) {
                val identity = configurationNumberIdentity
                if (identity.isNotEmpty()) {
                    renderConfigurationNumberSheet(source, identity, { configurationNumberVersion }, { parentLibraryInputVersion })
                }
            }
            // The confirmation draws while configurationConfirmation is non-null; the router,
            // device, reward deletion, child menu and trial layers below work the same way.
            vbind({ configurationConfirmation }) {
                configurationConfirmation?.let { renderConfigurationConfirmation(source, it) }
            }
            vbind({ childSheetIdentity }) {
                val identity = childSheetIdentity
                if (identity.isNotEmpty()) {
                    renderParentChildSheet(source, identity, { childSheetVersion }, { childInputVersion })
                }
            }
            vbind({
                // The router day sheet rebuilds on editor change or page resize; with no editor
                // the value is null.
                routerDayEditor?.let { Triple(it, pagerData.pageViewWidth, pagerData.pageViewHeight) }
            }) {
                routerDayEditor?.let {
                    renderRouterDaySheet(source, it) { routerDayVersion }
                }
            }
            vbind({ routerEditor }) {
                routerEditor?.let { renderRouterEditor(source, it) { routerEditorVersion } }
            }
            vbind({ routerAllowDialog }) {
                routerAllowDialog?.let {
                    renderRouterAllowSheet(source, it) { routerAllowVersion }
                }
            }
            vbind({ routerConfirmation }) {
                routerConfirmation?.let {
                    renderRouterConfirmation(source, it) { routerConfirmationVersion }
                }
            }
            vbind({ devicePrerequisiteSheet }) {
                devicePrerequisiteSheet?.let {
                    renderDevicePrerequisites(source, it)
                }
            }
            vbind({ rewardDeletion }) {
                rewardDeletion?.let {
                    renderRewardDeletionConfirmation(source, it) { rewardDeletionVersion }
                }
            }
            vbind({ parentChildMenu }) {
                parentChildMenu?.let { renderParentChildMenu(source, it) }
            }
            vbind({ parentTrialConfirmation }) {
                parentTrialConfirmation?.let {
                    renderParentTrialConfirmation(source, it)
                }
            }
            // The membership prompt rebuilds on page resize too, so its layout follows the current
            // size.
            vbind({ Triple(membershipSheet, pagerData.pageViewWidth, pagerData.pageViewHeight) }) {
                membershipSheet?.let {
                    renderMembershipPrompt(model, it)
                }
            }
            vbind({ publicationSheetVersion }) {
                // The busy flag is only re-read when publicationSheetVersion changes. The
                // cancellation overlay covers the page and swallows clicks while shown.
                if (source.parentLibrary.author.cancellation.busy) {
                    View {
                        attr {
                            absolutePositionAllZero()
                            backgroundColor(Color(0x66000000))
                            allCenter()
                            accessibility("正在取消…")
                        }
                        event { click { } }
                        View {
                            attr {
                                padding(24f)
                                backgroundColor(Color.WHITE)
                                borderRadius(20f)
                                allCenter()
                            }
                            ActivityIndicator {
                                attr { isGrayStyle(true) }
                            }
                            Text {
                                attr {
                                    text("正在取消…")
                                    fontSize(15f)
                                    color(Design.parentInk)
                                    marginTop(12f)
                                }
                            }
                        }
                    }
                }
            }
            vbind({ libraryChoiceMenu }) {
                libraryChoiceMenu?.let { renderParentLibraryChoiceMenu(source, it) }
            }
            vbind({ rewardPicker }) {
                rewardPicker?.let { renderParentRewardPicker(source, it) }
            }
            vbind({ readingMenu }) {
                // Both a reading controller and a current menu are required; a menu its controls
                // no longer consider current is not drawn.
                val controller = readingMenuModel ?: return@vbind
                readingMenu?.takeIf { controller.readingControls.isCurrent(it) }?.let {
                    renderReadingTextSizeMenu(controller, it)
                }
            }
            // Joins picker and page size into one string, so any of them changing rebuilds the
            // picker.
            vbind({
                "$coursePicker|${pagerData.pageViewWidth}|${pagerData.pageViewHeight}"
            }) {
                val controller = coursePickerModel ?: return@vbind
                coursePicker?.takeIf { controller.coursePicker.current(it) }?.let {
                    renderCoursePicker(controller, it)
                }
            }
            // The sheet and its digit callback share one liveness test: same frame, same page
            // model, same reward owner and same screen.
            vbind({ securitySheetRevision to pagerData.pageViewWidth }) {
                securityFrame?.let { frame ->
                    renderSecuritySheet(
                        frame.model,
                        frame.screen,
                        { securityFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen },
                        { securityContentVersion },
                        { parentDigits },
                        { parentSeconds }
                    ) { digits ->
                        if (securityFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen) {
                            // The "verify" screen edits the challenge; any other screen edits the
                            // parent input.
                            if (frame.screen == "verify") frame.model.parent.editChallenge(digits) else frame.model.parent.edit(digits)
                            // Shows the challenge code when verifying by phone, otherwise the
                            // parent input. Bumping securityContentVersion then redraws the
                            // digits.
                            parentDigits =
                                if (frame.screen == "verify" && frame.model.parent.challengeMethod == "phone") frame.model.challengeCode else frame.model.parent.input
                            securityContentVersion += 1
                        }
                    }
                }
            }
            // Card practice yields its card identity; other practice yields "", so only card
            // changes and content bumps rebuild the sheet.
            vbind({
                contentVersion
                if (model.isCardPractice) model.cardIdentity() else ""
            }) {
                if (model.isCardPractice) {
                    renderStudyCardPracticeSheet(
                        model,
                        scratchPaper,
                        { scratchRevision },
                        { contentVersion },
                        { answerInputVersion },
                        {
                            // Reading questionSheetRevision makes this lambda re-run when the
                            // question sheet changes; it reports whether one is open.
                            questionSheetRevision
                            questionFrame != null
                        },
                        { progress(model.practiceIndex + 1, model.practiceCount(), answered = model.practiceAnsweredCount()) },
                        { renderPractice(model) }
                    )
                }
            }
            vbind({ Triple(guideVisible, pagerData.pageViewWidth, pagerData.pageViewHeight) }) {
                if (guideVisible) {
                    // The guide gets page size, reduced motion, the appLockTrial and tablet
                    // params, and the guide to display.
                    renderFirstRunGuide(
                        pagerData.pageViewWidth,
                        pagerData.pageViewHeight,
                        loadingReducedMotion,
                        pagerData.params.optBoolean("appLockTrial"),
                        pagerData.params.optBoolean("tablet"),
                        getDisplayedGuide()
                    )
                }
            }
            vbind({
                // The legal document layer rebuilds on login state bumps or when the document
                // itself changes.
                loginStateVersion
                model.aboutLegalDocument
            }) {
                model.aboutLegalDocument?.let { document ->
                    renderAboutLegalDocument(model, document) { loginStateVersion }
                }
            }
            vbind({ loginStateVersion }) {
                // The consent card draws only while model.legalPrompt is not empty, checked on
                // each login state bump.
                if (model.legalPrompt.isNotEmpty()) renderLegalConsentCard(model)
            }
            vbind({
                // Activity, report share and period share sheets each rebuild on page resize so
                // they fit the current size.
                Triple(courseActivitySheet, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                courseActivitySheet?.let { sheet ->
                    renderCourseActivityConfirmation(model, sheet)
                }
            }
            vbind({
                Triple(reportSheetIdentity, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                if (reportSheetIdentity.isNotEmpty()) {
                    renderReportShareSheet(model) { contentVersion }
                }
            }
            vbind({
                Triple(periodSheetIdentity, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                // Here the identity is numeric, and 0 means no period sheet.
                if (periodSheetIdentity != 0) {
                    renderPeriodShareSheet(model.reports) { contentVersion }
                }
            }
            // The reward liveness test also needs screen "rewardConfirm" and the same selected
            // offer object. The version lambda sums two counters so either one triggers; the last
            // callback bumps the quantity counter.
            vbind({ rewardSheetRevision }) {
                rewardFrame?.let { frame ->
                    renderRewardExchangeSheet(
                        frame.model,
                        frame.offer,
                        { rewardFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == "rewardConfirm" && frame.model.rewards.selected === frame.offer },
                        { rewardSheetVersion + rewardQuantityVersion },
                        { rewardQuantityVersion += 1 }
                    )
                }
            }
            // The notebook sheet stays live only while the model still holds the same picker
            // object as the frame.
            vbind({ notebookPickerRevision }) {
                notebookPickerFrame?.let { frame ->
                    renderNotebookFilterSheet(
                        frame.model,
                        frame.picker,
                        { notebookPickerFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.notebookPicker === frame.picker }
                    )
                }
            }
            vbind({ historyRangeIdentity }) {
                val identity = historyRangeIdentity
                if (identity.isNotEmpty()) {
                    // The range sheet stays live only while the identity is unchanged, the screen
                    // is "historyPractice", the range is open and the identity still equals
                    // practiceMenuIdentity().
                    renderHistoryPracticeRange(model) {
                        historyRangeIdentity == identity &&
                            model.screen == "historyPractice" &&
                            model.historyRangeOpen &&
                            identity == model.practiceMenuIdentity()
                    }
                }
            }
            vbind({ questionSheetRevision }) {
                questionFrame?.let { frame ->
                    renderQuestionPickerSheet(
                        frame.model,
                        frame.screen,
                        { questionFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen },
                        { questionSheetVersion }
                    )
                }
            }
            vbind({ hintSheet }) {
                // The hint sheet draws while hintSheet is non-null and follows contentVersion.
                hintSheet?.let { hint -> questionHintSheet(model, hint) { contentVersion } }
            }
            // The image preview rebuilds on page resize; with no preview the value is null.
            vbind({ imagePreview?.let {
                Triple(it, pagerData.pageViewWidth, pagerData.pageViewHeight)
            } }) {
                imagePreview?.let { preview -> renderCourseImagePreview(model, preview) }
            }
            vbind({
                // Concatenates identity and visibility, so a change in either rebuilds the layer.
                savingIdentity + "|" + loadingVisible
            }) {
                val identity = savingIdentity
                // The blocking loader shows only with a non-empty identity and loadingVisible. Its
                // liveness also requires the page not destroyed, the same identity and
                // model.parent.saving.
                if (identity.isNotEmpty() && loadingVisible) {
                    renderBlockingLoading {
                        !destroyed && loadingVisible &&
                            savingIdentity == identity &&
                            model.parent.saving
                    }
                }
            }
        }
    }

    /*
     * Builds the 56-point top bar of the learning page as a row with a leading slot, a center slot and
     * a trailing slot, all chosen from the screen key and from state read off the controller.
     * headerBar first works out a few flags (showsProgress, taskOpen, reportView, courseBack,
     * hasLeading) and passes them to headerLeading, so the leading controls and the center slot agree
     * on whether a question is in progress. The center slot shows either a progress bar or a bold
     * title, and the trailing slot shows the cards button, scratch toggle, picker, share or
     * student-view buttons, or a spacer. The parts that change with controller data sit inside vbind
     * blocks keyed on contentVersion and related values, while the row's attributes are fixed.
     */

    // 页面顶部栏：左侧操作、中间进度或标题、右侧按钮
    private fun DivView.headerBar(
            screen: String,
            controller: LearningController,
            parentView: Boolean,
            sunBackground: Boolean,
            taskView: Boolean,
            padded: Boolean
    ) {
        // The row always has height 56 and vertical padding 6. Background and horizontal padding
        // depend on the flags below.
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingTop(6f)
            paddingBottom(6f)
            if (sunBackground) {
                backgroundColor(Design.sun)
            }
            // Horizontal padding of 20 applies when any of the three flags is set or the screen is
            // one of the listed keys. For example, "notebook" always gets it, while "practice"
            // gets it only when sunBackground, taskView or padded is true.
            if (sunBackground || taskView || padded || screen in listOf(
                            "course", "report", "reportHistory", "reportShare",
                            "learningDataHistory", "learningDataHome", "learningDataTimeline", "cards", "rewards",
                            "rewardLedger", "study", "studyItem", "studyMaterial", "practiceMenu", "historyPractice",
                            "notebook", "resultOriginal", "notebookOriginal", "draftReferenceQuestion"
                    )) {
                paddingLeft(20f)
                paddingRight(20f)
            }
            height(56f)
        }
        // && binds tighter than ||, so this reads as (practice with a free question) or (task with
        // a current question, no conflict and not pending). A task screen with a current question
        // but pending set therefore shows the title instead of the progress bar.
        val showsProgress = screen == "practice" && controller.freeQuestion() != null ||
                screen == "task" && controller.currentQuestion() != null &&
                !controller.conflict && !controller.pending
        // Only passed on to headerLeading. It is true on the task screen unless the displayed
        // task's phase is "complete" or it is flagged isReset.
        val taskOpen = screen == "task" &&
                controller.displayTask().optString("phase") != "complete" &&
                !controller.displayTask().optBoolean("isReset")
        val reportView = screen == "report" || screen == "reportShare"
        // A back control for course-style screens, used only outside the parent view and without
        // the sun background.
        val courseBack = !parentView && !sunBackground &&
                screen in listOf("course", "study", "practiceMenu", "resultOriginal", "notebookOriginal")
        // Tells headerLeading whether any leading control applies, so it can decide what to draw
        // when none does.
        val hasLeading = showsProgress || reportView || taskView || courseBack
        // The course screen in a trial with studentExperience gets an empty 52-wide spacer instead
        // of leading controls. The login and courses screens get no leading slot at all.
        if (screen == "course" && controller.trialSession?.studentExperience == true) {
            View {
                attr {
                    width(52f)
                }
            }
        } else if (screen !in listOf("login", "courses")) {
            View {
                headerLeading(taskOpen, screen, showsProgress, taskView, courseBack, sunBackground, hasLeading,
                        reportView, controller)
            }
        }
        // 答题中显示进度条，否则显示标题
        if (showsProgress) {
            // flex(1) lets the progress bar take the width left between the leading and trailing
            // slots.
            View {
                attr {
                    flex(1f)
                    justifyContentCenter()
                }
                // The key pairs contentVersion with systemFontScale, so a change in font scale
                // also rebuilds the bar, not only a content change.
                vbind({ contentVersion to systemFontScale }) {
                    // Practice makes its index 1-based. practiceIndex 2 with a count of 5 gives 3
                    // to 5. The task screen takes its pair straight from taskProgress.
                    val pair = if (screen == "practice") {
                        (controller.practiceIndex + 1) to controller.practiceCount()
                    } else {
                        controller.taskProgress()
                    }
                    // Points are only looked up on the task screen outside a parent trial, and
                    // they stay null when there is no current question.
                    val points = if (screen == "task" && !controller.isParentTrial) {
                        controller.currentQuestion()?.let { questionPointsNow(controller.task, it.optString("id")) }
                    } else {
                        null
                    }
                    // The fourth argument is the answered count in practice, but the current
                    // position in a task. The last flag is true only for large text in a narrow
                    // viewport: a scale of 1.8 with a viewport of 400 gives true, and a scale of
                    // 1.8 with a viewport of 500 gives false.
                    progress(
                            pair.first,
                            pair.second,
                            points,
                            if (screen == "practice") controller.practiceAnsweredCount() else pair.first,
                            Design.ink.opacity(0.1f),
                            systemFontScale >= 1.6 && contentViewport(controller) < 480f
                    )
                }
            }
        } else {
            vbind({ contentVersion }) {
                Text {
                    attr {
                        // Computed for every screen but read only by the "task" branch below. The
                        // branches are checked in order: a vocabulary kind first (split by
                        // vocabularyActivity), then a non-vocabulary mode using the displayed task
                        // title, then a completed and revealed task with no review feedback, and
                        // finally the default label.
                        val taskTitle = if (taskView && controller.task.optString("kind") == "vocabulary") {
                            if (controller.task.optString("vocabularyActivity") == "review") {
                                "\u590d\u4e60\u5355\u8bcd"
                            } else {
                                "\u80cc\u5355\u8bcd"
                            }
                        } else if (taskView && controller.task.optString("mode") != "vocabulary") {
                            // If the displayed task's title comes back empty, the default label is
                            // used instead.
                            controller.displayTask().optString("title").ifEmpty { "\u6311\u6218" }
                        } else if (controller.task.optString("phase") == "complete" &&
                                controller.activityRevealed() && controller.reviewFeedback == null) {
                            "\u6311\u6218\u7ed3\u679c"
                        } else {
                            "\u6311\u6218"
                        }
                        // Any screen key not listed here, including ones handled elsewhere in this
                        // bar, falls to the else label.
                        val heading = when (screen) {
                            "studyItem" -> "\u770b\u8bb2\u89e3"
                            "draftReferenceQuestion" -> "\u9898\u76ee\u4e0e\u7b54\u6848"
                            "practice" -> "\u7ec3\u4e00\u7ec3"
                            "course" -> if (controller.needsCourseDownload()) {
                                "\u4e0b\u8f7d\u8bfe\u7a0b"
                            } else {
                                (if (controller.lessonOnlyHome) {
                                    // With lessonOnlyHome, the current lesson's heading is used
                                    // when there is a lesson and lessonHeading returns a value.
                                    // Otherwise the elvis falls back to courseTitle.
                                    controller.currentLesson()?.let { lessonHeading(controller.course, it) }
                                } else {
                                    null
                                }) ?: controller.courseTitle()
                            }
                            "childSwitch" -> "\u5207\u6362\u5b66\u5458"
                            "account" -> "\u8d26\u53f7"
                            "lessonLearning" -> "\u672c\u8bfe\u5185\u5bb9\u4e0e\u80fd\u529b"
                            "historyResult" -> controller.historySelection?.title ?: ""
                            "resultOriginal" -> "\u67e5\u770b\u539f\u9898"
                            "parent" -> "\u5bb6\u957f"
                            "draftLessonPicker" -> "\u4f53\u9a8c\u8bfe\u65f6"
                            "directory" -> "\u5168\u90e8\u8bfe\u65f6"
                            "report" -> "\u5b66\u4e60\u62a5\u544a"
                            "lessonContent" -> controller.courseTitle()
                            "learningDataHome" -> "\u5b66\u4e60\u6570\u636e"
                            "historyPractice" -> if (controller.course.optString("mode") == "vocabulary") {
                                "\u590d\u4e60\u5b66\u8fc7\u7684\u5355\u8bcd"
                            } else {
                                "\u590d\u4e60\u5b66\u8fc7\u7684\u5185\u5bb9"
                            }
                            "practiceComplete" -> "\u8bfe\u7a0b\u4f53\u9a8c"
                            "learningDataTimeline" -> "\u8bb0\u5f55\u4e0e\u62a5\u544a"
                            "taskInstallation" -> "\u4e0b\u8f7d\u8bfe\u7a0b"
                            "contentLearning" -> "\u5185\u5bb9\u5b66\u4e60\u60c5\u51b5"
                            "draftStudyItems" -> if (controller.trialSession?.draftLesson != null) {
                                "\u5b66\u4e00\u5b66"
                            } else {
                                "\u5355\u8bcd\u8bb2\u89e3"
                            }
                            "reportShare" -> "\u5206\u4eab\u62a5\u544a"
                            "courseOverview" -> "\u8bfe\u7a0b\u5b66\u4e60\u60c5\u51b5"
                            "task" -> taskTitle
                            "reportHistory" -> "\u5f80\u671f\u62a5\u544a"
                            "draftLesson" -> {
                                // Falls back to 1 when there is no draft lesson or
                                // draftLessonNumber returns null.
                                val number = controller.trialSession?.draftLesson
                                        ?.let { draftLessonNumber(controller.course, it) } ?: 1
                                "\u7b2c $number \u8bfe"
                            }
                            "practiceMenu" -> "\u7ec3\u4e00\u7ec3"
                            "cards" -> "\u5b66\u4e00\u5b66"
                            "login" -> "\u5151\u5151\u9898"
                            "study" -> "\u5b66\u4e00\u5b66"
                            "words" -> "\u6211\u7684\u5355\u8bcd"
                            "draftExperience" -> when {
                                // A catalog trial wins over the draft-state check, so a catalog
                                // trial whose draft is in state "draft" still shows the course
                                // title.
                                controller.trialSession?.catalogTrial == true -> controller.courseTitle()
                                controller.trialSession?.draft?.optString("state") == "draft" -> "\u8bfe\u7a0b\u8349\u7a3f"
                                else -> "\u8bfe\u7a0b\u4f53\u9a8c"
                            }
                            "notebookOriginal" -> "\u67e5\u770b\u539f\u9898"
                            "historyDays" -> "\u6211\u7684\u8fc7\u5f80\u7ec3\u4e60"
                            "choices" -> "\u9009\u62e9\u6311\u6218"
                            "courses" -> "\u6211\u7684\u8bfe\u7a0b"
                            "rewardConfirm" -> "\u786e\u8ba4\u5151\u6362"
                            "trialQuestions" -> "\u5168\u90e8\u9898\u76ee"
                            "rewards" -> "\u5956\u52b1"
                            "studyMaterial" -> if (controller.trialSession?.draft != null &&
                                    controller.trialSession?.studentExperience != true) {
                                // A draft viewed outside the student experience shows the
                                // material's own title. Otherwise the label depends only on the
                                // material kind: image and video share one label, audio has
                                // another, and every other kind gets the default.
                                controller.studyMaterial.optString("title")
                            } else {
                                when (controller.studyMaterial.optString("kind")) {
                                    "image", "video" -> "\u770b\u4e00\u770b"
                                    "audio" -> "\u542c\u4e00\u542c"
                                    else -> "\u8bfb\u4e00\u8bfb"
                                }
                            }
                            "learningContents" -> "\u5185\u5bb9\u638c\u63e1\u60c5\u51b5"
                            "rewardLedger" -> "\u79ef\u5206\u8d26\u5355"
                            "notebook" -> "\u9519\u9898\u672c"
                            "draftReferences" -> "\u6311\u6218\u9898\u4e0e\u7b54\u6848"
                            "practiceQuestions" -> "\u7ec3\u4e00\u7ec3"
                            "draftResources" -> "\u8bfe\u7a0b\u8d44\u6e90"
                            "learningDataHistory" -> controller.learningData.title
                            "historyDay" -> controller.courseTitle()
                            else -> "\u5bb6\u957f\u786e\u8ba4"
                        }
                        // flex(1) lets the title fill the center slot, and textAlignCenter centers
                        // it within that space.
                        text(heading)
                        fontSize(17f)
                        textAlignCenter()
                        fontWeightBold()
                        // The parent view uses the parentDeep color, and every other view uses
                        // ink.
                        color(if (parentView) Design.parentDeep else Design.ink)
                        flex(1f)
                    }
                }
            }
        }
        // On the cards screen the trailing slot is a 44x44 icon button instead of the spacer,
        // which is why "cards" is left out of the spacer condition further down.
        if (screen == "cards") {
            vbind({ contentVersion }) {
                // Read when the block renders, so the click handler uses the card identity from
                // the latest render. The block is rebuilt when contentVersion changes.
                val cardId = controller.cardIdentity()
                View {
                    attr {
                        size(44f, 44f)
                        allCenter()
                        accessibility("\u7ec3\u8fd9\u4e2a\u8bcd")
                        // The button is shown only while cardExercise returns a card.
                        visibility(controller.cardExercise() != null)
                    }
                    symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAE8ElEQVR4nO2bQXITVxRF71sBzQ7MNJM0K4hYAWaYyiDfK0CsILACzAq+NGGKWIHEIGPbg2SKWQHyCpzzZEuxW/27W0ay9RufqltXVbR+1T202hrYpkcaeRTUwqOgFnop6PLy8iU1kFSSgf5nJulc0sTMPtOt9EoQYgaS3hMX08a5pDeImtBJeiMIOS5mSDZlhKQjuhYj2YOcSAXdHf/IvaLXyF7QFuQsqb2TjGTLFuUseYWkCb0iW0Ed5FyQITll9CnXl7z2HJMnpI5zrn1GrzCSHYxtk3NGBoyd07fgvQU1Ib+ROm7dRdkJYmCkgtIk5SzhjII6V/2d9IH3DukF2Qi6HvU3+YWkaJWzhPOCJJdd5YuZDXRNToL+obYix+G8kjohVeac8ZRekIUgxvj/dFCaM9JZzhLOvaTW4JyVl9WLfYUNkQpq5iOb/qA7w7kDSVNS5YKzCnrBXgtiRKSCujFi2BHdCc5+K+kvUuWL5fAMYkCkgjajkyTOPtDV82d1p9zgA2cM6QVG9g4G3EXOkkZJnF1QU1KSOl6Y2UzXGNkrGBCpoDT+QP6X/E5S1Eri7IKakpLU8cVufLwcI3sDAyIVlMblDBgx59qRpD9JihHXHdELuL6gpqQkKV7YjbvHMbIXMCBSQWlWcugFvGekDpK4ruD1lJQkxTsze6sKeyGIAZEKSrMmZwnvHalZ0kfiXzBLkmJsZkE1PLggBkYqKE1SzhLOGKlZUhNjS8hxHlQQwyIVlKZVzhLOGmlzSWNrkOM8mCAGRSooTWc5SzhzpO6SxtYix3kQQQyJVFCajeUs4Wx/5jR9BXDG1kGOc++CGLBLOQU1JSVJMbaOcpx7FcSASAWl2bWcU85+Tnfm3gQxIFJBac7IXslx7kUQAyIVlOaM7FLO2Db4WN1k54IYEKmgNHsrx9mpIAZEKijNXstxdiaIAZEKSrP3cpydCGJApILSZCHH2bogBkQqKE02cpytCmJApILSZCXH2ZogBkQqKE12cpytCGJApILSZCnH+WFBDIhUUJps5Tg/JIgBkQpKk7Uc586CGBCpoDTZy3HuJIgBkQpK0ws5zsaCGBCpoDS9keNsJIgBkQpK0ys5TmdBDIhUUJreyXE6CWJApILS9FKO0yqIAUPqPUnRWzlOoyAGHEj6SlL0Wo7TJuiYek3q6L0cp03Qd6ogVX4KOU5SEEMOqU+kjqcMmNMbwZkFlY0cp0nQMfWaVPnMgEN6IzivoLKS4zQJ+kodaJ0jMxtpAziroKakJCnGtmdyHCNrMMiHnJA6npnZuTrCWQWVpRwnJWhIvSdVzhhS0p3gnILKVo6TEnRC1Y16ZzW/plYHZxRU1nKcNUHXw76TOp4z6JRu5PqM7OU4dYKC6v8K5puZHagF3l9QU1KSFGPLQI5j5BYMnFAvSZUPjBrSa/CeA139gdrhdZoYWyZynDpBl1Qdrxg2oRdwWUm5yENSki6MLSM5zi1BjD6kPpEqFwwr+PeXvPZrBpIOtBljy0yOY2QFAkaq/yXIOXEKchfGlqEcpypopqtnyTZ5g5xjOkuqgk6okvwoF2Qk6Rg558qYqqA59YTchW9k4kHKTD3ByAoEBdV/B0pxRkaSZkg5pXvHLUEOkmZKP4cuyEzcJR6kzOlesybIQdJbXf04/5V8IzNdCZnQPxVGHmngUVALj4Ja+A/3P5RnPKcfYAAAAABJRU5ErkJggg==",
                            20f
                    )
                    event {
                        click {
                            controller.practiceCard(cardId)
                        }
                    }
                }
            }
        }
        if (showsProgress) {
            // The lambda's result is only the boolean condition. The bare contentVersion line does
            // not change that value.
            vbind({
                contentVersion
                this@LearningPage.pagerData.params.optBoolean("tablet") &&
                        contentViewport(controller) >= 380f &&
                        !controller.questionVideo.watching
            }) {
                // The same tablet, viewport and video condition is checked again inside, because
                // the block itself decides whether the toggle is drawn at all.
                if (this@LearningPage.pagerData.params.optBoolean("tablet") &&
                        contentViewport(controller) >= 380f &&
                        !controller.questionVideo.watching) {
                    renderScratchToggle(controller, scratchPaper) { scratchRevision }
                }
            }
        }
        // The draftLesson screen outside a catalog trial always gets the student-view button.
        // Every other screen goes through the chain of trailing options below.
        if (controller.trialSession?.catalogTrial == true || screen != "draftLesson") {
            // This applies only in a parent trial on the task or question-list screen, and it
            // takes priority over the practice and share options.
            if (controller.isParentTrial && screen in listOf("task", "trialQuestions")) {
                View {
                    attr {
                        minHeight(44f)
                        paddingLeft(8f)
                        paddingRight(4f)
                        justifyContentCenter()
                        accessibility(if (screen == "task") "\u5168\u90e8\u9898\u76ee" else "\u8fd4\u56de\u9898\u76ee")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // This focus id is the same string passed to openQuestionPicker below, so
                        // the two must be changed together.
                        setProp("dengkeAccessibilityFocusID", "question-picker-toolbar")
                    }
                    uiText(
                            if (screen == "task") "\u5168\u90e8\u9898\u76ee" else "\u8fd4\u56de\u9898\u76ee",
                            14f,
                            Design.forest,
                            true
                    )
                    event {
                        click {
                            // While the controller is busy, clicks on this button are ignored.
                            if (!controller.busy) {
                                if (screen == "task") {
                                    openQuestionPicker(controller, "question-picker-toolbar")
                                } else {
                                    controller.back()
                                }
                            }
                        }
                    }
                }
            } else if (screen == "practice") {
                View {
                    practiceHeaderActions(controller)
                }
            } else if (screen == "learningDataHome" && controller.appConfiguration.reportSharingEnabled) {
                periodShareButton("\u5206\u4eab\u5b66\u4e60\u62a5\u544a", "\u5206\u4eab") {
                    // The screen argument was fixed when the header rendered, so controller.screen
                    // is checked again at click time. A click that arrives after navigating away
                    // does nothing.
                    if (controller.screen == "learningDataHome") {
                        controller.reports.period.open(PeriodPreset.THIS_WEEK)
                    }
                }
            } else if (screen == "rewardLedger" && controller.appConfiguration.reportSharingEnabled) {
                periodShareButton("\u5206\u4eab\u5b66\u4e60\u62a5\u544a") {
                    if (controller.screen == "rewardLedger") {
                        // A month rewards range opens this month's period. Any other range opens
                        // this week.
                        controller.reports.period.open(
                                if (controller.rewards.range == "month") PeriodPreset.THIS_MONTH else PeriodPreset.THIS_WEEK
                        )
                    }
                }
            } else if (screen == "studyItem" && controller.studyItemSections().size >= 2) {
                // The section menu opens under this button.
                View {
                    attr {
                        minHeight(44f)
                        paddingLeft(8f)
                        justifyContentCenter()
                        accessibility("\u5c0f\u8282")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    uiText("\u5c0f\u8282", 14f, Design.forest, true)
                    event {
                        click {
                            controller.chooseStudySection { this@View.convertFrame(this@View.frame, null) }
                        }
                    }
                }
            } else if (!showsProgress && screen !in listOf("login", "cards")) {
                // This is the same 52-point width as the leading spacer. It is added only when no
                // progress bar is shown, and not on the login or cards screens.
                View {
                    attr {
                        width(52f)
                    }
                }
            }
        } else {
            // The student-view button for draft lessons. Tapping it always calls draftStudent,
            // with no busy check.
            View {
                attr {
                    minHeight(44f)
                    paddingLeft(8f)
                    justifyContentCenter()
                    accessibility("\u5b66\u751f\u89c6\u89d2")
                }
                uiText("\u5b66\u751f\u89c6\u89d2", 14f, Design.parent, true)
                event {
                    click {
                        controller.draftStudent()
                    }
                }
            }
        }
    }

    /*
     * Builds the learning pager's shared controls and parent-area screens: a round back or exit
     * button, a question-picker toolbar button, and layout methods that each size a container, hide it
     * while a parent gate is pending, then hand it to a dedicated renderer. Renderers get lambdas that
     * read version counters such as parentContentVersion, so they can observe changes; the
     * original-question screen also gets lambdas that increment them. Scroll offsets are kept per
     * scroll identity and written only while that identity is current. refreshParentPage sends a
     * pull-to-refresh to the loader that matches controller.parent.page.
     */
    /**
     * The reading and original-question states are created once per page, so every call to
     * renderOriginalQuestionLayout passes the same instances.
     */

    internal fun ViewContainer<*, *>.renderBackButton(isExit: Boolean, style: String, sun: Boolean, filled: Boolean, compact: Boolean, landscape: Boolean, outlined: Boolean, elevated: Boolean, controller: LearningController, attrs: DivView) {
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
    internal fun ViewContainer<*, *>.renderQuestionPickerButton(controller: LearningController, attrs: DivView) {
        // The focus ID set here is the same string passed to openQuestionPicker on click. A
        // minimum height of 44 with radius 22 gives a pill shape.
        attrs.attr { minHeight(44f); minWidth(64f); marginLeft(12f); paddingLeft(12f); paddingRight(12f); borderRadius(22f); border(Border(1f / pagerData.density, BorderStyle.SOLID, Design.line)); allCenter(); accessibility("题目一览"); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityFocusID", "question-picker-toolbar") }
        attrs.uiText(if(controller.isParentTrial) "全部题目" else "题目", 17f, Design.forest)
        // Clicks while the controller is busy are ignored.
        attrs.event { click { if(!controller.busy) openQuestionPicker(controller, "question-picker-toolbar") } }
    }
    // Reading the version ties this check to parent content updates.
    internal fun parentCanRefresh(identity: String, controller: LearningController, page: String): Boolean { parentContentVersion; return identity == parentScrollIdentity && controller.parent.hasAccess && controller.parent.page == page && (page !in routerPullRefreshPages || controller.parentDevices.canRefreshDetail) && (page !in rewardTargetPages || controller.parentRewards.kind == "netTime" && controller.parentRewards.canManage) }
    internal fun ViewContainer<*, *>.renderParentRootLayout(controller: LearningController, parent: DivView) {
        // Reading parentGateVersion inside attr ties visibility to gate changes; the container
        // shows only when the gate is empty. The layout methods below all repeat this line.
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Builds a fresh root pages object with version-reader lambdas and the shared offsets map,
        // renders it into parent, then keeps it in parentRootPager.
        parentRootPager = LearningParentRootPages(controller, { parentContentVersion }, { parentLibraryInputVersion }, { parentRewardInputVersion }, parentScrollOffsets).also { it.render(parent) }
    }
    internal fun ViewContainer<*, *>.renderRouterBindingLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Besides the version readers, the router binding renderer gets a lambda that reads
        // routerBindingClock.
        parent.renderRouterBindingLayout(controller, { parentContentVersion }, { routerBindingInputVersion }, { routerBindingClock })
    }
    internal fun ViewContainer<*, *>.renderCatalogLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // The trailing lambda receives the renderer's RefreshView and stores it in parentRefresh.
        parent.renderParentCatalogLayout(controller, { parentContentVersion }, { parentLibraryInputVersion }) { parentRefresh = it }
    }
    internal fun ViewContainer<*, *>.renderCourseSheetLayout(controller: LearningController, sheetHeight: Float, identity: String, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // An offset is stored only while identity still equals parentScrollIdentity, so scrolling
        // from a sheet built for an earlier identity cannot overwrite the current page's offset.
        parent.renderParentCourseSheet(controller, { parentContentVersion }, { parentLibraryInputVersion }, { contentVersion }, sheetHeight) { offset ->
            if(identity == parentScrollIdentity) parentScrollOffsets[identity] = offset
        }
    }
    internal fun ViewContainer<*, *>.renderCatalogProductLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // When catalogSelection is null, nothing is rendered inside the container.
        controller.parentLibrary.catalogSelection?.let { selection -> parent.renderCatalogProductPage(controller, selection, { catalogDownloadProgress }, { parentContentVersion }) }
    }
    internal fun ViewContainer<*, *>.renderOriginalQuestionLayout(controller: LearningController, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(controller.parent.gate.isEmpty()) }
        // Width goes through parentRootViewport while height is passed raw; the last two lambdas
        // increment parentContentVersion and readingVersion so the renderer can signal its own
        // changes.
        parent.renderOriginalQuestionLayout(controller, originalState, readingState, { parentRootViewport(pagerData.pageViewWidth) }, { pagerData.pageViewHeight }, { parentContentVersion }, { readingVersion }, { parentContentVersion += 1 }, { readingVersion += 1 })
    }
    internal fun ViewContainer<*, *>.refreshParentPage(identity: String, controller: LearningController, refresh: RefreshView) {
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
    /**
     * The parent screen: the sidebar on wide pages and the navigation bar, then the page. The root
     * pages, router binding, the catalog, a catalog product, a course and an original question fill
     * the column with layouts of their own; every other page scrolls in one list. An open gate
     * covers it all.
     */
    private fun ViewContainer<*, *>.renderParentArea(m: LearningController) {
        val wide = pagerData.pageViewWidth >= 768f
        View {
            attr { flex(1f); flexDirectionRow(); backgroundColor(Design.parentPaper) }
            // The draft sidebar, when shown, is this same sidebar already.
            if (wide && !showsDraftSidebar(m, pagerData.pageViewWidth)) vbind({ parentContentVersion }) { renderParentSidebar(m) }
            View {
                attr { flex(1f) }
                vbind({ parentContentVersion to parentGateVersion }) { renderParentNavigation(m, wide, systemFontScale) { parentLibraryInputVersion } }
                // Rebuilt when the scroll identity, the page or the root paging changes.
                vbind({ parentContentVersion; "$parentScrollIdentity|${m.parent.page}|${m.parent.rootPagingRevision}" }) {
                    val identity = parentScrollIdentity
                    View {
                        val view = this
                        when (m.parent.page) {
                            "parentOverview", "home", "parentLibrary", "parentRewards", "parentDevices" -> renderParentRootLayout(m, view)
                            "routerBind" -> renderRouterBindingLayout(m, view)
                            "parentCatalog", "parentAddCourse" -> renderCatalogLayout(m, view)
                            "parentCatalogProduct" -> renderCatalogProductLayout(m, view)
                            "parentCourse" -> renderCourseSheetLayout(m, pagerData.pageViewHeight - 56f, identity, view)
                            else -> if (originalQuestionSource(m) != null) renderOriginalQuestionLayout(m, view) else renderParentScroll(m, identity, view)
                        }
                    }
                }
            }
        }
        vbind({ parentGateVersion; m.parent.gate }) { if (m.parent.gate.isNotEmpty()) View { renderParentList(m, this@LearningPage) } }
    }
    /**
     * Any other parent page in a list that keeps its offset under the scroll identity, with a pull
     * refresh on the pages that have one and a video viewport on the course contents pages.
     */
    private fun ViewContainer<*, *>.renderParentScroll(m: LearningController, identity: String, parent: DivView) {
        parent.attr { flex(1f); parentGateVersion; visibility(m.parent.gate.isEmpty()) }
        val page = this@LearningPage
        val pageName = m.parent.page
        val restored = Ref.BooleanRef()
        val offset = parentScrollOffsets[identity] ?: 0f
        parent.List {
            val scroller = this
            val viewport = if (pageName in m.parentLibrary.contents.pages) StudyVideoViewport(m, scroller) else null
            attr { flex(1f) }
            event {
                scroll { if (identity == parentScrollIdentity) parentScrollOffsets[identity] = it.offsetY; viewport?.scroll(it.offsetX, it.offsetY) }
                renderViewDidRemoved { viewport?.close() }
            }
            if (pageName in parentPullRefreshPages) Refresh {
                val refresh = this
                parentRefresh = refresh
                attr { height(52f); allCenter() }
                renderLearningRefreshHeader(true, { m.parentPullRefreshBusy() }) {
                    if (parentCanRefresh(identity, m, pageName)) refreshParentPage(identity, m, refresh) else refresh.endRefresh()
                }
            }
            View {
                attr { width(parentRootViewport(pagerData.pageViewWidth)); alignItemsCenter() }
                event { layoutFrameDidChange { onParentScrollFrame(restored, identity, page, scroller, offset, viewport, it) } }
                vbind({ parentContentVersion }) { View { renderParentBody(viewport, m, page) } }
            }
        }
        // The fixed bars below the list; each one shows only on its own pages.
        vbind({ parentContentVersion }) {
            renderArrangementSaveBar(m) { parentLibraryInputVersion }
            renderOriginalScanSaveBar(m) { parentLibraryInputVersion }
            renderPrivateEditorSaveBar(m)
            renderImportRecognitionBar(m)
            vbind({ parentRewardInputVersion }) { renderParentRewardActions(m) }
            renderRouterRulesAction(m)
        }
    }
    /**
     * A question of a task or a practice: the reading or plain layout with the scratch paper beside
     * it on wide pages and below it otherwise, then the submit footer.
     */
    private fun ViewContainer<*, *>.renderQuestionSurface(screen: String, m: LearningController) {
        val readingSurface = readingSurface(m)
        val surface = readingSurface ?: plainQuestionSurface(m) ?: return
        View {
            attr { flex(1f); if (scratchBeside(m)) flexDirectionRow() }
            View { renderReadingSurface(m, readingSurface, surface, readingSurface != null, scratchPaper, screen) }
            vbind({ scratchRevision }) { if (scratchVisible(scratchPaper, m)) View { renderScratchPanel(scratchPaper, m) } }
        }
        vbind({ contentVersion to answerInputVersion }) { renderQuestionActions(m) }
    }
    /**
     * The learning data screens in a list that puts back the offset kept under the data scroll
     * identity, with a pull refresh while the screen and the identity still hold. An original
     * question of the history has a layout of its own.
     */
    private fun ViewContainer<*, *>.renderDataScreen(m: LearningController) {
        if (originalQuestionSource(m) != null) return renderOriginalQuestionLayout(m, originalState, readingState, { contentViewport(m) }, { pagerData.pageViewHeight - 56f }, { dataContentVersion }, { readingVersion }, { dataContentVersion += 1 }, { readingVersion += 1 })
        val identity = dataScrollIdentity
        val stored = m.screen
        val restored = Ref.BooleanRef()
        val offset = identity?.let { dataOffsets[it] } ?: 0f
        List {
            val scroller = this
            attr { flex(1f) }
            event { scroll { if (identity != null && identity == dataScrollIdentity && restored.element) dataOffsets[identity] = it.offsetY } }
            Refresh {
                val refresh = this
                dataRefresh = refresh
                attr { height(52f); allCenter() }
                renderLearningRefreshHeader(true, { m.learningData.loading }) {
                    if (canRefresh(identity, m, stored)) onDataRefreshed(identity, m, stored, m.learningData.history, refresh) else refresh.endRefresh()
                }
            }
            View {
                attr { width(pagerData.pageViewWidth); alignItemsCenter() }
                event { layoutFrameDidChange { onDataScrollFrame(restored, identity, this@LearningPage, scroller, offset, it) } }
                vbind({ dataContentVersion }) {
                    View {
                        attr { width(learningDataContentWidth(pagerData.pageViewWidth)) }
                        // The history's own pages (statistics, the timeline and its results)
                        // draw as in the parent area.
                        if (m.screen != "learningDataHistory") renderLearningData(m)
                        else if (LearningParentTimeline.pages.contains(m.learningHistory.page)) renderParentTimelineDetail(m)
                        else renderParentHistory(m)
                    }
                }
            }
        }
    }
    /**
     * The study screens and the video before a question scroll in lists of their own: the study
     * menu, a study item, a study material, the word cards, an original question and the question
     * video.
     */
    private fun ViewContainer<*, *>.renderStudyScreen(screen: String, m: LearningController) {
        when (screen) {
            "study" -> renderStudyMenuLayout(m) { contentVersion }
            "studyMaterial" -> renderStudyMaterialLayout(m, readingState, { readingVersion += 1 }, { readingVersion }, { contentVersion })
            "cards" -> renderStudyCardsLayout(m) { contentVersion }
            "resultOriginal", "notebookOriginal" -> renderOriginalQuestionLayout(m, originalState, readingState, { contentViewport(m) }, { pagerData.pageViewHeight - 56f }, { contentVersion }, { readingVersion }, { contentVersion += 1 }, { readingVersion += 1 })
            "studyItem" -> List {
                val viewport = StudyVideoViewport(m, this)
                val scroll = retainStudyScroll(m)
                attr { flex(1f) }
                event(StudyItemScrollListener(scroll, viewport))
                vbind({ contentVersion }) { View { renderStudyItemLayout(m, m.studyItemSections().getOrNull(m.studySectionIndex), readingState.selection, { contentVersion }, viewport, scroll) } }
            }
            else -> renderQuestionVideoLayout(m, { contentViewport(m) }, 0f) { contentVersion }
        }
    }

    /*
     * Builds a learning screen pager by handing each region (reading or plain question surfaces, the
     * parent gate and parent lists, report blocks, scratch paper) to helper render functions. Those
     * helpers get lambdas that read version counters, and bumping a counter redraws the views bound to
     * it. The scratch paper's size and position set the question area's size: the paper sits beside
     * the quiz on wide screens and below it otherwise, and quizWidth and quizHeight subtract whatever
     * it takes. Scroll offsets are restored once per layout through a BooleanRef guard and a matching
     * scroll identity.
     */
    /**
     * Pager for the learning screen; it keeps the report refresh view and one reading state that every
     * question render shares.
     */

    /**
     * When the header asks for a redraw, contentVersion goes up, and every binding that reads it
     * re-renders.
     */
    private fun ViewContainer<*, *>.renderPlainQuestionHeader(m: LearningController, surface: ReadingSurface) {
        renderQuestionHeader(
            m = m,
            q = surface.question,
            materials = surface.materials,
            helpState = readingState,
            helpChanged = {
                contentVersion += 1
            }
        )
    }
    private fun ViewContainer<*, *>.renderPlainQuestionAnswers(m: LearningController, surface: ReadingSurface) {
        renderQuestionAnswers(
            m = m,
            q = surface.question
        )
    }
    /**
     * Padding example: on parentAssignment a 800 wide page gets 24 and a 600 wide page gets 12.
     * Any other page at 800 wide gets 12 unless it is parentStorage. Narrow pages other than
     * parentAssignment set no top padding.
     */
    private fun DivView.renderParentBody(viewport: StudyVideoViewport?, m: LearningController, page: LearningPage) {
        attr {
            width(parentDetailBodyWidth(page.pagerData.pageViewWidth))
            // 布置页在宽屏上顶边距加大；宽屏下除存储页外统一 12。
            if (m.parent.page == "parentAssignment") paddingTop(if (page.pagerData.pageViewWidth >= 768f) 24f else 12f)
            else if (page.pagerData.pageViewWidth >= 768f && m.parent.page != "parentStorage") paddingTop(12f)
        }
        // With a video viewport, course contents bind to contentVersion; without one, the library
        // and reward lists bind to their own input counters.
        if (viewport != null) {
            renderParentCourseContents(m, viewport) { page.contentVersion }
        } else {
            renderParentContents(m, { page.parentLibraryInputVersion }, { page.parentRewardInputVersion })
        }
    }
    /**
     * The ref starts false, so the offset is applied only on the first frame whose identity
     * matches. The viewport, if any, refreshes on every frame.
     */
    private fun onParentScrollFrame(ref: Ref.BooleanRef, identity: String?, page: LearningPage, scroller: ListView<*, *>, offset: Float, viewport: StudyVideoViewport?, frame: Frame) {
        // 仅在首次布局时恢复一次滚动位置。
        if (!ref.element && identity == page.parentScrollIdentity) {
            scroller.setContentOffset(0f, offset, false)
            ref.element = true
        }
        viewport?.refresh()
    }
    private fun DivView.renderParentList(m: LearningController, page: LearningPage) {
        attr {
            positionAbsolute()
            left(0f); right(0f); top(0f); bottom(0f)
            backgroundColor(Design.parentPaper)
        }
        List {
            attr { flex(1f) }
            View {
                attr {
                    width(page.pagerData.pageViewWidth)
                    alignItemsCenter()
                }
                View {
                    attr {
                        paddingBottom(24f)
                        // Gate column width is 40 less than the page, capped at 400: a 360 page
                        // gives 320 and a 500 page gives 400.
                        width((page.pagerData.pageViewWidth - 40f).coerceAtMost(400f))
                    }
                    renderParentGateSection(m, page)
                }
            }
        }
        // Phone actions appear only for the phone and unlock gates. They re-render whenever
        // parentGateStateVersion changes.
        if (m.parent.gate in listOf("phone", "unlock")) {
            View {
                attr {
                    width((page.pagerData.pageViewWidth - 40f).coerceAtMost(400f))
                    alignSelfCenter()
                    paddingTop(12f)
                    paddingBottom(12f)
                }
                vbind({ page.parentGateStateVersion }) {
                    val view = this
                    view.renderParentPhoneActions(m)
                }
            }
        }
    }
    /**
     * onDigits edits the controller first and then copies its resulting input back, so the page
     * shows what parent.edit kept. The version is bumped last so the bound views redraw.
     */
    private fun ViewContainer<*, *>.renderParentGateSection(m: LearningController, page: LearningPage) {
        renderParentGate(
            m = m,
            digits = { page.parentDigits },
            seconds = { page.parentSeconds },
            state = { page.parentGateStateVersion },
            edit = { value ->
                m.parent.edit(value)
                page.parentDigits = m.parent.input
                page.parentGateStateVersion += 1
            }
        )
    }
    /**
     * A refresh is allowed only when the scroll identity matches, the screen is still the stored
     * one, and the user has access.
     */
    internal fun canRefresh(identity: String?, m: LearningController, stored: String?): Boolean = identity == dataScrollIdentity && m.screen == stored && m.learningData.hasAccess
    /**
     * For a matching screen, root screens refresh learning data and other screens refresh the
     * parent history. On a mismatch the spinner is ended at once so it does not hang.
     */
    private fun onDataRefreshed(identity: String?, m: LearningController, stored: String?, history: LearningParentHistory, refresh: RefreshView) {
        if (identity == dataScrollIdentity && m.screen == stored) {
            if (stored in LearningData.roots) m.learningData.refresh() else history.refresh()
        } else refresh.endRefresh()
    }
    /**
     * Same one-time offset restore as the parent list, keyed to dataScrollIdentity and with no
     * viewport refresh.
     */
    private fun onDataScrollFrame(ref: Ref.BooleanRef, identity: String?, page: LearningPage, scroller: ListView<*, *>, offset: Float, frame: Frame) {
        if (!ref.element && identity == page.dataScrollIdentity) {
            scroller.setContentOffset(0f, offset, false)
            ref.element = true
        }
    }
    private fun BindDirectivesView.renderReportBlock(m: LearningController, stored: String?) {
        renderReportLayout(
            m = m,
            screen = stored.orEmpty(),
            version = { reportContentVersion },
            refreshView = { reportRefresh = it }
        )
    }
    /**
     * A parent trial loses 110 to its banner: an 800 tall page leaves 690.
     */
    private fun viewportHeight(m: LearningController): Float = pagerData.pageViewHeight - (if (m.isParentTrial) 110f else 0f)
    // Width of the content next to the draft sidebar, as body() works it out for the refresh header.
    internal fun contentViewport(m: LearningController, page: LearningPage = this): Float = parentContentViewport(m, page.pagerData.pageViewWidth)
    /**
     * Paper goes beside the quiz only if the content viewport is at least 1000 and wider than the
     * page is tall: 1200 by 800 qualifies, 1200 by 1300 does not.
     */
    private fun scratchBeside(m: LearningController): Boolean = contentViewport(m, this) >= 1000f && contentViewport(m, this) > pagerData.pageViewHeight
    private fun scratchVisible(paper: LearningScratchPaper, m: LearningController): Boolean {
        // 读取草稿纸版本，让依赖此结果的绑定随之刷新。
        scratchRevision
        // Paper shows only if it is open and the content is at least 380 wide. Below the quiz it
        // also needs at least 430 of viewport height.
        return paper.open && (scratchBeside(m) || viewportHeight(m) >= 430f) && contentViewport(m, this) >= 380f
    }
    /**
     * Forty percent of the content width, capped at 470: 1000 gives 400 and 1200 gives 470.
     */
    private fun paperWidth(m: LearningController): Float = min(470f, contentViewport(m, this) * 0.4f)
    /**
     * A 690 viewport gives (690 - 56) * 0.43 = 272.62, under the 430 cap.
     */
    private fun paperHeight(m: LearningController): Float = min(430f, (viewportHeight(m) - 56f) * 0.43f)
    // 草稿纸并排显示时，题目区宽度扣掉草稿纸宽度和间距。
    internal fun quizWidth(horizontal: Boolean, paper: LearningScratchPaper, m: LearningController): Float = if (scratchVisible(paper, m) && scratchBeside(m)) contentViewport(m, this) - paperWidth(m) - (if (horizontal) 12f else 52f) else contentViewport(m, this)
    // 题目区高度：可用视口减去下方草稿纸占用的高度。
    internal fun quizHeight(m: LearningController, paper: LearningScratchPaper): Float = viewportHeight(m) - (if (scratchVisible(paper, m) && !scratchBeside(m)) paperHeight(m) + 8f else 0f)
    /**
     * A null readingSurface selects the plain layout. Otherwise questionContent renders a task or
     * a practice, and any other stored value renders nothing.
     */
    private fun DivView.renderReadingSurface(m: LearningController, readingSurface: ReadingSurface?, surface: ReadingSurface, horizontal: Boolean, paper: LearningScratchPaper, stored: String?) {
        attr { flex(1f) }
        if (readingSurface != null) {
            renderReadingLayout(
                parent = this,
                m = m,
                reading = surface,
                state = readingState,
                quizWidth = { quizWidth(horizontal, paper, m) },
                quizHeight = { quizHeight(m, paper) },
                readingVersion = { readingVersion },
                contentVersion = { contentVersion },
                inputVersion = { answerInputVersion },
                writingPause = { readingVersion += 1 },
                questionContent = { _ ->
                    when (stored) {
                        "task" -> renderTask(m, revealMaterialCenter = false)
                        "practice" -> renderPractice(m, showMaterials = false, helpState = readingState) { contentVersion += 1 }
                    }
                }
            )
        } else {
            renderPlainQuestionLayout(
                question = surface.question,
                width = { quizWidth(horizontal, paper, m) },
                version = { contentVersion },
                header = { renderPlainQuestionHeader(m, surface) },
                answers = { renderPlainQuestionAnswers(m, surface) }
            )
        }
    }
    /**
     * Beside the quiz the panel gets a fixed width and a 12 left gap; below it the panel stretches
     * across and gets a fixed height.
     */
    private fun DivView.renderScratchPanel(paper: LearningScratchPaper, m: LearningController) {
        attr {
            if (scratchBeside(m)) {
                width(paperWidth(m))
                marginLeft(12f)
            } else {
                alignSelfStretch()
                height(paperHeight(m))
            }
            marginBottom(8f)
        }
        // The paper re-renders whenever scratchRevision changes.
        renderScratchPaper(paper) { scratchRevision }
    }

    /*
     * Lays out the learning screen named by a render key inside a Kuikly pager. learningBody first
     * sizes and centres the body from the page width and whether the draft sidebar is shown. It then
     * hooks layout-change events for a retained scroll position and an original-question return.
     * Finally it hands the body to one renderer per key. Most renderers sit inside vbind blocks keyed
     * on version counters or page width, so bumping a counter or resizing the page rebuilds only that
     * subtree.
     */

    /**
     * Held for the page's lifetime rather than per call, so the history-result renderer keeps the
     * same state object across every rebuild of the body.
     *
     * Created once per page instance and passed to every renderChallengeResults call, so that
     * view's state is not rebuilt on each render.
     */
    private val resultState = ResultUIState()
    // Builds the page body for the screen named by [render]. [fixedContent] drops the 40pt side
    // offset next to the draft sidebar; [fullWidth] stretches the body to the full page width.
    private fun DivView.learningBody(
        scroll: LearningRetainedScroll?,
        oqr: OriginalQuestionReturn?,
        render: String,
        controller: LearningController,
        fixedContent: Boolean,
        fullWidth: Boolean,
        syncAfterNextOqrLayout: Ref.BooleanRef,
        listView: ListView<*, *>,
    ) {
        attr {
            val pageViewWidth = pagerData.pageViewWidth
            val showSidebarForPage = showsDraftSidebar(controller, pageViewWidth)
            val availableWidth = parentContentViewport(controller, pageViewWidth)
            if (showSidebarForPage) {
                // With the sidebar shown, the body is capped at 720 and loses 64 of gutter. For
                // example, an available width of 1000 gives a content width of 656, and the left
                // margin is (1000 - 40 - 656) / 2 = 152, or 172 when fixedContent removes the 40
                // offset.
                val contentWidth = availableWidth.coerceAtMost(720f) - 64f
                width(contentWidth)
                marginLeft((availableWidth - (if (fixedContent) 0f else 40f) - contentWidth) / 2f)
            } else {
                // This cap applies only to keys not listed in the wider branches below.
                val parentSwitchMaxWidth = if (render == "verify") 400f else if (render == "childSwitch") 520f else 720f
                // Keys in the full-width sets take the whole page width, while login, guardian and
                // choices take it minus 40. Other keys get the page width minus 40, clamped
                // between 240 and the cap. For example, a page width of 1000 with the "task" key
                // gives 720, and a width of 250 gives 240, which is wider than the width minus 40.
                val contentWidth = if (fullWidth || render in setOf("courses", "course", "practiceMenu", "historyPractice", "notebook", "resultOriginal", "notebookOriginal")) pageViewWidth else if (render in setOf("login", "guardian", "choices")) pageViewWidth - 40f else if (render in setOf("rewards", "rewardLedger")) pageViewWidth else (pageViewWidth - 40f).coerceIn(240f, parentSwitchMaxWidth)
                width(contentWidth)
                if (render == "historyDays" || render == "historyDay") alignItemsCenter()
                alignSelfCenter()
            }
            // The 768 breakpoint picks larger top padding on wide pages; the course, login and
            // reward keys get none.
            paddingTop(
                if (render in setOf("practiceMenu", "historyPractice")) {
                    if (pageViewWidth >= 768f) 24f else 12f
                } else if (render == "notebook") {
                    if (pageViewWidth >= 768f) 16f else 8f
                } else if (render == "course" || render in setOf("login", "rewards", "rewardLedger")) 0f else if (!showSidebarForPage) 4f else 24f
            )
            paddingBottom(24f)
        }
        // scroll.layout() runs again on every frame change of this body, not just the first one.
        scroll?.let { scroll -> event { layoutFrameDidChange { scroll.layout() } } }
        oqr?.let { question ->
            event { layoutFrameDidChange {
                // The shared flag is passed by reference so the handler can read and change the
                // pending-sync state that persists across layout events.
                restoreNotebookReturnOffset(syncAfterNextOqrLayout, question, listView, this@LearningPage, controller, it)
            } }
        }
        // A key not listed here leaves the body empty, though the sizing above still applies.
        when (render) {
            "verify" -> renderChallengeVerification(controller, { parentDigits }, { parentSeconds }, { securityContentVersion }) { key -> controller.parent.editChallenge(key); parentDigits = if (controller.parent.challengeMethod == "phone") controller.challengeCode else controller.parent.input }
            "directory" -> vbind({ contentVersion }) { renderLessonDirectory(controller) }
            "practice" -> vbind({ contentVersion }) { renderPractice(controller) }
            "task" -> vbind({ contentVersion }) { renderTask(controller) }
            "rewards" -> vbind({ contentVersion }) { renderRewards(this, controller) }
            "rewardLedger" -> vbind({ contentVersion }) { renderRewardLedger(controller) }
            "taskInstallation" -> vbind({ contentVersion }) { renderTaskInstallation(controller) }
            "childSwitch" -> {
                // The switcher width is computed again here with the same page width minus 40
                // formula, clamped to 240 to 520, because this branch is not wrapped in vbind.
                renderChildSwitcher(controller, (pagerData.pageViewWidth - 40f).coerceIn(240f, 520f), { parentDigits }, { securityContentVersion }) {
                    controller.parent.edit(it)
                    // Copying the controller input back into parentDigits keeps the digits getter
                    // passed above in step with each edit.
                    parentDigits = controller.parent.input
                }
            }
            "account" -> with(this) {
                // Not wrapped in vbind, so the buttons' enabled state comes from controller.busy
                // when this branch is built.
                label("账号", 27f, Design.parentDeep, true)
                card {
                    label("退出后，这台设备需要重新登录。已保存的学习记录和待确认答案会保留。", 16f, Design.soft)
                    button("确认退出账号", true, tone = Design.parent, enabled = !controller.busy) { controller.logout() }
                    button("继续学习", enabled = !controller.busy) { controller.back() }
                }
            }
            "historyDays", "historyDay" -> vbind({ contentVersion to pagerData.pageViewWidth }) {
                // The width is read inside the block as well as in the binding key, so resizing
                // rebuilds the stage with the new width.
                val pageViewWidth = pagerData.pageViewWidth
                // At a page width of 768 or more, the stage content uses its wide layout.
                val wide = pageViewWidth >= 768f
                View { renderHistoryContent(render, controller, wide, pageViewWidth) }
            }
            "lessonLearning" -> vbind({ contentVersion }) { renderLessonLearning(this, controller) }
            "historyPractice" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}" }) {
                View {
                    attr {
                        width(coursePracticeContentWidth(pagerData.pageViewWidth))
                        alignSelfCenter()
                    }
                    renderHistoryPractice(controller)
                }
            }
            "courses" -> vbind({ contentVersion; listOf(controller.rewardOwner, controller.isParentTrial, controller.profile.objects("children").map { it.optString("id") to it.optString("name") }, pagerData.pageViewWidth, systemFontScale) }) { View { renderHomeContent(controller, this@LearningPage) } }
            "course" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}|$systemFontScale" }) { View {
                renderCourseContent(controller, this@LearningPage)
            } }
            "courseOverview" -> vbind({ contentVersion to pagerData.pageViewWidth }) {
                val pageViewWidth = pagerData.pageViewWidth
                // The same 768 breakpoint as the history stage decides the wide course overview.
                val wide = pageViewWidth >= 768f
                View { renderCourseOverviewContent(controller, pageViewWidth, wide) }
            }
            "learningContents" -> vbind({ contentVersion }) { renderLearningContents(this, controller) }
            "practiceMenu" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}|$systemFontScale" }) {
                View {
                    attr {
                        // Unlike the attr width above, the practice menu narrows to the course
                        // practice width and is centred inside the full-width body.
                        width(coursePracticeContentWidth(pagerData.pageViewWidth))
                        alignSelfCenter()
                    }
                    renderPracticeMenu(this, controller)
                }
            }
            "contentLearning" -> vbind({ contentVersion }) { renderLearningContent(this, controller) }
            "words" -> renderWords(controller, { wordResultsVersion }, { wordResultsVersion++ }) {
                // The second argument is passed as false on this search path, and the counter bump
                // after it is what signals the word renderer to refresh its results.
                controller.searchWords(it, false)
                wordResultsVersion++
            }
            "login" -> View {
                // The login column is the page width minus 40, capped at 400.
                attr { width((pagerData.pageViewWidth - 40f).coerceAtMost(400f)); alignSelfCenter() }
                // The key joins the login version with the pending deletion's text, so a deletion
                // appearing or clearing swaps between the pending notice and the login form.
                vbind({ loginStateVersion; (controller.pendingAccountDeletion?.toString() ?: "") }) {
                    val pendingDeletion = controller.pendingAccountDeletion
                    if (pendingDeletion != null) {
                        renderAccountDeletionPending(controller, pendingDeletion) { loginStateVersion }
                    } else {
                        renderLearningLogin(this, controller, { loginStateVersion }, { loginDigits }, { countdown })
                    }
                }
            }
            "guardian" -> View {
                // The guardian column uses the same width minus 40 and 400 cap as login, but
                // rebuilds on contentVersion instead.
                attr { width((pagerData.pageViewWidth - 40f).coerceAtMost(400f)); alignSelfCenter() }
                vbind({ contentVersion }) { renderGuardianConsent(controller); renderGuardianActions(controller) }
            }
            "draftLessonPicker", "draftLesson", "draftExperience", "draftReferences", "draftReferenceQuestion", "draftResources" -> vbind({ contentVersion }) { renderDraftActions(controller, this@LearningPage) }
            "historyResult" -> renderChallengeResults(controller, resultState, { resultVersion }) { resultVersion++ }
            "lessonContent" -> vbind({ contentVersion to systemFontScale }) { renderSupplementalContent(controller) }
            "choices" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}" }) { renderChallengeMenu(controller) }
            "notebook" -> renderNotebook(controller, oqr?.question, { notebookResultsVersion }) { notebookResultsVersion++ }
            else -> {}
        }
    }

    /*
     * LearningPage is a Kuikly pager that draws the learning screens (home, course, course overview,
     * history, draft actions, parent controls and the active task) from the state a LearningController
     * exposes. Each render helper sets width and padding from the page width, then hands drawing to a
     * shared render function. renderTask checks controller state in a fixed order and draws only the
     * first match: conflict, trial result, review feedback, complete phase, study phase, pending
     * submission, then the current question. The single resultState and the resultVersion counter
     * carry the challenge-results view across re-renders. restoreNotebookReturnOffset relies on a
     * caller-owned flag so its scroll happens at most once.
     */

    private fun restoreNotebookReturnOffset(
        restored: Ref.BooleanRef,
        notebookReturn: OriginalQuestionReturn,
        list: ListView<*, *>,
        page: LearningPage,
        controller: LearningController,
        frame: Frame
    ) {
        // Scroll back to the saved offset only once, after the list has been laid out.
        if (!restored.element && frame.height > 0f && isCurrentNotebookReturn(controller, notebookReturn)) {
            // The flag is set before scrolling, so any later layout pass, including one the scroll
            // itself triggers, finds it already true and skips the block.
            restored.element = true
            // This jumps with no animation to the saved vertical offset and resets the horizontal
            // offset to 0.
            list.setContentOffset(0f, notebookReturn.offset, false)
            // The lambda re-runs the isCurrentNotebookReturn check when it is called, so focus
            // restoration can confirm the return is still current at that later time.
            page.restoreReadingReturnFocus(controller) { isCurrentNotebookReturn(controller, notebookReturn) }
        }
    }
    /**
     * True when the stored return still matches the controller's notebook surface identity and
     * current navigation version.
     */
    private fun isCurrentNotebookReturn(
        controller: LearningController,
        value: OriginalQuestionReturn,
    ) = value.matches(
        controller.notebookSurfaceIdentity().orEmpty(),
        controller.navigationVersion,
    )
    private fun DivView.renderHomeContent(controller: LearningController, page: LearningPage) {
        attr {
            width(homeLayoutWidth(page.pagerData.pageViewWidth))
            alignSelfCenter()
        }
        // contentVersion is passed as a lambda, so renderHome reads the value at the time it
        // evaluates it rather than the value at this call.
        renderHome(controller) { page.contentVersion }
    }
    private fun DivView.renderCourseContent(controller: LearningController, page: LearningPage) {
        attr {
            // This is the page width minus the inset on both sides; for example, a 1200 page with
            // an inset of 40 gives 1120, which the cap below cuts to 1080, or to 720 when a course
            // download is needed.
            val available = page.pagerData.pageViewWidth - 2 * homeInset(page.pagerData.pageViewWidth)
            width(
                minOf(
                    available,
                    if (controller.needsCourseDownload()) 720f
                    else 1080f
                )
            )
            alignSelfCenter()
            // Pages 768 wide or wider get 16 of top padding; narrower pages get 8.
            paddingTop(if (page.pagerData.pageViewWidth >= 768f) 16f else 8f)
        }
        renderCourse(controller)
    }
    private fun BindDirectivesView.renderDraftActions(controller: LearningController, page: LearningPage) {
        // The flag is true only when the opened revision ID is non-empty.
        renderDraftExperience(
            controller,
            page.source.parentLibrary.editing.openedRevisionID.isNotEmpty()
        )
        // The publish and cancellation actions appear only on the "draftExperience" screen, under
        // the draft experience.
        if (controller.screen == "draftExperience") {
            renderDraftPublication(controller, page)
            renderDraftCancellationAction(page.source)
        }
    }
    private fun DivView.renderCourseOverviewContent(
        controller: LearningController,
        pageWidth: Float,
        compactWidth: Boolean
    ) {
        attr {
            width(coursePracticeContentWidth(pageWidth))
            alignSelfCenter()
            // Compact widths get more top padding here (12 against 4), the opposite of the history
            // layout.
            paddingTop(if (compactWidth) 12f else 4f)
        }
        renderCourseOverview(controller)
    }
    private fun DivView.renderHistoryContent(
        screen: String,
        controller: LearningController,
        compactWidth: Boolean,
        pageWidth: Float
    ) {
        attr {
            // The clamp keeps the width between 1 and 1080, so an inset wider than half the page
            // gives 1 instead of a negative width.
            width((pageWidth - 2 * homeInset(pageWidth)).coerceIn(1f, 1080f))
            paddingTop(if (compactWidth) 6f else 0f)
        }
        // Any screen other than "historyDays" falls through to the single-day view.
        if (screen == "historyDays") renderHistoryDays(controller, compactWidth)
        else renderHistoryDay(controller, compactWidth)
    }
    private fun BindDirectivesView.renderDraftPublication(controller: LearningController, page: LearningPage) {
        renderDraftPublicationAction(
            controller,
            !page.source.parentLibrary.author.cancellation.busy
        ) { page.source.parentTrial.openDraftPublication() }
    }
    private fun DivView.renderParentActions(controller: LearningController, page: LearningPage) {
        attr {
            // Page width minus 40, clamped to 240–400: a 320 page gives 280, a 600 page gives 400,
            // and a 200 page gives 240.
            width((pagerData.pageViewWidth - 40f).coerceIn(240f, 400f))
            alignSelfCenter()
            paddingTop(12f)
            paddingBottom(12f)
            backgroundColor(Design.parentPaper)
        }
        renderChallengeActions(controller, { page.parentDigits })
    }
    private fun endParentDrag(
        parentGate: LearningParentExitDrag,
        page: LearningPage,
        parameters: TouchParams
    ) {
        // Both drag endings pass the page's loadingReducedMotion setting to the gate.
        parentGate.end(
            parameters.pointerId,
            parameters.pageX,
            parameters.pageY,
            parameters.touches.size,
            page.loadingReducedMotion
        )
    }
    private fun cancelParentDrag(parentGate: LearningParentExitDrag, page: LearningPage) {
        parentGate.cancel(page.loadingReducedMotion)
    }
    /**
     * Every branch returns after drawing, so each render shows exactly one state;
     * revealMaterialCenter is only passed through to renderQuestion.
     */
    private fun ViewContainer<*, *>.renderTask(
        controller: LearningController,
        revealMaterialCenter: Boolean = true
    ) {
        val task = controller.displayTask()
        // The conflict check comes first, so it overrides results, feedback and every phase below.
        if (controller.conflict) {
            card(Design.sunSoft) {
                View {
                    // The accessibility text joins the three visible labels into a single
                    // announcement.
                    attr { accessibility("进度有变化。${if (task.optBoolean("isReset")) "家长已重新安排这门课，这轮的作答不再计分。" else "原来的答案已保留，请核对下方进度。"}已答 ${task.optInt("submittedCount")} / ${task.optInt("roundCount")} 题") }
                    label("进度有变化", 24f, Design.ink, true)
                    label(if (task.optBoolean("isReset")) "家长已重新安排这门课，这轮的作答不再计分。" else "原来的答案已保留，请核对下方进度。")
                    label("已答 ${task.optInt("submittedCount")} / ${task.optInt("roundCount")} 题")
                }
                // When server progress can be used, the user is offered the action to accept it;
                // otherwise a notice says the round is no longer valid.
                if (controller.canUseServerProgress) {
                    View {
                        attr {
                            marginBottom(12f)
                            width(320f)
                            // This cap shrinks the 320 width on narrow pages; for example, a 360
                            // page allows 288.
                            maxWidth(pager.pageData.pageViewWidth - 72f)
                        }
                        quizAction(
                            "按最新进度继续",
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB8ElEQVR4nO3YwW0TYRCG4X+gALsPTtABlbBUYFFBKGE7IO6EDuBEG3YFOO8oOUSRnbFX8s430rzSp7laj/f02+jerYGCGiiogYIaKKiBghooqIGCGiiogYIaKKiBgiSATqfTlvPApvHco5n94KanAjRzdux1jvSdm5qx9AA6cLbsbelIxtID6MjZsHOlIhlLD6CZs2OXSkMyJhFIj2OMb+xSKUjGZFJEMiaVGpIxuZSQjEmmgmRMNgUkY9JlIxmTLxPJWImykIyVKQPJWKnWRjJWrjWRjJVsLSRjZVsDyVjp7o1krHz3RDJ2U/yYLeeBTeP8M6lq/0D6xL2pJUAz573XP+X+gPSFe3VLgA6cLavYCaAP3KtbAnTkbFjF/gP0kXt1S4Bmzo5V7DdAX7lXZ+zmXpCmUetL+gvOZ+5NLQJSiz/sF2cal9ub2TQWVB7onjheaaB743hlgdbA8UoCrYXjlQNaE8crBbQ2jlcGKAPHKwGUhePJA2XieNJA2TieLJACjicJpILjyQEp4XhSQGo4ngyQIo4nAQSOP8Dt2KX2loDjqQAdOFt2rr0l4XgqQEfOhr1tb4k4ngrQzNmx1+0tGceTAPJekKbx3AzOzyGQDJBqDRTUQEENFNRAQQ0U1EBBDRTUQEENFNRAQQ0U9ARtXfBJNd+6OwAAAABJRU5ErkJggg==",
                            false,
                            !controller.busy
                        ) { controller.acceptServerProgress() }
                    }
                }
                else Text {
                    attr {
                        text("这轮任务已失效，请返回课程。")
                        fontSize(17f)
                        color(Design.ink)
                        accessibility("这轮任务已失效，请返回课程。")
                        marginBottom(10f)
                    }
                }
            }
            return
        }
        if (controller.trialResult() != null) {
            // With a trial result but no current question, nothing is drawn.
            val question = controller.currentQuestion() ?: return
            renderQuestion(controller, question, task.objects("materials"), revealMaterialCenter)
            return
        }
        if (controller.reviewFeedback != null) {
            val question = controller.currentQuestion()
            if (question != null) renderQuestion(
                controller,
                question,
                task.objects("materials"),
                revealMaterialCenter
            )
            return
        }
        // In the complete phase, the "continue" card is shown until the activity is revealed, and
        // the results are shown after that.
        if (task.optString("phase") == "complete") {
            if (!controller.activityRevealed()) {
                card(Design.mintSoft) {
                    label("继续完成这次挑战", 24f, Design.ink, true)
                    label("全部答完后，一起看答案和成绩。", 16f, Design.soft)
                    button("继续作答", primary = true, enabled = !controller.busy) {
                        controller.continueVocabularyActivity()
                    }
                }
                return
            }
            // The callback bumps resultVersion, and the results view reads it through the lambda,
            // so it sees each increment.
            renderChallengeResults(controller, resultState, { resultVersion }) {
                resultVersion += 1
            }
            return
        }
        // The study phase means the quiz is not ready yet, and retrying resumes the task by its
        // id.
        if (task.optString("phase") == "study") {
            label("原测验尚未准备好，请联网后重试。", 18f, Design.soft)
            button("重试", primary = true, enabled = !controller.busy) {
                controller.resumeTask(task.optString("id"))
            }
            return
        }
        // Pending is checked only after the phase checks, so a complete or study phase hides the
        // saved-answer card.
        if (controller.pending) {
            card(Design.sunSoft) {
                label("答案已保存", 25f, Design.ink, true)
                label("联网后确认这道题，再继续作答。", 16f, Design.soft)
                button("重试提交", primary = true, enabled = !controller.busy) {
                    controller.retry()
                }
            }
            return
        }
        // This fallback shows only when no earlier state matched and there is no current question.
        val question = controller.currentQuestion() ?: run {
            label("暂时没有可显示的题目，请返回课程刷新。")
            return
        }
        renderQuestion(controller, question, task.objects("materials"), revealMaterialCenter)
    }

    /*
     * Declares a Kuikly Pager page holding four private immutable records, each pairing a
     * LearningController and an owner string with the values for one picker or sheet.
     */

    /**
     * As a data class, two frames are equal only when all four fields match.
     */
    private data class NotebookPickerFrame(
        val model: LearningController,
        val owner: String,
        val picker: NotebookFilterPicker,
        val fingerprint: String
    )
    /**
     * opener is the only nullable field.
     */
    private data class QuestionSheetFrame(
        val model: LearningController,
        val owner: String,
        val screen: String,
        val base: String,
        val fingerprint: String,
        val opener: String?
    )
    /**
     * Equality on offer uses JSONObject's own equals.
     */
    private data class RewardSheetFrame(
        val model: LearningController,
        val owner: String,
        val offer: JSONObject,
        val fingerprint: String
    )
    /**
     * Unlike the others, this frame has no fingerprint.
     */
    private data class SecuritySheetFrame(
        val model: LearningController,
        val owner: String,
        val screen: String,
        val base: String
    )
}

/*
 * Maps screen and parent page names to the loading flags that mark a pull-to-refresh as busy, and
 * draws the action area under a practice or task question. The busy helpers are extension
 * functions on LearningController that read its sub-controllers and return false for any name they
 * do not list. renderQuestionActions reads the same controller. It draws nothing while an
 * installation blocks or a question video plays. When feedback exists it draws a feedback footer.
 * Otherwise it draws a submit button and, for review tasks, a reveal-answer button, and then
 * always adds practice browsing and the math symbol bar.
 */

/**
 * Pages that edit a reward's target; they are merged into the parent pull-refresh set and matched
 * as one branch in parentPullRefreshBusy.
 */
private val rewardTargetPages = setOf("rewardRouter", "rewardConnection", "rewardEditor")

/**
 * Parent page names under the app-lock grouping; it shares rewardConnection and rewardEditor with
 * rewardTargetPages and also includes localDevice.
 */
private val appLockParentPages = setOf(
    "parentOverview",
    "parentDevices",
    "localDevice",
    "parentRewards",
    "rewardType",
    "rewardConnection",
    "rewardEditor",
)

/**
 * The union appends the three reward target names to the seventeen listed here, giving twenty
 * entries, and every one of them has its own branch in parentPullRefreshBusy.
 */
private val parentPullRefreshPages = setOf(
    "parentRewards",
    "parentRewardLedger",
    "parentLibrary",
    "parentCatalog",
    "parentAddCourse",
    "parentHistory",
    "parentStatistics",
    "parentHistoryCourse",
    "parentHistoryCourseDay",
    "parentCourseAuthor",
    "routerDetail",
    "routerDevice",
    "routerMore",
    "parentPointHistory",
    "parentMembership",
    "localDevice",
    "parentPurchases",
) + rewardTargetPages

/**
 * The router subset of the parent pages; parentPullRefreshBusy maps the same three names to
 * routerCenter.loading.
 */
private val routerPullRefreshPages = setOf(
    "routerDetail",
    "routerDevice",
    "routerMore",
)

/**
 * Course is busy while either a general operation or the notebook is loading; any unlisted screen
 * yields false rather than failing.
 */
private fun LearningController.studentPullRefreshBusy(screen: String): Boolean =
    when (screen) {
        "courses" -> homeRefreshing
        "course" -> busy || notebookLoading
        "notebook", "historyDay", "historyDays" -> notebookLoading
        "rewards" -> rewards.loading || rewards.busy
        "rewardLedger" -> rewards.ledgerLoading
        else -> false
    }

/**
 * Report takes its main load flag and reportHistory its history flag; every other screen reports
 * not busy.
 */
internal fun LearningController.reportPullRefreshBusy(screen: String): Boolean =
    when (screen) {
        "report" -> reports.loading
        "reportHistory" -> reports.historyLoading
        else -> false
    }

/**
 * Reads parent.page instead of taking a screen argument. Because when tests branches in order, the
 * router names match before the reward-target set check. Reward targets count as busy only when
 * the kind is netTime and the router is loading, so any other kind gives false even while
 * routerCenter loads. localDevice is busy while either rewards load or the app lock is busy.
 */
private fun LearningController.parentPullRefreshBusy(): Boolean =
    when (parent.page) {
        "routerDetail", "routerDevice", "routerMore" -> routerCenter.loading
        // Reward targets only track the router while the reward kind is net time.
        in rewardTargetPages ->
            parentRewards.kind == "netTime" &&
                routerCenter.loading
        "parentPointHistory" -> parent.pointHistory.loading
        "parentMembership" -> parentMembership.loading
        "parentPurchases" -> parent.purchases.loading
        "parentLibrary", "parentCatalog", "parentAddCourse" ->
            parentLibrary.pullRefreshLoading
        "parentCourseAuthor" ->
            parentLibrary.author.loading
        "parentRewards" ->
            parentRewards.loading
        "localDevice" ->
            parentRewards.loading || appLock.busy
        "parentRewardLedger" ->
            rewards.ledgerLoading
        "parentHistory", "parentStatistics", "parentHistoryCourse", "parentHistoryCourseDay" ->
            parentHistory.isLoading
        else -> false
    }

/**
 * Defaults come from the pager. Content width is the page width minus 40, capped at 1080, so an
 * 800 page gives 760 and a 1200 page gives 1080. Viewport height loses 56, plus another 56 on
 * practice. Wide means at least 768, measured on content width when embedded and on page width
 * otherwise, so an 800 page is wide standalone but not embedded.
 */
internal fun ViewContainer<*, *>.renderQuestionActions(
    m: LearningController,
    embedded: Boolean = false,
    contentWidth: Float = (pager.pageData.pageViewWidth - 40f).coerceAtMost(1080f),
    viewportHeight: Float = pager.pageData.pageViewHeight - 56f -
        if (m.screen == "practice") 56f else 0f,
    wide: Boolean = (if (embedded) contentWidth else pager.pageData.pageViewWidth) >= 768f,
    surfaceWidth: Float = if (embedded) contentWidth else pager.pageData.pageViewWidth,
) {
    // This exit skips everything, including practice browsing and the symbol bar.
    if (m.taskInstallation.blocks || m.questionVideo.watching) return
    // A non-null feedback presentation replaces the submit and reveal controls entirely.
    val feedback = questionFeedbackPresentation(m)
    if (feedback != null) {
        renderQuestionFeedbackFooter(
            m, feedback, contentWidth, viewportHeight, surfaceWidth, wide
        )
        // The feedback path still adds practice browsing but returns before the math symbol bar.
        renderPracticeBrowsing(m)
        return
    }
    // Any screen other than practice or task gets null, which skips both buttons below.
    val question = when {
        m.screen == "practice" -> m.freeQuestion()
        m.screen == "task" -> m.currentQuestion()
        else -> null
    }
    // Plain single-choice questions without materials or feedback need no submit footer.
    val questionHasActionBar = question != null && (
        question.optString("type") != "singleChoice" ||
            question.strings("materialIDs").isNotEmpty() ||
            m.reviewFeedback != null ||
            m.practiceFeedback.isNotEmpty()
        )
    // Submit needs no pending or conflict state. Practice always qualifies, while a task needs
    // review feedback or a phase other than complete or study.
    if (question != null && questionHasActionBar && !m.pending && !m.conflict &&
        (m.screen == "practice" || m.reviewFeedback != null ||
            m.task.optString("phase") !in listOf("complete", "study"))
    ) {
        View {
            attr {
                // Wide layouts cap the footer at 420, so content 760 gives 420 while a narrow 360
                // stays 360.
                width(if (wide) min(420f, contentWidth) else contentWidth)
                alignSelfCenter()
                paddingTop(12f)
                paddingBottom(if (wide) 20f else 14f)
                backgroundColor(Design.paper)
            }
            // Captured at render time and compared by isCurrent with the controller's value at
            // that later moment.
            val identity = m.readingControlIdentity
            // Spelling and dictation questions get their own label instead of the generic submit
            // label.
            quizAction(
                if (question.optString("skill") in listOf("spelling", "dictation")) "写好了" else "提交",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                wide,
                !m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question) &&
                    m.answerReady(question),
                current = { identity == m.readingControlIdentity },
            ) {
                // One button routes to free-practice submission on practice and to task submission
                // otherwise.
                if (m.screen == "practice") m.submitFreePractice() else m.submit()
            }
        }
    }
    // Review tasks offer a button that reveals the answer.
    if (question != null && m.screen == "task" &&
        m.task.optString("kind") == "review" && !m.pending && !m.conflict
    ) {
        // Review tasks get this control without the phase and action-bar checks that gate submit.
        View {
            val identity = m.readingControlIdentity
            // Readiness here leaves out answerReady, so the answer can be revealed before anything
            // is entered; it sets the colour and the disabled flag.
            val ready = !m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question)
            val color = if (ready) Design.forest else Design.faint
            attr {
                minHeight(44f)
                flexDirectionRow()
                allCenter()
                accessibility("查看答案")
                accessibilityRole(AccessibilityRole.BUTTON)
                // Exposes the readiness for accessibility only; the click handler does its own
                // check.
                setProp("dengkeAccessibilityDisabled", !ready)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGk0lEQVR4nO2Z63HbRhhF71eBkAoMVyCogoAVmK7AZAWmKghTgegKTFYQqgJDFQSsIFAFgSpwzhqkbVELYJcv2xOcmTNX/oFvFxcAXzYNdDIU1MNQUA9DQT0MBfUwFNTDUFAPQ0E9DAX1MBTUw1BQD0NBPVy8oM+fP6eSfsds6w73d4KOGkvc4f52PphZpQty9oIoJCHe4BhzfSvhUCo1Za3xnsJq8mycrSCKySW9w4nOy1LSyswKnYGTF0QxrpS5pFSXpRLrUtSKPBmGJ4Fickl3mOGPpMRbiip0Ao4uiGJSNcWM8Wdija6oSkdwVEGUM1FTToIxPGCJhZp3LEfJyXz5m7kJkaEjwVzNv3/HGGp0JS11IIYHwUm4YmYYwhOunWzW5cGw7pjYeYUhLFj3lowmuiA2mBCfMMM+NrjANRusyZOx3ccYZ3iNfZQ4ssh9RBXEpjLClZNgF4/o3lGWugDsayLWk/QKu6hxZGYlGYRhEGwiIz5hgm084cLJJmryYrC/hJhtvcI2arxhf5UCCCpou7grJ8M2Njhh4ZL8YbDXjFiq+7ErcWQBF7G3IBZMiL5y7tGVU5PBMDvVt68hCWboKLHGNd4zt1IEzE2IpZrZbZQ4sp49hxTkysnVzi2LLMhgmJlK+gMnCmMp6U+LL2pG3GEbBTNHZCuGrQQsMLXIF2JmjomPmGAMNU4t8mMC603UrNdG5wVuLYjBGfEJE/TROdgHMyfq3mwIU4u/KHM1d6yPGkfW8trZVdDfRIY+VmY2UQTMm+j4cna8Zf01GQzrL9X8uuCjZN4N+QJvQQybq73xBzPLFQHzUkmu8ARPQY037KNSBOyjJK7Rx9Q8d+aLghiSEP+gy32eMGNQpQiYuVT71XOscCmuJDoynKjnGIu/i1M1a1zhPhXzXpPPMHwGQ+Zqv3um5mm5C+alagr34QofM7OQB47N1bzV+07I8driL9aMuEMfU9s7v2cFcXBCuJNxuc+DRT5aDmbOiLYNjaylnB0cn6t5s/Bxy/ELMgpmFvL/MlAx7zX5FcOvcOCMOPhkfDCzkH8zKwt8RJixlP9xe7DDLlqu9tKn9t1dtF9QIf/JPNgBG3Ew8x8i1UtGFlg4M3L5T6hkxg0ZDTMLBZyr4Vc46F8iwX1GFngy+zDzM+HjN2bWZC+MSAi3txcw49k5hMLMXP7Sa0b+Rn7h2XAOqokr3Gdk/5+Cnhjp1vvCs+EcVMh/2xUcNCKjYWYl/+80IwssnRm5/CezYUZGRsNMNy/XSx6s4xGbEXfoY2SBJ/Q9zCzkL31lv+CLdEJU8j9mB91FzJwRd+hjZD2lc3yu9pO55fgFGQUz3bxcL3k0s1TfYfgMDp7rch8Ua3zLzEIeODaX9Bcm6OO1XfKDooMBCVHJfxfVeMOQShEwcyn/I7JjqcYNOq5xosY2Vhb4iO5gH6navxM+mlmqPQxfwKC52u+igkEjMhjmpeIzC17hKXjCjH1UioB9/E1k6GNqe3ePw9ALw0riGn0sGTYlg2HemPgLT8Fb1l+TwbD+R2IiPxvmZeQLDL0w0B1QqP2q/2lmc0XAzImO/01oap4r3QXrztX+RHTeja0FORg8I+6wjanFb3ZMLNVefBvuRCastyaDYb2Jui/KLTMXpJfOghwsUMj/OWbHjAU+kMEwM1XzH33vMIQVzlmnUgSs855oPXl4sJ7PUYadsEhCFGp/PXKscWqBXx12MDsVvwdtTXC3xgZrXDuZWykC5ibERxxjG26NnNk12UpvQY7tgoW+nYCPEqfW8uP3pWCvGeHKcdlGUDmOoIIcLJyqKeEK26hxgR9CFj8l7C8h3uMME2zjCdPQ/QUX5GATGVGouyRHpeY1Y0WeHfb1jphLStWNKydnXyUZhGEUbCYhCnU/bjtKXOA9m6rJk7HdxxucYYZ9bNCVU5PBRBe0gw0uiPcYQo1rJxu8Jw+Gdd8Q460JhvCBdWdkNAcX5GCzEzV3yBXGUGKhJis1bDiJmnRzE+IaHamaOyRXkzE84Yy5Sx2I4VFwMqmakt7gz8Q9unIqHcHRBe2gqFxNUdf4I9mgK6bQCThZQTsoaqLmHeUVXpJHnFPMUifE8CxQVC6+Oyn868QhPOEalxRT6AycraAdFJUQ460ZvsJjeMQS106KqcmzYXhRKCxVU1SuJne4v6/Q4e6MEne4vwuRFFLpgly8oF+NoaAehoJ6GArqYSioh6GgHoaCehgK6mEoqIehoB6GgnoYCurhP6UQoWfkNuVIAAAAAElFTkSuQmCC",
                14f,
                color,
            )
            View {
                attr {
                    marginLeft(6f)
                }
                courseText("查看答案", 14f, color, "Bold")
            }
            // The view takes clicks even when not ready, so the handler repeats the readiness test
            // at click time, when busy or image state may have changed since render.
            event {
                click {
                    // Only reveal while the same question is still on screen.
                    if (!m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question) &&
                        identity == m.readingControlIdentity
                    ) {
                        m.revealReviewAnswer()
                    }
                }
            }
        }
    }
    // Reached on every path past the early exits, whether both, one or neither button was drawn.
    renderPracticeBrowsing(m)
    // The symbol bar gets the same content width and wide flag as the submit footer.
    renderMathSymbolBar(m, contentWidth, wide)
}

/*
 * Builds the word-list area of the learning page from a LearningController: a statistics card, a
 * search row, filter chips, a sort toggle, an empty-state card and the word rows grouped into
 * sections. renderWords lays out the page section and puts two blocks inside vbind(version), so
 * they are rebuilt each time the version value changes. The search row sits outside both blocks
 * and is not rebuilt. Chip and sort clicks change the controller's state and then call refresh().
 * Search text goes only to the search callback.
 */

// Word-list part of the learning page: the summary statistics, the search field, the filter chips,
// the sort toggle and the grouped word rows.
// Members used here but declared in other parts of the file:
//   private fun DivView.renderWordResultsSection(list: List<LearningWord>, s: String, controller: LearningController, function: () -> Unit, list1: List<*>)
internal fun ViewContainer<*, *>.renderWords(
    m: LearningController,
    version: () -> Int,
    refresh: () -> Unit,
    search: (String) -> Unit
) {
    // The counts come from m.words(), the full list, so the active filter and search text do not
    // change them; a word counts as mastered or weak only when its level string equals that exact
    // label.
    vbind(version) {
        val words = m.words()
        View {
            attr {
                paddingTop(16f)
                paddingBottom(16f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginBottom(16f)
            }
            learningStatistics(listOf(
                Triple("已练单词", words.count { it.practiced }, Design.ink),
                Triple("已掌握", words.count { it.level == "已掌握" }, Design.forest),
                Triple("需加强", words.count { it.level == "需加强" }, Design.coral)
            ))
        }
    }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            borderRadius(16f)
            backgroundColor(Color.WHITE)
            minHeight(48f)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFeklEQVR4nO2Z73HaWBxF768C4887s5ErsFxBRAXBFURUYFzBOhWAKwhbQUgFkSuwPLPfLVcQUYH3vFEyswtPfxGCxJyZM9czyfKurkHAxnSiktNANZwGquE0UA2ngWo4DVTDYAO9vr6GxHsMJLmfHYEKHZkKHSlmkh7MzP18MAz3BqN8ICJJEwzUjUzSChPG+koOimHvMMxHYoEj7JMcZwz1NzkIhr3xY5g7SYH2SybOGWIow51hmJCYY6RhSSTdMlRK7oWdB2KcSNIXHOEhyPGakRLtgZ0GYpxY0mdsyhMuVbxLOTIuLBPwWIGkQAUhxpIusSlTM1uqZww7wQW5YWLV84BL8U7EBeRkYzhjREwwVvERoY4lZ0zJ3jBsDcU/E7GqecGYwol6gDPdUAt8h1UsOXNK9oJhKygaq/5ldUtJdzG9w/kzYo5VTK2nl1urgSgXSfqGZawxolxK7g16hEQi6QzLGFsPz97GA/0o5cYZoY8nnFAq0wDQJxD3NbxEHzmObcdfVpuB3DiR/Lhx3DMnJweDTiMiUflICZ3GZGcMa6FIrPL7zhoDiuTk4NAtUPGx4Qx9XNNtRXai6UDPRCA/VxRIyYNBv5B4RB8Z/S7IThhWwuGxyp89txy+IA8OPWfEHH1MreO7WpOBvhMj3OTFzAIdEXTN5P+clNP1nGyNYSkcOCG+oI9rDl2RR8M++tYNtCBucJMHM4t0hNA5kf9ryT2dZ2Qr6gZ6JgJtM7WOr+l9Q+dY/ntmp5u1oRcOColH9HHOYTl5dNB7RHxHH1f0TsnGVA00I+a4yROHhOTRQveUuMRNbum+IBtTNZB7oBvcpPUhQ0P3O0l/4SafzOxOLagaKJH/Zje2Hr4E7hO6Ryq+N27yYC3fXE4D1VA10DMRaJsLG+gbe1foHhKPuElK9yuyMYZeOOSV2IIDSv+bY4L6vfQv/cs8fi8HHArq99K/9C/z+Jn832su7Nd9iT3R3f1ZY6oGSnS6SZ8GqqNqoAVxg5vccoj7s6OF7nca4IPijJjjJq3fKoeG7o9EiJu0/uVWDRQS7iAf5xyUk0cHvUfEd/RxRe+UbEzpQA4Oy+R/J5var/e/O17MLFBLDEvhsAVxg5skHDYmjw46fyMibXNP5xnZCsNSOGxCfEEf1xy4Io+GffStHMjBoTlxhptkHHhBHg10fSYCbbOm64hsjWElHBrL/5p23HLwgjw49JwRc/QxtY73zNqBHByeyX+zdlxxeEoeDPqFxCP6eDGzQB0xrIUCscqfRTm6kTIdALoFKsYZoY9ruq3ITjQayEGRRP6vHo4UxzbwZyM6jYh/8A/08WAtv1ps0magkEjkv2E7UnS/rUwDQJ9ADIB/oo81RvRxvTpj2BhKRfJ/CfxJjmPbsVQd9AgJ12OEZYythy/VrQZyUC5W+f3oJzPK3ZO9w/k3xALrWNJhSu6EYWsouZT0EavIVHwMWJE7w5kTYo6BmrPzSIadoPBS9SM5ElFU0lfK5mRjOGNEfMBY3E/UjZ1GMuwMFxCr/uX2X1JcYaKCNeVT0j1WSJyhI5I0wRD7oPNIhjvBhUUqLvrnxQ3NGicYq/oZ3Wkkw51hpJBY4Hsckgd0bwgp6Xos1fNIhr1BwQmxwHe4T17QDbMi/wcdlupxJMPeoWSsYqi+X3bu5eSGWaoCzl+qp5EM9wZFJ0Sk4h7xDrvwgitMuCiXjeDspXoYyXAQKBwSkYpPv5EK3M+X6HjCHB2Jip8TLiIlO8GZS+04kuFvza4jGf72NBjpnpFm5BZvYiBHzUg5A52TW7yZgRwVI60ZaERu8aYGcpSM9MlK/kn6zQ3kYKQFEatgUTaO430O1IbTQDWcBqrhNFANp4FqOA1Uw7/Q3D5n8Cma+QAAAABJRU5ErkJggg==",
            18f,
            Design.faint
        )
        // The field starts with m.wordSearch, and each edit hands the new text to search();
        // nothing in this row calls refresh().
        Input {
            attr {
                flex(1f)
                text(m.wordSearch)
                placeholder("查找单词或释义")
                height(48f)
                fontSize(16f)
                color(Design.ink)
                placeholderColor(Design.faint)
                backgroundColor(Color.WHITE)
                marginLeft(10f)
                returnKeyTypeDone()
            }
            event {
                textDidChange { search(it.text) }
            }
        }
    }
    // Re-runs the filter, sort and grouping whenever version changes, reading the controller's
    // current state each time.
    vbind(version) { this.renderWordResults(m, refresh) }
}

/**
 * Reads m.visibleWords() once, so the chips, the empty state and the groups all work from the same
 * filtered list.
 */
private fun ViewContainer<*, *>.renderWordResults(m: LearningController, refresh: () -> Unit) {
    val words = m.visibleWords()
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(4f)
        }
        learningSituationFilters.forEach { label ->
            View {
                attr {
                    minHeight(44f)
                    justifyContentCenter()
                    marginRight(8f)
                }
                View {
                    attr {
                        paddingLeft(14f)
                        paddingRight(14f)
                        paddingTop(8f)
                        paddingBottom(8f)
                        borderRadius(20f)
                        // A chip is shown as selected only when its label equals m.wordFilter
                        // exactly; the same test sets the text colour below.
                        backgroundColor(if (label == m.wordFilter) Design.deep else Color.WHITE)
                    }
                    uiText(label, 13f, if (label == m.wordFilter) Color.WHITE else Design.soft, bold = true)
                }
                // The second argument to filterWords is false here, and refresh() follows so the
                // caller can bump the version and rebuild this block.
                event { click { m.filterWords(label, false); refresh() } }
            }
        }
    }
    View {
        attr {
            minHeight(44f)
            alignSelfFlexEnd()
            justifyContentCenter()
        }
        // The label shows the mode now in use, not the one a click would switch to.
        uiText(if (m.wordsAlphabetical) "按字母 A–Z" else "按学习顺序", 13f, Design.forest, bold = true)
        event { click { m.sortWords(false); refresh() } }
    }
    // Comparing visibleWords() with words() tells the two empty cases apart: no words at all, or
    // words that the filter or search hides.
    if (words.isEmpty()) {
        View {
            attr {
                paddingTop(56f)
                paddingBottom(56f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                alignItemsCenter()
                marginTop(16f)
            }
            uiText(if (m.words().isEmpty()) "还没有学习内容" else "没有找到相关单词", 18f, bold = true)
            // The hint about changing the keyword or filter appears only when some words exist.
            if (m.words().isNotEmpty()) View {
                attr { marginTop(6f) }
                uiText("换个关键词，或切换上面的筛选试试", 14f, Design.soft)
            }
        }
    }
    // The learning situation's contents are passed through to every section renderer.
    val contents = m.learningSituation().contents
    // Alphabetical mode groups words by the first letter of the title, ignoring a leading "the ".
    val groups = if (m.wordsAlphabetical) {
        words.groupBy {
            // Example: "The Apple" becomes "the apple", then "apple", so it goes under "A"; a
            // blank title or exactly "the " has no first character and goes under "#". Lowercasing
            // first lets "The " match the prefix.
            val title = it.item.optString("title").lowercase()
            (title.removePrefix("the ").firstOrNull()?.toString()?.uppercase() ?: "").ifEmpty { "#" }
        }
    } else mapOf("" to words)
    // groupBy keeps keys in the order they first appear, so letter headers follow the order of
    // visibleWords() rather than being sorted on their own.
    groups.forEach { (key, value) ->
        if (key.isNotEmpty()) View {
            attr {
                marginTop(16f)
                marginBottom(6f)
                paddingLeft(8f)
            }
            uiText(key, 13f, Design.faint, bold = true)
        }
        View { value.forEach { word -> View { renderWordResultRow(word.item, contents, m, this) } } }
    }
}

/*
 * Builds pieces of the learning page's interface from JSON course data. A word-result row reads
 * fields from a JSONObject and sends taps to LearningController to speak the title, open cards or
 * open a learning content entry. Question types map to short labels. The notebook section sits
 * inside a vbind keyed block, so its children rebuild whenever the version counter, the page width
 * or the system font scale changes. A width check picks the wide quiz layout from the controller's
 * card-practice flag and the page width.
 */

// One word result: title row with phonetics, optional example, and links to the word card and mastery view.
private fun renderWordResultRow(item: JSONObject, list: List<LearningContent>, controller: LearningController, view: DivView) {
    // All of the attr and child builders below apply to the DivView passed in, so the caller owns
    // the container and its placement. Only the top padding is left at zero.
    with(view) {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingBottom(16f)
        }
        View {
            attr {
                minHeight(44f)
                flexDirectionRow()
                alignItemsCenter()
            }
            // A 36 by 36 box with radius 18, half its side, forms a circle, and allCenter keeps
            // the 18-point symbol in its middle.
            View {
                attr {
                    size(36f, 36f)
                    borderRadius(18f)
                    backgroundColor(Design.mintSoft)
                    allCenter()
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                    18f,
                )
            }
            // Phonetics may be missing. Each safe call then gives null, the list below ends up
            // empty and the joined text is empty.
            val phonetics = item.optJSONObject("phonetics")
            View {
                attr {
                    marginLeft(8f)
                }
                // An accent appears only when its string is non-empty. With us "kæt" and no uk the
                // text is "美 kæt". With both present the two parts are joined by " · ", US first.
                uiText(listOfNotNull(phonetics?.optString("us")?.takeIf { it.isNotEmpty() }?.let { "美 $it" }, phonetics?.optString("uk")?.takeIf { it.isNotEmpty() }?.let { "英 $it" }).joinToString(" · "), fontSize = 13f, color = Design.soft)
            }
            // The click sits on the whole title row, so tapping the icon or the phonetics speaks
            // the item's title. The title is read from the item at tap time.
            event {
                click {
                    controller.speak(item.optString("title"))
                }
            }
        }
        // The example block appears only for a non-empty example. The translation is nested inside
        // it, so a translation without an example is never shown.
        if (item.optString("example").isNotEmpty()) {
            View {
                attr {
                    padding(14f)
                    borderRadius(16f)
                    backgroundColor(Design.paper)
                    marginTop(10f)
                    marginBottom(10f)
                }
                // The example text is bold at 14, while the translation uses the smaller, softer
                // style of the phonetics line.
                uiText(item.optString("example"), fontSize = 14f, bold = true)
                if (item.optString("exampleTranslation").isNotEmpty()) {
                    View {
                        attr {
                            marginTop(4f)
                        }
                        uiText(item.optString("exampleTranslation"), fontSize = 13f, color = Design.soft)
                    }
                }
            }
        }
        // The card link is always shown. It hands the course's full studyItems list and this
        // item's id to openCards.
        situationLink(
            "打开词卡",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADzElEQVR4nO2asY5bRRiFzy+FDimmo+NKVHTmCXbmARBBINFQODUFdkXKLUllr0SfLWiQQATxALGfAHdUCNNRGildIjnf2BNr48z63uxe37nSzicdnUjJ6vzzxbvVmgpHKYJqKIJqKIJqKIJqqBW02WzOqFtjZguqNbq6y8hbMF5JekKc2mUlaS7pKYf9TjeGmz6nHhAnqVK7zCU9NLOVDjDyBhwykjQlA3JKVtodNdcRuMdp959V6bSsyYR7LnUFI3s4ZpKkJxlThHe4AZSUkT4LeEl8Sxs7tTMZv5qNcVOO01PIJ5TMNL6FcKO3+CMKP1AmqZD3iXVtfD2rCuBVhvw7TDmSBCHVqyj9Iexpn9LGq9cy0qG7jzCtUWhPMTdqh4sWfyTMFyJ9tp4NKl4QkMOvnuLnRvHlpSWkrVHS1YfbX6PGTpH8fplIvu96ZHB/pOq1GcIeeVPZqurnzrXvgIOBtnJJqyoqI3CqxyUe7EkAaukQaS8kr6Gx21ibIdzQqpRkqKnT8yrTIvjJrkTp3MdvJDPyXzyi+KZa6J5h6TqmCAqoAf/RGpqI1CkE+pHLs4N37Rxzly1GPkj7yoXXbavfKaE5+gUbtXRRmrOkjiaRWeuaShpkQaIZ1XYJiP8cE6y6aNIrmdcm0r9vnJsjDrL9XrmdGZ9P4xR+SdtuxNkyZJbrpnUjG+rTuZf1vF2Pvwj5j79d0A94FiuDA0KAdr3ffMEsTHRhGq8TBTCxZx0WZqbqGcHm9b9x3PuFsWdpGOAjOemVaKTqdFH2oHkCxxtQqZx7dQnOPLs7pT4aVqdjAxCQ6rxq1uN0QI6k7t8NUlTs0Bc8IbFCZf5GT/jQOqU0t/AEUyCchRRyRmW2fgv0tJwtcKqIdKW5OyiJKqRqlS2qqmP3n3uPxqkrexI2UJu9c+tS8RgK4h/tCzjOSg2Wkl6YXYo5xRMSMmFWkhrXsWFn2/hWqWumLlajFVQ17bGCeI0iP4DGyxmlVkYxqH+hdmqOYqkfL/8QBzk4Nk06Yb5UIbzs2lmppGgbi0Tba7yTrBcrTqQDQqXmabrhJ3sO3mMbH/W51u3iuu5kN5oJ8mhYbjPLx4U1yrhuh8uXOiy1w6LWvDyYTQyejc97RhXqZ42FjD9qIA/gvpozgm+y8HIMWGg7q8JDF01pYcrimCo4ZpQtQsLhybpLdaS1KzFzN6dBvmtEmnzeQpx4mu8XwjbvQ5WpV6WtLDUC0pt4pxbC+ycv2RrUFZQm3aF6ZTkFrWhUTkflGQF2/A1V77rjTdV20AAAAAElFTkSuQmCC",
        ) { controller.openCards(controller.course.objects("studyItems"), item.optString("id")) }
        // This finds the learning content whose studyItemID equals the item's id. With duplicates
        // the first match wins. With no match, content is null and the mastery link below is left
        // out.
        val content = list.firstOrNull { it.studyItemID == item.optString("id") }
        if (content != null) {
            // The link passes the matched content's own id, not the study item id, to
            // openLearningContent.
            situationLink(
                "查看掌握情况",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAChElEQVR4nO2Y0WkjQRBEdyO4vQyVgU4R6C6DvQyUoewI1q+RDQWCGW+rwMPSD4b+6kdXfc48FU2qoA5VUIcqqEMV1KEK6lAFdaiCOlRBHQ5V0LZtC+PKO00PbvM8X5hpjlbQyjjzlP+U9IeZ4mgF3RkLT3mjoN/MFEcraGM8QUHpnOnFEaGfKqgF/VRBLeinCmpBP1VQC/qpglrQTxXUgn6qoBb0UwW1oJ8qqAX9VEEt6KcKakE/VVAL+qmCWtDPMQsiV/zhXHmn6cGNTBfmLvBsjCdwpXOmF52Qa2Wcecrun0A8hy3ozlh4yu6fQDyHLcgSDI3Fo6QXnZDLEgyNxaOkF52QyxIMjcWjpBedkMsSDI3Fo6QXnZDLEgyNxaOkF52QyxIMjcWjpBcD7ok/nCvvND24ccuFuQs8G+MJXLvuQ2PxKOnFgHtWxpmn/NhPIBqLR0kvBtxzZyw85cd+AtFYPEp6MeAey0FohvIo6cWAeywHoRnKo6QXA+6xHIRmKI+SXgy4x3IQmqE8Sno==",
            ) { controller.openLearningContent(content.id) }
        }
    }
}

// Maps the question type to its label.
private fun questionKind(q: JSONObject): String = when (q.optString("type")) {
    "multipleChoice" -> "多选"
    "wordOrder" -> "组句"
    "singleChoice" -> "单选"
    else -> "填写答案"
}

/**
 * The version getter is taken as a lambda so it is read inside the binding on every check rather
 * than once. returningQuestion and refresh pass through unchanged to renderNotebookResults.
 */
internal fun ViewContainer<*, *>.renderNotebook(
    m: LearningController,
    returningQuestion: String?,
    version: () -> Int,
    refresh: () -> Unit,
) {
    // The key joins version, page width and font scale with "|". A change in any one, for example
    // version 3 to 4 or a new width after rotation, makes vbind rebuild the content. When the
    // pager is not a LearningPage, the scale part is the text "null" and stays constant.
    vbind({ "${version()}|${getPager().pageData.pageViewWidth}|${(getPager() as? LearningPage)?.systemFontScale}" }) {
        View {
            attr {
                // The width comes from the current page width. Since that width is part of the
                // binding key, it is recomputed after every resize.
                width(coursePracticeContentWidth(pagerData.pageViewWidth))
                alignSelfCenter()
            }
            // The results are rendered inside the width-limited, centred column, so their layout
            // follows the width set above.
            renderNotebookResults(m, returningQuestion, refresh)
        }
    }
}

// Wide quiz layout only outside card practice and on wide pages.
internal fun quizWide(m: LearningController, width: Float): Boolean = !m.isCardPractice && width >= 768f

/*
 * Renders one quiz question into a Kuikly view tree. renderQuestion can first show the passages
 * the question links to, then hands the prompt card to renderQuestionHeader, adds a spacer and
 * ends with renderQuestionAnswers. The header chooses the prompt's font size from the layout
 * width, from whether reading materials are linked and from whether the prompt is a short meaning
 * question. It also reads controller state (screen, card practice mode, practice feedback, text
 * size) to decide which replay, swipe and hint controls appear. helpState and helpChanged are only
 * passed through to the reading hint.
 */

internal fun ViewContainer<*, *>.renderQuestion(
    m: LearningController,
    q: JSONObject,
    materials: List<JSONObject>,
    showMaterials: Boolean = true,
    helpState: ReadingUIState? = null,
    helpChanged: () -> Unit = {},
) {
    if (showMaterials) {
        // A material is shown only if its kind is "passage" and its id is in the question's
        // materialIDs list, so a question with no ids shows no passages.
        materials.filter { it.optString("kind") == "passage" && q.strings("materialIDs").contains(it.optString("id")) }
            .forEach { passage ->
                card(Design.skySoft) {
                    label(passage.optString("title"), 16f, Design.ink, true)
                    label(passage.optString("text"), 18f)
                }
            }
    }
    renderQuestionHeader(m, q, materials, helpState, helpChanged)
    // Spacer height takes the width check first: 24 on wide layouts, otherwise 16 when reading
    // materials are linked, else 20.
    View { attr { height(if (quizWide(m, pager.pageData.pageViewWidth)) 24f else if (readingMaterials(q, materials).isNotEmpty()) 16f else 20f) } }
    renderQuestionAnswers(m, q)
}

private fun ViewContainer<*, *>.renderQuestionHeader(
    m: LearningController,
    q: JSONObject,
    materials: List<JSONObject>,
    helpState: ReadingUIState? = null,
    helpChanged: () -> Unit = {},
) {
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    val hasMaterials = readingMaterials(q, materials).isNotEmpty()
    val prompt = q.optString("prompt")
    // A short meaning prompt is plain text of at most 40 characters on one line, with skill
    // "meaning" and no linked material ids, for example a 12-character word.
    val shortMeaning = !q.has("promptRuns") &&
        q.optString("skill") == "meaning" &&
        prompt.length <= 40 &&
        !prompt.contains('\n') &&
        q.strings("materialIDs").isEmpty()
    // shortMeaning is checked before hasMaterials, so the 12-character meaning prompt gets 72 on
    // wide layouts and 44 on narrow ones. A prompt with linked materials uses the controller's
    // text-size setting, and any other prompt gets 30 or 22.
    val promptSize = if (shortMeaning) {
        if (wide) 72f else 44f
    } else if (hasMaterials) {
        m.readingControls.textSize.promptPoints(wide)
    } else {
        if (wide) 30f else 22f
    }
    View {
        attr {
            // Padding, corner radius and white background are applied only without reading
            // materials. With materials the header has no card styling of its own.
            if (!hasMaterials) {
                padding(if (wide) 32f else 20f)
                borderRadius(28f)
                backgroundColor(Color.WHITE)
            }
            accessibility("题干卡片")
        }
        // The video replay control and the heading line are also skipped when reading materials
        // are linked.
        if (!hasMaterials) {
            renderQuestionVideoReplay(m)
            Text {
                attr {
                    text(questionHeading(q))
                    accessibility(questionHeading(q))
                    fontSize(14f)
                    fontFamily("PlusJakartaSans-SemiBold")
                    fontWeight600()
                    color(Design.soft)
                    marginBottom(20f)
                }
            }
        }
        View {
            attr {
                flexDirectionRow()
                // Short meaning prompts are centred vertically against the replay button and get
                // extra vertical padding. Other prompts align to the top.
                if (shortMeaning) alignItemsCenter() else alignItemsFlexStart()
                if (shortMeaning) {
                    paddingTop(if (wide) 40f else 8f)
                    paddingBottom(if (wide) 40f else 8f)
                }
            }
            View {
                attr { flex(1f) }
                // Prompts with promptRuns are drawn by questionRuns at the same size, and the
                // plain-text path below is skipped.
                if (q.has("promptRuns")) {
                    questionRuns(q.objects("promptRuns"), promptSize)
                } else {
                    // glyphs is assigned inside the Text builder, which runs before the pan and
                    // layout handlers below use it. Moving those uses above the Text block would
                    // read it before it is set.
                    lateinit var glyphs: TextView
                    Text {
                        glyphs = this
                        attr {
                            text(prompt)
                            accessibility(prompt)
                            fontSize(promptSize)
                            if (!shortMeaning) lineSpacing(4f)
                            fontFamily("PlusJakartaSans-ExtraBold")
                            fontWeightBold()
                            color(Design.ink)
                            alignSelfFlexStart()
                        }
                    }
                    // Swipe handling is attached to the prompt text only on the practice screen
                    // and only outside card practice.
                    if (m.screen == "practice" && !m.isCardPractice) {
                        glyphs.event { pan(practiceSwipe(m)) }
                    }
                    // Keep the prompt text within the width laid out for its column.
                    event {
                        layoutFrameDidChange {
                            // Zero widths are ignored, so the prompt is never capped to nothing
                            // before the column has a real size.
                            if (it.width > 0f) glyphs.attr { maxWidth(it.width) }
                        }
                    }
                }
            }
            // The replay button needs non-empty spokenText, and appears either on the practice
            // screen or when no reading materials are linked.
            if (q.optString("spokenText").isNotEmpty() && (m.screen == "practice" || !hasMaterials)) {
                View {
                    attr {
                        size(48f, 44f)
                        borderRadius(22f)
                        backgroundColor(Design.mintSoft)
                        allCenter()
                        marginLeft(12f)
                        accessibility("重听")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                        20f,
                    )
                    event {
                        click {
                            // The spokenText is read at click time from the same question object,
                            // so it always speaks the text this button was built for.
                            m.speak(q.optString("spokenText"))
                        }
                    }
                }
            }
        }
        // Image materials are chosen by the same id match as passages, and each one is placed in
        // its own view 20 points below the content above it.
        materials.filter { it.optString("kind") == "image" && q.strings("materialIDs").contains(it.optString("id")) }
            .forEach {
                View {
                    attr { marginTop(20f) }
                    renderImageMaterial(m, it)
                }
            }
        // Notes get the mode "practice" on the practice screen and "challenge" on every other
        // screen.
        questionNotes(m, q, materials, if (m.screen == "practice") "practice" else "challenge")
        // The reading hint appears only while practice has no feedback yet, a help state was
        // supplied and the question carries a support object.
        if (m.screen == "practice" && m.practiceFeedback.isEmpty() && helpState != null && q.optJSONObject("support") != null) {
            View {
                attr { marginTop(20f) }
                readingHint(q, helpState, helpChanged)
            }
        }
    }
}

/*
 * Renders a word-ordering quiz and a labelled progress bar for a learning page. renderWordOrder
 * lays out an answer tray, a bank of every option and a reset row, drawing each tile with
 * renderWordOrderTile. Tile taps and the reset row call into the LearningController, whose
 * selected id list decides which tiles appear in the tray and in what order. A grade of null means
 * ungraded, while true or false tints the tray. progress splits a track between a filled and an
 * empty flex child weighted by answered and remaining counts, then adds a rich-text caption.
 */

/**
 * locked turns off every tap in the quiz, and grade only changes the tray's colours and whether
 * the reset row shows.
 */
internal fun ViewContainer<*, *>.renderWordOrder(m: LearningController, q: JSONObject, locked: Boolean, grade: Boolean?) {
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    val gap = if (wide) 12f else 10f
    val options = q.objects("options")
    View {
        // The tray keeps a minimum height so it does not collapse when empty, and it wraps tiles
        // onto new rows.
        attr { flexDirectionRow(); flexWrapWrap(); alignItemsFlexStart(); padding(if (wide) 20f else 14f); minHeight(if (wide) 160f else 112f); borderRadius(24f); marginBottom(if (wide) 24f else 16f)
            backgroundColor(if (grade == true) Design.okTint else if (grade == false) Design.coralSoft else Color.WHITE)
            border(Border(2f, BorderStyle.DASHED, if (grade == true) Design.ok else if (grade == false) Design.coral else Color(0x2613231CL))) }
        // When nothing is chosen yet, a hint line fills the tray instead.
        if (m.selected.isEmpty()) View { attr { paddingTop(8f); paddingBottom(8f) }
            Text { attr { text("点下面的块，按顺序排好"); fontSize(if (wide) 18f else 15f); color(Design.faint) } } }
        // Tray tiles follow the order of m.selected, and ids with no matching option are skipped.
        // They pass selected=false and inBank=true, so they are drawn solid unless locked.
        for (id in m.selected) options.firstOrNull { it.optString("id") == id }?.let { renderWordOrderTile(locked, wide, gap, m, it, false, true) }
    }
    View { attr { flexDirectionRow(); flexWrapWrap(); alignItemsFlexStart(); marginBottom(6f) }
        // A chosen option stays in the bank with transparent text, which keeps the bank's layout
        // from shifting.
        for (o in options) renderWordOrderTile(locked, wide, gap, m, o, m.selected.contains(o.optString("id")), false)
    }
    // The reset row shows only before grading and once something is chosen, and its tap does
    // nothing while locked.
    if (grade == null && m.selected.isNotEmpty()) View { attr { flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(16f); accessibility("重新排") }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=", 16f, Design.soft)
        Text { attr { text("重新排"); fontSize(14f); fontWeightSemiBold(); color(Design.soft); marginLeft(8f) } }
        event { click { if (!locked) m.resetWordOrder() } } }
}

private fun ViewContainer<*, *>.renderWordOrderTile(
    locked: Boolean, wide: Boolean, gap: Float, controller: LearningController,
    option: JSONObject, selected: Boolean, inBank: Boolean
) {
    // Tiles are half opacity when locked or selected. For example, an unlocked bank tile whose id
    // is in m.selected gets dim 0.5.
    val dim = if (!locked && !selected) 1f else 0.5f
    // Tray tiles (inBank) are deep-coloured, a selected bank tile is a faint ink wash, and other
    // bank tiles are white, all scaled by dim.
    val bg = when { inBank -> Design.deep.opacity(dim); selected -> Design.ink.opacity(0.05f * dim); else -> Color.WHITE.opacity(dim) }
    val fg = if (selected) Color.TRANSPARENT else (if (inBank) Color.WHITE else Design.ink).opacity(dim)
    // The width is capped 80 below the page width, so a long option wraps inside the page.
    View { attr { minHeight(44f); maxWidth(pager.pageData.pageViewWidth - 80f); paddingLeft(if (wide) 24f else 16f); paddingRight(if (wide) 24f else 16f); paddingTop(if (wide) 14f else 10f); paddingBottom(if (wide) 14f else 10f)
        marginRight(gap); marginBottom(gap); borderRadius(16f); backgroundColor(bg); accessibility(option.optString("text") + "，" + if (inBank) "移回下面" else "按顺序放上去") }
        Text { attr { text(option.optString("text")); fontSize(if (wide) 24f else 18f); fontFamily("PlusJakartaSans-Bold"); fontWeightBold(); color(fg) } }
        // A selected bank tile ignores taps. A tray tile always forwards its id to selectOption
        // unless locked.
        event { click { if (!locked && (!selected || inBank)) controller.selectOption(option.optString("id")) } }
    }
}

/**
 * Draws a bold 20-size title above a 12-size note.
 */
private fun ViewContainer<*, *>.section(title: String, note: String) {
    label(title, 20f, Design.ink, bold = true)
    label(note, 12f, Design.soft)
}

/**
 * answered defaults to current, but the caption always shows the raw current and total.
 */
fun ViewContainer<*, *>.progress(
    current: Int,
    total: Int,
    points: Int? = null,
    answered: Int = current,
    track: Color = Design.line,
    stacked: Boolean = false,
) {
    // A total of zero or less is treated as 1 so the flex weights stay positive. For example,
    // answered 3 of total 10 gives done 3, a filled weight of 3 and an empty weight of 7, about
    // 30% filled.
    val safeTotal = total.coerceAtLeast(1)
    val done = answered.coerceIn(0, safeTotal)
    View {
        attr {
            if (stacked) flexDirectionColumn() else flexDirectionRow()
            alignItemsCenter()
        }
        val barHeight = if (stacked) 6f else 10f
        View {
            attr {
                // In stacked mode the bar spans the full width above the caption. Otherwise it
                // takes the remaining row width beside it.
                if (stacked) alignSelfStretch().marginBottom(4f) else flex(1f).marginRight(12f)
                height(barHeight)
                borderRadius(barHeight / 2f)
                backgroundColor(track)
                flexDirectionRow()
                // The bar carries this custom prop marking it hidden from accessibility, since the
                // caption text gives the same information.
                setProp("dengkeAccessibilityHidden", true)
            }
            // Each child is added only when its weight is positive, so no zero-flex view is
            // created at 0% or 100%.
            if (done > 0) View {
                attr {
                    flex(done.toFloat())
                    height(barHeight)
                    backgroundColor(Design.forest)
                    borderRadius(barHeight / 2f)
                }
            }
            if (done < safeTotal) View {
                attr {
                    flex((safeTotal - done).toFloat())
                    height(barHeight)
                }
            }
        }
        // The caption joins spans for the current question, the total in faint colour and, when
        // points is given, the points in forest colour.
        RichText {
            attr { progressRichTextAttr(current, total, points, this) }
            Span { text("第 $current 题") }
            Span { text(" · 共 $total 题"); color(Design.faint) }
            if (points != null) Span {
                text(" · 本题 $points 分")
                color(Design.forest)
            }
        }
    }
}

/**
 * Applies only a fixed font size, colour and right margin to the caption.
 */
private fun progressRichTextAttr(current: Int, total: Int, points: Int?, attr: RichTextAttr) {
    attr.fontSize(14f); attr.color(Design.soft); attr.marginRight(12f)
}

/*
 * Builds reusable Kuikly UI pieces for a learning page: cards, action rows, labels, buttons and
 * text inputs, plus a function that turns a stored answer into display text. Each builder adds
 * child views to the container it is called on, so the order of calls is the order on screen, and
 * scoreCard nests its content inside card. Disabled controls stay visible but faded, and their
 * click or text-change handlers do nothing. answerText reads question and answer JSON and hands
 * off to resultAnswerText only for questions with math or interaction data.
 */

/**
 * Styles the progress text and builds its accessibility string; for example current 3, total 10
 * and score 5 read "答题进度，第 3 题，共 10 题，本题 5 分", while a null score drops the score clause.
 */
private fun RichTextAttr.progressLabel(
    current: Int,
    total: Int,
    score: Int?
) {
    fontSize(14f)
    fontFamily("PlusJakartaSans-Bold")
    fontWeightBold()
    color(Design.soft)
    val scoreText = if (score == null) "" else "，本题 $score 分"
    accessibility("答题进度，第 $current 题，共 $total 题$scoreText")
}

/**
 * Draws a dark card with the title, then a row holding a star and the large value, which takes the
 * remaining width through flex(1f), then the note. Because label skips empty strings, an empty
 * title or note adds no view.
 */
private fun ViewContainer<*, *>.scoreCard(title: String, value: String, note: String) {
    card(Design.deep) {
        label(title, 13f, Design.mint, true)
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                marginBottom(8f)
            }
            Text {
                attr {
                    text("★")
                    fontSize(34f)
                    color(Design.sun)
                    marginRight(12f)
                }
            }
            Text {
                attr {
                    text(value)
                    fontSize(44f)
                    fontWeightBold()
                    color(Color.WHITE)
                    flex(1f)
                }
            }
        }
        label(note, 13f, Design.mint)
    }
}

/**
 * Runs content inside the padded, rounded View, so every child the caller adds is laid out within
 * the card.
 */
internal fun ViewContainer<*, *>.card(
    background: Color = Color.WHITE,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            padding(20f)
            borderRadius(24f)
            backgroundColor(background)
            marginBottom(16f)
        }
        content()
    }
}

/**
 * A tappable row with an icon tile, a title and an optional subtitle; when disabled it drops to
 * 0.55 opacity and ignores clicks.
 */
private fun ViewContainer<*, *>.actionCard(
    title: String,
    subtitle: String,
    icon: String,
    background: Color,
    enabled: Boolean = true,
    onPan: ((PanGestureParams) -> Unit)? = null,
    onClick: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(16f)
            minHeight(74f)
            borderRadius(22f)
            backgroundColor(background)
            marginBottom(12f)
            opacity(if (enabled) 1f else 0.55f)
        }
        View {
            attr {
                width(36f)
                height(36f)
                borderRadius(12f)
                backgroundColor(Design.mintSoft)
                marginRight(12f)
            }
            Text {
                attr {
                    text(icon)
                    width(36f)
                    height(36f)
                    lineHeight(36f)
                    textAlignCenter()
                    fontSize(18f)
                    fontWeightBold()
                    color(Design.forest)
                }
            }
        }
        View {
            attr { flex(1f) }
            Text { attr { text(title); fontSize(18f); fontWeightBold(); color(Design.ink) } }
            // An empty subtitle adds no Text, so no gap or top margin is left under the title.
            if (subtitle.isNotEmpty()) {
                Text {
                    attr {
                        text(subtitle)
                        fontSize(12f)
                        color(Design.soft)
                        marginTop(5f)
                    }
                }
            }
        }
        event {
            click { if (enabled) onClick() }
            // The pan handler is attached whenever one is given, independent of enabled.
            if (onPan != null) pan(onPan)
        }
    }
}

fun ViewContainer<*, *>.label(
    value: String,
    size: Float = 17f,
    tint: Color = Design.ink,
    bold: Boolean = false
) {
    // Returning early adds no view, so callers can pass an empty string for an optional line.
    if (value.isEmpty()) return
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (bold) fontWeightBold()
            marginBottom(10f)
        }
    }
}

fun ViewContainer<*, *>.button(
    title: String,
    primary: Boolean = false,
    tone: Color = if (primary) Design.deep else Color.WHITE,
    enabled: Boolean = true,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(50f)
            padding(14f)
            marginBottom(12f)
            borderRadius(16f)
            backgroundColor(tone)
            opacity(if (enabled) 1f else 0.5f)
        }
        Text {
            attr {
                text(title)
                alignSelfStretch()
                textAlignCenter()
                fontSize(16f)
                fontWeightBold()
                // Text is white only for a primary button whose tone is not Design.sun; every
                // other button uses Design.deep text.
                color(
                    if (primary && tone != Design.sun) Color.WHITE
                        else Design.deep
                )
            }
        }
        event { click { if (enabled) action() } }
    }
}

/**
 * A bordered row with an optional prefix symbol and a flexible Input; edits reach onChange only
 * while enabled.
 */
private fun ViewContainer<*, *>.field(
    placeholder: String,
    value: String,
    numeric: Boolean = false,
    enabled: Boolean = true,
    color: Color = Design.ink,
    background: Color = Color.WHITE,
    border: Color = Design.line,
    prefix: String? = null,
    keyboard: String? = null,
    onChange: (String) -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            marginBottom(14f)
            borderRadius(16f)
            backgroundColor(background)
            border(Border(1f, BorderStyle.SOLID, border))
        }

        if (prefix != null) {
            View {
                attr { marginRight(12f) }
                symbol(prefix, 22f, Design.parent)
            }
        }

        Input {
            attr {
                flex(1f)
                text(value)
                placeholder(placeholder)
                height(58f)
                fontSize(22f)
                color(color)
                placeholderColor(Design.faint)
                backgroundColor(background)
                // Editing is turned off when disabled, and the textDidChange check below also
                // blocks onChange.
                editable(enabled)
                if (numeric) keyboardTypeNumber()
                returnKeyTypeDone()
            }
            // The custom answer keyboard is only requested when the page enables the adapter
            if (keyboard != null && pager.pageData.params.optBoolean("answerKeyboardAdapter")) {
                attr {
                    setProp("dengkeAnswerKeyboard", keyboard)
                }
            }
            event { textDidChange { if (enabled) onChange(it.text) } }
        }
    }
}

/**
 * Returns "未作答" for a missing answer. Plain questions try, in order, acceptedTexts joined with " /
 * ", then the answer text, then the chosen option IDs.
 */
fun answerText(q: JSONObject, answer: JSONObject?): String {
    if (answer == null) return "未作答"
    if (!q.has("math") && !q.has("interaction")) {
        val accepted = answer.strings("acceptedTexts")
        if (accepted.isNotEmpty()) return accepted.joinToString(" / ")
        if (answer.optString("text").isNotEmpty()) return answer.optString("text")
        // Chosen option IDs are shown by their option text, falling back to the ID
        val options = q.objects("options").associate { it.optString("id") to it.optString("text") }
        val ids = answer.strings("optionIDs")
        // wordOrder answers are joined with spaces and others with "、"; for example IDs ["a","x"]
        // where only option a exists, with text "猫", give "猫、x".
        return ids.joinToString(if (q.optString("type") == "wordOrder") " " else "、") { options[it] ?: it }
    }
    // Math and interaction questions go to resultAnswerText, which is also told whether any
    // accepted texts exist.
    return resultAnswerText(q, answer, answer.strings("acceptedTexts").isNotEmpty())
}
