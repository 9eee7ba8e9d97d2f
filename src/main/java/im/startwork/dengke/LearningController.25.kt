// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(
  private val port: LearningHomeRefreshWork,
  private val appConfiguration: LearningAppConfiguration,
  private val membershipPrompt: ChallengeMembershipPrompt
) {
  private var screen = "loading"
  private var selectedLessonID = ""
  private var busy = false
  private var navigationVersion = 0
  private var childID = ""
  private var taskReturn = "home"
  /**
   * Task IDs listed here make an open makeup flow treat itself as stale.
   */
  private val retiredTasks = mutableSetOf<String>()
  private var course = obj()
  private var snapshot = obj()
  /**
   * In-memory task copies keyed by ID; openCourseMakeup returns at once when its task is not found
   * here.
   */
  private val knownTasks = mutableMapOf<String, JSONObject>()
}
