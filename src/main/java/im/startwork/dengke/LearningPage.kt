package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.RefreshView

/**
 * A Kuikly Pager that holds the learning page's state. Properties declared with the observable
 * delegate notify Kuikly's reactive system when written, so views bound to them update. Plain vars
 * change without triggering any update.
 */
class LearningPage : Pager() {
    private var startingRefresh: RefreshView? = null
    /**
     * A plain counter starting at 0. Writing it refreshes nothing; only writes to the observable
     * scratchRevision below can trigger an update.
     */
    private var scratchChanges = 0
    private var destroyed = false
    private var rewardRefresh: RefreshView? = null
    private var ledgerRefresh: RefreshView? = null
    private var homeRefresh: RefreshView? = null
    /**
     * Scroll offsets are plain Floats starting at 0f. Storing a new offset on every scroll event
     * therefore never forces a re-render.
     */
    private var homeScrollOffset = 0f
    /**
     * Declared internal rather than private, so other code in the same module can read and write
     * this offset directly.
     */
    internal var notebookScrollOffset = 0f
    private var courseRefresh: RefreshView? = null
    private var courseScrollOffset = 0f
    private var dataRefresh: RefreshView? = null
    private var parentRefresh: RefreshView? = null
    private var reportRefresh: RefreshView? = null
    private var resultScrollOffset = 0f
    private var layoutHomeLoading = false
    private var layoutVideoWatching = false
    /**
     * Two separate ReadingUIState instances. Each is a val, so the page keeps the same object for
     * its whole life and changes happen inside it.
     */
    private val studyReadingState = ReadingUIState()
    private val readingState = ReadingUIState()
    private val harmonyTextSelection = HarmonyTextSelection()
    private var scratchRevision by observable(0)
    /**
     * These vals have no initializer. Kotlin requires each to be assigned exactly once while the
     * page is constructed, and they cannot be reassigned afterwards.
     */
    private val scratchPaper: LearningScratchPaper
    private val originalState: OriginalQuestionUIState
    private var readingVersion by observable(0)
    private var readingMenu by observable<LearningReadingControls.Menu?>(null)
    private var readingPreferencesVersion = 0
    private var coursePicker by observable<LearningCoursePicker.Request?>(null)
    /**
     * Keyed by a String paired with an Int, so two entries with the same String but different Ints
     * are distinct keys.
     */
    private val structuredChoiceViews: Map<Pair<String, Int>, DeclarativeBaseView<*, *>>
    private var readingIdentity: String? = null
    private var notebookPickerFrame: NotebookPickerFrame? = null
    private var rewardFrame: RewardSheetFrame? = null
    private var questionPickerOpener: String? = null
    private var notebookOriginalReturn: OriginalQuestionReturn? = null
    private var focusedLegalDocument: LegalDocument? = null
    /**
     * The focus revision counters all start at 0. They are plain Ints, so changing them does not
     * notify observers.
     */
    private var childMenuFocusRevision = 0
    private var readingMenuFocusRevision = 0
    private var childSheetFocusRevision = 0
    private var routerWiFiBandsFocusRevision = 0
    private var routerDayFocusRevision = 0
    private var routerAllowFocusRevision = 0
    private var routerEditorFocusRevision = 0
    private var legalFocusRevision = 0
    private var structuredChoiceFocusRevision = 0
    private var backNavigation: LearningBackNavigation? = null
    private var parentRootPager: LearningParentRootPages? = null
    private var pageContainer: DivView? = null
    private var noticePresenter: LearningNoticePresenter? = null
    private var simpleAnswerKeyboard = false
    private var harmonyExitEdge = false
    private var routerAllowCustom = false

    private var account: LearningController? = null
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
    private var questionFrame: QuestionSheetFrame? = null
    /**
     * A nullable observable that starts as null. Any non-null value later assigned notifies views
     * bound to this property.
     */
    private var hintSheet by observable<OpenQuestionHint?>(null)
    private var hintVideoVersion by observable(0)
    private var readingMenuModel: LearningController? = null
    private var coursePickerModel: LearningController? = null
    private var imagePreview by observable<CourseImagePreview?>(null)
    private var parentRewardInputVersion by observable(0)
    private var securityFrame: SecuritySheetFrame? = null
    /**
     * Nullable Long, null until a value is assigned; because it is observable, each assignment
     * notifies bound views.
     */
    private var routerWallTime by observable<Long?>(null)
    private var parentLibraryInputVersion by observable(0)
}
