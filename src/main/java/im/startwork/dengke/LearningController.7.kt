// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(private val port: LearningHomeRefreshWork) {
    /**
     * While true, viewResultOriginal and viewResultMaterial ignore requests.
     */
    private var busy = false
    private var historySelection: HistoryActivity? = null
    private var childID: String? = null
    private lateinit var screen: String
    private lateinit var task: JSONObject
    private val historyDetails = mutableMapOf<String, JSONObject>()
    /**
     * Ids in this set never accept a saved copy in readCachedTasks.
     */
    private val retiredTasks = mutableSetOf<String>()

    /**
     * Incremented each time a result original is opened.
     */
    private var navigationVersion = 0
    private var reviewFeedback: JSONObject? = null
    var resultOriginal: JSONObject? = null
        private set
    /**
     * Holds the screen that was active when the original was opened. When it is "historyResult",
     * results and prior mistakes still come from the history selection.
     */
    private var resultOriginalReturn: String? = null
    private lateinit var activityTasks: List<JSONObject>
    private var trialSession: LearningTrialSession? = null
}
