// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * port carries the storage call that restoreDraft makes; tasks whose IDs are in retiredTasks are
 * skipped and also invalidate any vocabulary begin chain that includes them.
 */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val retiredTasks: Set<String>
) {
    /**
     * Cleared when a retired task arrives or after a navigating save; restoreDraft ignores its
     * load result while this is set.
     */
    private var busy = false
    /**
     * Captured as the generation of a vocabulary begin chain, which is abandoned once this value
     * differs.
     */
    private var navigationVersion = 0
    private var pending = false
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var childID = ""
    private var task = JSONObject()
    private var activityContinuation = ""
    /**
     * textAnswer and selected hold the current draft answer; navigation clears them and
     * restoreDraft refills them.
     */
    private var textAnswer = ""
    private var selected: List<String> = emptyList()
    private var practiceFeedback = ""
    private var enteredTasks: MutableSet<String> = mutableSetOf()
    /**
     * Bumped on each navigating save; a draft load that started before the bump is discarded when
     * it returns.
     */
    private var draftEdits = 0
    /**
     * Records the context, draft key and edit count captured when restoreDraft started.
     */
    private var draftRestore: Triple<String, String, Int>? = null
    /**
     * Callbacks capture this value and stop if it has changed by the time they run.
     */
    private var configurationEpoch = 0
}
