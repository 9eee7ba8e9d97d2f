/*
 * Drives the draft-mode screens. Each draft action first checks that a trial session with a draft
 * exists, that it is allowed, and that the current screen is one the action may start from. It
 * then stores the chosen lesson, question or materials on the trial session and either calls
 * parentNavigate or sets screen and calls update. Every navigating action stops speech and bumps
 * navigationVersion first, so later work such as speakDraftStudyItem can tell that the user has
 * moved on. The baseURL setter normalizes the origin and, on a real change, wipes session,
 * account, course and answer state and returns to login.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part 5 of 42 of the LearningController class. This part holds the draft-mode
// navigation and actions, the parent input callbacks, and the base URL, phone and account properties.
// Members used here, declared in other parts:
//   private fun resetLegalPresentation()
//   private fun setMessage(value: String)
//   private fun setWallet(value: Int?)
//   fun milliseconds(): Long
//   private fun resetAnswers()
//   private fun getScope(): String
//   private fun getContext(): String
//   fun update()
//   internal fun parentNavigate(value: String)
//   fun openStudyMaterialSurface(material: JSONObject, extra: JSONObject? = null)
//   fun startPractice(questions: List<JSONObject>, materials: List<JSONObject>, identity: String, extra: List<JSONObject>? = null, returnScreen: String? = null, draft: Boolean = false, resume: Boolean = false, onDone: (() -> Unit)? = null)
//   fun stopSpeech()
//   fun speak(text: String, interrupt: Boolean = false)
class LearningController {
    private var busy: Boolean
    private var conflict: Boolean
    private var homeCachedPoints: Int?
    private var homeReady: Boolean
    /**
     * Incremented by each draft navigation. speakDraftStudyItem compares a value passed to it
     * against this counter and stays silent if they differ.
     */
    private var navigationVersion: Int
    private var pending: Boolean
    private var pendingAccountDeletion: PendingAccountDeletion?
    private var pendingRow: JSONObject?
    private var refreshing: Boolean
    private var restoringHome: Boolean
    private var reviewFeedback: JSONObject?
    private var reviewQuestion: JSONObject?
    private var sessionGeneration: Int
    private var trialSession: LearningTrialSession?
    private val port: LearningHomeRefreshWork
    private val parent: LearningParent
    private var taskReturn: String
    private var supplementalLessonID: String
    internal var parentRewardInputChanged: () -> Unit
    internal var parentLibraryInputChanged: () -> Unit
    internal var parentChildInputChanged: () -> Unit
    var publicBankBaseURL: String
    private var loginSending = false
    private var loginSubmitting = false
    var phone: String
    var code: String
    var challengeCode: String
    var legalAccepted = false
        private set
    internal val legalVersion: String
    internal val upgrades: LearningAppUpgrade
    var appVersionDescription: String
        private set
    var baseURL = ""
        set(value) {
            // Whitespace and all trailing slashes are removed before comparing, so an input like "
            // host// " becomes "host" and matches a stored "host".
            val trimmed = value.trim().trimEnd('/')
            // The legacy origin is always replaced by the current one.
            val next = if (trimmed == "https://legacy-origin.example")
                "https://current-origin.example"
            else
                trimmed
            // The comparison uses the normalized value, so setting an origin that maps to the
            // stored one keeps the session and all state intact.
            if (baseURL == next)
                return
            field = next
            // A new origin invalidates the session and clears all per-account state.
            sessionGeneration++
            token = ""
            refreshToken = ""
            family = ""
            childID = ""
            parent.reset()
            resetLegalPresentation()
            resetAnswers()
            refreshing = false
            restoringHome = false
            renewalWaiters.clear()
            profile = obj()
            // The screen returns to login, and busy is cleared so that draftStudent and
            // draftLessonPicker are not left blocked by an action from the old session.
            screen = "login"
            busy = false
            loginChallenge = ""
            entryChallenge = ""
            code = ""
            challengeCode = ""
            loginVerificationError = ""
            loginDelivery = ""
            loginSending = false
            loginSubmitting = false
            pendingAccountDeletion = null
            activityTasks = emptyList()
            activityContinuation = ""
            reviewFeedback = null
            reviewQuestion = null
            catalog = emptyList()
            snapshot = obj()
            course = obj()
            task = obj()
            // With the wallet, cached points and homeReady all cleared, no balance is known until
            // the next account loads.
            setWallet(null)
            homeCachedPoints = null
            homeReady = false
            coursePackages.clear()
            courseResidency.clear()
            pending = false
            pendingRow = null
            conflict = false
            selected = emptyList()
            textAnswer = ""
        }
    private var loginChallenge: String
    private var loginVerificationError: String
    private var loginDelivery: String
    private var entryChallenge: String
    private var token: String
    private var refreshToken: String
    private val renewalWaiters: MutableList<(JSONObject) -> Unit>
    private var family: String
    private var profile: JSONObject
    private var childID: String
    private var screen: String
    private var catalog: List<JSONObject>
    private var snapshot: JSONObject
    private var course: JSONObject
    private val coursePackages: MutableMap<String, JSONObject> = mutableMapOf()
    private val courseResidency: CourseResidency
    private var task: JSONObject
    private var activityTasks: List<JSONObject>
    private var activityContinuation: String
    private var textAnswer: String
    private var selected: List<String>
    private var selectedLessonID: String

    /** Opens a lesson of the current draft, in the student view or as the parent's draft lesson page. */
    internal fun openDraftLesson(lesson: JSONObject) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed()) {
            return
        }
        if (screen !in listOf("draftExperience", "draftLessonPicker")) {
            return
        }
        // The lesson must equal a course lesson by its full JSON text, not just its id, so a
        // lesson whose fields differ in any way is ignored.
        if (objects(course, "lessons").none { item -> item.toString() == lesson.toString() }) {
            return
        }
        stopSpeech()
        navigationVersion++
        if (draft.studentExperience) {
            selectedLessonID = lesson.optString("id")
            supplementalLessonID = ""
            taskReturn = "course"
            screen = "course"
            update()
            return
        }
        draft.draftLesson = copyJSON(lesson)
        parentNavigate("draftLesson")
    }

    /**
     * Switches the draft into the student view, starting at the draft lesson or, failing that,
     * at the first lesson of the draft outline.
     */
    internal fun draftStudent() {
        val draft = trialSession
        // Catalog trials never switch into the student view.
        if (draft == null || draft.catalogTrial || draft.draft == null ||
            !draft.allowed()
        ) {
            return
        }
        // Ignored while busy, when already in the student view, or from screens other than the
        // draft overview and draft lesson.
        if (busy || draft.studentExperience ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        stopSpeech()
        navigationVersion++
        draft.studentExperience = true
        // Fallback order is the draft lesson's id, then the first lesson of the first outline
        // section, then an empty string. For example, with no draft lesson and a first section
        // holding lessons A and B, A's id is selected.
        selectedLessonID = draft.draftLesson?.optString("id")
            ?: draftOutlineSections(course).firstOrNull()
                ?.lessons?.firstOrNull()?.optString("id").orEmpty()
        supplementalLessonID = ""
        taskReturn = "course"
        screen = "course"
        update()
    }

    /** Opens the lesson picker from the draft student view. */
    internal fun draftLessonPicker() {
        val draft = trialSession ?: return
        // Only reachable from the student view and never while busy.
        if (!draft.studentExperience || !draft.allowed() || busy) {
            return
        }
        stopSpeech()
        navigationVersion++
        message = ""
        parentNavigate("draftLessonPicker")
    }

    /** Leaves the draft student view and returns to the draft's return screen. */
    internal fun leaveDraftStudent() {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed()) {
            return
        }
        stopSpeech()
        navigationVersion++
        busy = false
        message = ""
        draft.studentExperience = false
        // draftReturn decides where the parent view resumes.
        parentNavigate(draft.draftReturn)
    }

    /** Starts a practice on draft questions; a catalog trial only allows the current draft lesson's questions. */
    internal fun draftPractice(questions: List<JSONObject>, identity: String) {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        // In a catalog trial, the questions must equal the draft lesson's practice questions in
        // the same order, compared by JSON text. This keeps practice limited to that one lesson.
        if (draft.catalogTrial) {
            if (screen != "draftLesson" ||
                draft.draftLesson == null ||
                questions.map { item -> item.toString() } !=
                    practiceQuestions(draft.draftLesson!!).map { item -> item.toString() }
            ) {
                return
            }
        }
        // Materials come from the whole course, and the practice returns to draftReturn as a draft
        // run.
        startPractice(
            questions,
            objects(course, "materials"),
            identity,
            returnScreen = draft.draftReturn,
            draft = true
        )
    }

    /** Shows the draft's study items, limited to one lesson when a lesson is given. */
    internal fun draftStudyList(lesson: JSONObject? = null) {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        // In a catalog trial, listing with no lesson is allowed only when the course has no
        // lessons, and a given lesson must equal the draft lesson.
        if (draft.catalogTrial && (
                    (lesson == null && objects(course, "lessons").isNotEmpty()) ||
                        (lesson != null && lesson.toString() != draft.draftLesson?.toString())
                    )
        ) {
            return
        }
        // Any lesson passed in must also be one of the course's lessons.
        if (
            lesson != null && objects(course, "lessons").none { item ->
                item.toString() == lesson.toString()
            }
        ) {
            return
        }
        // An item is kept when its lessonIDs contain the lesson's id, and every item is kept when
        // no lesson is given. For example, lesson L2 keeps an item with [L1, L2] and drops one
        // with [L3].
        draft.draftItems = objects(course, "studyItems").filter { item ->
            lesson == null || strings(item, "lessonIDs").contains(lesson.optString("id"))
        }
        parentNavigate("draftStudyItems")
    }

    /** Opens a question of the current reference lesson. */
    internal fun draftReferenceQuestion(question: JSONObject) {
        val draft = trialSession ?: return
        if (draft.catalogTrial || draft.draft == null || !draft.allowed() ||
            screen != "draftReferences" ||
            objects(draft.referenceLesson ?: return, "questions").none { item ->
                item.toString() == question.toString()
            }
        ) {
            return
        }
        // The question must be one of the reference lesson's own questions.
        draft.referenceQuestion = copyJSON(question)
        parentNavigate("draftReferenceQuestion")
    }

    /** Reads a vocabulary study item aloud, unless the user has navigated away since. */
    internal fun speakDraftStudyItem(id: String, navigation: Int) {
        val draft = trialSession
        // The navigation argument is compared with navigationVersion, so speech requested before a
        // later navigation is dropped.
        if (draft == null || !draft.allowed() || screen != "draftStudyItems" ||
            navigationVersion != navigation
        ) {
            return
        }
        // Only a vocabulary item with the given id is spoken.
        val item = draft.draftItems.firstOrNull { candidate ->
            candidate.optString("id") == id && candidate.optString("kind") == "vocabulary"
        } ?: return
        // Blank parts are dropped and the rest are joined with ". ". A title "cat" with a blank
        // example speaks just "cat".
        speak(
            listOf(item.optString("title"), item.optString("example"))
                .filter { text -> text.isNotBlank() }
                .joinToString(". ")
        )
    }

    /** Opens the given materials as draft resources; all of them must belong to the course. */
    internal fun openDraftResources(materials: List<JSONObject>) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        val draftMaterials = objects(course, "materials")
        // The whole list is rejected if any material is missing from the course. An empty list
        // passes, because any is false on it, and opens an empty resource page.
        if (materials.any { material ->
                draftMaterials.none { item -> item.toString() == material.toString() }
            }
        ) {
            return
        }
        draft.draftResources = materials.map { copyJSON(it) }
        // The screen is recorded so the resource page can return to where it was opened.
        draft.draftResourceReturn = screen
        parentNavigate("draftResources")
    }

    /** Toggles the draft's help text or its description. */
    internal fun toggleDraftDescription(help: Boolean = false) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed() ||
            screen != "draftExperience"
        ) {
            return
        }
        // help selects which flag flips. Both flags persist on the trial session until toggled
        // again.
        if (help) draft.draftHelpExpanded = !draft.draftHelpExpanded else draft.draftDescriptionExpanded = !draft.draftDescriptionExpanded
        update()
    }

    /** Opens a course material; a catalog trial only allows materials of the draft lesson's questions. */
    internal fun draftMaterial(material: JSONObject) {
        val draft = trialSession
        // In a catalog trial, the material's id must appear among the materialIDs of the draft
        // lesson's practice questions, on the draft lesson screen. The != true check also rejects
        // the case where there is no draft lesson.
        if (draft?.catalogTrial == true) {
            if (
                screen != "draftLesson" || trialSession?.draftLesson?.let { lesson ->
                    practiceQuestions(lesson).flatMap { question ->
                        strings(question, "materialIDs")
                    }.contains(material.optString("id"))
                } != true
            ) {
                return
            }
        }
        // For any draft, the screen must be one of the four draft screens and the material must
        // match a course material by JSON text. With no trial session, nothing opens.
        if (trialSession?.draft != null && trialSession?.allowed() == true &&
            screen in listOf("draftExperience", "draftLesson", "draftResources", "draftReferenceQuestion")
        ) {
            if (objects(course, "materials").none { item ->
                    item.toString() == material.toString()
                }
            ) {
                return
            }
            openStudyMaterialSurface(material)
        }
    }

    /** Opens the reference answers of a course lesson; not available in a catalog trial. */
    internal fun draftReferences(lesson: JSONObject) {
        // Catalog trials never show references.
        if (trialSession?.catalogTrial == true) {
            return
        }
        if (trialSession?.draft != null && trialSession?.allowed() == true &&
            screen in listOf("draftExperience", "draftLesson") &&
            objects(course, "lessons").any { item -> item.toString() == lesson.toString() }
        ) {
            // The stored lesson is the one draftReferenceQuestion later checks questions against.
            trialSession?.referenceLesson = copyJSON(lesson)
            parentNavigate("draftReferences")
        }
    }

    internal fun getRewardOwner(): String = getContext()

    internal fun getRewardScope(): String = getScope()

    // Family scope keyed by the storage origin.
    internal fun getFamilyScope(): String = "${getStorageOrigin()}|$family"

    internal fun getRewardClock(): Long = milliseconds()

    // Balances outside the Int range, or negative ones, clear the wallet.
    internal fun rewardBalance(value: Long) {
        // For example, 42 sets 42, while -1 or 5000000000 set null.
        setWallet(value.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt())
    }

    // The current origin keeps storing under the legacy origin.
    private fun getStorageOrigin(): String {
        // Because the setter turns the legacy origin into the current one, both origins end up
        // storing under the legacy key. A family scope is therefore the legacy origin, then "|",
        // then the family id, whichever origin was entered.
        if (baseURL == "https://current-origin.example") {
            return "https://legacy-origin.example"
        }
        return baseURL
    }

    fun readAppInfo() {
        // The reply is handled asynchronously, and update runs after appVersionDescription is set
        // so the new text is shown.
        port.call("appInfo", obj()) { result ->
            val version = result.optString("version")
            val build = result.optString("build")
            // When ok is true and the version is non-empty, the text is the version plus the build
            // in parentheses, such as "1.0 (7)", or just "1.0" with no build. Otherwise a fixed
            // notice that the version cannot be read is shown.
            appVersionDescription = if (result.optBoolean("ok") && version.isNotEmpty())
                version + (if (build.isNotEmpty()) " ($build)" else "")
            else
                "暂时无法读取版本"
            update()
        }
    }
}
