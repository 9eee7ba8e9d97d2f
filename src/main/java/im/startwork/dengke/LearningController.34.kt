// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * screen holds the current screen key. back() reads and rewrites it, and landing on login
     * clears the session fields declared here.
     */
    private var screen = "login"; private var code = ""
    private var token = ""; private var family = ""; private var profile = obj(); private var childID = ""
    private var catalog = listOf<JSONObject>(); private var snapshot = obj()
    private var course = obj(); private var selectedLessonID = ""
    private var task = obj()
    private var answerSyncMessage = ""
    private var restoringHome = false
    private var historyRangeOpen = false
    private var historyDetailsLoading = false
    private var journalRows = listOf<JSONObject>()
    private var homeReady = false
    private val challengeMenu = LearningChallengeMenu()
    private var trialSession: LearningTrialSession? = null
    private var deletionMailExpanded = false
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var busy = false
    private val parent: LearningParent
    private val membershipPrompt: ChallengeMembershipPrompt
    private val reports: LearningReports
    private val rewards: LearningRewards
    private val learningData: LearningData
    private var readingControls: LearningReadingControls
    private val coursePicker: LearningCoursePicker
    private val historyReader: LearningHistoryReader

    private var legalPrompt = ""; private var loginChallenge = ""
    /**
     * History scope, day and lesson are kept so that returning to historyPractice reopens its menu
     * with the same selection.
     */
    private var historyScope = "course"; private var historyDay = ""; private var historyLesson = ""
    /**
     * Each of these return fields names the screen that back() restores when leaving the matching
     * screen. All of them start at course.
     */
    private var practiceReturn = "course"; private var cardReturn = "course"; private var studyMaterialReturn = "course"
    private var studyReturn = "course"; private var studyItemReturn = "course"; private var learningContentReturn = "course"
    /**
     * Keyed by screen name and read for words, notebook and directory. Course is the fallback when
     * a key has no entry.
     */
    private val courseAuxReturns = mutableMapOf<String, String>()
    private var taskReturn = "courses"; private var resultOriginalReturn = "courses"
    private var supplementalLessonID = ""; private var questionHint: OpenQuestionHint? = null
    private var studyMaterialSource: JSONObject? = null
    private var selectedVocabularyActivity = ""; private var practiceMenuReturn = "course"
    private var historyReturn = "course"
    private var practicePickerReturn = "historyPracticeMenu"
    /**
     * Incremented by back() each time it moves away from a screen.
     */
    private var navigationVersion = 0
    private var entryAction: EntryAction? = null
    private var savingConflictAcknowledgements = false
    private var conflict = false
}
