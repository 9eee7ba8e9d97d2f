/*
 * Applies three kinds of receipts to one child's learning state: parent supplemental assignments,
 * task withdrawals and course maintenance. Each one builds a new home archive and persists it with
 * port.call. A baseline from getContext() is taken before each asynchronous save, and a reply that
 * arrives after the context has changed is dropped without touching state or calling done.
 * knownTasks and retiredTasks are shared by all three paths, and retired IDs are filtered out of
 * every incoming or saved task list. The companion helper visits other children's archives one at
 * a time, chaining through the load and save callbacks to remove a deleted course.
 */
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

    /** 校验家长布置的补充任务回执，合并进已知任务后保存家庭归档。 */
    internal fun acceptParentAssignment(value: JSONObject, done: (Boolean) -> Unit) {
        val courseID = value.optString("courseID")
        val assignmentID = value.optString("assignmentID")
        val taskIDs = value.strings("taskIDs")
        val tasks = value.objects("tasks")
        // The receipt is rejected if any rule fails: the child must match, the IDs must be
        // non-empty, taskIDs must have no duplicates, and every task must be a supplemental task
        // of this child, course and assignment. For example, taskIDs ["a","a"] has 1 distinct
        // value against a size of 2, so it is refused. An empty tasks list passes all() as long as
        // taskIDs is valid.
        val accepted =
            value.optString("childID") == childID &&
                courseID.isNotEmpty() &&
                assignmentID.isNotEmpty() &&
                taskIDs.isNotEmpty() &&
                taskIDs.distinct().size == taskIDs.size &&
                tasks.map { it.optString("id") }.distinct().size == tasks.size &&
                tasks.all { task ->
                    task.optString("id") in taskIDs &&
                        task.optString("childID") == childID &&
                        task.optString("courseID") == courseID &&
                        task.optString("kind") == "supplemental" &&
                        task.optJSONObject("parentAssignment")?.optString("id") == assignmentID
                }
        if (!accepted) {
            done(false)
            return
        }
        // Captured before the save so that a reply arriving after a context switch can be ignored.
        val baseline = getContext()
        // Works on a copy, so knownTasks stays unchanged until the save reports ok.
        val nextTasks = knownTasks.toMutableMap()
        val mergedTasks =
            tasks.filter { it.optString("id") !in retiredTasks }
                .map { task ->
                    val known = knownTasks[task.optString("id")]
                    // The identity check below compares opt(field).toString(), so 2 and "2" count
                    // as equal, and a field missing on both sides compares "null" to "null".
                    val merged = mergeTask(task)
                    // 身份字段全部一致时，才用已知任务补齐缺失的明细
                    if (known != null &&
                        listOf("id", "childID", "courseID", "version", "revision", "phase", "questionIDs")
                            .all { field -> known.opt(field).toString() == merged.opt(field).toString() }
                    ) {
                        // Detail arrays are carried over only when the incoming task has none and
                        // the known task has some, so non-empty incoming details always win.
                        listOf("questions", "results", "materials", "gradingQuestions", "studyItems", "practiceQuestions", "publishedFirstResults")
                            .forEach { field ->
                                if (merged.objects(field).isEmpty() && known.objects(field).isNotEmpty()) {
                                    merged.put(field, known.optJSONArray(field))
                                }
                            }
                        // A known task with full details keeps the merged copy from being marked
                        // as a summary.
                        if (!known.optBoolean("summaryOnly")) merged.put("summaryOnly", false)
                    }
                    merged
                }
        for (task in mergedTasks) {
            nextTasks[task.optString("id")] = task
        }
        // The archive lists every known task plus the merged ones, not only the tasks in this
        // receipt.
        val archive = copyJSON(snapshot)
        archive.put("tasks", nextTasks.values.arr())
        val saved = homeArchive(archive)
        // If the context changed, done is not called at all and nothing is committed.
        port.call("saveConfiguration", obj("scope" to getScope(), "value" to saved.toString())) { reply ->
            if (baseline != getContext()) {
                return@call
            }
            if (!reply.optBoolean("ok")) {
                done(false)
                return@call
            }
            // Archive, task memory and homeReady change only after an ok reply.
            archiveSaved(saved)
            rememberTasks(mergedTasks)
            homeReady = true
            done(true)
            update()
        }
    }

    /** 撤回任务：记入作废集合并从快照中移除，再保存家庭归档。 */
    internal fun acceptAssignmentWithdrawal(taskIDs: List<String>, done: (Boolean) -> Unit) {
        // A single blank ID rejects the whole request. An empty list passes and still triggers a
        // save.
        if (taskIDs.any(String::isBlank)) {
            done(false)
            return
        }
        configurationEpoch++
        val baseline = getContext()
        // Retirements are recorded before filtering, so the filter on the next lines already sees
        // the new IDs.
        applyRetirements(taskIDs)
        // This is the live snapshot, not a copy, so the filtered task list is written into it
        // before saveHome runs.
        val archive = snapshot
        archive.put("tasks", archive.objects("tasks").filter { it.optString("id") !in retiredTasks }.arr())
        // Success and failure both end by refreshing the confirmed state.
        saveHome(
            isCurrent = { baseline == getContext() },
            onFailure = { done(false); refreshConfirmedState() },
            done = { done(true); refreshConfirmedState() },
        )
    }

    /**
     * 按课程维护回执重建任务并清空该课程的计分状态；
     * range 为 all 时记录新的重置代次并清空学习进度。
     */
    internal fun acceptCourseMaintenance(receipt: JSONObject, done: (Boolean) -> Unit) {
        val courseID = receipt.optString("courseID")
        val isLearningReset = receipt.optString("range") == "all"
        // generation and resetAt are required only when range is "all". rebuiltTaskIDs must be
        // present as an array but may be empty.
        if (
            receipt.optString("childID") != childID ||
            courseID.isEmpty() ||
            receipt.optJSONArray("rebuiltTaskIDs") == null ||
            (isLearningReset && (receipt.optInt("generation") <= 0 || receipt.optString("resetAt").isEmpty()))
        ) {
            done(false)
            return
        }
        val baseline = getContext()
        // A course with no earlier reset entry counts as generation 0.
        val previousResetGeneration =
            snapshot.objects("learningResets").firstOrNull { it.optString("courseID") == courseID }
                ?.optInt("generation") ?: 0
        // Only a newer generation counts. With a stored generation of 3, a receipt with 3 is not
        // final but a receipt with 4 is.
        val hasFinalResetGeneration =
            isLearningReset && receipt.optInt("generation") > previousResetGeneration
        // True if at least one rebuilt task has not already been retired.
        val hasVisibleLearningRebuildSuccessor =
            receipt.strings("rebuiltTaskIDs").any { it !in retiredTasks }
        configurationEpoch++
        val nextSnapshot = copyJSON(snapshot)
        // Stores the union of retired IDs and this receipt's rebuilt IDs. Set addition drops
        // duplicates.
        nextSnapshot.put(
            "rebuiltTaskIDs",
            (retiredTasks + receipt.strings("rebuiltTaskIDs")).toList().arr(),
        )
        // Tasks whose IDs are in that union are left out of the new snapshot.
        nextSnapshot.put(
            "tasks",
            knownTasks.values.filter { it.optString("id") !in nextSnapshot.strings("rebuiltTaskIDs") }.arr(),
        )
        // A course is cleared only when it matches courseID and either a final reset or a visible
        // rebuild successor exists. Otherwise the original object is kept unchanged.
        nextSnapshot.put(
            "courses",
            snapshot.objects("courses").map { current ->
                val current = if (
                    current.optString("courseID") != courseID ||
                    (!hasFinalResetGeneration && !hasVisibleLearningRebuildSuccessor)
                ) {
                    current
                } else {
                    copyJSON(current).apply {
                        // 整门课重置或任务重建时，清空该课程的完成与计分状态。
                        put("scoringDay", null)
                        put("lessonMaximums", null)
                        put("mistakePractice", null)
                        put("vocabularyStatus", null)
                        put("reviewStatus", null)
                        put("speedrunStatus", null)
                        // The unlocked list becomes an empty array, not null.
                        put("unlockedLessonIDs", emptyList<String>().arr())
                        if (hasFinalResetGeneration) {
                            // Learning progress is wiped only for a real generation reset, not for
                            // a rebuild alone.
                            put("learningProgress", emptyList<JSONObject>().arr())
                        }
                    }
                }
                current
            }.arr(),
        )
        // Daily scores for this course are dropped even when the course entry itself was left
        // unchanged.
        nextSnapshot.put(
            "dailyScores",
            snapshot.objects("dailyScores").filter { it.optString("courseID") != courseID }.arr(),
        )
        if (hasFinalResetGeneration) {
            // Replaces any earlier reset record for the course, so there is at most one entry per
            // courseID.
            nextSnapshot.put(
                "learningResets",
                (
                    snapshot.objects("learningResets").filterNot { it.optString("courseID") == courseID } +
                        obj(
                            "courseID" to courseID,
                            "generation" to (receipt.optInt("generation")),
                            "resetAt" to receipt.optString("resetAt"),
                        )
                    ).arr(),
            )
        }
        // Point caches are dropped because this course's scores were removed above.
        wallet = null
        homeCachedPoints = null
        // Unlike acceptParentAssignment, the new snapshot is applied and shown before the save
        // reply arrives.
        acceptSnapshot(nextSnapshot)
        rememberTasks(nextSnapshot.objects("tasks"))
        if (hasFinalResetGeneration && course.optString("id") == courseID) {
            // 当前课程被重置时，清空其练习、笔记本和导航相关的内存状态。
            navigationVersion++
            clearEntryAction()
            stopSpeech()
            practiceKey = ""
            practiceResults = emptyList()
            practiceFeedback = ""
            freeQuestions = emptyList()
            practiceSources = emptyList()
            practiceProjectionSignature = ""
            historyPracticeRound = null
            historyQuestionReader = null
            historyPractice = obj()
            localPracticeIndex = null
            learningFeed.reset()
            notebookPickerState = null
            notebookUndoID = ""
            notebookUndoEntry = null
            // Incremented rather than reset, so the request counter changes after every reset.
            notebookPickerRequest++
        }
        update()
        // done is called only if the context is unchanged, and the confirmed state is refreshed
        // only on ok.
        port.call("saveConfiguration", obj("scope" to getScope(), "value" to homeValue())) { answer ->
            if (baseline != getContext()) return@call
            done(answer.optBoolean("ok"))
            if (answer.optBoolean("ok")) refreshConfirmedState()
        }
    }

    private companion object {
        /**
         * 依次加载其他孩子的家庭归档，从课程目录和课程列表中移除该课程后保存；
         * 全部处理完回调 true，任一读写失败回调 false。
         */
        internal fun hideDeletedCourseInOtherChildrenStep(
            baseline: String,
            controller: LearningController,
            prefix: String,
            done: (Boolean) -> Unit,
            courseID: String,
            targets: List<JSONObject>,
        ) {
            // A stale context stops the chain without calling done.
            if (baseline != controller.getContext()) return
            // An empty target list means every child was handled, so done(true) is reported.
            val target = targets.firstOrNull() ?: return done(true)
            // The per-child scope is the prefix followed by the child's "id".
            val scope = prefix + target.optString("id")
            controller.port.call("load", obj("scope" to scope, "key" to "home")) { reply ->
                if (baseline != controller.getContext()) return@call
                if (!reply.optBoolean("ok")) return@call done(false)
                val stored = reply.optString("value")
                // A child with no stored archive is skipped.
                if (stored.isEmpty()) {
                    return@call hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
                // An unparsable archive ends the whole chain with false.
                val archive = try { JSONObject(stored) } catch (t: Throwable) { return@call done(false) }
                val snapshot = archive.optJSONObject("snapshot")
                // Archives that have no snapshot, or whose snapshot belongs to a different child,
                // are skipped without saving.
                if (snapshot?.optString("childID") != target.optString("id")) {
                    return@call hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
                // The catalog matches on "id", but the course list matches on "courseID".
                archive.put("catalog", archive.objects("catalog").filterNot { it.optString("id") == courseID }.arr())
                snapshot.put("courses", snapshot.objects("courses").filterNot { it.optString("courseID") == courseID }.arr())
                // Children are processed strictly in order, and the first failed save stops the
                // chain with false.
                controller.port.call("save", obj("scope" to scope, "key" to "home", "value" to archive.toString())) { saved ->
                    if (baseline != controller.getContext()) return@call
                    if (!saved.optBoolean("ok")) {
                        done(false)
                    } else hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
            }
        }
    }
}
