/*
 * Handles audio, speech and read-aloud requests from the learning screens, allowing each one only
 * for the current screen and controller state. A request from playAudio, controlAudio,
 * readMaterial or readGlossary is first matched against the materials the current screen exposes,
 * compared by full JSON text, so only materials that are actually listed can be played. Materials
 * with an audio input go to the lazily created recording player, and text-only ones are spoken by
 * the voice; starting one stops the other. pollSpeech is the periodic tick: it advances parent
 * library and device tasks, polls the videos, reports playback statistics, starts question audio
 * automatically, and then polls the players. Normalized review feedback arrives later and is
 * dropped if the context, the epoch or the feedback object has changed since it was requested.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * While true, playAudio, readMaterial, readGlossary and automatic question audio all return
     * without acting.
     */
    private var busy = false
    /**
     * Compared in presentReviewFeedbackNormalized so that results for an older configuration are
     * discarded.
     */
    private var configurationEpoch = 0
    private var conflict = false
    private var pending = false
    private var questionHint: OpenQuestionHint? = null
    private var reviewFeedback: JSONObject? = null
    private val parent = LearningParent()
    private val parentDevices = LearningParentDevices()
    private val parentLibrary = LearningParentLibrary()
    private val activityStatistics = LearningActivitySync()
    /**
     * Selects the material list in availableAudioMaterials and availableReadingMaterial; the
     * initial "auth" matches no branch there, so nothing can be played.
     */
    private var screen = "auth"
    private var course = JSONObject()
    private var task = JSONObject()
    private var resultOriginal = JSONObject()
    private var practiceFeedback = ""
    private var studyItem = JSONObject()
    private var studyMaterial = JSONObject()
    private var notebookOriginal = JSONObject()
    /**
     * False blocks playback, controls, reading and autoplay, and makes the reported playback
     * statistic false.
     */
    private var foreground = false
    internal var audioChanged: () -> Unit = {}
    internal var audioUIVersion: () -> Int = { 0 }
    internal var audioControlUIVersion: () -> Int = { 0 }
    /**
     * Created on first access, so its identity, state and rate only exist once audio is touched.
     */
    private val recording by lazy { LearningAudio() }
    private val cardPlayback by lazy { LearningStudyPlayback() }
    /**
     * The speechIdentity for which autoplay was last attempted; while it matches, the question is
     * not started again.
     */
    private var automaticQuestionAudio: String? = null

    // Applies normalized math texts to the review feedback, if it is still the one that was requested.
    private fun presentReviewFeedbackNormalized(
        context: String,
        epoch: Int,
        feedback: JSONObject,
        texts: List<String>,
        question: JSONObject,
        answer: String,
        normalized: JSONObject
    ) {
        // Uses reference identity, so a newer feedback object with equal content still rejects
        // this result.
        if (context != this.context || epoch != configurationEpoch || reviewFeedback !== feedback) return
        val normalizedTexts = strings(normalized, "texts")
        // Both lists must pair one to one; for example, 3 texts with 2 normalized ones returns and
        // leaves the feedback unchanged.
        if (!normalized.optBoolean("ok") || normalizedTexts.size != texts.size) return
        // Texts missing from the map fall back to themselves through the `?: it` in the lambda.
        val replacements = texts.zip(normalizedTexts).toMap()
        feedback.put("mathFeedback", LearningMath.feedback(question, answer) { replacements[it] ?: it })
        if (screen == "task" && readerActive) update()
    }

    internal fun feedbackPronunciation(q: JSONObject): List<String> {
        // With practice feedback shown, the question itself serves as the result; otherwise the
        // trial result or the review feedback is used, and with neither the list is empty.
        val result = if (screen == "practice" && practiceFeedback.isNotEmpty()) q
        else trialResult() ?: reviewFeedback ?: return emptyList()
        return resultPronunciation(q, result, course.optString("subject"))
    }

    internal val audioControlsIdentity: String
        get() = "${recording.controlsIdentity}|${voice.requestID}"

    internal fun audioState(material: JSONObject): AudioPlaybackState {
        val reference = imageReference()
        return recording.state(reference.first, reference.second, material)
    }

    internal val audioRate: Double
        get() = recording.rate

    private fun availableAudioMaterials(): List<JSONObject> {
        // Task and practice restrict the screen's materials to the ids listed in the question's
        // materialIDs.
        val list = when (screen) {
            "practice" -> freeQuestion()?.let { strings(it, "materialIDs") }?.let { ids ->
                currentPracticeMaterials().filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
            "resultOriginal" -> objects(resultOriginal, "materials")
            "parent" -> if (parent.hasAccess) {
                (parentResultOriginal() ?: parentContentSource())?.let { objects(it, "materials") } ?: emptyList()
            } else emptyList()
            "task" -> currentQuestion()?.let { strings(it, "materialIDs") }?.let { ids ->
                objects(displayTask(), "materials").filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
            "study" -> studyMaterials()
            "notebookOriginal" -> objects(notebookOriginal, "materials")
            "studyMaterial" -> listOf(studyMaterial)
            "learningDataHistory" -> parentResultOriginal()?.let { objects(it, "materials") } ?: emptyList()
            else -> emptyList()
        }
        return list.filter { it.optString("kind") == "audio" }
    }

    internal fun playAudio(material: JSONObject, restart: Boolean = false, allowVoiceDownload: Boolean = true) {
        if (!foreground || busy || (screen == "parent" && !parent.hasAccess)) return
        // The caller's material must serialize exactly like an available one; a copy with
        // different content is ignored.
        val available = availableAudioMaterials().firstOrNull { it.toString() == material.toString() }
        if (available == null || !supportedAudio(available)) return
        // All videos are suspended before any audio starts, so they never play over it.
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        // Materials without an audio input are read aloud by the voice.
        if (audioInput(available) == null) {
            recording.stop()
            val text = available.optString("text")
            // Without restart, a second request for the text already being spoken stops it
            // instead.
            if (!restart && voice.active(text)) {
                voice.stop()
                update()
                return
            }
            speak(text, allowVoiceDownload)
            return
        }
        // Without restart, playing pauses, paused resumes and loading stops; any other state, or
        // restart=true, stops the voice and plays from the start.
        val state = audioState(available).state
        if (!restart && state == "playing") {
            recording.control("pause")
            return
        }
        if (!restart && state == "paused") {
            recording.control("resume")
            return
        }
        if (!restart && state == "loading") {
            recording.stop()
            return
        }
        voice.stop()
        val reference = imageReference()
        recording.play(scope, reference.first, reference.second, available)
    }

    internal fun controlAudio(material: JSONObject, action: String, positionMS: Int = 0) {
        if (!foreground) return
        // Unlike playAudio, this does not check busy.
        if (availableAudioMaterials().none { it.toString() == material.toString() }) return
        recording.control(action, positionMS)
    }

    internal fun toggleInlineStudyAudio(material: JSONObject, identity: String) {
        if (!studyNavigationCurrent(identity)) return
        // Only the currently presented study material qualifies, and only if it has no "asset".
        if (material.toString() != presentedStudyMaterial()?.toString() || material.optJSONObject("asset") != null) return
        val state = audioState(material).state
        // For a paused recording this takes the stopSpeech branch rather than resuming.
        if (state !in listOf("playing", "paused", "loading") && !isSpeaking(material.optString("text"))) {
            playAudio(material)
            return
        }
        stopSpeech()
    }

    internal fun audioTranscript(material: JSONObject): String? {
        // On task, practice and similar screens, the transcript depends on listeningTranscript and
        // on whether any question in the practice reading group already has a result row.
        if (screen !in listOf("study", "studyMaterial", "notebookOriginal", "resultOriginal") && parentResultOriginal() == null) {
            val practice = screen == "practice"
            val answered = practiceReadingGroup().any { index ->
                practiceResultRows().any { it.optInt("questionIndex", -1) == index }
            }
            return listeningTranscript(material, practice, answered)
        }
        // Prefers the transcript text, then a non-blank plain text, otherwise null.
        return material.optJSONObject("transcript")?.optString("text")
            ?: material.optString("text").takeIf { it.isNotBlank() }
    }

    val speechActive
        get() = voice.requestID

    fun isSpeaking(text: String): Boolean {
        return voice.active(text)
    }

    fun pollSpeech() {
        // Parent library and device ticks run on this same timer before any media work.
        parentLibrary.statusTick()
        parentLibrary.author.tick()
        parentLibrary.revisionTick()
        parentLibrary.checkDeletionConnectivity()
        parentLibrary.courseMaintenance.tick()
        parentDevices.binding.tick()
        parentDevices.recent.tick()
        // The hint video is polled only when the hint material is a video.
        if (questionHint?.material?.optString("kind") == "video") hintVideo.poll()
        questionVideo.poll()
        studyVideo.poll()
        inspectionVideo.poll()
        // Skipped for parent trials; reports true only in the foreground while at least one shown
        // video is playing.
        if (!isParentTrial()) {
            activityStatistics.playback(
                foreground && (questionVideo.state.status == "playing" ||
                    questionHint != null && hintVideo.state.status == "playing" ||
                    studyVideo.state.status == "playing" ||
                    inspectionVideo.state.status == "playing")
            )
        }
        if (foreground && !busy && screen in listOf("task", "practice")) {
            val question = if (screen == "practice") freeQuestion() else currentQuestion()
            // A task counts as answered once it has review feedback, a trial result, or a pending
            // or conflicting submission.
            val answered = if (screen == "practice") practiceFeedback.isNotEmpty()
            else reviewFeedback != null || trialResult() != null || pending || conflict
            // Question audio starts automatically once per speech identity.
            if (question != null && !answered && !questionVideo.present && automaticQuestionAudio != speechIdentity) {
                // The identity is recorded before playback starts, so a request that playAudio
                // rejects is not retried for this identity.
                automaticQuestionAudio = speechIdentity
                // Spoken text wins over audio materials, and neither path allows a voice download
                // here.
                if (question.optString("spokenText").isNotBlank()) {
                    speak(question.optString("spokenText"), false)
                } else {
                    availableAudioMaterials().firstOrNull()?.let { playAudio(it, allowVoiceDownload = false) }
                }
            }
        }
        // Players are polled after autoplay so that anything started in this tick is advanced at
        // once.
        voice.poll()
        recording.poll()
        cardPlayback.poll()
        answerFeedback.poll()
    }

    fun toggleSpeech(text: String) {
        // Stopping notifies audioChanged; starting leaves notification to speak.
        if (voice.active(text)) {
            stopSpeech()
            audioChanged()
            return
        }
        speak(text)
    }

    /**
     * Only first-try correct entries contribute, and only their passage materials.
     */
    private fun resultReadingMaterials(presentation: ResultPresentation): List<JSONObject> =
        presentation.entries.filter { it.outcome == ResultOutcome.FIRST_CORRECT }.flatMap { entry ->
            readingMaterials(entry.question, objects(entry.task, "materials")).filter { it.optString("kind") == "passage" }
        }

    private fun historyResultReadingMaterials(): List<JSONObject> {
        // All three conditions are required; otherwise no history reading materials are offered.
        if (learningHistory.active && learningHistory.hasAccess && learningHistory.page == "parentHistoryResult") {
            return resultReadingMaterials(learningHistory.timeline.result.presentation())
        }
        return emptyList()
    }

    private fun availableReadingMaterial(material: JSONObject): JSONObject? {
        val list = when (screen) {
            "studyItem" -> linkedStudyPassages(studyItem)
            "practice" -> freeQuestion()?.let { readingMaterials(it, currentPracticeMaterials()) } ?: emptyList()
            "historyResult" -> if (historyIsCurrent()) resultReadingMaterials(resultsPresentation()) else emptyList()
            "resultOriginal" -> resultOriginal.optJSONObject("question")?.let {
                readingMaterials(it, objects(resultOriginal, "materials"))
            } ?: emptyList()
            "parent" -> if (parent.hasAccess) {
                // Parent lookup order: content source materials, then the result original's
                // reading materials, then history results.
                parentContentSource()?.let { objects(it, "materials") }
                    ?: parentResultOriginal()?.let { original ->
                        original.optJSONObject("question")?.let { readingMaterials(it, objects(original, "materials")) }
                    }
                    ?: historyResultReadingMaterials()
            } else emptyList()
            "task" -> if (task.optString("phase") == "complete" && activityRevealed()) {
                resultReadingMaterials(resultsPresentation())
            } else emptyList()
            "study" -> studyMaterials()
            "notebookOriginal" -> notebookOriginal.optJSONObject("question")?.let {
                readingMaterials(it, objects(notebookOriginal, "materials"))
            } ?: emptyList()
            "studyMaterial" -> listOf(studyMaterial)
            "learningDataHistory" -> parentResultOriginal()?.let { original ->
                original.optJSONObject("question")?.let { readingMaterials(it, objects(original, "materials")) }
            } ?: historyResultReadingMaterials()
            else -> emptyList()
        }
        // Matching is by serialized text; a material that is not exposed gives null.
        return list.firstOrNull { it.toString() == material.toString() }
    }

    fun readMaterial(material: JSONObject) {
        if (busy || !foreground) return
        val available = availableReadingMaterial(material)
        // Narration must also be allowed for the material; toggleSpeech makes a repeated call stop
        // the reading.
        if (available != null && allowsReadingNarration(available)) toggleSpeech(available.optString("text"))
    }

    fun readGlossary(material: JSONObject, term: String) {
        if (busy || !foreground) return
        val available = availableReadingMaterial(material) ?: return
        // The term must appear in the material's glossary; a repeated call for the same term stops
        // it.
        if (objects(available, "glossary").any { it.optString("term") == term }) toggleSpeech(term)
    }
}
