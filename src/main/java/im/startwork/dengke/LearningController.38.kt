/*
 * Runs a round of free-practice questions: it holds the question list, each question's saved
 * result, per-question source data and the current index, and serves them to a practice screen and
 * a question picker. Moving to a question loads it, saves a cursor under practiceKey, and then
 * restores that question's saved answer and feedback. Callback steps capture navigationVersion and
 * practiceKey beforehand and act only if both are unchanged, so a later navigation or round makes
 * an earlier completion a no-op. The busy flag makes entry points return early while a step is
 * running, and screen names the current view before update() is called.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Checked first by the public entry points and set back to false inside completion callbacks,
     * so a second tap while a step is pending does nothing.
     */
    private var busy = false
    private var configurationEpoch = 0
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var historySelection: HistoryActivity? = null
    /**
     * Compared against values captured before a callback starts; a mismatch marks that callback as
     * stale.
     */
    private var navigationVersion = 0
    /**
     * One index is shared by freeQuestions, practiceSources and the "questionIndex" field of
     * practiceResults.
     */
    private var practiceIndex = 0
    private var practiceSessionRevision = 0
    private var practiceVideoActivity = 0
    private var practicePickerReturn: String? = null
    private var screen = ""
    private var course = JSONObject()
    private var task = JSONObject()
    private var textAnswer = ""
    private var selected = listOf<String>()
    private var practiceFeedback = ""
    private var freeQuestions = listOf<JSONObject>()
    private var practiceKey = ""
    /**
     * Holds at most the answered questions, matched to questions by "questionIndex", so its size
     * is the answered count.
     */
    private var practiceResults = listOf<JSONObject>()
    /**
     * Parallel to freeQuestions by index; a missing entry, or one without "materials", falls back
     * to the course-wide practiceMaterials.
     */
    private var practiceSources = listOf<JSONObject>()
    private var practiceMaterials = listOf<JSONObject>()

    /** Loads the saved feedback and answer of the current practice question, if any. */
    private fun restorePracticeResponse() {
        // The -1 default keeps a result that has no questionIndex from matching question 0.
        val result = practiceResults.firstOrNull { it.optInt("questionIndex", -1) == practiceIndex }
        practiceFeedback = result?.optString("feedback") ?: ""
        textAnswer = result?.optJSONObject("answer")?.optString("text") ?: ""
        // With no saved result, all three fields are reset to empty, so input typed for the
        // previous question does not carry over.
        selected = result?.optJSONObject("answer")?.let { strings(it, "optionIDs") } ?: emptyList()
    }

    fun practiceAnsweredCount(): Int = practiceResults.size

    fun practiceResultRows(): List<JSONObject> = practiceResults

    fun browsePractice(index: Int) {
        // Busy or out-of-range requests are ignored; for example, index 5 with five questions
        // returns here.
        if (busy || index < 0 || index >= freeQuestions.size) return
        // Choosing the question already shown only switches back to the practice screen, with no
        // reload and no cursor save, so the typed answer is kept.
        if (index == practiceIndex) {
            screen = "practice"
            update()
            return
        }
        stopSpeech()
        val version = navigationVersion
        val key = practiceKey
        // commit runs only inside the staleness guard, so a load that finishes after another
        // navigation is never applied.
        loadPracticeQuestion(index) { commit ->
            local(
                "save",
                obj("scope" to getScope(), "key" to key, "value" to practiceCursor(index).toString()),
            ) {
                // Apply only if nothing navigated away while the cursor was being saved.
                if (version == navigationVersion && key == practiceKey) {
                    commit()
                    busy = false
                    stopSpeech()
                    practiceIndex = index
                    restorePracticeResponse()
                    screen = "practice"
                    update()
                    narratePractice()
                }
            }
        }
    }

    fun practiceQuestionList(): List<JSONObject> = freeQuestions

    internal fun practicePickerUsesIDGrid(): Boolean =
        im.startwork.dengke.practicePickerUsesIDGrid(historyPracticeRound != null, freeQuestions.size)

    /**
     * The picker keeps this string, and any change to the context, key, course version, generation
     * or session revision turns its later actions into no-ops through practicePickerCurrent.
     */
    internal fun practicePickerIdentity(): String =
        getContext() + "|" + practiceKey + "|" + course.optInt("version") + "|" +
            learningGeneration() + "|" + practiceSessionRevision

    /**
     * Uses the same fallback as currentPracticeMaterials for any index; an out-of-range index
     * yields practiceMaterials.
     */
    internal fun practicePickerMaterials(index: Int): List<JSONObject> =
        practiceSources.getOrNull(index)
            ?.takeIf { it.optJSONArray("materials") != null }
            ?.let { objects(it, "materials") }
            ?: practiceMaterials

    internal fun practicePickerCurrent(identity: String): Boolean =
        screen == "practiceQuestions" && !busy && identity == practicePickerIdentity()

    internal fun choosePracticeQuestion(index: Int, identity: String) {
        if (practicePickerCurrent(identity)) browsePractice(index)
    }

    internal fun finishPracticeFromPicker(identity: String) {
        if (practicePickerCurrent(identity)) finishFreePractice()
    }

    private fun finishFreePractice() {
        // Continues only when every question has a result, which is the case where
        // practiceContinueTitle returns this value, and when begin() allows it.
        if (practiceContinueTitle() != "\u5b8c\u6210\u7ec3\u4e60" || !begin()) return
        val version = navigationVersion
        val key = practiceKey
        // Saves the next video round; for example, practiceVideoActivity 2 stores videoRound 3.
        val cursor = obj("videoRound" to practiceVideoActivity + 1)
        local(
            "save",
            obj("scope" to getScope(), "key" to key, "value" to cursor.toString()),
            null,
            { version == navigationVersion && key == practiceKey },
            null,
        ) {
            busy = false
            screen = "practiceComplete"
            // The completion screen stays up only when the draft notice applies outside card
            // practice; otherwise the controller leaves through back().
            if (showsDraftExperienceNotice(this) && !isCardPractice()) {
                update()
            } else {
                back()
            }
        }
    }

    fun showPracticeQuestions() {
        if (busy || screen != "practice" || freeQuestions.isEmpty()) return
        stopSpeech()
        dismissParentKeyboard()
        // Records the screen to return to when the picker closes.
        practicePickerReturn = screen
        screen = "practiceQuestions"
        update()
    }

    /** Starts a practice round from the questions that were not answered correctly at first. */
    internal fun practiceMistakes(onReturn: (() -> Unit)? = null) {
        if (busy) return
        val historyResult = screen == "historyResult"
        // Allowed from the history result screen, or from a task whose phase is complete and whose
        // activity is revealed.
        if (!(historyResult || task.optString("phase") == "complete" && activityRevealed())) return
        if (historyResult && historyMissingDetails()) return
        // optBoolean defaults to false, so a result with no firstCorrect field counts as a
        // mistake.
        val mistakes = resultsPresentation().entries.filter { !it.result.optBoolean("firstCorrect") }
        val questions = mistakes.map { entry ->
            JSONObject(entry.question.toString()).apply {
                put("answer", entry.result.optJSONObject("answer"))
                put("explanation", entry.result.optString("explanation"))
                put("evidence", entry.result.optJSONArray("evidence"))
            }
        }
        val sources = mistakes.map { entry ->
            obj(
                "questionID" to entry.question.optString("id"),
                "version" to entry.task.optInt("version"),
                "materials" to arr(objects(entry.task, "materials")),
                "lessonID" to entry.task.optString("lessonID"),
                "lessonTitle" to entry.task.optString("title"),
                "mistakeSourceID" to "task:" + entry.task.optString("id") + ":first:" + entry.question.optString("id"),
            )
        }
        // When historySelection is null, Kotlin string concatenation gives the key "history:null".
        val key = if (historyResult) {
            "history:" + historySelection?.id
        } else {
            "result:" + task.optString("id")
        }
        startPractice(questions, emptyList(), key, sources, onReturn = onReturn)
    }

    internal fun practiceReadingSource(): JSONObject =
        practiceSources.getOrNull(practiceIndex)
            ?: obj("id" to practiceKey, "version" to course.optInt("version"))

    /** Indices of the practice questions that share the current question's reading material. */
    internal fun practiceReadingGroup(): List<Int> {
        val question = freeQuestion() ?: return emptyList()
        val key = readingMaterialKey(question, currentPracticeMaterials())
        val source = practiceReadingSource()
        return freeQuestions.indices.filter { i ->
            val candidate = practiceSources.getOrNull(i)
                ?: obj("id" to practiceKey, "version" to course.optInt("version"))
            val materials = candidate.takeIf { it.optJSONArray("materials") != null }
                ?.let { objects(it, "materials") }
                ?: practiceMaterials
            // A question joins the group only if its course, version and generation match the
            // current source and its reading-material key matches; an empty key matches nothing,
            // and the current question is included when it matches.
            candidate.optString("courseID") == source.optString("courseID") &&
                candidate.optInt("version") == source.optInt("version") &&
                candidate.optInt("learningGeneration") == source.optInt("learningGeneration") &&
                key.isNotEmpty() &&
                readingMaterialKey(freeQuestions[i], materials) == key
        }
    }

    fun currentPracticeMaterials(): List<JSONObject> =
        practiceSources.getOrNull(practiceIndex)
            ?.takeIf { it.optJSONArray("materials") != null }
            ?.let { objects(it, "materials") }
            ?: practiceMaterials

    fun freeQuestion(): JSONObject? {
        // While a history reader is set, only its body is used, and freeQuestions is ignored even
        // when the reader returns null.
        historyQuestionReader?.body(practiceIndex)?.let { return it }
        val question = freeQuestions.getOrNull(practiceIndex)
        return if (historyQuestionReader != null) null else question
    }

    internal fun practiceContinueTitle(): String {
        // The checks run in order: every index answered gives the completion title, then the last
        // index gives the second title, then the default. For example, with three questions
        // answered at 0 and 2 and the current index at 2, the second title is returned.
        if (freeQuestions.isNotEmpty() &&
            freeQuestions.indices.all { i -> practiceResults.any { it.optInt("questionIndex", -1) == i } }
        ) {
            return "\u5b8c\u6210\u7ec3\u4e60"
        }
        if (practiceIndex == freeQuestions.lastIndex) return "\u67e5\u770b\u672a\u7b54\u9898"
        return "\u7ee7\u7eed"
    }

    fun submitFreePractice() {
        if (getQuestionVideo().watching || screen != "practice" || !questionImagesReady() || busy) return
        stopSpeech()
        val question = freeQuestion() ?: return
        // Feedback already exists, so the question was revealed and the action now means continue:
        // finish, open the picker on the last question, or move to the next one.
        if (practiceFeedback.isNotEmpty()) {
            if (practiceContinueTitle() == "\u5b8c\u6210\u7ec3\u4e60") {
                finishFreePractice()
                return
            }
            if (practiceIndex == freeQuestions.lastIndex) {
                showPracticeQuestions()
                return
            }
            browsePractice(practiceIndex + 1)
            return
        }
        // The handwriting requirement is checked before completeness, so its message wins when
        // both apply.
        if (questionRequiresHandwriting(question)) {
            fail("\u5bb6\u957f\u8bbe\u7f6e\u4e86\u5fc5\u987b\u624b\u5199\uff0c\u8bf7\u5728\u5df2\u652f\u6301\u7684\u8bbe\u5907\u7ee7\u7eed\uff0c\u6216\u8bf7\u5bb6\u957f\u8c03\u6574\u8bbe\u7f6e\u3002")
            return
        }
        if (!answerReady(question)) {
            fail("\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u9898\u7684\u7b54\u6848\u3002")
            return
        }
        val error = bufferedAnswerError(question, textAnswer, selected)
        if (error != null) {
            fail(error)
            return
        }
        revealPractice(question)
    }

    private fun revealPractice(q: JSONObject) {
        // All state is captured before begin(), so the normalization callback grades the answer
        // and position as they were at submit time.
        val answerText = textAnswer
        val choices = selected.toList()
        val index = practiceIndex
        val key = practiceKey
        val source = practiceSources.getOrNull(index) ?: obj("version" to course.optInt("version"))
        val courseID = course.optString("id")
        val generation = learningGeneration()
        val version = navigationVersion
        val epoch = configurationEpoch
        val results = practiceResults
        val cursor = practiceCursor()
        val record = activityRecord(q)
        val question = JSONObject(q.toString())
        // Keeps only the materials whose ids the question lists, and copies each one.
        val materials = currentPracticeMaterials()
            .filter { questionMaterialIDs(q).contains(it.optString("id")) }
            .map { JSONObject(it.toString()) }
        // The lesson that holds this question, looked up only when the source matches the loaded course version.
        val lesson = course.takeIf { it.optInt("version") == source.optInt("version") }
            ?.let { objects(it, "lessons") }
            ?.firstOrNull { candidate ->
                (objects(candidate, "questions") + objects(candidate, "practiceQuestions")).any {
                    // Removing the prefix lets a review copy such as "review-q1" match the lesson
                    // question "q1".
                    it.optString("id") == q.optString("id").removePrefix("review-")
                }
            }
        val texts = gradingNormalizationTexts(q, answerText)
        // begin() runs only after the snapshots are taken; if it refuses, no feedback is armed and
        // no request is made.
        if (!begin()) return
        // The feedback is armed for this question's id before normalization starts.
        getAnswerFeedback().arm(feedbackKey(q.optString("id")))
        local("normalize", obj("texts" to arr(texts))) {
            revealPracticeNormalized(
                epoch, texts, q, answerText, choices, index, results, cursor, courseID,
                source, generation, question, materials, key, record, lesson, version, it,
            )
        }
    }
}
