/*
 * Drives a child's learning screen and keeps answers buffered on the device in step with the
 * server. Buffered answers live in journalRows with a state of pending, accepted or conflict.
 * sendPending posts a single row, and reconcileBufferedTasks walks buffered task IDs one at a
 * time: it fetches each task, marks conflicting pending rows through the port, and caches the task
 * again before moving to the next ID. Callbacks compare a captured context or configurationEpoch
 * with the current one and drop results that arrive after it changed. makeup waits until pending
 * answers are banked, and acceptFlushedAnswers resumes it afterwards.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Work goes out through port and helper calls with callbacks, so this mutable state must stay
 * consistent between a request and its reply.
 */
class LearningController(private val port: LearningHomeRefreshWork) {
    var screen = "login"; private set
    var childID = ""
    /**
     * These hold the in-progress answer, and acceptServerProgress clears both once conflicts are
     * acknowledged.
     */
    private var selected: List<String> = emptyList(); private var textAnswer = ""

    /**
     * pending and pendingRow describe the one answer sendPending posts, and both are cleared on a
     * settled or conflicting reply.
     */
    private var task: JSONObject = obj(); private var pending = false; private var pendingRow: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    private var activityTasks: List<JSONObject> = emptyList(); private var activityContinuation: String? = null
    private var conflict = false
    private var journalRows: List<JSONObject> = emptyList()
    private val knownTasks: MutableMap<String, JSONObject> = mutableMapOf()
    private val retiredTasks: MutableSet<String> = mutableSetOf()
    /**
     * Holds the IDs of conflict rows the user has accepted; acceptServerProgress adds to it only
     * after the union has been saved locally.
     */
    private val acknowledgedConflicts: MutableSet<String> = mutableSetOf()
    private var syncingAnswers = false
    private var serverProgressReady = false
    private var savingConflictAcknowledgements = false
    private var answerSyncMessage = ""
    private var answerFailures = 0
    /**
     * Captured when a request starts, so a mismatch on reply means the response belongs to an
     * older configuration.
     */
    private var configurationEpoch = 0
    /**
     * Set by makeup when pending rows block it; acceptFlushedAnswers either runs makeup again or
     * clears this.
     */
    private var makeupAfterBankingTaskID: String? = null
    private var busy = false

    // Applies a stored answer flush: accepts the confirmed rows and refreshes what depends on them.
    private fun acceptFlushedAnswers(
        flushContext: String, controller: LearningController, epoch: Int, cachedTasks: List<JSONObject>,
        answeredIDs: Set<String>, reconciledIDs: Set<String>, saved: JSONObject,
    ) {
        // A flush from another context is ignored completely and even leaves syncingAnswers
        // untouched.
        if (flushContext != controller.context) return
        if (!saved.optBoolean("ok")) { flushAnswersFailed(controller, "确认结果暂未保存，原答案仍保留，请重试。"); return }
        // On an epoch change only the syncing flag is cleared, so the rows stay pending for a
        // later flush.
        if (epoch != controller.configurationEpoch) { controller.syncingAnswers = false; controller.update(); return }
        // Only rows that are both reconciled and still pending become accepted, so a row already
        // in conflict keeps that state.
        val accepted = controller.journalRows.filter { it.optString("id") in reconciledIDs && it.optString("state") == "pending" }
        for (row in accepted) row.put("state", "accepted")
        controller.rememberTasks(cachedTasks)
        if (answeredIDs.contains(controller.task.optString("id")) || controller.activityTasks.any { it.optString("id") in answeredIDs })
            controller.showProjection(controller.task.optString("id"))
        // Visible feedback is swapped for the result with the same questionID from the refreshed
        // task; with no match the old feedback stays.
        controller.reviewFeedback?.let { pending ->
            val refreshed = controller.knownTasks[controller.task.optString("id")]
                ?.let { objects(it, "results") }?.firstOrNull { it.optString("questionID") == pending.optString("questionID") }
            if (refreshed != null) {
                controller.reviewFeedback = refreshed
                controller.presentReviewFeedback()
            }
        }
        controller.syncingAnswers = false; controller.answerFailures = 0
        controller.answerSyncMessage = ""
        controller.update()
        controller.saveHome {}
        // Order matters here: refresh confirmed state for completed or review tasks, flush answers
        // buffered in the meantime, then resume or drop the deferred makeup, and flush learning
        // last.
        if (cachedTasks.any { it.optString("phase") == "complete" || it.optString("kind") == "review" }) controller.refreshConfirmedState()
        if (controller.bufferedPendingCount > 0) controller.flushAnswers()
        if (controller.makeupAfterBanking) controller.makeup() else controller.makeupAfterBankingTaskID = null
        controller.flushLearning()
    }

    // Checks each buffered task against the server and marks its pending rows as conflicts when the server copy moved on.
    private fun reconcileBufferedTasks(ids: List<String>, batch: List<JSONObject>, withdrawn: Boolean = false,
        done: (Boolean, Boolean) -> Unit) {
        // An empty list ends the walk with success, handing back the withdrawn flag gathered from
        // earlier tasks.
        val taskID = ids.firstOrNull() ?: return done(true, withdrawn)
        val controller = this
        authorized("tasks/$taskID", null) { response ->
            val fresh = controller.decoded(response)
            // batch must hold an answer for every ID in ids, because first has no fallback.
            val answer = batch.first { it.optString("taskID") == taskID }
            val recovery = submission(answer)
            // For example, status 404 counts as a conflict whatever the body says. Status 200 with
            // revision 7 against a submitted 6 is a conflict, and status 500 is not.
            val authoritativeReset = listOf(404, 410).contains(response.optInt("status")) || fresh.optString("code") == "course_reset"
            val conflict = authoritativeReset || response.optInt("status") in 200..<300 && (
                fresh.optInt("revision") != recovery.optInt("revision") ||
                    fresh.optBoolean("isReset") || fresh.optBoolean("makeupExpired"))
            // Purge is narrower than conflict: a 404 conflicts but does not purge, while 410,
            // course_reset or a 2xx reset does.
            val purge = response.optInt("status") == 410 || fresh.optString("code") == "course_reset"
                || (response.optInt("status") in 200..<300 && fresh.optBoolean("isReset"))
            // A valid copy owned by this child is stored. Otherwise, on a conflict, the known copy
            // is cloned through toString and marked reset and not available for makeup, so the
            // cached object is not changed in place.
            if (response.optInt("status") in 200..<300 && fresh.optString("id") == taskID && fresh.optString("childID") == controller.childID) controller.rememberTasks(listOf(fresh))
            else if (conflict) controller.knownTasks[taskID]?.let {
                controller.rememberTasks(listOf(JSONObject(it.toString()).apply { put("isReset", true); put("canMakeup", false) }))
            }
            if (conflict) {
                val pendingRows = controller.journalRows.filter { it.optString("taskID") == taskID && it.optString("state") == "pending" }
                // Rows are marked one by one, and a failure stops the walk and reports false.
                controller.markBufferedConflicts(pendingRows) { ok ->
                    if (ok) reconcileNext(controller, taskID, done, withdrawn, purge, ids, batch)
                    else done(false, withdrawn || purge)
                }
            } else reconcileNext(controller, taskID, done, withdrawn, purge, ids, batch)
        }
    }

    private fun reconcileNext(
        controller: LearningController, taskID: String, done: (Boolean, Boolean) -> Unit,
        withdrawn: Boolean, purged: Boolean, ids: List<String>, batch: List<JSONObject>,
    ) {
                // The open task's projection is refreshed before its copy is cached again.
                if (controller.task.optString("id") == taskID) controller.showProjection(taskID)
                val value = controller.knownTasks[taskID]
                    ?: return done(false, withdrawn || purged)
                val context = controller.context
                // The next ID is handled only after this cache write succeeds, which keeps the
                // tasks strictly in order.
                controller.port.call("cacheTasks", obj("scope" to controller.scope,
                    "tasks" to arr(listOf(obj("id" to taskID, "value" to value.toString(), "recoverable" to true)))
                )) {
                    if (context != controller.context) return@call
                    if (it.optBoolean("ok")) controller.reconcileBufferedTasks(ids.drop(1), batch, withdrawn || purged, done)
                    else done(false, withdrawn || purged)
                }
    }

    /**
     * Marks rows in sequence, and an empty list reports success at once.
     */
    private fun markBufferedConflicts(rows: List<JSONObject>, done: (Boolean) -> Unit) {
        val row = rows.firstOrNull() ?: return done(true)
        val context = this.context
        port.call("conflict", obj("scope" to scope, "id" to row.optString("id"))) {
            if (context != this.context) return@call
            if (!it.optBoolean("ok")) return@call done(false)
            // The row changes in memory only after the port confirms the write.
            row.put("state", "conflict")
            markBufferedConflicts(rows.drop(1), done)
        }
    }

    private fun sendPending() {
        val row = pendingRow ?: return fail("没有待提交答案。")
        val taskID = row.optString("taskID")
        // The row stores its request body as a JSON string.
        val body = JSONObject(row.optString("payload"))
        val epoch = configurationEpoch
        authorized("tasks/$taskID/answers", body) { response ->
            if (epoch != configurationEpoch || taskID in retiredTasks) return@authorized
            val status = response.optInt("status")
            // A body that cannot be parsed becomes an empty object, which then fails the ID check
            // below.
            val refreshed = try { JSONObject(response.optString("body")) } catch (e: Throwable) { obj() }
            if (status in 200..<300 && refreshed.optString("id") == taskID && refreshed.optString("childID") == childID) {
                local("settle", obj("scope" to scope, "id" to row.optString("id"), "taskID" to taskID,
                    "value" to savedTask(refreshed).toString())) {
                    pending = false; pendingRow = null
                    receivedTask(refreshed, body.optString("questionID"),
                        open = screen == "task" && task.optString("id") == taskID)
                }
            } else if (status == 409) request("tasks/$taskID") { serverTask ->
                if (serverTask.optString("id") != taskID || serverTask.optString("childID") != childID)
                    return@request fail("无法核对任务归属，请重试。")
                local("conflict", obj("scope" to scope, "id" to row.optString("id"))) {
                    // The server copy replaces the shown task, and serverProgressReady lets the
                    // user accept it.
                    task = serverTask; pending = false; pendingRow = null; conflict = true
                    serverProgressReady = true; busy = false
                    setMessage(if (serverTask.optBoolean("isReset")) "家长已重新安排这门课，这台设备上还没上传的作答不再计分，请按新的安排继续。" else "进度已更新，原答案已保留。")
                    update()
                }
            }
            else if (status == 401) expireSession()
            else fail(if (status == 0) "答案已保存，尚未确认。联网后点击重试。"
                else refreshed.optString("error").ifEmpty { "提交未确认，请重试原答案。" })
        }
    }

    fun acceptServerProgress() {
        if (screen == "task" && canUseServerProgress && !busy) {
            val taskID = task.optString("id")
            val ids = journalRows.filter { it.optString("taskID") == taskID && it.optString("state") == "conflict" }
                .map { it.optString("id") }
            // The union is saved first, so a failed save leaves acknowledgedConflicts unchanged.
            val acknowledged = acknowledgedConflicts + ids
            savingConflictAcknowledgements = true
            busy = true
            update()
            local("save", obj("scope" to scope, "key" to "conflictAcknowledgements",
                "value" to obj("ids" to arr(acknowledged)).toString()), failed = {
                savingConflictAcknowledgements = false
                fail("本机暂未保存这次确认，请重试。原答案已保留。")
            }) {
                savingConflictAcknowledgements = false
                acknowledgedConflicts.addAll(ids)
                busy = false
                // Other unacknowledged conflicts on the task keep the screen in conflict mode.
                conflict = hasUnacknowledgedConflict(taskID)
                serverProgressReady = conflict
                selected = emptyList()
                textAnswer = ""
                setMessage("")
                update()
            }
        }
    }

    fun makeup() {
        if (screen == "task") {
            // A vocabulary round must be fully revealed before any makeup.
            if (isVocabularyActivity() && !activityRevealed()) {
                fail("请先完成本轮全部单词。")
                return
            }
            // Vocabulary activities check every activity task, and otherwise only the current task
            // is checked.
            val ids = (if (isVocabularyActivity()) activityTasks else listOf(task)).map { it.optString("id") }.toSet()
            // Pending answers are banked first; the makeup resumes once they are confirmed.
            if (journalRows.any { it.optString("taskID") in ids && it.optString("state") == "pending" }) {
                makeupAfterBankingTaskID = task.optString("id")
                answerSyncMessage = ""
                flushAnswers()
                update()
                return
            }
            // This is read before the ID is cleared, and it decides whether finding no target
            // shows a message.
            val afterBanking = makeupAfterBanking
            makeupAfterBankingTaskID = null
            // For vocabulary the first task that allows makeup is chosen, and the activity
            // continuation is passed along.
            val target = if (isVocabularyActivity()) activityTasks.firstOrNull { it.optBoolean("canMakeup") }
                else task.takeIf { it.optBoolean("canMakeup") }
            if (target != null) {
                startMakeup(target, if (isVocabularyActivity()) activityTasks else listOf(target), activityContinuation)
                return
            }
            // A direct call that finds no makeup target does nothing visible.
            if (afterBanking) {
                answerSyncMessage = "这一轮的错题已经不能补答了，可以先练一练错题。"
                update()
            }
        }
    }
}
