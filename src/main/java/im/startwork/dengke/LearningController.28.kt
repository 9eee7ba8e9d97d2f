// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    /**
     * Incremented on every viewResult call and captured in the EntryAction given to the
     * cached-read current check.
     */
    private var navigationVersion = 0
    /**
     * viewResult captures this value, and a cached read is applied only while it still matches.
     */
    private var configurationEpoch = 0
    /**
     * Tasks by id; a complete, fully graded entry lets viewResult show it without any request.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * An id listed here makes a pending cached read in viewResult count as no longer current.
     */
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Every entry point returns early while this is set.
     */
    private var busy = false
    /**
     * Held until resolveSpeedrunConfirmation clears it.
     */
    private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null
    /**
     * Starts as "restoring", so the course-only entry points do nothing until it changes.
     */
    private var screen = "restoring"
    private var task = JSONObject()
    private var course = JSONObject()
    /**
     * Sent as challengeContinuation, and reset when a different vocabulary activity starts.
     */
    private var activityContinuation = ""
    /**
     * Set to "course" when a task or result is opened from the course or courses screen.
     */
    private var taskReturn: String? = null
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var childID = ""
}
