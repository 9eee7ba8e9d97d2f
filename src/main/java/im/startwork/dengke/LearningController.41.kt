/*
 * Manages the notebook screen of the learning controller. It picks which mistake entries may be
 * spoken, speaks entries whose pronunciation changed, removes and restores entries with a short
 * undo window, opens an entry's original view, and starts practice from notebook entries. Removals
 * and restores go through recordNotebookAction, which asks local for the current time and a uuid,
 * stages a pending journal row, appends it to journalRows and only then clears busy and updates.
 * notebookAudioOwner and notebookAudioWords hold the last audio snapshot, so syncNotebookAudio can
 * find what changed. speak and stopSpeech suspend the video players before or instead of playing
 * audio.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var foreground = false
    /**
     * speak calls this whenever questionHint is non-null, so it must be assigned before then or
     * the lateinit access throws.
     */
    private lateinit var hintVideoChanged: () -> Unit

    private fun audibleNotebookEntries(): List<JSONObject> {
        val entries = notebookEntries()
        val expanded = expandedNotebookMistakes(entries)
        // An entry is audible only if its question key is expanded and it is not a solid entry
        // hidden because the filter is not "solid" and the solid section is collapsed.
        return entries.filter { entry ->
            expanded.contains(notebookKey(entry.optJSONObject("question") ?: obj())) &&
                !(
                    entry.optJSONObject("notebook")?.optString("status") == "solid" &&
                        notebookFilter != "solid" &&
                        !notebookSolidExpanded
                    )
        }
    }

    private fun syncNotebookAudio() {
        // The owner ties the audio snapshot to the current context and learning key. Off the
        // notebook screen it is empty, so next is empty and any notebook speech is stopped.
        val owner =
            if (screen == "notebook") {
                context + "|" + learningKey()
            } else {
                ""
            }
        val next =
            if (owner.isNotEmpty()) {
                audibleNotebookEntries().associate { entry ->
                    val question = entry.optJSONObject("question") ?: obj()
                    notebookKey(question) to
                        notebookPronunciation(entry, course.optString("subject"))
                }
            } else {
                emptyMap()
            }
        // A new owner discards the baseline, so every audible entry counts as changed.
        val previous = if (owner == notebookAudioOwner) notebookAudioWords else emptyMap()
        // Keeps only new ids or ids whose words differ. For example, previous {a:[x]} and next
        // {a:[x], b:[y]} give changed {b:[y]}.
        val changed = next.entries.filter { (id, words) -> previous[id] != words }.associate { it.toPair() }
        // The entry being spoken is cut off if the owner switched, the entry is no longer audible,
        // or its words changed.
        if (notebookSpeechKey.isNotEmpty() &&
            (
                owner != notebookAudioOwner ||
                    !next.containsKey(notebookSpeechKey) ||
                    changed.containsKey(notebookSpeechKey)
                )
        ) {
            voice.stop()
            notebookSpeechKey = ""
        }
        notebookAudioOwner = owner
        notebookAudioWords = next
        // Speak the last changed entry that has words, without downloading a voice.
        if (screen == "notebook" && !notebookPickerOpen && foreground && !busy) {
            // associate keeps the order of audibleNotebookEntries, so the last changed entry in
            // list order is spoken.
            changed.entries.lastOrNull { it.value.isNotEmpty() }?.let {
                speakNotebookAnswer(it.key, allowVoiceDownload = false)
            }
        }
    }

    internal fun speakNotebookAnswer(
        key: String,
        allowVoiceDownload: Boolean = true
    ) {
        // These guards repeat the ones in syncNotebookAudio because other code can call this
        // directly.
        if (screen != "notebook" || notebookPickerOpen || !foreground || busy) return
        // A null trialSession does not block; only an explicit false does.
        if (trialSession?.allowed() == false) return
        val entry =
            audibleNotebookEntries().firstOrNull {
                notebookKey(it.optJSONObject("question") ?: obj()) == key
            } ?: return
        val sequence = notebookPronunciation(entry, course.optString("subject"))
        if (sequence.isEmpty()) return
        // Remembered so syncNotebookAudio can stop this speech when the entry changes or
        // disappears.
        notebookSpeechKey = key
        speak(sequence.joinToString(". "), allowVoiceDownload)
    }

    private var swipeMistakeID = ""

    fun swipeMistake(
        value: String,
        reveal: Boolean,
        notify: Boolean = true
    ) {
        // At most one entry is revealed by swipe. With notify false the caller decides when to
        // update.
        swipeMistakeID = if (reveal) value else ""
        if (notify) update()
    }

    /**
     * Null off the notebook screen. A change to any filter, search or context gives a different
     * string.
     */
    internal fun notebookSurfaceIdentity(): String? =
        if (screen == "notebook") {
            context + "|" + learningKey() + "|" + notebookFilter + "|" + notebookTime + "|" +
                notebookType + "|" + notebookLesson + "|" + notebookSearch
        } else {
            null
        }

    fun viewNotebookOriginal(entry: JSONObject) {
        if (screen != "notebook" || busy || !readerActive || notebookPickerOpen ||
            entry.optJSONObject("question") == null
        ) {
            return
        }
        stopSpeech()
        // Bumping navigationVersion makes pending callbacks that compare it, such as the save in
        // narratePractice, drop their result.
        navigationVersion++
        notebookOriginal = copyJSON(entry)
        screen = "notebookOriginal"
        update()
    }

    // Undo stays available for five seconds after a removal is recorded.
    fun canUndoNotebook(): Boolean = notebookUndoID.isNotEmpty() && milliseconds() - notebookUndoAt < 5000L

    /**
     * Clears undo state only after the five-second window has passed, and updates only when
     * something was cleared.
     */
    fun expireNotebookUndo() {
        if (notebookUndoID.isNotEmpty() && !canUndoNotebook()) {
            notebookUndoID = ""
            notebookUndoEntry = null
            update()
        }
    }

    internal fun accessibleRemoveNotebook(
        entry: JSONObject,
        owner: String
    ) {
        // A request whose owner is not the current context is ignored, so a stale screen cannot
        // remove an entry.
        if (!foreground || screen != "notebook" || notebookPickerOpen || context != owner) return
        removeNotebook(entry)
    }

    fun removeNotebook(entry: JSONObject) {
        // Does nothing if the entry, matched by id, is no longer in the notebook.
        if (busy || notebookEntries().none { it.optString("id") == entry.optString("id") }) return
        recordNotebookAction(entry, "remove") { queued ->
            notebookUndoEntry = JSONObject(entry.toString())
            notebookUndoID = queued
            notebookUndoAt = milliseconds()
            swipeMistakeID = ""
        }
    }

    fun undoNotebook() {
        val entry = notebookUndoEntry ?: return
        if (busy || !canUndoNotebook()) return
        // The restore names the removal's operationID as its target, and on success the undo state
        // is cleared.
        recordNotebookAction(entry, "restore", notebookUndoID) {
            notebookUndoID = ""
            notebookUndoEntry = null
        }
    }

    // Notebook actions are staged locally as pending journal rows.
    private fun recordNotebookAction(
        entry: JSONObject,
        action: String,
        target: String = "",
        saved: (String) -> Unit
    ) {
        // Everything after this runs only if begin() succeeds. busy is set back to false only in
        // the innermost callback, after the row is staged.
        if (!begin()) return
        stopSpeech()
        val question = entry.optJSONObject("question") ?: obj()
        // Student, course and generation are captured before the asynchronous local calls, so the
        // payload reflects the moment the action began.
        val student = childID
        val courseID = course.optString("id")
        val owningGeneration = learningGeneration()
        local("now", obj()) { snapshot ->
            local("uuid", obj()) { identity ->
                val operationID = identity.optString("value")
                val command =
                    obj(
                        "action" to action,
                        "knowledgePointID" to question.optString("knowledgePointID"),
                        "skill" to question.optString("skill")
                    )
                if (action == "restore") {
                    command.put("targetRemovalID", target)
                } else {
                    // Fall back to the last wrong time when no independent wrong time is recorded.
                    command.put(
                        "throughWrongAt",
                        entry.optJSONObject("notebook")?.optString("lastIndependentWrongAt")
                            ?.takeIf(String::isNotEmpty) ?: entry.optString("lastWrongAt")
                    )
                }
                val payload =
                    obj(
                        "operationID" to operationID,
                        "childID" to student,
                        "courseID" to courseID,
                        "version" to entry.optInt("version"),
                        "learningGeneration" to owningGeneration,
                        "kind" to "notebook",
                        "mistakeSourceID" to entry.optString("id"),
                        "occurredAt" to snapshot.optString("value"),
                        "notebookAction" to command
                    )
                val journalEntry =
                    obj("learning" to true, "notebookEntry" to JSONObject(entry.toString()))
                local(
                    "stage",
                    obj(
                        "scope" to scope,
                        "id" to operationID,
                        "taskID" to "learning:$courseID",
                        "payload" to payload.toString(),
                        "metadata" to journalEntry.toString()
                    )
                ) {
                    // The row is added locally as pending so the UI sees the action before the
                    // journal is processed.
                    journalRows =
                        journalRows + JSONObject(journalEntry.toString()).apply {
                            put("id", operationID)
                            put("payload", payload.toString())
                            put("state", "pending")
                            put("taskID", "learning:$courseID")
                        }
                    // For a removal the operationID becomes notebookUndoID, which a later restore
                    // targets.
                    saved(operationID)
                    busy = false
                    update()
                }
            }
        }
    }

    /**
     * The practice key joins the notebook filters and entry ids, so a different selection gives a
     * different key.
     */
    fun practiceNotebook(entries: List<JSONObject> = notebookPracticeEntries()) {
        val questions = entries.mapNotNull { it.optJSONObject("question") }
        val linkedTargets =
            entries.mapNotNull { entry ->
                entry.optJSONObject("question")?.let {
                    obj(
                        "questionID" to it.optString("id"),
                        "version" to entry.optInt("version"),
                        "mistakeSourceID" to entry.optString("id"),
                        "materials" to arr(entry.objects("materials")),
                        "lessonID" to entry.optString("lessonID"),
                        "lessonTitle" to entry.optString("lessonTitle")
                    )
                }
            }
        val materials =
            entries.flatMap { it.objects("materials") }.distinctBy { it.optString("id") }
        startPractice(
            questions,
            materials,
            "notebook:$notebookFilter:$notebookTime:$notebookType:$notebookLesson:" + entries.joinToString(",") { it.optString("id") },
            linkedQuestions = linkedTargets,
            source = "notebook"
        )
    }

    private fun narratePractice() {
        // Auto narration is skipped while a question video is present, feedback is showing, or the
        // screen is busy or in the background.
        if (questionVideo.present || screen != "practice" || busy || !foreground || practiceFeedback.isNotEmpty()) return
        val question = freeQuestion() ?: return
        // Narrate only the materials attached to the current question.
        val materials =
            readingMaterials(question, currentPracticeMaterials())
                .filter {
                    // The key is the reading source version plus the material id, so a new version
                    // is narrated again.
                    allowsReadingNarration(it) &&
                        it.optJSONObject("narration")?.optString("practice") == "autoOnce" &&
                        !narratedMaterials.contains(
                            practiceReadingSource().optInt("version").toString() + "|" + it.optString("id")
                        )
                }
        if (materials.isEmpty()) return
        // Materials are marked narrated before the save returns, so a failed save does not trigger
        // another automatic attempt.
        narratedMaterials +=
            materials.map { material ->
                practiceReadingSource().optInt("version").toString() + "|" + material.optString("id")
            }
        val spoken = materials.joinToString("\n\n") { it.optString("text") }
        // Captured so the callback can check that nothing moved on (context, navigation, practice
        // position, voice revision) before playing.
        val context = context
        val navigationVersion = navigationVersion
        val key = practiceKey
        val index = practiceIndex
        val revision = voice.revision
        port.call(
            "save",
            obj("scope" to scope, "key" to key, "value" to practiceCursor().toString())
        ) { response ->
            if (
                this.context == context &&
                this.navigationVersion == navigationVersion &&
                practiceKey == key &&
                practiceIndex == index &&
                screen == "practice" &&
                foreground &&
                !busy &&
                voice.revision == revision &&
                practiceFeedback.isEmpty()
            ) {
                // Plays only after the cursor save succeeds; otherwise it shows a message instead
                // of speaking.
                if (response.optBoolean("ok")) {
                    voice.play(spoken, materials.map { it.optString("text") }, false)
                } else {
                    setMessage("自动朗读暂未开始，可以点朗读重听。")
                    update()
                }
            }
        }
    }

    fun stopSpeech() {
        // The hint video is suspended only while a hint question is set.
        if (questionHint != null) hintVideo.suspend()
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        // Clearing the key stops syncNotebookAudio from treating any entry as currently spoken.
        notebookSpeechKey = ""
        answerFeedback.cancel()
        cardPlayback.stop()
        voice.stop()
        recording.stop()
    }

    fun speak(
        text: String,
        allowVoiceDownload: Boolean = true
    ) {
        // Silently does nothing in the background or while taskInstallation blocks.
        if (!foreground || taskInstallation.blocks) return
        if (questionHint != null) {
            hintVideo.suspend()
            // Tells the hint owner that the hint video was suspended.
            hintVideoChanged()
        }
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        recording.stop()
        // Clear a leftover speech error before playing new speech.
        if (isSpeechErrorMessage(message)) setMessage("")
        voice.play(text, allowVoiceDownload = allowVoiceDownload)
    }

}
