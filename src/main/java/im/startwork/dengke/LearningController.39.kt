// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningController(
    private val port: LearningHomeRefreshWork
) {
    private var token = ""
    private var childID = ""
    private var screen = ""
    private var busy = false
    private var snapshot = obj()
    private var course = obj()
    private var practiceFeedback = ""
    private var practiceResults = emptyList<JSONObject>()
    private var learningSyncMessage = ""
    private var historyScope = "recommended"
    private var historyDay = ""
    private var historyLesson = ""
    private val learningFeed = LearningFeed()
    private var journalRows = emptyList<JSONObject>()
    /**
     * Tasks by task ID; flushLearning reads their phase to hold back answers whose task is not yet
     * complete.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * Captured before async work and compared afterwards, so replies that arrive after a
     * configuration change are ignored.
     */
    private var configurationEpoch = 0
    private var navigationVersion = 0
    private var restoringHome = false
    private var syncingLearning = false
    private var lastLearningSync = 0L
    private var learningRetryAt = 0L
    private var historyRangeOpen = false
    private var historyResumeFailed = false
    private var historyResumeLoading = false
}
