// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController(
    private val port: LearningHomeRefreshWork,
) {
    private var childID = ""
    private var snapshot: JSONObject = obj()
    private var course: JSONObject = obj()
    private var practiceKey = ""
    private var practiceResults: List<JSONObject> = emptyList()
    private var practiceFeedback = ""
    private var freeQuestions: List<JSONObject> = emptyList()
    private var practiceSources: List<JSONObject> = emptyList()
    private var practiceProjectionSignature = ""
    private var historyPractice: JSONObject = obj()
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var localPracticeIndex: LocalPracticeIndex? = null
    private var notebookPickerState: NotebookFilterPicker? = null
    private var notebookUndoID = ""
    private var notebookUndoEntry: JSONObject? = null
    private var notebookPickerRequest = 0
    private var navigationVersion = 0
    private val learningFeed = LearningFeed()
    /**
     * Tasks keyed by their "id" string; only entries whose save succeeded are added through
     * rememberTasks.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * IDs of withdrawn or rebuilt tasks; any task whose ID is here is never merged back in or
     * written to an archive.
     */
    private val retiredTasks = mutableSetOf<String>()
    private var homeReady = false
    /**
     * Incremented before the withdrawal and maintenance paths capture their baseline.
     */
    private var configurationEpoch = 0
    private var homeCachedPoints: Int? = null
}
