/*
 * Holds the state of a parent's document import flow: scanned pages and the scan wallet, the
 * recognition draft, recognized and edited words with their generation options, and the imported
 * documents with their questions. Most fields can only be changed from inside the class, and the
 * derived properties decide what the screens may do. `active` ties the flow to the current owner,
 * session and import page. `editable` adds that nothing may be pending, failed or in flight. The
 * identity strings combine owner, epoch, session, document and selected entry, so that callers can
 * reject actions aimed at a flow or document that is no longer current.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.Pair

class LearningDocumentImport(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort,
) {
    /**
     * The pages on which the import counts as active; navigating to any other page makes `active`
     * false, which also makes `editable` false.
     */
    val routes = setOf("parentImport", "importOriginal", "importWords", "importWord", "importDocuments", "importDocument", "importQuestion", "importPracticeQuestion", "importMaterial", "importSupplemental", "importSupplementalQuestion")
    /**
     * `owner`, `epoch` and `session` together form `identity`; an empty session keeps the import
     * inactive.
     */
    private var owner = ""
    private var epoch = 0
    private var session = ""
    private var nativeSession = ""
    private var request = 0
    var working = false
        private set
    var pages = listOf<JSONObject>()
        private set
    /**
     * While a scan quote is waiting, `editable` is false, so every edit guarded by it is refused.
     */
    private var scanQuote: Pair<LearningNotice, Int>? = null
    /**
     * Null until a wallet is loaded, and `scanAllowance` stays null while it is null.
     */
    private var scanWallet: JSONObject? = null
    private var submittedScanPoints: Int? = null
    private var draftPageCount = 0
    private var pageNumbers = listOf<Int>()
    var kind = "auto"
        private set
    var selectedPractice = setOf<String>()
        private set
    var notice = ""
        private set
    private var nextPollAt = 0L
    var draftID = ""
        private set
    var draftStage = ""
        private set
    var draftFailure = ""
        private set
    var importNotices = listOf<JSONObject>()
        private set
    var mergeSuggestions = listOf<List<String>>()
        private set
    private var workingLabel = ""
    private var buildQueue = listOf<String>()
    private var exitPage = "parentAddCourse"
    private var returnPage = "parentImport"
    private var selectedID = ""
    private var courseIDs = mapOf<String, String>()
    private var savedIDs = setOf<String>()
    private var wordCourseID = ""
    private var appendEditor = ""
    var originalID = ""
        private set
    var originalsOnly = false
        private set
    var originalShowsRecognition = false
        private set
    var reviewed = false
        private set
    var generatedWordsReviewed = false
        private set
    private var pendingSend: ImportSend? = null
    private var extra: ImportExtra? = null
    var confirmation: LearningNotice? = null
        private set
    var recognizedWords = listOf<JSONObject>()
        private set
    var words = listOf<JSONObject>()
        private set
    private var reviewedWordIDs = setOf<String>()
    var wordTitle = "单词"
        private set
    var showCompleteWords = false
        private set
    var wordGenerationExpanded = false
        private set
    var selectedWords = setOf<String>()
        private set
    var generateExamples = true
        private set
    var generateReading = true
        private set
    var groupReadingChallenges = true
        private set
    var generating = false
        private set
    var generatedWordCount = 0
        private set
    var generatedPracticeCount = 0
        private set
    var generationFailure: LearningNotice? = null
        private set
    var hasGeneratedWords = false
        private set
    var version = 0
        private set
    var documentID = ""
        private set
    var documents = listOf<JSONObject>()
        private set
    private var expandedPreviewSections = setOf<String>()
    private var scanOperation = ""
    private var scanSelection = ""
    private var parentExplanations = setOf<String>()
    var recognizingDraft = false
        private set
    private var leaveHintShown = false
    var supplementalLessons = listOf<JSONObject>()
        private set
    var supplementalMaterials = listOf<JSONObject>()
        private set
    private var pollGeneration = 0
    var sampling = false
        private set
    private var polling = false
    private var waitStartedAt = 0L

    val appending: Boolean
        get() = appendEditor.isNotEmpty()
    fun targetsEditor(identity: String): Boolean = appending && appendEditor == identity

    val eligibleWords: List<JSONObject>
        get() = words.filter { it.optString("note").isBlank() && wordValid(it) }

    private val canConfigureWordGeneration: Boolean
        get() = !originalsOnly && editable && !appending &&
            model.parent.page == "importWords" &&
            model.appConfiguration.aiGenerationEnabled

    val canGenerateWords: Boolean
        get() = canConfigureWordGeneration &&
            (generateExamples || generateReading) &&
            eligibleWords.any { selectedWords.contains(it.optString("id")) }

    // Identifies a selection request by import kind, send mode, replaced page, draft and ids.
    private fun selectionKey(send: ImportSend): String =
        "$kind|${send.mode}|${send.replacePage}|$draftID|${send.ids.joinToString("|")}"

    val scanAllowance: ScanAllowanceNote?
        get() = scanWallet?.let {
            scanAllowanceNote(
                pages.size,
                it.optInt("monthlyPagesRemaining"),
                it.optInt("purchasedPagesRemaining"),
                it.optInt("balance"),
                it.optInt("packPages", 10),
            )
        }

    val identity: String
        get() = "$owner|$epoch|$session"

    val active: Boolean
        get() = owner == model.rewardOwner &&
            session.isNotEmpty() &&
            model.parent.hasAccess &&
            routes.contains(model.parent.page)

    val editable: Boolean
        get() = active &&
            scanQuote == null &&
            generationFailure == null &&
            !working &&
            !selecting &&
            library.pending == null &&
            !library.busy &&
            !saved

    var selecting = false
        private set
    private var selectionRequest = 0

    val document: JSONObject?
        get() = documents.firstOrNull { it.optString("id") == documentID }

    val documentIdentity: String
        get() = "$identity|$documentID"
    // Pages that edit a single entry also key on the selected entry.
    val scrollIdentity: String
        get() = when (val page = model.parent.page) {
            "importDocument" -> "$page|$documentIdentity"
            "importQuestion", "importPracticeQuestion",
            "importSupplementalQuestion", "importMaterial", "importWord" ->
                "$page|$documentIdentity|$selectedID"
            "importOriginal" -> "$page|$identity|$originalID|$originalShowsRecognition"
            else -> "$page|$identity"
        }

    val readyWords: List<JSONObject>
        get() {
            // Reads `wordIssues` once, so the map is not rebuilt for every word being filtered.
            val issues = wordIssues
            return words.filter { !issues.containsKey(it.optString("id")) }
        }

    fun hasAIMeaning(word: JSONObject): Boolean {
        // True only when the AI meaning is non-empty and still equals the meaning; once the
        // meaning is edited, this returns false.
        val ai = word.optString("aiMeaning")
        return ai.isNotEmpty() && ai == word.optString("meaning")
    }

    private fun questionEntry(id: String): JSONObject? =
        document?.objects("questions")?.firstOrNull { it.optJSONObject("question")?.optString("id") == id }

    val lookQuestions: List<JSONObject>
        get() = document?.objects("questions").orEmpty().filter { it.optString("reviewReason").isNotBlank() }

    val firstIncompleteLabel: String?
        get() = document?.objects("questions").orEmpty().filter { it.optBoolean("included", true) }.firstOrNull { item ->
            val question = item.optJSONObject("question")
            val answer = question?.optJSONObject("answer")
            question == null ||
                question.optString("explanation").isBlank() ||
                if (question.optString("type") == "text") {
                    answer?.strings("acceptedTexts").orEmpty().none(String::isNotBlank)
                } else {
                    answer?.strings("optionIDs").orEmpty().isEmpty()
                }
        }?.optString("label")

    val viewOnlyCount: Int
        get() = document?.objects("issues").orEmpty().count { it.optBoolean("displayOnly") }

    fun revealCompleteWords() {
        // Only reveals complete words on the words page while editable; otherwise the call does
        // nothing and `changed` is not called.
        if (editable && model.parent.page == "importWords") {
            showCompleteWords = true
            changed()
        }
    }
    fun previewExpanded(section: String): Boolean = section in expandedPreviewSections
    fun togglePreviewSection(section: String, expected: String) {
        // The caller passes the document identity it was rendered for. A tap from an earlier
        // document or session fails the comparison and is ignored.
        if (!editable || !originalsOnly ||
            model.parent.page != "importDocument" || expected != documentIdentity
        ) return
        // Toggles the section: a section that is already expanded is removed, and any other is
        // added.
        expandedPreviewSections = if (section in expandedPreviewSections) {
            expandedPreviewSections - section
        } else {
            expandedPreviewSections + section
        }
        changed()
    }

    val practiceSources: List<JSONObject>
        get() = document?.objects("questions").orEmpty().filter {
            it.optBoolean("included", true) &&
                it.optBoolean("reviewed")
        }
    private val practiceSourceIDs: List<String>
        get() = practiceSources.mapNotNull { it.optJSONObject("question")?.optString("id") }
    val canGenerate: Boolean
        get() = !originalsOnly &&
            model.appConfiguration.aiGenerationEnabled &&
            editable &&
            model.parent.page == "importDocument" &&
            selectedPractice.isNotEmpty() &&
            practiceSourceIDs.containsAll(selectedPractice)
}
