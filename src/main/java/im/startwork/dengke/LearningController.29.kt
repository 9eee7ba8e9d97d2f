/*
 * Loads an incoming learning task into the controller and resets the answer state around it. A
 * task whose ID is retired is dropped, and a challenge-position memento is read off the task and
 * then cleared. A vocabulary task that is still in "study" goes through a chain of begin requests,
 * one task at a time, and the confirmed results are fed back through receivedTask. Any other task
 * is merged, validated, cached locally and saved to the home state. Each async callback compares
 * the navigationVersion and configurationEpoch values it captured with the current fields and does
 * nothing once they differ. After a save, restoreDraft fills the answer fields from a stored draft
 * or a remote draft.
 */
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

    private fun isLegacyVocabularyCurrent(
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>
    ): Boolean {
        // True only while both counters still hold their captured values and none of the chain's
        // tasks has been retired; callers drop the result silently rather than failing.
        return generation == navigationVersion &&
            epoch == configurationEpoch && scheduledTasks.none { task ->
            retiredTasks.contains(task.optString("id"))
        }
    }

    private fun sameTask(scheduledTask: JSONObject, latest: JSONObject): Boolean {
        // The server copy counts as the same task only if its ID, course, version, activity and
        // question IDs match the scheduled copy, it belongs to the current childID and it is still
        // a vocabulary task; a reset task never matches.
        return latest.optString("id") == scheduledTask.optString("id") &&
            latest.optString("childID") == childID &&
            latest.optString("courseID") == scheduledTask.optString("courseID") &&
            latest.optInt("version") == scheduledTask.optInt("version") &&
            latest.optString("kind") == "vocabulary" &&
            latest.optString("vocabularyActivity") == scheduledTask.optString("vocabularyActivity") &&
            strings(latest, "questionIDs") == strings(scheduledTask, "questionIDs") &&
            !latest.optBoolean("isReset")
    }

    // Copies the confirmed task and keeps the scheduled task's grading data and assignments where it lacks them.
    private fun confirmedTask(scheduledTask: JSONObject, latest: JSONObject): JSONObject {
        // Round-tripping through a string gives a deep copy, so the puts below never change
        // latest.
        val confirmed = JSONObject(latest.toString())
        // The grading questions and the bufferedAnswers flag are copied as a pair, so the flag
        // always describes the question set in use.
        if (objects(confirmed, "gradingQuestions").isEmpty()) {
            confirmed.put("gradingQuestions", arr(objects(scheduledTask, "gradingQuestions")))
            confirmed.put("bufferedAnswers", scheduledTask.optBoolean("bufferedAnswers"))
        }
        for (key in listOf("activityAssignment", "dailyAssignment")) {
            // Only assignments the confirmed copy lacks are filled in, and each is cloned so the
            // result shares no object with scheduledTask.
            if (confirmed.optJSONObject(key) == null) {
                scheduledTask.optJSONObject(key)?.let { assignment ->
                    confirmed.put(key, JSONObject(assignment.toString()))
                }
            }
        }
        return confirmed
    }

    private fun acceptLegacyVocabulary(
        scheduledTask: JSONObject,
        confirmed: JSONObject,
        confirmedTasks: MutableMap<String, JSONObject>,
        index: Int,
        step: (Int) -> Unit,
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>
    ) {
        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return
        // The begin request must have moved the task out of study into a graded phase; anything
        // else stops the whole chain with a user-facing failure.
        if (!sameTask(scheduledTask, confirmed) ||
            confirmed.optString("phase") !in listOf("first", "makeup", "complete")
        ) {
            fail("原测验暂未准备好，请返回课程后重试。")
            return
        }
        // Stored under the scheduled ID, which is the key the final merge in receivedTask looks
        // up; step then moves on to the next scheduled task.
        confirmedTasks[scheduledTask.optString("id")] = confirmedTask(scheduledTask, confirmed)
        step(index + 1)
    }

    private fun beginLegacyVocabularyTask(
        scheduledTask: JSONObject,
        continuation: String,
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>,
        confirmedTasks: MutableMap<String, JSONObject>,
        index: Int,
        step: (Int) -> Unit,
        latest: JSONObject,
        allowRefresh: Boolean
    ) {
        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return
        // Sends the revision of latest with the begin request. On the first attempt latest is the
        // scheduled task itself; on a retry it is the refetched copy.
        request(
            "vocabulary-tasks/${scheduledTask.optString("id")}/begin",
            obj(
                "revision" to latest.optInt("revision"),
                "challengeContinuation" to continuation
            ),
            mutation = true,
            fallback = if (allowRefresh) {
                {
                    // On failure the task is refetched once. If it is still in study, begin is
                    // retried with the fresh revision and allowRefresh false, so there is at most
                    // one retry. Otherwise the fetched copy is accepted as already begun.
                    request("tasks/${scheduledTask.optString("id")}", accept = {
                        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return@request
                        if (!sameTask(scheduledTask, it)) {
                            fail("原测验已变化，请返回课程刷新。")
                        } else if (it.optString("phase") == "study") {
                            beginLegacyVocabularyTask(
                                scheduledTask,
                                continuation,
                                generation,
                                epoch,
                                scheduledTasks,
                                confirmedTasks,
                                index,
                                step,
                                it,
                                false
                            )
                        } else acceptLegacyVocabulary(
                            scheduledTask,
                            it,
                            confirmedTasks,
                            index,
                            step,
                            generation,
                            epoch,
                            scheduledTasks
                        )
                    }, guard = { !isLegacyVocabularyCurrent(generation, epoch, scheduledTasks) })
                }
            } else null,
            accept = {
                acceptLegacyVocabulary(
                    scheduledTask,
                    it,
                    confirmedTasks,
                    index,
                    step,
                    generation,
                    epoch,
                    scheduledTasks
                )
            },
            guard = { !isLegacyVocabularyCurrent(generation, epoch, scheduledTasks) }
        )
    }

    /**
     * Entry point for a task arriving from the server. The vocabulary path re-enters this method
     * with confirmed tasks, and navigate controls whether answer state is reset and a draft is
     * restored.
     */
    private fun receivedTask(
        incoming: JSONObject,
        answeredQuestionID: String? = null,
        onSaved: (() -> Unit)? = null,
        navigate: Boolean = true
    ) {
        // A retired task still finishes the caller's flow: busy is cleared and onSaved runs, but
        // nothing is cached or shown.
        if (retiredTasks.contains(incoming.optString("id"))) {
            busy = false
            onSaved?.invoke()
            update()
            return
        }
        // The memento is remembered only when navigating and when it points at the task's current
        // phase and question; it is cleared in every case so it is never cached with the task.
        incoming.optJSONObject("challengePosition")?.let { memento ->
            if (navigate && memento.optString("round") == incoming.optString("phase") &&
                memento.optString("questionID") == incoming.optString("currentQuestionID") &&
                currentChallengePosition(memento, incoming)
            ) rememberChallengePosition(memento)
            incoming.put("challengePosition", null)
        }
        if (navigate && incoming.optString("kind") == "vocabulary" &&
            (objects(incoming, "activityTasks") + incoming)
                .any { it.optString("phase") == "study" }
        ) {
            val generation = navigationVersion
            val epoch = configurationEpoch
            // incoming is appended last and distinctBy keeps the first copy, so when incoming also
            // appears in activityTasks its activityTasks version is the one begun.
            val scheduledTasks = (
                objects(incoming, "activityTasks") + incoming
                ).distinctBy { it.optString("id") }
            val confirmedTasks = mutableMapOf<String, JSONObject>()
            // The task's own continuation wins; an empty one falls back to the continuation saved
            // by an earlier save.
            val continuation = incoming.optString("challengeContinuation").ifEmpty { activityContinuation }
            // All tasks must belong to the current child and to incoming's activity before any
            // begin request is sent.
            if (scheduledTasks.any { scheduled ->
                    scheduled.optString("childID") != childID || scheduled.optString("kind") != "vocabulary" ||
                        activityKey(scheduled) != activityKey(incoming)
                }
            ) {
                fail("单词活动归属不匹配，请重新进入课程。")
                return
            }
            // Begins each study task in turn, then handles the task again with the confirmed results.
            var step: ((Int) -> Unit)? = null
            // Example: with tasks [A in study, B in first], step(0) begins A and its acceptance
            // calls step(1). B is skipped, and step(2) equals the size, so the merge runs.
            // Accepted phases never include study, so the recursive call takes the buffered path
            // instead of looping.
            step = { index ->
                if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) Unit
                else if (index == scheduledTasks.size) {
                    receivedTask(
                        JSONObject(
                            (
                                confirmedTasks[incoming.optString("id")] ?: incoming
                                ).toString()
                        ).also { merged ->
                            merged.put(
                                "activityTasks",
                                arr(
                                    objects(incoming, "activityTasks").map { scheduled ->
                                        confirmedTasks[scheduled.optString("id")] ?: scheduled
                                    }
                                )
                            )
                            // Keeps a continuation the server returned; otherwise the one used for
                            // the begin requests is carried over.
                            merged.put(
                                "challengeContinuation",
                                merged.optString("challengeContinuation").ifEmpty { continuation }
                            )
                        },
                        answeredQuestionID,
                        onSaved,
                        navigate
                    )
                } else {
                    val scheduledTask = scheduledTasks[index]
                    if (scheduledTask.optString("phase") != "study") {
                        step?.invoke(index + 1)
                    } else {
                        beginLegacyVocabularyTask(
                            scheduledTask,
                            continuation,
                            generation,
                            epoch,
                            scheduledTasks,
                            confirmedTasks,
                            index,
                            step as (Int) -> Unit,
                            scheduledTask,
                            true
                        )
                    }
                }
            }
            step(0)
            return
        }
        // Named generation here, but it captures configurationEpoch, which is the only counter
        // this path checks.
        val generation = configurationEpoch
        val received = mergeTask(incoming)
        // Tasks that cannot be buffered go online with the original continuation and unmerged
        // activity tasks.
        if (!canBuffer(received)) {
            receivedOnlineTask(
                JSONObject(received.toString()).also {
                    it.put("challengeContinuation", incoming.optString("challengeContinuation"))
                    it.put("activityTasks", arr(objects(incoming, "activityTasks")))
                }, answeredQuestionID, onSaved, navigate
            )
            return
        }
        // Retired IDs are removed before deduplication, and each remaining task is merged the same
        // way as incoming.
        val scheduledTasks = (objects(incoming, "activityTasks") + incoming)
            .filterNot { retiredTasks.contains(it.optString("id")) }
            .distinctBy { it.optString("id") }
            .map(::mergeTask)
        val allowed = setOf("singleChoice", "multipleChoice", "text", "wordOrder")
        // The whole round is rejected if any task belongs to another child, course or version, has
        // an unsupported question type, structured interaction or material, or falls outside the
        // vocabulary activity.
        if (scheduledTasks.any { task ->
                task.optString("childID") != childID ||
                    task.optString("courseID") != incoming.optString("courseID") ||
                    task.optInt("version") != incoming.optInt("version") ||
                    objects(task, "questions").any { question ->
                        question.optString("type") !in allowed ||
                            (question.has("interaction") &&
                                LearningStructuredResponse.from(question) == null)
                    } || objects(task, "materials").any { !supportedMaterial(it) } ||
                    (incoming.optString("kind") == "vocabulary" &&
                        activityKey(task) != activityKey(incoming))
            }
        ) {
            fail("这轮内容仍有功能待适配，或任务归属不匹配。")
            return
        }
        val merged = scheduledTasks
        // Each task is cached under its ID as a serialized string before the home state is saved.
        local(
            "cacheTasks",
            obj(
                "scope" to scope,
                "tasks" to arr(
                    merged.map {
                        obj(
                            "id" to it.optString("id"),
                            "value" to it.toString()
                        )
                    }
                )
            )
        ) {
            if (generation != configurationEpoch) return@local
            rememberTasks(merged)
            saveHome(onSave = {
                if (generation != configurationEpoch) return@saveHome
                if (incoming.optString("challengeContinuation").isNotEmpty()) {
                    activityContinuation = incoming.optString("challengeContinuation")
                }
                val study = merged.filter { !it.optBoolean("isReset") }
                enteredTasks.addAll(study.map { it.optString("id") })
                if (navigate) {
                    reviewFeedback = null
                    reviewQuestion = null
                    selected = emptyList()
                    textAnswer = ""
                    practiceFeedback = ""
                    // Bumping draftEdits before restoreDraft runs makes any draft load already in
                    // flight discard its result.
                    draftEdits += 1
                    showProjection(incoming.optString("id"), true)
                }
                if (navigate) {
                    // busy must be cleared before restoreDraft, because its callback ignores loads
                    // while busy is true.
                    busy = false
                    restoreDraft()
                    setMessage("")
                }
                update()
                onSaved?.invoke()
                if (hasBufferedCurrent()) flushAnswers()
                if (incoming.optString("phase") == "complete") refreshConfirmedState()
            })
        }
    }

    /**
     * Only the latest call takes effect: a result is dropped if the context, the key, the edit
     * count, busy or pending has changed, or if the load was not ok.
     */
    private fun restoreDraft() {
        val storeKey = draftKey() ?: return
        val draftContext = context
        val edits = draftEdits
        draftRestore = Triple(draftContext, storeKey, edits)
        port.call("load", obj("scope" to scope, "key" to storeKey)) { file ->
            if (draftContext != context || draftKey() != storeKey ||
                draftEdits != edits || busy || pending || !file.optBoolean("ok")
            ) return@call
            val saved = file.optString("value").takeIf { it.isNotEmpty() }?.let { parseSaved(file) }
            val remote = remoteChallengeDraft()
            val position = challengePosition(task.optString("id"))
            val remotePosition = position?.optInt("revision") ?: 0
            // Example: a saved draft with syncedPositionRevision 3 and a remote position revision
            // of 5 gives the remote draft. A saved draft without that field defaults to
            // Int.MAX_VALUE, so it always beats the remote one. With no saved draft, the remote
            // draft is used even if it is null.
            val currentDraft = if (saved == null ||
                (
                    remote != null &&
                    remotePosition > saved.optInt("syncedPositionRevision", Int.MAX_VALUE)
                )
            ) remote else saved
            // A null draft clears both answer fields.
            textAnswer = currentDraft?.optString("text").orEmpty()
            selected = currentDraft?.let { strings(it, "optionIDs") }.orEmpty()
            update()
        }
    }

}
