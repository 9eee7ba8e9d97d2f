/*
 * Holds the view state for one course's learning screens. The string `screen` names the current
 * view. Each action returns early while `busy`, often checks the current screen, changes fields,
 * then calls update() to redraw. Identity strings are built from context, course id and version,
 * plus counters such as navigationVersion, cardRevision and directoryRevision. UI callbacks carry
 * one of these as a snapshot, and an action is dropped when its snapshot no longer matches. Card
 * views keep their own copied item list and index, and only start pronunciation playback while
 * `foreground` is true.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Every action shown returns early while this is true; closeCardPractice is the only shown
     * code that sets it back to false.
     */
    private var busy = false
    private var cardIndex = 0
    /**
     * Bumped on opening cards, moving between them and auto-advancing after practice, so
     * cardIdentity changes even if the index comes back to an earlier value.
     */
    private var cardRevision = 0L
    private var directoryRevision = 0
    /**
     * Cached for one course object and rebuilt by practiceIndex() when `course` is replaced by a
     * different reference.
     */
    private var localPracticeIndex: LocalPracticeIndex? = null
    private var navigationVersion = 0
    private var practiceIndex = 0
    private var situationExplanation = false
    private var studyReadingsExpanded = false
    private var wordsAlphabetical = false
    private val courseTotals: LearningCourseTotals
    private var supplementalLessonID = ""
    private var practiceMenuReturn = ""
    /**
     * Reset to empty whenever a new LocalPracticeIndex is built, so any projection tied to the old
     * index no longer matches.
     */
    private var practiceProjectionSignature = ""
    private var screen = ""
    private var message = ""
    var course: JSONObject = JSONObject()
        private set
    /**
     * Looked up by practiceIndex() with keys of the form "courseID:key".
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var selectedVocabularyActivity = ""
    private var wordSearch = ""
    private var wordFilter = "全部"
    private var expandedWordID = ""
    private var cardItems: List<JSONObject> = emptyList()
    private var cardBritish = true
    private var cardPracticeOwner = ""
    private var cardReturn = ""
    /**
     * Keys "directory" and "words" map to the screen to return to, either "courseOverview" or
     * "course".
     */
    private val courseAuxReturns = mutableMapOf<String, String>()
    private var learningContentReturn = ""
    private var learningContentID = ""
    private var learningLessonID = ""
    private var learningContentsFilter = "全部"
    private var expandedDirectoryUnits: Set<String> = emptySet()
    /**
     * While false, replayCard does nothing, so cards never start playback in the background.
     */
    private var foreground = false

    /**
     * The overview is loaded and drawn first; courseTotals.open() runs only after update() has
     * redrawn.
     */
    fun courseOverview() {
        if (busy) return
        stopSpeech()
        situationExplanation = false
        screen = "courseOverview"
        loadCourseLearning()
        update()
        courseTotals.open()
    }

    fun toggleStudyReadings() {
        if (busy || screen != "studyItem") return
        studyReadingsExpanded = !studyReadingsExpanded
        update()
    }

    /**
     * Uses only the current lesson when there is one, and otherwise searches every lesson of the
     * course.
     */
    fun linkedStudyPassages(item: JSONObject): List<JSONObject> {
        val targetLessons = currentLesson()?.let(::listOf) ?: course.objects("lessons")
        return linkedStudyReadings(item, targetLessons, course.objects("materials"))
    }

    internal fun learningSituation(): LearningSituation =
        learningSituation(course, localLearningEvidence())

    internal fun learningContent(): LearningContent? =
        learningSituation().contents.firstOrNull { it.id == learningContentID }

    fun toggleSituationExplanation() {
        situationExplanation = !situationExplanation
        update()
    }

    /**
     * Includes learningGeneration, so new recorded learning makes earlier content links and
     * filters stale.
     */
    internal fun learningSituationIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|${courseState().optInt("learningGeneration")}"

    internal fun visibleLearningContents(): List<LearningContent> =
        learningSituation().contents.filter {
            learningFilterIncludes(learningContentsFilter, it.practiced, it.level)
        }

    /**
     * The default `expected` is computed at call time and so always matches; only callers passing
     * an older snapshot are rejected. An unknown filter such as "xyz" falls back to "全部".
     */
    internal fun openLearningContents(filter: String, expected: String = learningSituationIdentity()) {
        if (busy || screen != "courseOverview" || expected != learningSituationIdentity()) return
        stopSpeech()
        navigationVersion += 1
        learningContentsFilter = filter.takeIf { it in learningSituationFilters } ?: "全部"
        screen = "learningContents"
        update()
    }

    /**
     * Unlike openLearningContents, an unknown filter is ignored here and the previous filter
     * stays.
     */
    internal fun filterLearningContents(filter: String, expected: String) {
        if (busy || screen != "learningContents" || expected != learningSituationIdentity()) return
        if (filter in learningSituationFilters) {
            learningContentsFilter = filter
            update()
        }
    }

    /**
     * There is no screen check, so the current screen, whatever it is, is saved as the return
     * target before switching.
     */
    fun openLearningContent(id: String, expected: String = learningSituationIdentity()) {
        if (busy || expected != learningSituationIdentity()) return
        if (learningSituation().contents.none { it.id == id }) return
        stopSpeech()
        navigationVersion += 1
        learningContentID = id
        learningContentReturn = screen
        screen = "contentLearning"
        update()
    }

    fun openLessonLearning(id: String) {
        if (busy) return
        if (course.objects("lessons").none { it.optString("id") == id }) return
        stopSpeech()
        navigationVersion += 1
        learningLessonID = id
        situationExplanation = false
        screen = "lessonLearning"
        update()
    }

    /**
     * Runs only in vocabulary mode for learned content. It keeps exercises for this content whose
     * "point/skill" pair appears in local evidence. For example, evidence "k1/listen" keeps the k1
     * listening exercise but drops a k1 spelling one.
     */
    fun practiceLearningContent() {
        val content = learningContent() ?: return
        if (course.optString("mode") != "vocabulary" || !content.learned) return
        val contentSkills = localLearningEvidence()
            .map { "${it.optString("knowledgePointID")}/${it.optString("skill")}" }
            .toSet()
        startPractice(
            vocabularyPractice(course, course.objects("studyItems")).filter {
                it.optString("knowledgePointID") == content.id &&
                    "${it.optString("knowledgePointID")}/${it.optString("skill")}" in contentSkills
            },
            course.objects("materials"),
            "learning-situation:${content.id}",
            returnTo = "contentLearning"
        )
    }

    /**
     * Builds the projected tasks and learning day twice: once for the directory and once to choose
     * the content lesson whose id marks the current position.
     */
    internal fun lessonDirectory(): LearningDirectory =
        learningDirectory(
            course,
            courseState(),
            projectedTasks(),
            learningDay(),
            contentLesson(
                course,
                courseState(),
                projectedTasks(),
                learningDay(),
                homeSummary()
            )?.optString("id")
        )

    /**
     * directoryRevision is bumped each time directory() runs, so toggles carried from an earlier
     * opening are rejected.
     */
    internal fun directoryIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|$directoryRevision"

    internal fun directoryIsCurrent(identity: String): Boolean =
        screen == "directory" && !busy && identity == directoryIdentity()

    internal fun toggleDirectoryUnit(id: String, identity: String) {
        if (!directoryIsCurrent(identity)) return
        if (lessonDirectory().units.none { it.id == id }) return
        // Toggles membership: an expanded unit collapses, and a collapsed one expands.
        expandedDirectoryUnits = if (id in expandedDirectoryUnits) expandedDirectoryUnits - id else expandedDirectoryUnits + id
        update()
    }

    /**
     * The return target is chosen from the screen before it changes to "directory".
     */
    fun directory() {
        if (busy) return
        courseAuxReturns["directory"] = if (screen == "courseOverview") "courseOverview" else "course"
        directoryRevision += 1
        // Starts with only the current unit expanded, or none when currentUnitID is null.
        expandedDirectoryUnits = setOfNotNull(lessonDirectory().currentUnitID)
        screen = "directory"
        update()
    }

    fun wordLibrary(filter: String = "全部") {
        if (busy) return
        courseAuxReturns["words"] = if (screen == "courseOverview") "courseOverview" else "course"
        wordSearch = ""
        wordFilter = filter.takeIf { it in learningSituationFilters } ?: "全部"
        expandedWordID = ""
        screen = "words"
        update()
    }

    fun words(): List<LearningWord> =
        learningWords(course, localLearningEvidence())

    fun visibleWords(): List<LearningWord> =
        visibleLearningWords(words(), wordSearch, wordFilter, wordsAlphabetical)

    /**
     * Like the other word-list setters, this stops speech and collapses any expanded word; passing
     * notify = false lets a caller make several changes and redraw once.
     */
    fun searchWords(value: String, notify: Boolean = true) {
        stopSpeech()
        wordSearch = value
        expandedWordID = ""
        if (notify) update()
    }

    fun filterWords(value: String, notify: Boolean = true) {
        stopSpeech()
        wordFilter = value
        expandedWordID = ""
        if (notify) update()
    }

    fun sortWords(notify: Boolean = true) {
        stopSpeech()
        wordsAlphabetical = !wordsAlphabetical
        expandedWordID = ""
        if (notify) update()
    }

    fun expandWord(value: String, notify: Boolean = true) {
        stopSpeech()
        // Tapping the word that is already expanded collapses it.
        expandedWordID = if (expandedWordID == value) "" else value
        if (notify) update()
    }

    fun openCards(items: List<JSONObject>, initialID: String = "", returnTo: String = screen) {
        if (busy || items.isEmpty()) return
        val studyItems = course.objects("studyItems")
        // Every item must equal some course study item by its full JSON text; otherwise nothing
        // opens.
        if (items.any { item -> studyItems.none { it.toString() == item.toString() } }) return
        stopSpeech()
        navigationVersion += 1
        cardRevision += 1
        cardPracticeOwner = ""
        // 卡片默认先播放英音。
        cardBritish = true
        cardItems = items.map(::copyJSON)
        // If initialID is not found, indexOfFirst gives -1, which is raised to 0, so the first
        // card is shown.
        cardIndex = items.indexOfFirst { it.optString("id") == initialID }.coerceAtLeast(0)
        cardReturn = returnTo
        screen = "cards"
        // update() runs before replayCard because playback requires screen to already be "cards".
        update()
        replayCard()
    }

    // 卡片操作的身份标识，用来忽略针对已变化界面的操作。
    internal fun cardIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|${learningGeneration()}|$cardRevision|$cardIndex"

    private fun currentCardAction(identity: String): Boolean =
        screen == "cards" && !busy && identity == cardIdentity()

    fun moveCard(delta: Int, identity: String = cardIdentity()) {
        // Only single steps of -1 or 1 are accepted.
        if (!currentCardAction(identity) || delta !in listOf(-1, 1)) return
        val next = cardIndex + delta
        // Stops at the ends. For example, at index 0 a delta of -1 gives -1, so the card stays
        // where it is.
        if (next !in cardItems.indices) return
        stopSpeech()
        cardRevision += 1
        cardIndex = next
        update()
        replayCard()
    }

    internal fun replayCard(identity: String = cardIdentity()) {
        if (!foreground || !currentCardAction(identity)) return
        val item = cardItems.getOrNull(cardIndex) ?: return
        stopSpeech()
        // A leftover speech error from the previous playback is cleared before trying again.
        if (isSpeechErrorMessage(message)) setMessage("")
        cardPlayback.play(scope, course.optString("id"), course.optInt("version"), item, cardBritish)
    }

    internal fun chooseCardAccent(british: Boolean, identity: String) {
        // Choosing the accent that is already active does nothing.
        if (!currentCardAction(identity) || british == cardBritish) return
        val item = cardItems.getOrNull(cardIndex) ?: return
        // 两个口音的发音资料都存在时才允许切换。
        if (studyAssetMaterial(item, "pronunciationUK") == null || studyAssetMaterial(item, "pronunciationUS") == null) return
        stopSpeech()
        cardBritish = british
        update()
        replayCard()
    }

    internal fun cardExercise(): JSONObject? =
        cardItems.getOrNull(cardIndex)?.let { item ->
            studyCardExercise(course, item)
                ?.takeIf { supportedPractice(it, course.objects("materials")) }
        }

    fun practiceCard(identity: String = cardIdentity()) {
        if (!currentCardAction(identity)) return
        val exercise = cardExercise() ?: return
        // Records which card snapshot started this practice.
        cardPracticeOwner = identity
        startPractice(
            listOf(exercise),
            course.objects("materials"),
            "card:${cardItems[cardIndex].optString("id")}",
            returnTo = "cards",
            cardPractice = true
        )
    }

    internal fun closeCardPractice(identity: String = cardIdentity()) {
        if (!isCardPractice || identity != cardIdentity()) return
        // Read before screen is reset, since afterwards it would always be "cards".
        val completed = screen == "practiceComplete"
        stopSpeech()
        navigationVersion += 1
        busy = false
        cardPracticeOwner = ""
        screen = "cards"
        setMessage("")
        // Advances only after a completed practice, and not past the end: with 3 cards, index 1
        // moves to 2, but index 2 stays.
        if (completed && cardIndex < cardItems.lastIndex) {
            cardIndex += 1
            cardRevision += 1
        }
        update()
        replayCard()
    }

    /**
     * navigationVersion is part of this identity, so each new practiceMenu() entry invalidates
     * menu actions carried from before.
     */
    internal fun practiceMenuIdentity(): String =
        "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}|${learningGeneration()}|${currentLesson()?.optString("id")}|$selectedVocabularyActivity|$supplementalLessonID"

    internal fun practiceMenuCurrent(identity: String): Boolean =
        !busy && screen == "practiceMenu" && identity == practiceMenuIdentity()

    internal fun practiceGroups(): List<PracticeMenuGroup> =
        practiceMenuGroups(
            lesson = currentLesson(),
            regular = currentPracticeQuestions(),
            materials = course.objects("materials")
        )

    fun practiceMenu() {
        if (busy) return
        // 当前课没有练习分组时直接进入自由练习。
        if ((browsingSupplemental || lessonOnlyHome) && currentLesson()?.objects("practiceGroups").isNullOrEmpty()) {
            freePractice()
            return
        }
        stopSpeech()
        navigationVersion += 1
        // Back leads to lesson content while browsing supplemental material, and to the course
        // otherwise.
        practiceMenuReturn = if (browsingSupplemental) "lessonContent" else "course"
        screen = "practiceMenu"
        update()
    }

    internal fun openPracticeHistory(identity: String) {
        if (practiceMenuCurrent(identity) && !lessonOnlyHome && !practiceReviewUnavailable) {
            historyPracticeMenu()
        }
    }

    private fun practiceIndex(): LocalPracticeIndex {
        val existing = localPracticeIndex
        // Reuses the cache only when it was built for this exact course object (reference
        // equality).
        if (existing != null && existing.course === course) return existing
        val courseID = course.optString("id")
        // courseID is captured when the index is built, so its package lookups stay tied to that
        // course.
        return LocalPracticeIndex(course) { coursePackages["$courseID:$it"] }
            .also {
                localPracticeIndex = it
                practiceProjectionSignature = ""
            }
    }
}
