// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part of the class LearningController. This part handles the practice session:
// building the practice lists and their cached projections, starting a practice, saving its
// cursor, and presenting and loading its questions.
// Members used here, declared in other parts:
//   internal val browsingSupplemental: Boolean
//   val isParentTrial: Boolean
//   private var message: String
//   private fun learningKey(): String
//   private val scope: String
//   private val context: String
//   fun update()
//   private fun fail(text: String)
//   private fun local(action: String, payload: JSONObject, ..., commit: (() -> Boolean)?, ..., result: (JSONObject) -> Unit)
//   private fun begin(): Boolean
//   private fun parseSaved(response: JSONObject): JSONObject
//   internal fun requireCourseInstallation(): Boolean
//   fun courseState(): JSONObject
//   fun learningGeneration(): Int
//   fun currentLesson(): JSONObject?
//   fun currentPracticeQuestions(): List<JSONObject>
//   internal fun practiceMenuCurrent(identity: String): Boolean
//   internal fun practiceGroups(): List<PracticeMenuGroup>
//   private fun practiceIndex(): LocalPracticeIndex
//   private fun restorePracticeResponse()
//   private fun narratePractice()
//   fun stopSpeech()
internal class LearningController(
    private val port: LearningHomeRefreshWork,
    private val syncTrace: LearningSyncTrace,
    private val learningFeed: LearningFeed,
    private var childID: String,
) {
    /**
     * Name of the visible screen; the code here compares it with "practiceMenu", "historyPractice"
     * and "practice", and only present sets it to "practice".
     */
    var screen = "home"
        private set
    var course = obj()
        private set
    /**
     * True from a question load until present finishes; startPractice returns at once while it is
     * set.
     */
    private var busy = false
    private var freeQuestions = listOf<JSONObject>()
    private var practiceSources = listOf<JSONObject>()
    private var selectedVocabularyActivity = "learn"
    private var historyScope = "completed"
    private var historyDay = ""
    private var historyLesson = ""
    private var historyPractice = obj()
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var localPracticeIndex: LocalPracticeIndex? = null
    /**
     * Signature of the state the cached packs in practiceProjections were built from; an empty
     * value forces a rebuild on the next localPracticePack call.
     */
    private var practiceProjectionSignature = ""
    /**
     * Packs keyed by "range:day:lesson", for example "recommended::" for the recommended pack.
     */
    private val practiceProjections = mutableMapOf<String, JSONObject>()
    private var practiceMaterials = listOf<JSONObject>()
    private var practiceKey = ""
    private var practiceReturn = ""
    private var practiceFromResult = false
    private var practiceResults = listOf<JSONObject>()
    private var practiceFeedback = ""
    private var practiceRecommendedCount: Int? = null
    private var practiceSessionRevision = 0
    private var journalRows = listOf<JSONObject>()
    /**
     * Position of the current question in freeQuestions; it is clamped to the list when a saved
     * cursor is restored.
     */
    private var practiceIndex = 0
    private var narratedMaterials = setOf<String>()
    /**
     * Generation counter: each startPractice takes the next value, and its callbacks compare
     * against it so that only the latest start may commit.
     */
    private var navigationVersion = 0
    private var onPracticeReturn: (() -> Unit)? = null
    private var snapshotVersion = 0
    private var foreground = false
}
