/*
 * Drives the learning screens: it opens courses behind a membership check, routes course-challenge
 * entries to resume, view or makeup flows, and assembles fully graded vocabulary tasks. Every
 * asynchronous step (cache read, authorized fetch, clock query) checks again that the captured
 * context, screen, navigation version or selection is still current before it acts, and drops its
 * reply if not. Task data moves from the inline copy to the local cache and then to the network,
 * is checked against the child, course and version, merged, cached, and recorded in knownTasks.
 * The busy flag marks work in flight and is cleared when a flow hands its result on.
 */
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

  // Walks the vocabulary tasks one by one, resolving each to a fully graded
  // copy (inline, cached or fetched) before caching and handing them back.
  private fun readVocabularyResults(
    tasks: List<JSONObject>,
    results: MutableList<JSONObject>,
    action: EntryAction,
    state: VocabularyEntryState,
    mode: String,
    done: (List<JSONObject>) -> Unit,
    index: Int
  ) {
    // This check runs again at every step, because earlier steps may have finished asynchronously
    // after the user moved on.
    if (!vocabularyResultsCurrent(action, state, mode)) return
    if (index == tasks.size) {
      // Runs once every task has been resolved: all results are cached under the current scope,
      // and only a still-current flow records them, clears busy and calls done.
      local(
        "cacheTasks",
        obj(
          "scope" to scope,
          "tasks" to arr(results.map { obj("id" to it.optString("id"), "value" to it.toString()) })
        )
      ) {
        if (vocabularyResultsCurrent(action, state, mode)) {
          rememberTasks(results)
          busy = false
          done(results)
        }
      }
      return
    }
    val task = tasks[index]
    // An inline task that is already complete is added as it is, without mergeTask.
    if (vocabularyResultsComplete(task)) {
      results.add(task)
      readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
      return
    }
    readCachedTasks(listOf(task), { vocabularyResultsCurrent(action, state, mode) }) { local ->
      val cached = local.single()
      // A cached copy counts only if its activity key matches the requested task and it is
      // complete; otherwise this one task is fetched.
      if (activityKey(cached) == activityKey(task) && vocabularyResultsComplete(cached)) {
        results.add(mergeTask(cached))
        readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
      } else {
        fetchVocabularyResult(task, action, results, index, state, mode, tasks, done)
      }
    }
  }

  private fun fetchVocabularyResult(
    task: JSONObject,
    action: EntryAction,
    results: MutableList<JSONObject>,
    index: Int,
    state: VocabularyEntryState,
    mode: String,
    tasks: List<JSONObject>,
    done: (List<JSONObject>) -> Unit
  ) {
    // The currency check comes before the status check, so a 401 for a stale flow does not expire
    // the session.
    authorized("tasks/" + task.optString("id"), null) { response ->
      if (!vocabularyResultsCurrent(action, state, mode)) return@authorized
      val value = decoded(response)
      if (response.optInt("status") == 401) {
        expireSession()
        return@authorized
      }
      if (response.optInt("status") in 200..299) {
        // A 2xx body is accepted only if its ID, child, course, version and activity key all
        // match, it is not reset and it is complete; any mismatch fails the whole round instead of
        // skipping the task.
        if (value.optString("id") == task.optString("id") &&
          value.optString("childID") == childID &&
          value.optString("courseID") == action.course &&
          value.optInt("version") == task.optInt("version") &&
          activityKey(value) == activityKey(task) &&
          !value.optBoolean("isReset") &&
          vocabularyResultsComplete(value)
        ) {
          results.add(mergeTask(value))
          readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
          return@authorized
        }
        fail("无法核对本轮原题，请刷新后重试。")
        return@authorized
      }
      fail("暂时无法读取完整原题，请联网后重试。已保存的答案仍保留。")
    }
  }

  fun openCourseChallenge() {
    if (isStandaloneLesson()) return
    // This is set before the enabled and busy checks, so an ignored tap still changes where tasks
    // return to.
    taskReturn = "course"
    val entry = courseChallenge()
    if (!entry.enabled || busy) return
    // Precedence: makeup results open the makeup flow, other results show the result, an
    // unfinished task resumes, and with no task the challenge lesson starts if one is found.
    if (entry.taskID.isNotEmpty()) {
      if (entry.results && entry.status == "makeup") {
        openCourseMakeup(entry.taskID)
        return
      }
      if (entry.results) {
        viewResult(entry.taskID)
        return
      }
      resumeTask(entry.taskID)
      return
    }
    challengeLesson(entry.lessonID)?.let { startLesson(it) }
  }

  fun courseMakeupResultID(): String {
    val entry = courseChallenge()
    // Example: menu=false, results=true, status="makeup", taskID="t1" gives "t1"; any other
    // combination gives "".
    return if (!entry.menu && entry.results && entry.status == "makeup") entry.taskID else ""
  }

  private fun openCourseMakeup(id: String, fromMenu: Boolean = false) {
    val screen = this.screen
    // From the menu only the choices screen may start it; otherwise it needs the course screen and
    // the same makeup ID the course entry offers now.
    if (fromMenu) {
      if (screen != "choices") return
    } else if (screen != "course" || id != courseMakeupResultID()) {
      return
    }
    val task = knownTasks[id] ?: return
    val selectedLesson = selectedLessonID
    val action = EntryAction(
      context,
      navigationVersion,
      course.optString("id"),
      course.optInt("version"),
      learningGeneration(),
      this.screen
    ) {}

    // Adds two conditions to the entry check: the selected lesson is unchanged and the task has
    // not been retired.
    fun current(): Boolean =
      entryCurrent(action) && this.screen == action.returnScreen &&
        selectedLessonID == selectedLesson && id !in retiredTasks

    // The candidate must be the same task for this child and course, at the same version and
    // learning generation, not reset, without a parent assignment, and not a review, speedrun or
    // vocabulary kind.
    fun belongs(candidate: JSONObject): Boolean =
      candidate.optString("id") == id &&
        candidate.optString("childID") == childID &&
        candidate.optString("courseID") == action.course &&
        candidate.optInt("version") == task.optInt("version") &&
        candidate.optInt("learningGeneration") == task.optInt("learningGeneration") &&
        !candidate.optBoolean("isReset") &&
        candidate.optJSONObject("parentAssignment") == null &&
        candidate.optString("kind") !in listOf("review", "speedrun", "vocabulary")

    // Every listed question must be present and carry exactly one graded result.
    fun completeDetails(value: JSONObject): Boolean {
      // Example: questionIDs {q1,q2} with questions q1..q3 and boolean-graded results for q1 and
      // q2 passes; results for q1 twice give the set {q1} and fail.
      val questionIDs = strings(value, "questionIDs").toSet()
      val results = objects(value, "results")
      return questionIDs.isNotEmpty() &&
        objects(value, "questions").map { it.optString("id") }.toSet().containsAll(questionIDs) &&
        results.size == questionIDs.size &&
        results.map { it.optString("questionID") }.toSet() == questionIDs &&
        results.all { it.opt("firstCorrect") is Boolean }
    }

    fun launch(candidate: JSONObject) {
      if (!current()) return
      // The phase must be complete and canMakeup must be true; otherwise the flow fails instead of
      // starting.
      if (belongs(candidate) && candidate.optString("phase") == "complete" &&
        candidate.optBoolean("canMakeup") && completeDetails(candidate)
      ) {
        startMakeup(candidate, listOf(candidate), "")
        return
      }
      fail("这轮补答内容已变化，请刷新后重新选择。")
    }

    fun fetch() {
      authorized("tasks/$id", null) { response ->
        if (!current()) return@authorized
        val value = decoded(response)
        if (response.optInt("status") == 401) {
          expireSession()
        } else if (response.optInt("status") in 200..299) {
          if (belongs(value) && completeDetails(value)) {
            val merged = mergeTask(value)
            local(
              "cacheTasks",
              obj(
                "scope" to scope,
                "tasks" to arr(listOf(obj("id" to id, "value" to merged.toString(), "recoverable" to true)))
              )
            ) {
              if (current()) {
                rememberTasks(listOf(merged))
                busy = false
                launch(merged)
              }
            }
          } else {
            fail("无法核对原题，暂不能开始补答。")
          }
        } else {
          fail("暂时无法读取原题，请联网后重试补答。")
        }
      }
    }

    // A complete known task launches without begin(), so busy is not set on this path.
    if (completeDetails(task)) {
      launch(task)
      return
    }
    if (!begin()) return
    // The cache is checked before the network; fetch runs only when the cached copy does not
    // belong or is incomplete.
    readCachedTasks(listOf(task), ::current) { local ->
      val cached = local.single()
      if (belongs(cached) && completeDetails(cached)) {
        rememberTasks(listOf(cached))
        busy = false
        launch(cached)
      } else {
        fetch()
      }
    }
  }

  fun continueRecommended() {
    val summary = homeSummary()
    val activity = summary.activity
    // Precedence: speedrun status first, then no activity means study, then the vocabulary kinds,
    // review, a ready lesson, and finally resuming a task.
    if (summary.status == "speedrun") {
      startSpeedrun()
      return
    }
    if (activity == null) {
      study()
      return
    }
    if (activity.kind in listOf("newWords", "wordReview")) {
      startVocabulary(if (activity.kind == "newWords") "new" else "review")
      return
    }
    if (activity.kind == "review") {
      startReview()
      return
    }
    if (activity.status == "ready") {
      // When the lesson is not in the course, nothing happens.
      objects(course, "lessons").firstOrNull { it.optString("id") == activity.lessonID }?.let { startLesson(it) }
      return
    }
    if (activity.taskID.isNotEmpty()) {
      resumeTask(activity.taskID)
    }
  }

  fun openCourse(id: String) {
    if (!begin()) return
    // Parent trials and configurations without a course membership requirement open the course
    // directly.
    if (!isParentTrial() && appConfiguration.requiresCourseMembership) {
      val context = context
      val screen = screen
      val navigationVersion = navigationVersion

      // Compares the values captured at entry with the live fields, so any navigation while a
      // reply is pending cancels it.
      fun current(): Boolean =
        context == this.context && screen == this.screen && navigationVersion == this.navigationVersion

      fun checkSeat() {
        request("commerce/membership", current = ::current) { status ->
          val child = objects(status, "children").firstOrNull { it.optString("childID") == childID }
          // A membership status without this child fails rather than letting the child in.
          if (child == null) {
            fail("暂时无法核对这位学员的会员，请稍后重试。")
            return@request
          }
          // Only the member and trial access levels pass when membership is required; otherwise
          // busy is cleared and the prompt is shown.
          if (status.optBoolean("required") && child.optString("access") !in listOf("member", "trial")) {
            busy = false
            membershipPrompt.show(true)
          } else {
            openCourseContent(id)
          }
        }
      }

      // A course entry pass for this child that has not yet expired skips the membership check.
      val entryUntil = snapshot.optLong("courseEntryUntil")
      if (entryUntil > 0L && snapshot.optString("childID") == childID) {
        port.call("now", obj()) { reply ->
          if (!current()) return@call
          val now = routerInstant(reply.optString("value"))
          // Example: entryUntil=1000 and now=999 open the course; now=1000, or a time that cannot
          // be parsed, falls back to the seat check.
          if (now != null && now < entryUntil) {
            openCourseContent(id)
          } else {
            checkSeat()
          }
        }
        return
      }
      checkSeat()
      return
    }
    openCourseContent(id)
  }
}
