// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(private val parent: LearningParent, private val parentTime: (() -> Long)? = null) {
    /**
     * While true, the history navigation methods do nothing; waitForEntry clears it when the
     * verify screen takes over.
     */
    private var busy = false
    private var historyDaysScrollOffset = 0f
    private var historyDetailsLoading = false
    private var historySelection: HistoryActivity? = null
    private var makeupAfterBankingTaskID: String? = null
    private val taskInstallation = LearningTaskInstallation()
    private var practicePickerReturn = ""
    private var childID: String? = null
    private var screen = "courses"
    private var course = JSONObject()
    private var task = JSONObject()
    private var freeQuestions: List<JSONObject> = emptyList()
    private val learningFeed = LearningFeed()
    /**
     * Set by openHistory to context + "|" + learningKey(); historyIsCurrent compares against it,
     * so a change of child or course hides history state.
     */
    private var historyIdentity = ""
    private var historyReturn = ""
    private val historyReader = LearningHistoryReader()
    private var historyLimit = 0
    private var selectedHistoryDay = ""
    private val historyDetails = mutableMapOf<String, JSONObject>()
    /**
     * Task ids whose details loaded but failed to cache; loadHistoryDetails tries to persist them
     * again on its next pass.
     */
    private val historyPendingCaches = mutableSetOf<String>()
    var learningContentID = ""
        private set
    var learningLessonID = ""
        private set
    var learningContentsFilter = ""
        private set
    internal var expandedDirectoryUnits: Set<String> = emptySet()
        private set
    var practiceMaterials: List<JSONObject> = emptyList()
        private set
    var answerSyncMessage = ""
        private set
    private val uptimeClock = LearningUptimeClock()
    private val dayClock = LearningDayClock()
}
