// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Cleared when the choice menu or a completed result is shown; the package-read callback in
     * createChallenge does nothing once this is false.
     */
    private var busy = false
    private var choiceInputCourse: JSONObject? = null
    private var taskReturn = "course"
    private lateinit var childID: String
    private lateinit var screen: String
    /**
     * Entries are matched by identity (===) throughout, so swapping in a new list makes older
     * choice objects and pending callbacks stale.
     */
    private var choices: List<JSONObject> = emptyList()
    private lateinit var choiceLesson: JSONObject
    private lateinit var snapshot: JSONObject
    private lateinit var course: JSONObject
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private val retiredTasks = mutableSetOf<String>()
    private val dayClock = LearningDayClock()
}
