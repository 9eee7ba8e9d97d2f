/*
 * Drives screen navigation and task actions for a learning flow. A single string names the current
 * screen, and per-screen return fields record where the back action should land. Back handling
 * first lets overlays, menus, trial flows and nested components take the press. It then maps the
 * current screen to a return target, runs any pending practice-return action and reloads data for
 * the destination. Makeup checks journal rows and keeps only first-missed questions. Lesson,
 * study-item and practice queries branch on whether a supplemental lesson is being browsed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * screen holds the current screen key. back() reads and rewrites it, and landing on login
     * clears the session fields declared here.
     */
    private var screen = "login"; private var code = ""
    private var token = ""; private var family = ""; private var profile = obj(); private var childID = ""
    private var catalog = listOf<JSONObject>(); private var snapshot = obj()
    private var course = obj(); private var selectedLessonID = ""
    private var task = obj()
    private var answerSyncMessage = ""
    private var restoringHome = false
    private var historyRangeOpen = false
    private var historyDetailsLoading = false
    private var journalRows = listOf<JSONObject>()
    private var homeReady = false
    private val challengeMenu = LearningChallengeMenu()
    private var trialSession: LearningTrialSession? = null
    private var deletionMailExpanded = false
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var busy = false
    private val parent: LearningParent
    private val membershipPrompt: ChallengeMembershipPrompt
    private val reports: LearningReports
    private val rewards: LearningRewards
    private val learningData: LearningData
    private var readingControls: LearningReadingControls
    private val coursePicker: LearningCoursePicker
    private val historyReader: LearningHistoryReader

    private var legalPrompt = ""; private var loginChallenge = ""
    /**
     * History scope, day and lesson are kept so that returning to historyPractice reopens its menu
     * with the same selection.
     */
    private var historyScope = "course"; private var historyDay = ""; private var historyLesson = ""
    /**
     * Each of these return fields names the screen that back() restores when leaving the matching
     * screen. All of them start at course.
     */
    private var practiceReturn = "course"; private var cardReturn = "course"; private var studyMaterialReturn = "course"
    private var studyReturn = "course"; private var studyItemReturn = "course"; private var learningContentReturn = "course"
    /**
     * Keyed by screen name and read for words, notebook and directory. Course is the fallback when
     * a key has no entry.
     */
    private val courseAuxReturns = mutableMapOf<String, String>()
    private var taskReturn = "courses"; private var resultOriginalReturn = "courses"
    /**
     * One-shot callback run after leaving practice or practiceComplete. It is cleared before being
     * invoked, so it fires at most once per assignment.
     */
    private var onPracticeReturn: (() -> Unit)? = null
    private var supplementalLessonID = ""; private var questionHint: OpenQuestionHint? = null
    private var studyMaterialSource: JSONObject? = null
    private var selectedVocabularyActivity = ""; private var practiceMenuReturn = "course"
    private var historyReturn = "course"
    private var practicePickerReturn = "historyPracticeMenu"
    /**
     * Incremented by back() each time it moves away from a screen.
     */
    private var navigationVersion = 0
    private var entryAction: EntryAction? = null
    private var savingConflictAcknowledgements = false
    private var conflict = false

    // Makeup only starts once no original answer of these tasks is still waiting for confirmation.
    private fun startMakeup(target: JSONObject, makeupTasks: List<JSONObject>, continuation: String) {
        // Makeup task IDs go into a set so journal rows can be matched by taskID. Duplicate IDs
        // collapse.
        val taskIDs = makeupTasks.map { it.optString("id") }.toSet()
        if (journalRows.any { it.optString("taskID") in taskIDs && it.optString("state") == "pending" }) {
            // Sets the waiting message, flushes answers and redraws, then returns without any
            // makeup request. The caller has to start makeup again later.
            answerSyncMessage = "\u539f\u7b54\u6848\u4ecd\u5f85\u786e\u8ba4\uff0c\u786e\u8ba4\u540e\u518d\u5f00\u59cb\u8865\u7b54\u3002"
            flushAnswers()
            update()
            return
        }
        // Makeup needs all three: phase complete, canMakeup true and isReset false. Otherwise the
        // method ends silently with no message.
        if (target.optString("phase") == "complete" && target.optBoolean("canMakeup") && !target.optBoolean("isReset")) {
            // For each task, only results whose firstCorrect equals false mark a question as
            // missed. Example: results q1 false and q2 true keep only question q1 from that task's
            // questions.
            val questions = makeupTasks.flatMap { item ->
                val missed = objects(item, "results").filter { it.opt("firstCorrect") == false }
                    .map { it.optString("questionID") }.toSet()
                objects(item, "questions").filter { it.optString("id") in missed }
            }
            // requiredInputUnavailable is checked first. Because of short-circuiting, begin() is
            // not called at all when required input is missing.
            if (!requiredInputUnavailable(questions, obj(), false) && begin()) {
                // Requests makeup for the target task at its current revision.
                // includeChallengePosition is false during a parent trial, and the continuation
                // string is passed through unchanged.
                taskRequest(
                    "tasks/" + target.optString("id") + "/makeup",
                    obj(
                        "revision" to target.optInt("revision"),
                        "capabilities" to arr(capabilities),
                        "prefetchActivity" to true,
                        "localGrading" to true,
                        "includeChallengePosition" to !isParentTrial,
                        "challengeContinuation" to continuation
                    )
                )
            }
        }
    }

    private fun loadWallet() {
        // Loads rewards for the current childID, then stores availablePoints as the wallet before
        // redrawing.
        request("rewards?childID=$childID") {
            setWallet(it.optInt("availablePoints"))
            update()
        }
    }

    /**
     * Forces the phone challenge method before asking parent to send the code.
     */
    fun sendEntryCode() {
        parent.chooseChallengeMethod("phone")
        parent.sendChallengeCode()
    }

    fun verifyEntry() {
        parent.verifyChallenge()
    }

    // Open overlays and nested screens consume the back press before the screen stack is unwound.
    fun back() {
        // A guest family on the course list leaves guest mode instead of unwinding screens.
        if (isGuestFamily && screen == "courses") { leaveGuest(); return }
        membershipPrompt.notice?.let { membershipPrompt.answer(it, false); return }
        courseActivityConfirmation?.let {
            resolveCourseActivityConfirmation(it, false)
            return
        }
        imagePreview?.let { closeImagePreview(it); return }
        questionHint?.takeIf { it.sheet }?.let { closeQuestionHint(it); return }
        // A trial draft handler can claim the press by returning true. A null or false result
        // falls through.
        if (trialSession?.draftParentBack?.invoke() == true) return
        if (screen == "courses" && parent.childMenu.back()) return
        if (readingControls.menu != null) { readingControls.close(); return }
        if (coursePicker.menu != null) { coursePicker.close(); return }
        // While home is restoring or a save is in progress, the press is dropped, not queued.
        if (restoringHome || parent.saving || savingConflictAcknowledgements) return
        if (trialSession?.allowed() == false) return
        notebookPicker?.let { closeNotebookFilter(it.identity); return }
        if (screen == "opening") return
        if (screen == "login" && pendingAccountDeletion != null) { leaveAccountDeletion(); return }
        if (aboutLegalDocument != null) {
            if (legalPrompt == "withdraw") closeLegalPrompt()
            else closeAboutLegalDocument()
            return
        }
        if (screen == "guardian") {
            if (legalPrompt.isNotEmpty()) { closeLegalPrompt(); return }
            if (parent.guardianVerification) { parent.cancelGuardianVerification(); return }
            if (deletionMailExpanded) { showDeletionMail(); return }
            return
        }
        // Leaving practiceQuestions is ignored while busy. Otherwise it stops speech and goes to
        // practicePickerReturn.
        if (screen == "practiceQuestions") {
            if (busy) return
            stopSpeech()
            navigationVersion += 1
            screen = practicePickerReturn
            update()
            return
        }
        if (isCardPractice) { closeCardPractice(); return }
        if (trialSession?.studentExperience == true && screen == "course") { leaveDraftStudent(); return }
        if (trialSession?.studentExperience == true && screen == "draftLessonPicker") { parentNavigate("course"); return }
        if (trialSession?.draft != null && screen == "draftResources") { parentNavigate(trialSession!!.draftResourceReturn); return }
        if (trialSession?.draft != null && screen == "draftLesson") { trialSession?.draftLesson = null; parentNavigate("draftExperience"); return }
        if (trialSession?.draft != null && screen == "draftExperience") { trialSession?.leave(); return }
        if (trialSession?.draft != null && screen == "draftReferenceQuestion") { parentNavigate("draftReferences"); return }
        if (trialSession?.draft != null && screen in listOf("draftReferences", "draftStudyItems")) { parentNavigate(trialSession!!.draftReturn); return }
        if (isParentTrial && screen == "courses") { trialSession?.leave(); return }
        if (screen == "trialQuestions") {
            navigationVersion += 1
            screen = "task"
            update()
            return
        }
        if (reports.period.back()) return
        if (learningData.back()) return
        if (reports.back()) return
        if (screen == "rewardConfirm") { rewards.cancelConfirmation(); return }
        // rewards returns to courses and rewardLedger returns to rewards. refresh runs only if
        // screen reads courses after parentNavigate.
        if (screen in listOf("rewards", "rewardLedger")) { parentNavigate(if (screen == "rewards") "courses" else "rewards"); if (screen == "courses") refresh(); return }
        if (screen in listOf("parent", "childSwitch")) { parent.back(); return }
        if (screen == "verify") {
            // Prefers the entry action's return screen. Without one, it picks course when a course
            // is loaded and courses otherwise.
            val ret = entryAction?.returnScreen ?: if (course.optString("id").isEmpty()) "courses" else "course"
            parent.cancelChallenge()
            clearEntryAction()
            stopSpeech(); navigationVersion += 1; busy = false; screen = ret; setMessage("")
            if (ret == "choices" && usesVocabularyMenu()) challengeMenu.reload()
            update(); return
        }
        if (screen == "historyPractice" && historyRangeOpen) { showHistoryRange(false); return }
        // busy blocks back on every screen except task and practice, where busy is cleared
        // instead.
        if (busy && screen !in listOf("task", "practice")) return
        stopSpeech(); navigationVersion += 1
        if (screen in listOf("task", "practice")) busy = false
        setMessage(""); conflict = false
        // On courses, back only stops speech, bumps the version and clears the message and
        // conflict flag.
        if (screen == "courses") return
        // The screen being left is remembered so the return actions below can test it after screen
        // changes.
        val old = screen; if (old == "studyMaterial") studyMaterialSource = null
        if (screen == "historyDay") historyReader.leaveDay()
        // Any unlisted screen maps to login, which triggers the session reset below. course takes
        // its target from closeLessonPage.
        screen = when (screen) {
            "studyItem" -> studyItemReturn
            "words", "notebook" -> courseAuxReturns[screen] ?: "course"
            "lessonContent" -> { supplementalLessonID = ""; "choices" }
            "practice", "practiceQuestions", "practiceComplete" -> if (screen == "practiceQuestions") "practice" else practiceReturn
            "study" -> studyReturn
            "cards" -> cardReturn
            "studyMaterial" -> studyMaterialReturn
            "practiceMenu" -> practiceMenuReturn
            "historyPractice" -> "practiceMenu"
            "historyDay" -> "historyDays"
            "historyDays" -> historyReturn
            "account" -> "courses"; "task" -> taskReturn; "resultOriginal" -> resultOriginalReturn
            "historyResult" -> { historyDetailsLoading = false; "historyDay" }
            "contentLearning" -> learningContentReturn
            "lessonLearning" -> "directory"
            "learningContents" -> "courseOverview"
            "courseOverview" -> "course"
            "notebookOriginal" -> "notebook"
            "verify", "choices" -> if (course.optString("id").isEmpty()) "courses" else "course"
            "directory" -> courseAuxReturns[screen] ?: "course"
            "course" -> closeLessonPage()
            else -> "login"
        }
        // Runs after screen already holds the destination, so the callback sees the new screen.
        if (old == "practice" || old == "practiceComplete") {
            val action = onPracticeReturn
            onPracticeReturn = null
            action?.invoke()
        }
        if (screen == "choices" && old in listOf("task", "lessonContent") && usesVocabularyMenu()) challengeMenu.reload()
        if (screen == "historyPractice") { historyPracticeMenu(historyScope, historyDay, historyLesson); return }
        // courses refreshes with homeReady and returns before the final update() call.
        if (screen == "courses") { refresh(homeReady); return }
        // Reaching login wipes token, family, child, profile, catalog, snapshot, course, task,
        // wallet and challenge code.
        if (screen == "login") { token = ""; family = ""; childID = ""; profile = obj(); catalog = emptyList(); snapshot = obj(); course = obj(); task = obj(); setWallet(null); loginChallenge = ""; code = "" }
        update()
    }

    /**
     * During supplemental browsing, the lesson is found by supplementalLessonID in the course
     * lessons, or null if absent. Otherwise contentLesson chooses it from course state, projected
     * tasks, day, home summary and selectedLessonID.
     */
    fun currentLesson(): JSONObject? {
        if (browsingSupplemental)
            return objects(course, "lessons").firstOrNull { it.optString("id") == supplementalLessonID }
        return contentLesson(course, courseState(), projectedTasks(), learningDay(), homeSummary(), selectedLessonID)
    }
    fun studyItems(): List<JSONObject> {
        // In supplemental mode, an item matches if its lessonIDs include the lesson or its id
        // appears in the lesson's sourceStudyItemIDs. With no current lesson, only the first test
        // can match.
        if (browsingSupplemental) {
            return objects(course, "studyItems").filter { item ->
                item.strings("lessonIDs").contains(supplementalLessonID) ||
                    (currentLesson()?.strings("sourceStudyItemIDs") ?: emptyList()).contains(item.optString("id"))
            }
        }
        return dailyStudyItems(course, courseState(), currentLesson(), selectedVocabularyActivity)
    }
    fun currentPracticeQuestions(): List<JSONObject> {
        // Vocabulary courses outside supplemental browsing build practice from studyItems(). All
        // other cases use the current lesson's practice questions.
        return if (course.optString("mode") == "vocabulary" && !browsingSupplemental) vocabularyPractice(course, studyItems())
        else practiceQuestions(currentLesson())
    }

    /**
     * Combines the child's own tasks with the current learning day.
     */
    private fun switchableChallengeTasks(): List<JSONObject> = switchableCourseChallengeTasks(ownTasks(), learningDay())
}
