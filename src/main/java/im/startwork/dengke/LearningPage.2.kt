/*
 * Declares a Kuikly pager whose shown body is all state: dozens of properties delegated to
 * observable with ObservableThreadSafetyMode.NONE, so assignments notify the reactive layer
 * without any locking, next to plain fields whose writes notify nothing. Most observable values
 * are Int counters starting at 0, nullable request objects starting at null, and identity strings
 * starting empty. Plain strings, scroll-offset maps and the destroyed flag sit outside the
 * reactive layer. Two helpers are tied to the page by callbacks: the scratch paper raises a
 * revision counter, and the home refresh poller schedules its ticks through the pager's timer.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout

// Observable state of the page, the sheet and menu holders, the scratch paper and the scroll offset maps.
class LearningPage : Pager() {
    /**
     * Plain flag, not observable; the poller's timer callback reads it when the timer fires rather
     * than when it is scheduled, so setting it also skips a tick already waiting.
     */
    private var destroyed = false

    /**
     * Receives the value of scratchChanges after each pre-increment, e.g. the third reported
     * change writes 3; the counter only grows, so every change assigns a value different from the
     * last one and observers are notified each time.
     */
    private var scratchRevision by observable(ObservableThreadSafetyMode.NONE, 0)
    private val scratchPaper =
        LearningScratchPaper { scratchRevision = ++scratchChanges }

    /**
     * Plain count behind scratchRevision; the only write is the ++ in the scratch paper callback,
     * so it equals the number of changes the paper has reported.
     */
    private var scratchChanges = 0
    /**
     * Held as a val with no delegate, so the reference itself is never replaced and observers
     * never see a new instance assigned here.
     */
    private val originalState = OriginalQuestionUIState()
    private var readingVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var readingMenu by observable<LearningHintReadingMenuRequest?>(ObservableThreadSafetyMode.NONE, null)
    /**
     * Starts at -1, below the 0 every observable Int counter here starts at, and carries no
     * delegate, so writing it triggers no update.
     */
    private var readingPreferencesVersion = -1
    private var coursePicker by observable<CourseUnitPickerRequest?>(ObservableThreadSafetyMode.NONE, null)
    /**
     * Keys are (String, Int) pairs compared by value, so the same string and number address one
     * stored view and a second put replaces the first.
     */
    private val structuredChoiceViews = mutableMapOf<Pair<String, Int>, DeclarativeBaseView<*, *>>()
    private var readingIdentity = ""
    private var renderVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var courseHomeSingleColumn by observable(ObservableThreadSafetyMode.NONE, false)
    private var systemFontScale by observable(ObservableThreadSafetyMode.NONE, 1.0)
    private var countdown by observable(ObservableThreadSafetyMode.NONE, 0)
    private var loginDigits by observable(ObservableThreadSafetyMode.NONE, "")
    private var loginStateVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var parentDigits by observable(ObservableThreadSafetyMode.NONE, "")
    private var parentSeconds by observable(ObservableThreadSafetyMode.NONE, 0)
    private var parentContentVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var savingIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Starts true, while every other observable Boolean in this class starts false.
     */
    private var loadingVisible by observable(ObservableThreadSafetyMode.NONE, true)
    private var loadingReducedMotion by observable(ObservableThreadSafetyMode.NONE, false)
    private var coveredForAccessibility by observable(ObservableThreadSafetyMode.NONE, false)
    private var guideVisible by observable(ObservableThreadSafetyMode.NONE, false)
    private var guideOwnsLogin by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Like the other nullable request holders it starts null; the delegate reacts only to
     * assignment, so notifying observers takes assigning a new request or null, not changing
     * fields of the held object.
     */
    private var hintSheet by observable<LearningHintSheetRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var hintVideoVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var imagePreview by observable<LearningImagePreviewRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var parentRewardInputVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerWallTime by observable<LearningRouterWallTime?>(ObservableThreadSafetyMode.NONE, null)
    private var parentLibraryInputVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var parentGateVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var parentGateStateVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * The only Float observable here, starting at 0f.
     */
    private var parentExitProgress by observable(ObservableThreadSafetyMode.NONE, 0f)
    private var bookOpening by observable<BookOpeningRecord?>(ObservableThreadSafetyMode.NONE, null)
    private var screenReaderEnabled by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Typed as a read-only Set, so the only way to change it is to assign a new set, which is the
     * write the delegate observes; starts empty.
     */
    private var openAssignmentResults by observable(ObservableThreadSafetyMode.NONE, emptySet<String>())

    // Polling ticks fire after 50 ms and are dropped once the page is destroyed.
    private val homeRefreshPolling by lazy {
        LearningHomeRefreshPolling { callback -> setTimeout(pagerId, 50) { if (!destroyed) callback() } }
    }

    private var dataScrollIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var dataContentVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Offsets keyed by string; mutating the map notifies nothing, unlike writes to
     * dataScrollIdentity and dataContentVersion above.
     */
    private val dataOffsets = mutableMapOf<String, Float>()
    /**
     * Plain string starting empty, outside the reactive layer like dataSignature below.
     */
    private var dataOwner = ""
    private var dataSignature = ""
    private var parentScrollIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var catalogDownloadProgress by observable(ObservableThreadSafetyMode.NONE, 0)
    private var parentScrollOwner = ""
    private var lastRouterDetailScrollIdentity = ""
    /**
     * Same shape as dataOffsets, kept for the parent scroll areas; entries change without any
     * update notification.
     */
    private val parentScrollOffsets = mutableMapOf<String, Float>()
    private var parentChildMenu by observable<LearningParentChildMenuRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var parentTrialConfirmation by
        observable<LearningParentConfirmationRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var libraryChoiceMenu by
        observable<LearningLibraryChoiceMenuRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var rewardPicker by
        observable<LearningRewardCompletionPickerRequest?>(ObservableThreadSafetyMode.NONE, null)
    /**
     * Plain string beside the observable parentContentVersion counter; writing it alone triggers
     * no update.
     */
    private var parentContentSignature = ""
    private var parentGateSignature = ""
    private var securitySheetRevision by observable(ObservableThreadSafetyMode.NONE, 0)
    private var securityContentVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var historyRangeIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var questionSheetRevision by observable(ObservableThreadSafetyMode.NONE, 0)
    private var questionSheetVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var reportSheetIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var periodSheetIdentity by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Starts at -1 rather than 0, unlike the observable Int counters around it.
     */
    private var reportImageRequest by observable(ObservableThreadSafetyMode.NONE, -1)
    private var courseActivitySheet by
        observable<LearningCourseActivityDetailRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var membershipSheet by
        observable<LearningMembershipToolSheetRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var reportContentVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Plain, like the other signature strings; only reportContentVersion beside it is observable.
     */
    private var reportContentSignature = ""
    private var contentVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var answerInputVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var audioVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var audioControlVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Plain string paired with the observable audioControlVersion above it.
     */
    private var audioControlSignature = ""
    private var rewardSheetRevision by observable(ObservableThreadSafetyMode.NONE, 0)
    private var rewardSheetVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var rewardQuantityVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var wordResultsVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var notebookResultsVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var notebookPickerRevision by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * A val with no delegate, like originalState; resultVersion below is the observable counter in
     * this area.
     */
    private val resultState = ResultUIState()
    private var resultVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var layoutScreen = ""
    private var layoutQuestionIdentity = ""
    /**
     * Plain string starting empty; assigning it notifies nothing.
     */
    private var undoTimerID = ""
    private var systemBarSurface = ""
    private var publicationSheetIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var publicationSheetVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var nameSheetIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var nameSheetVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var configurationNumberIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    private var configurationNumberVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var configurationConfirmation by
        observable<LearningConfigurationConfirmationRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var childSheetIdentity by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Plain string, while the neighbouring childSheetIdentity and childSheetVersion are
     * observable.
     */
    private var childSheetFocusChild = ""
    private var childSheetVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var childInputVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerEditor by observable<RouterEditorRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var routerEditorVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerAllowDialog by
        observable<LearningRouterAllowDialogRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var routerAllowVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerConfirmation by
        observable<LearningRouterConfirmationRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var routerConfirmationVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var devicePrerequisiteSheet by
        observable<LearningDevicePrerequisiteRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var rewardDeletion by
        observable<LearningRewardDeletionRequest?>(ObservableThreadSafetyMode.NONE, null)
    private var rewardDeletionVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerBindingInputVersion by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Observable Int starting at 0, like the version counters around it, so each assignment of a
     * new value notifies observers.
     */
    private var routerBindingClock by observable(ObservableThreadSafetyMode.NONE, 0)
    private var routerDayEditor by observable<RouterDayEditorRequest?>(ObservableThreadSafetyMode.NONE, null)
    /**
     * Last field of the class; like the other router counters it starts at 0 and is observable.
     */
    private var routerDayVersion by observable(ObservableThreadSafetyMode.NONE, 0)
}
