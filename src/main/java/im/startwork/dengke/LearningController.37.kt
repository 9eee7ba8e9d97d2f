/*
 * Runs a practice session: it picks the questions that can be practised, loads or resets a saved
 * cursor for them, and shows the current question. freePractice and practiceGroup choose the
 * questions and an identity, then call startPractice. startPractice loads the saved session
 * through local, decides whether it can be restored, and then shows it, either directly or, for
 * history replays, after saving the cursor. loadPracticeQuestion waits for a HistoryQuestionReader
 * window when one is installed, and practiceCursor builds the value that is saved.
 * navigationVersion is bumped on each start so that late callbacks from an older start do nothing,
 * while localPracticePack caches packs under a signature of the state they come from.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part of the class LearningController. This part handles the practice session:
// building the practice lists and their cached projections, starting a practice, saving its
// cursor, and presenting and loading its questions.
// Members used here, declared in other parts:
//   internal val browsingSupplemental: Boolean
//   val isParentTrial: Boolean
//   private var message: String
//   private fun learningKey(): String
//   private val scope: String
//   private val context: String
//   fun update()
//   private fun fail(text: String)
//   private fun local(action: String, payload: JSONObject, ..., commit: (() -> Boolean)?, ..., result: (JSONObject) -> Unit)
//   private fun begin(): Boolean
//   private fun parseSaved(response: JSONObject): JSONObject
//   internal fun requireCourseInstallation(): Boolean
//   fun courseState(): JSONObject
//   fun learningGeneration(): Int
//   fun currentLesson(): JSONObject?
//   fun currentPracticeQuestions(): List<JSONObject>
//   internal fun practiceMenuCurrent(identity: String): Boolean
//   internal fun practiceGroups(): List<PracticeMenuGroup>
//   private fun practiceIndex(): LocalPracticeIndex
//   private fun restorePracticeResponse()
//   private fun narratePractice()
//   fun stopSpeech()
internal class LearningController(
    private val port: LearningHomeRefreshWork,
    private val syncTrace: LearningSyncTrace,
    private val learningFeed: LearningFeed,
    private var childID: String,
) {
    /**
     * Name of the visible screen; the code here compares it with "practiceMenu", "historyPractice"
     * and "practice", and only present sets it to "practice".
     */
    var screen = "home"
        private set
    var course = obj()
        private set
    /**
     * True from a question load until present finishes; startPractice returns at once while it is
     * set.
     */
    private var busy = false
    private var freeQuestions = listOf<JSONObject>()
    private var practiceSources = listOf<JSONObject>()
    private var selectedVocabularyActivity = "learn"
    private var historyScope = "completed"
    private var historyDay = ""
    private var historyLesson = ""
    private var historyPractice = obj()
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var localPracticeIndex: LocalPracticeIndex? = null
    /**
     * Signature of the state the cached packs in practiceProjections were built from; an empty
     * value forces a rebuild on the next localPracticePack call.
     */
    private var practiceProjectionSignature = ""
    /**
     * Packs keyed by "range:day:lesson", for example "recommended::" for the recommended pack.
     */
    private val practiceProjections = mutableMapOf<String, JSONObject>()
    private var practiceMaterials = listOf<JSONObject>()
    private var practiceKey = ""
    private var practiceReturn = ""
    private var practiceFromResult = false
    private var practiceResults = listOf<JSONObject>()
    private var practiceFeedback = ""
    private var practiceRecommendedCount: Int? = null
    private var practiceSessionRevision = 0
    private var practiceVideoActivity = 0
    private var journalRows = listOf<JSONObject>()
    /**
     * Position of the current question in freeQuestions; it is clamped to the list when a saved
     * cursor is restored.
     */
    private var practiceIndex = 0
    private var narratedMaterials = setOf<String>()
    /**
     * Generation counter: each startPractice takes the next value, and its callbacks compare
     * against it so that only the latest start may commit.
     */
    private var navigationVersion = 0
    private var onPracticeReturn: (() -> Unit)? = null
    private var snapshotVersion = 0
    private var foreground = false

    /**
     * Drops every cached pack and session list, and blanks the signature so the next pack is
     * rebuilt; practiceIndex and navigationVersion are left unchanged.
     */
    private fun releaseCoursePracticeMemory() {
        localPracticeIndex = null
        practiceProjectionSignature = ""
        practiceProjections.clear()
        historyPractice = obj()
        historyPracticeRound = null
        historyQuestionReader = null
        freeQuestions = emptyList()
        practiceSources = emptyList()
        practiceMaterials = emptyList()
        practiceResults = emptyList()
        practiceFeedback = ""
        practiceKey = ""
        practiceRecommendedCount = null
    }

    /**
     * Returns the cached pack for the range, day and lesson, building it with practiceIndex().pack
     * on a miss.
     */
    private fun localPracticePack(range: String, day: String = "", lesson: String = ""): JSONObject {
        val index = practiceIndex()
        val checkpoint = learningFeed.checkpoint(learningKey())
        // For example, a journal row that changes state changes this text, so the next call clears
        // every cached pack; with no checkpoint, the revision part reads "null".
        val signature = "$context|${learningKey()}|$snapshotVersion|${checkpoint?.optInt("revision")}|" +
            journalRows.joinToString { it.optString("id") + it.optString("state") }
        // Cached packs are dropped whenever the state they were built from changes.
        if (practiceProjectionSignature != signature) {
            practiceProjectionSignature = signature
            practiceProjections.clear()
        }
        return practiceProjections.getOrPut("$range:$day:$lesson") {
            // Entries whose "json" field does not parse are skipped rather than failing the whole
            // pack.
            val entries = checkpoint?.let { objects(it, "entries") }.orEmpty().mapNotNull {
                runCatching { JSONObject(it.optString("json")) }.getOrNull()
            }
            // Course-state progress is passed only when there is no checkpoint or its revision is
            // 0; otherwise the checkpoint entries stand alone.
            val progress = if ((checkpoint?.optInt("revision") ?: 0) == 0) {
                objects(courseState(), "learningProgress")
            } else emptyList()
            index.pack(
                entries, progress, journalRows, learningFeed.covered(learningKey()), childID,
                learningGeneration(), range, day, lesson
            )
        }
    }

    // Refreshes the recommended count and the history pack while a practice menu is shown.
    private fun syncPracticeAvailability() {
        // Nothing is recomputed in the background, while browsing supplemental content, or on
        // other screens.
        if (foreground && !browsingSupplemental && screen in listOf("practiceMenu", "historyPractice")) {
            practiceRecommendedCount = strings(localPracticePack("recommended"), "questionIDs").size
            if (screen == "historyPractice") {
                historyPractice = localPracticePack(historyScope, historyDay, historyLesson)
            }
        }
    }

    fun freePractice() {
        if (!requireCourseInstallation()) return
        val lesson = currentLesson()
        // The practice returns to the menu when started from it; otherwise it returns to the
        // lesson content or the course.
        val returnTo = if (screen == "practiceMenu") "practiceMenu"
            else if (browsingSupplemental) "lessonContent" else "course"
        val scopeKind = if (browsingSupplemental) "supplemental-content" else "content"
        val questions = currentPracticeQuestions()
        val materials = objects(course, "materials")
        // For example, lesson "L1" with activity "learn" gives "content:L1:learn"; with no lesson
        // it gives "content::learn".
        val identity = "$scopeKind:${lesson?.optString("id").orEmpty()}:$selectedVocabularyActivity"
        // Lessons without their own practice groups are grouped by material.
        val groupByMaterials = (course.optString("mode") != "vocabulary" || browsingSupplemental) &&
            lesson?.let { objects(it, "practiceGroups") }.isNullOrEmpty()
        startPractice(questions, materials, identity, returnTo = returnTo, groupByMaterials = groupByMaterials)
    }

    internal fun practiceGroup(id: String, identity: String) {
        // A group request for a menu that is no longer current, or an unknown group id, is
        // ignored.
        if (practiceMenuCurrent(identity)) {
            val group = practiceGroups().firstOrNull { it.id == id } ?: return
            val scopeKind = if (browsingSupplemental) "supplemental" else "content"
            val type = if (group.reading) "reading" else "practice-group"
            // For example, reading group "g2" in lesson "L1" with activity "learn" gives
            // "reading:content:L1:learn:g2"; a missing lesson id becomes "null" in the key.
            val key = listOf(type, scopeKind, currentLesson()?.optString("id"), selectedVocabularyActivity, id)
                .joinToString(":")
            // The selection keeps the order of currentPracticeQuestions, not the order of
            // group.questionIDs.
            val selected = currentPracticeQuestions().filter { it.optString("id") in group.questionIDs }
            startPractice(selected, objects(course, "materials"), key, returnTo = "practiceMenu")
        }
    }

    private fun startPractice(
        questions: List<JSONObject>, materials: List<JSONObject>, identity: String,
        sources: List<JSONObject> = emptyList(), returnTo: String = screen,
        fresh: Boolean = false, groupByMaterials: Boolean = false, onReturn: (() -> Unit)? = null,
    ) {
        if (busy) return
        // A source that carries its own materials is checked against them instead of the given ones.
        val supportedIndices = questions.mapIndexedNotNull { index, question ->
            val source = sources.getOrNull(index)
            val sourceMaterials = source?.takeIf { it.optJSONArray("materials") != null }
                ?.let { objects(it, "materials") } ?: materials
            index.takeIf { supportedPractice(question, sourceMaterials) }
        }
        // History replay keeps the original list when every question is supported.
        val supported = if (returnTo == "historyPractice" && supportedIndices.size == questions.size) {
            questions
        } else supportedIndices.map(questions::get)
        if (supported.isEmpty()) {
            fail("当前范围没有可练习的题目，可以先学一学。"); return
        }
        // Claiming a new version here makes any still-running earlier start drop its callbacks.
        val version = navigationVersion + 1
        navigationVersion = version
        // The course version and learning generation are part of the key, so a new course version
        // or generation reads a different saved session.
        val key = "practice:${course.optString("id")}:${course.optInt("version")}:${learningGeneration()}:$identity"
        if (!begin()) return
        local(
            "load", obj("scope" to scope, "key" to key),
            commit = { version == navigationVersion },
        ) { current ->
            if (version != navigationVersion) return@local
            val saved = parseSaved(current)
            val complete = saved.optBoolean("complete")
            val sequence = saved.optJSONArray("questions")?.toString()
            // Questions are regrouped by material unless the saved session has the same order.
            val orderedQuestions = if (groupByMaterials && (fresh || complete || sequence != arr(supported).toString())) {
                groupPracticeQuestions(supported, materials)
            } else supported
            stopSpeech()
            practiceSessionRevision++
            freeQuestions = orderedQuestions
            historyQuestionReader = null
            // Questions without a source record the current course version.
            val fallbackSource = obj("version" to course.optInt("version"))
            // Each supported question keeps its source by its original index, and a missing source
            // becomes fallbackSource.
            practiceSources = supportedIndices.map { sources.getOrNull(it) ?: fallbackSource }
            historyPracticeRound = if (returnTo == "historyPractice") HistoryPracticeRound(
                sourceCourseID = course.optString("id"),
                sourceCourseVersion = course.optInt("version"),
                learningGeneration = learningGeneration(),
                questionIDs = supported.map { it.optString("id") }
            ) else null
            practiceMaterials = materials
            practiceKey = key
            practiceReturn = returnTo
            // Sessions opened from a task or a history result are marked so that other code can
            // tell where they began.
            practiceFromResult = returnTo in listOf("task", "historyResult")
            // A saved session is resumed only when it is neither fresh nor complete and it
            // matches. Without a round, the saved questions and sources must equal the current
            // ones as JSON text; with one, the round decides.
            val restorable = !fresh && !complete && when (val round = historyPracticeRound) {
                null -> sequence == arr(freeQuestions).toString() &&
                    saved.optJSONArray("sources")?.toString() == arr(practiceSources).toString()
                else -> round.matches(saved, supported, practiceSources)
            }
            // A fresh or completed session starts the next video round.
            practiceVideoActivity = saved.optInt("videoRound").coerceAtLeast(0) + if (fresh || complete) 1 else 0
            practiceResults = if (restorable) objects(saved, "results") else emptyList()
            narratedMaterials = if (restorable) strings(saved, "narratedMaterials").toSet() else emptySet()
            // For example, a saved index of 9 with five supported questions resumes at index 4.
            practiceIndex = if (restorable) saved.optInt("index").coerceIn(0, supported.lastIndex) else 0
            syncTrace.practice(supported.size, restorable, practiceResults.size, practiceIndex)
            // Runs after the question is loaded: the window is committed first, then screen,
            // response and narration are set, so the restored response sees the loaded question.
            val present: () -> Unit = {
                loadPracticeQuestion(practiceIndex) { commit ->
                    commit()
                    onPracticeReturn = onReturn
                    busy = false
                    screen = "practice"
                    restorePracticeResponse()
                    message = ""
                    update()
                    narratePractice()
                }
            }
            // Outside a parent trial, a history replay reads its questions through a reader
            // installed for this course version; port is cast to NativePort here.
            if (returnTo == "historyPractice" && !isParentTrial) {
                val reader = HistoryQuestionReader(
                    port as NativePort, scope, course.optString("id"), course.optInt("version"), supported
                )
                val environment = context
                reader.install(supported, {
                    // The install counts only while the context, the navigation version and the
                    // foreground state are unchanged.
                    environment == context && version == navigationVersion && foreground
                }) completed@{ ready ->
                    if (!ready) {
                        fail("本机题目尚未准备好，请重试。原练习记录仍保留。"); return@completed
                    }
                    historyQuestionReader = reader
                    // From here on, freeQuestions holds the reader's summaries instead of the
                    // supported question objects.
                    freeQuestions = reader.summaries
                    // The cursor is saved once the reader is installed.
                    local(
                        "save",
                        obj("scope" to scope, "key" to key, "value" to practiceCursor().toString()),
                        commit = { version == navigationVersion && foreground },
                    ) { present() }
                }
            } else if (returnTo == "historyPractice") {
                // Parent trials replay history without a reader, but they still save the cursor
                // before presenting.
                local(
                    "save",
                    obj("scope" to scope, "key" to key, "value" to practiceCursor().toString()),
                    commit = { version == navigationVersion && foreground },
                ) { present() }
            } else present()
        }
    }

    /**
     * With no reader installed, done is called at once with a no-op commit and busy is not
     * touched. With a reader, busy stays set until done's caller clears it.
     */
    private fun loadPracticeQuestion(index: Int, done: (() -> Unit) -> Unit) {
        val reader = historyQuestionReader ?: return done {}
        val environment = context
        val version = navigationVersion
        val session = practiceKey
        busy = true
        update()
        // The window is dropped if the context, navigation version or session key changed while it
        // loaded.
        reader.prepare(index, { environment == context && version == navigationVersion && session == practiceKey },
            { window ->
                if (window == null) {
                    // On a null window, done is never called, so the practice screen is not shown.
                    fail("本机题目暂未读到，请重试。原练习记录仍保留。"); return@prepare
                }
                // The caller decides when to apply the window by invoking the commit it receives.
                done { reader.commit(window) }
            })
    }

    /**
     * Builds the value saved under practiceKey; startPractice compares its questions and sources
     * on the next load to decide whether to resume.
     */
    private fun practiceCursor(index: Int = practiceIndex): JSONObject {
        val cursor = obj(
            "index" to index,
            "results" to arr(practiceResults),
            "narratedMaterials" to arr(narratedMaterials.sorted()),
            "videoRound" to practiceVideoActivity,
        )
        // A history round builds its own cursor from the base fields; the question and source
        // lists are then left out.
        historyPracticeRound?.cursor(cursor)?.let { return it }
        cursor.put("questions", arr(freeQuestions))
        cursor.put("sources", arr(practiceSources))
        return cursor
    }
}
