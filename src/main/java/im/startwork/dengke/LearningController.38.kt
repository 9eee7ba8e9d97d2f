// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Checked first by the public entry points and set back to false inside completion callbacks,
     * so a second tap while a step is pending does nothing.
     */
    private var busy = false
    private var configurationEpoch = 0
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var historySelection: HistoryActivity? = null
    /**
     * Compared against values captured before a callback starts; a mismatch marks that callback as
     * stale.
     */
    private var navigationVersion = 0
    /**
     * One index is shared by freeQuestions, practiceSources and the "questionIndex" field of
     * practiceResults.
     */
    private var practiceIndex = 0
    private var practiceSessionRevision = 0
    private var practiceVideoActivity = 0
    private var practicePickerReturn: String? = null
    private var screen = ""
    private var course = JSONObject()
    private var task = JSONObject()
    private var textAnswer = ""
    private var selected = listOf<String>()
    private var practiceFeedback = ""
    private var freeQuestions = listOf<JSONObject>()
    private var practiceKey = ""
    /**
     * Holds at most the answered questions, matched to questions by "questionIndex", so its size
     * is the answered count.
     */
    private var practiceResults = listOf<JSONObject>()
    /**
     * Parallel to freeQuestions by index; a missing entry, or one without "materials", falls back
     * to the course-wide practiceMaterials.
     */
    private var practiceSources = listOf<JSONObject>()
    private var practiceMaterials = listOf<JSONObject>()
}
