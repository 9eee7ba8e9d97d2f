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
package im.startwork.dengke

import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.RefreshView

/**
 * The pager keeps its sync bookkeeping in private fields. The last-seen values here are compared
 * with fresh state on every sync to decide which counters to raise.
 */
class LearningPage(
) : Pager() {
    /**
     * Built in created() and compared by identity with model (model === account) to tell when the
     * login controller is the active model.
     */
    private lateinit var account: LearningController
    private lateinit var backNavigation: LearningBackNavigation
    /**
     * Each *FocusRevision counter is raised when its sheet or menu changes. A pending focus timer
     * captures the value and does nothing if the counter has moved on since.
     */
    private var childMenuFocusRevision = 0
    private var childSheetFocusRevision = 0
    /**
     * Records the model that was active when coursePicker was last read, so a picker that vanished
     * under a different model does not count as closed by toggle.
     */
    private var coursePickerModel: LearningController? = null
    private var courseRefresh: RefreshView? = null
    private var dataRefresh: RefreshView? = null
    /**
     * Every delayed callback in this file checks this flag first, so no focus call or undo expiry
     * runs against a torn-down page.
     */
    private var destroyed = false
    private var homeRefresh: RefreshView? = null
    /**
     * Holds values from the last layout pass. The next pass compares them with fresh ones to
     * decide whether renderVersion must rise.
     */
    private var layoutHomeLoading = false
    private var layoutVideoWatching = false
    private var ledgerRefresh: RefreshView? = null
    private var notebookPickerFrame: NotebookPickerFrame? = null
    private lateinit var noticePresenter: LearningNoticePresenter
    private var parentRefresh: RefreshView? = null
    private var parentRootPager: LearningParentRootPages? = null
    private var questionFrame: QuestionSheetFrame? = null
    /**
     * Stored in each new QuestionSheetFrame as its opener. When the sheet closes while being
     * retained, focus returns to this id.
     */
    private var questionPickerOpener: String? = null
    private var readingMenuFocusRevision = 0
    /**
     * Same role as coursePickerModel, for the reading menu's closed-by-toggle test.
     */
    private var readingMenuModel: LearningController? = null
    private var reportRefresh: RefreshView? = null
    private var rewardFrame: RewardSheetFrame? = null
    private var rewardRefresh: RefreshView? = null
    private var routerAllowCustom = false
    private var routerAllowFocusRevision = 0
    private var routerDayFocusRevision = 0
    private var routerEditorFocusRevision = 0
    private var securityFrame: SecuritySheetFrame? = null
    /**
     * Bound to the current question identity on every sync and hidden while a question video is
     * being watched.
     */
    private val scratchPaper = LearningScratchPaper()
    /**
     * Last readingControls.version seen, so readingVersion rises once per change and not on every
     * sync.
     */
    private var readingPreferencesVersion = 0
    private var readingIdentity: String? = null
    /**
     * Stored scroll offsets keyed by scroll identity. They are cleared whenever dataOwner sees a
     * new rewardOwner.
     */
    private val dataOffsets = mutableMapOf<String, Float>()
    private var dataOwner: String? = null
    private var dataSignature: String? = null
    private var parentScrollOwner: String? = null
    /**
     * The last routerDetail scroll identity, so the offset saved for a previous router detail can
     * be dropped when a different one opens.
     */
    private var lastRouterDetailScrollIdentity = ""
    /**
     * Parent-area scroll offsets, cleared when parentScrollOwner changes to another rewardOwner.
     */
    private val parentScrollOffsets = mutableMapOf<String, Float>()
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
        setLoadingReducedMotion(pagerData.params.optBoolean("reduceMotion"))
        setScreenReaderEnabled(pagerData.params.optBoolean("screenReader"))
        updateFontScale(pagerData.params.optDouble("fontScale", 1.0))
        registerLearningTypography(this)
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
                if (!model.learningData.loading) dataRefresh?.let(::endLearningRefresh)
            } else if (model.screen != "learningDataHistory" || !historyScrollOwner.isLoading) {
                dataRefresh?.let(::endLearningRefresh)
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
            if (parentPage.gate.isNotEmpty() || parentPage.page !in parentPullRefreshPages || !parentPullRefreshBusy(model)) parentRefresh?.let(::endLearningRefresh)
            if (model.screen != "courses" || (!model.homeRefreshing && !model.busy)) homeRefresh?.let(::endLearningRefresh)
            if (model.screen != "rewards" || (!model.rewards.loading && !model.rewards.busy)) rewardRefresh?.let(::endLearningRefresh)
            if (model.screen != "rewardLedger" || !model.rewards.ledgerLoading) ledgerRefresh?.let(::endLearningRefresh)
            if (!studentPullRefreshBusy(model, model.screen)) courseRefresh?.let(::endLearningRefresh)
            if (!reportPullRefreshBusy(model, model.screen)) reportRefresh?.let(::endLearningRefresh)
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
        noticePresenter = LearningNoticePresenter(acquireModule<NativePort>("DengkeLearning"), ::model) {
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
}
