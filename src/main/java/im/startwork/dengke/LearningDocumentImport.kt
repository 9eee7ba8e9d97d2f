/*
 * Validates imported word records and turns import progress, scan allowance and photo areas into
 * user-facing text. The scan note compares the pages requested with free and purchased pages, then
 * rounds the remainder up to whole paid packs.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.Pair

private const val MAX_DRAFT_PAGES = 20
const val MAX_IMPORT_PAGES = 5

internal val importCourseID = Regex(
    "private-[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}",
)

/**
 * Lowercase words, with internal apostrophes or hyphens, separated by single spaces.
 */
private val importedWordPattern = Regex("[a-z]+(?:['-][a-z]+)*(?: [a-z]+(?:['-][a-z]+)*)*")
private val importedChinese = Regex("[\\u3400-\\u9FFF]")

internal fun importedSpellingValid(normalized: String): Boolean =
    normalized.length <= 400 && importedWordPattern.matches(normalized)

internal fun importedMeaningValid(meaning: String): Boolean =
    meaning.trim().length <= 400 && importedChinese.containsMatchIn(meaning)

/**
 * Example and translation must be both blank or both present.
 */
internal fun importedExampleValid(example: String, translation: String): Boolean =
    example.isBlank() == translation.isBlank() &&
        example.trim().codePointCount() <= 400 &&
        translation.trim().codePointCount() <= 400

fun importedWordValid(word: JSONObject): Boolean =
    importedSpellingValid(word.optString("text").publicWordKey()) &&
        importedMeaningValid(word.optString("meaning")) &&
        importedExampleValid(
            word.optString("example"),
            word.optString("exampleTranslation"),
        )

/**
 * A generated word batch is complete when every example belongs to a word of the batch and is a
 * valid sentence with its translation, examples came back when they were asked for, and reading
 * lessons came back when reading was asked for.
 */
internal fun JSONObject.validWordGeneration(batch: List<JSONObject>, examples: Boolean, reading: Boolean): Boolean {
    val ids = batch.map { it.optString("id") }.toSet()
    val items = objects("examples")
    if (items.any {
            it.optString("wordID") !in ids || it.optString("sentence").isBlank() ||
                !importedExampleValid(it.optString("sentence"), it.optString("translation"))
        }
    ) return false
    if (examples && items.isEmpty()) return false
    return !reading || objects("lessons").isNotEmpty()
}

fun importStageText(stage: String?): String = when (stage) {
    "organizing" -> "正在整理题目"
    "meanings" -> "正在补充单词释义"
    else -> "正在读照片"
}

internal fun scanAllowanceNote(
    pages: Int,
    monthly: Int,
    purchased: Int,
    balance: Int,
    packPages: Int,
): ScanAllowanceNote {
    val freePages = monthly.coerceAtLeast(0)
    val purchasedPages = purchased.coerceAtLeast(0)
    val availablePages = balance.coerceAtLeast(0)
    val packsize = packPages.coerceAtLeast(1)
    val availableFreeOrPurchased = freePages + purchasedPages
    // Pages beyond free and purchased are rounded up to whole packs; e.g. 12 pages, 3 free, 2
    // purchased, pack 5 needs 7 pages, so (7+4)/5 = 2 checkpoints.
    val neededCheckpoints = (pages.coerceAtLeast(1) - availableFreeOrPurchased)
        .coerceAtLeast(0)
        .let { needed -> (needed + packsize - 1) / packsize }
    if (neededCheckpoints == 0) {
        return ScanAllowanceNote(
            null,
            if (freePages == 0) {
                "本月免费页数已用完，已购还剩 $purchasedPages 页。"
            } else if (purchasedPages == 0) {
                "本月还可免费识别 $freePages 页。"
            } else {
                "本月还可免费识别 $freePages 页，另有已购 $purchasedPages 页。"
            },
        )
    }
    val freeDepletedMessage = "本月免费页数已用完"
    // Only reached when no free or purchased page is left, since zero pages count as one.
    if (pages <= 0) {
        val perCheckpointMessage = "每 $packsize 页 1 兑兑点，余额 $availablePages 点。"
        return if (availablePages < neededCheckpoints) {
            ScanAllowanceNote(freeDepletedMessage, perCheckpointMessage)
        } else {
            ScanAllowanceNote(null, "$freeDepletedMessage，$perCheckpointMessage")
        }
    }
    val availablePagesMessage = if (availableFreeOrPurchased == 0) {
        freeDepletedMessage
    } else {
        "现有页数还剩 $availableFreeOrPurchased 页"
    }
    return if (availablePages < neededCheckpoints) {
        val deficit = neededCheckpoints - availablePages
        ScanAllowanceNote("还差 $deficit 兑兑点", "$availablePagesMessage，这次 $pages 页需要 $neededCheckpoints 兑兑点，余额 $availablePages 点。")
    } else {
        ScanAllowanceNote(null, "$availablePagesMessage，这次 $pages 页识别成功后扣 $neededCheckpoints 兑兑点，余额 $availablePages 点。")
    }
}

/**
 * Only a stored String is returned, anything else gives an empty string.
 */
internal fun JSONObject.text(name: String): String = opt(name) as? String ?: ""

fun importAreaText(row: JSONObject): String? {
    val area = row.optJSONObject("area") ?: return null
    val page = row.optInt("page")
    // The area's vertical middle picks the third; e.g. top 0.1, bottom 0.5 gives 0.3, the upper
    // part.
    val center = (area.optDouble("top") + area.optDouble("bottom")) / 2
    if (page <= 0 || center.isNaN() || center.isInfinite()) return null
    val position = when {
        center < 0.34 -> "上部"
        center < 0.67 -> "中部"
        else -> "下部"
    }
    return "第 $page 页 $position"
}

// The same, in the extension form that callers use.
@JvmName("importAreaTextOf")
fun JSONObject.importAreaText(): String? = importAreaText(this)

/*
 * Holds the state of a parent's document import flow: scanned pages and the scan wallet, the
 * recognition draft, recognized and edited words with their generation options, and the imported
 * documents with their questions. Most fields can only be changed from inside the class, and the
 * derived properties decide what the screens may do. `active` ties the flow to the current owner,
 * session and import page. `editable` adds that nothing may be pending, failed or in flight. The
 * identity strings combine owner, epoch, session, document and selected entry, so that callers can
 * reject actions aimed at a flow or document that is no longer current.
 */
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
    /**
     * Snapshotted as `run` by `start` and `resume`; a callback whose snapshot no longer matches is
     * discarded.
     */
    private var epoch = 0
    private var session = ""
    private var nativeSession = ""
    /**
     * Raised whenever running generation or sampling work is abandoned, so replies tagged with the
     * old value can be told apart.
     */
    /**
     * Each async start increments this counter and its callback compares its captured value, so
     * only the newest request's response is applied.
     */
    /**
     * Each merge bumps this counter, so a reply belonging to an earlier round fails the round
     * check and is dropped.
     */
    /**
     * Operations capture this value, and their callbacks compare it again, so incrementing it
     * makes every pending response be dropped.
     */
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
    /**
     * Point limit of the last send that carried an operation ID; requestRecognition reuses it for
     * the same selection key and skips the wallet read.
     */
    private var submittedScanPoints: Int? = null
    /**
     * Page count reported by the draft; `canAddPages` stops allowing extra pages at 20.
     */
    private var draftPageCount = 0
    /**
     * Parallel to pages by index. A value of 0 marks a page added by the picker that has not been
     * numbered yet.
     */
    private var pageNumbers = listOf<Int>()
    var kind = "auto"
        private set
    var selectedPractice = setOf<String>()
        private set
    var notice = ""
        private set
    /**
     * Clock time for the next poll; 0 means poll at the next chance.
     */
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
    /**
     * Set when an item or practice page opens, and read by every later handler to find the item
     * being edited.
     */
    private var selectedID = ""
    /**
     * Maps a document ID to the course ID it was saved under; `saved` and `documentSaved` look
     * that course up in `savedIDs`.
     */
    /**
     * Maps each document id to its course ID: the server-supplied value if it matches
     * importCourseID, otherwise "private-" plus the identity returned for that document.
     */
    private var courseIDs = mapOf<String, String>()
    /**
     * Course IDs of already saved documents, built from the ids passed to receiveDocuments; an id
     * with no entry in courseIDs is dropped.
     */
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
    /**
     * Set only after a picker result passes validation, and cleared by keepExtra or dropExtra.
     */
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
    /**
     * Ids of questions whose explanation the user typed, so markParentAnswer leaves those
     * explanations alone.
     */
    private var parentExplanations = setOf<String>()
    var recognizingDraft = false
        private set
    private var leaveHintShown = false
    var supplementalLessons = listOf<JSONObject>()
        private set
    var supplementalMaterials = listOf<JSONObject>()
        private set
    /**
     * Raised by reset and suspend to stop the draft poller without touching the rest of the draft
     * state.
     */
    private var pollGeneration = 0
    var sampling = false
        private set
    /**
     * True while a draft request is in flight, so `tick` never starts a second poll.
     */
    private var polling = false
    /**
     * Start of the draft wait; `tick` measures the 5000 ms leave-hint delay from here.
     */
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

    internal val scanAllowance: ScanAllowanceNote?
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
    /**
     * Counter for pick requests. A pick reply is applied only when its own number still equals
     * this value.
     */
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

    /*
     * Manages a parent-side import session that turns uploaded material into course documents,
     * questions, materials and word lists, and exposes read-only state for the current import page.
     * `start` and `resume` reset the state, record the reward owner and an epoch snapshot, ask the
     * model for an ID and then open a native import session through `port`. Every async callback
     * checks the epoch, the owner, the page route or the session key before touching state, so replies
     * that arrive late are dropped. Each visible change goes through `changed`, which bumps `version`
     * and notifies the model.
     */
    // The entry shown on the current page, looked up by the selected ID.
    val item: JSONObject?
        get() =
            when (model.parent.page) {
                "importPracticeQuestion" ->
                    document?.let { objects(it, "practiceQuestions") }?.firstOrNull { it.optString("id") == selectedID }
                "importQuestion" ->
                    document?.let { objects(it, "questions") }
                        ?.firstOrNull { it.optJSONObject("question")?.optString("id") == selectedID }
                        ?.optJSONObject("question")
                "importSupplementalQuestion" ->
                    supplementalLessons.asSequence()
                        .flatMap { (objects(it, "questions") + objects(it, "practiceQuestions")).asSequence() }
                        .firstOrNull { it.optString("id") == selectedID }
                "importMaterial" ->
                    document?.let { objects(it, "materials") }?.firstOrNull { it.optString("id") == selectedID }
                "importWord" -> words.firstOrNull { it.optString("id") == selectedID }
                else -> null
            }

    /**
     * Document pages test the course mapped from `documentID`, and word pages test `wordCourseID`.
     * A document mapped to "c1" reads as saved only while "c1" is in `savedIDs`.
     */
    val saved: Boolean
        get() =
            when (model.parent.page) {
                "importPracticeQuestion", "importQuestion", "importMaterial", "importDocument" ->
                    courseIDs[documentID] in savedIDs
                "importSupplementalQuestion", "importSupplemental", "importWords", "importWord" ->
                    wordCourseID in savedIDs
                else -> false
            }

    fun documentSaved(id: String) = courseIDs[id] in savedIDs

    /**
     * On "importDocuments" the smallest saved ID in sort order is used, so the same set always
     * yields the same course.
     */
    private val completedCourseID: String?
        get() {
            if (model.parent.page == "importWords") return wordCourseID.takeIf { it in savedIDs }
            if (model.parent.page == "importDocuments") return savedIDs.sorted().firstOrNull()
            return null
        }

    /**
     * Finishing needs a saved course that the library already lists with an `enrolledVersion`
     * above zero.
     */
    val canFinish: Boolean
        get() {
            if (!active || !library.canChange) return false
            val id = completedCourseID ?: return false
            return library.entries.any { it.optString("id") == id && it.optInt("enrolledVersion") > 0 }
        }

    /**
     * True when a course is saved but the library has not caught up yet, and the library is idle
     * enough to be asked to reload.
     */
    val needsSavedCourseRefresh: Boolean
        get() =
            active && completedCourseID != null && !canFinish && library.pending == null &&
                !library.busy && !library.loading

    // True when the library is loaded and no course has been enrolled yet.
    private val emptyCourseLibrary: Boolean
        get() =
            !appending && library.ready && !library.loading &&
                library.entries.none { it.optInt("enrolledVersion") > 0 }

    /**
     * Offered only on the import landing page.
     */
    val sampleAvailable: Boolean
        get() = editable && model.parent.page == "parentImport" && emptyCourseLibrary

    // Issues reported for the document plus questions left out of the import.
    val omitted: Int
        get() =
            (document?.let { objects(it, "issues") }?.size ?: 0) +
                (document?.let { objects(it, "questions") }?.count { !it.optBoolean("included", true) } ?: 0)

    /**
     * The version is bumped before notifying, so the model observes the new version.
     */
    private fun changed() {
        version++
        model.parentChanged()
    }

    private fun inputChanged() {
        model.parentLibraryInputChanged()
    }

    /**
     * Unlike `current`, this checks only the session key, without the owner or route.
     */
    fun surfaceCurrent(key: String) = active && key == identity

    private fun current(key: String) = key == identity && owner == model.rewardOwner && model.parent.page in routes

    /**
     * The caller's body is changed in place to carry `importID`; the default is a fresh object on
     * each call.
     */
    private fun native(method: String, body: JSONObject = obj(), done: (JSONObject) -> Unit) {
        port.call(method, body.put("importID", nativeSession), done)
    }

    fun open() {
        if (!model.parent.allowed() || !library.canChange) return
        start("")
    }

    fun openForAppend(editor: String) {
        if (!library.editing.canAppend || editor != library.editing.importIdentity || !model.parent.allowed()) return
        start(editor)
    }

    /**
     * The order matters: `reset` comes first, then the owner and epoch are captured, so that
     * callbacks from an earlier session fail their guards.
     */
    private fun start(editor: String) {
        reset()
        owner = model.rewardOwner
        val run = epoch
        working = true
        appendEditor = editor
        // An append import always works on words.
        if (appending) kind = "words"
        // Builds a title from a ten-character day string, taking the month from characters 5–6 and
        // the day from 8–9. Digits "03" and "07" give "3月7日 单词". A part that does not parse
        // becomes 1, and any other length gives just "单词".
        wordTitle = model.learningDay().takeIf { it.length == 10 }
            ?.let { "${it.substring(5, 7).toIntOrNull() ?: 1}月${it.substring(8, 10).toIntOrNull() ?: 1}日 单词" }
            ?: "单词"
        model.parent.page = "parentImport"
        changed()
        // Until the ID arrives the user may have left or changed owner; the guard stops a stale ID
        // from opening a session.
        model.parentUUID { id ->
            if (run != epoch || owner != model.rewardOwner || model.parent.page !in routes) return@parentUUID
            if (!courseUploadID(id)) {
                working = false
                notice = "暂时无法准备资料导入，请返回重试。"
                changed()
                return@parentUUID
            }
            session = id
            nativeSession = id
            // Captured so that the native reply can be matched against the session that sent it.
            val key = identity
            native("beginDocumentImport") { result ->
                if (!current(key)) return@native
                working = false
                // The scan balance is refreshed only after the native session has opened.
                if (result.optBoolean("ok")) refreshScanBalance() else notice = "暂时无法准备资料导入，请返回重试。"
                changed()
            }
        }
    }

    /**
     * Opens an existing draft. The draft ID must already be valid before any state is reset.
     */
    fun resume(id: String) {
        if (!model.parent.allowed() || !library.canChange || !courseUploadID(id)) return
        reset()
        owner = model.rewardOwner
        val run = epoch
        exitPage = "parentCatalog"
        draftID = id
        working = true
        workingLabel = "正在打开草稿…"
        wordTitle = model.learningDay().takeIf { it.length == 10 }
            ?.let { "${it.substring(5, 7).toIntOrNull() ?: 1}月${it.substring(8, 10).toIntOrNull() ?: 1}日 单词" }
            ?: "单词"
        model.parent.page = "parentImport"
        changed()
        model.parentUUID { importID ->
            if (run != epoch || owner != model.rewardOwner || model.parent.page !in routes) return@parentUUID
            if (!courseUploadID(importID)) {
                working = false
                notice = "暂时无法打开这份草稿，请返回重试。"
                changed()
                return@parentUUID
            }
            session = importID
            nativeSession = importID
            val key = identity
            native("beginDocumentImport") { result ->
                if (!current(key)) return@native
                if (!result.optBoolean("ok")) {
                    working = false
                    notice = "暂时无法打开这份草稿，请返回重试。"
                    changed()
                    return@native
                }
                // The draft is loaded only after the native session has been created successfully.
                openDraft(key)
            }
        }
    }

    /**
     * `done` always runs, whether the draft is archived or skipped because there is no draft or no
     * pages.
     */
    private fun archiveDraft(done: () -> Unit = {}) {
        if (draftID.isEmpty() || pages.isEmpty()) {
            done()
            return
        }
        // Null when no extra import context exists, and it is then stored as null inside the
        // state.
        val additional =
            extra?.let {
                obj(
                    "mode" to it.mode,
                    "page" to it.page,
                    "basePageCount" to it.basePageCount,
                    "newIDs" to arr(it.newIDs),
                    "replacedID" to it.replacedID
                )
            }
        // The page IDs and their numbers are stored in parallel, which `restoreArchivedPages`
        // relies on when it rebuilds them by index.
        native(
            "saveDocumentImportDraft",
            draftArchiveInput(draftID).put("ids", arr(pages.map { it.optString("id") })).put(
                "state",
                obj("numbers" to arr(numbers()), "extra" to additional).toString()
            )
        ) { done() }
    }

    private fun draftArchiveInput(
        id: String,
        scope: String = model.parentPasscodeOwner
    ) =
        obj("draftID" to id, "scope" to scope)

    /**
     * Fire-and-forget: the reply is ignored.
     */
    private fun removeArchive(
        id: String,
        scope: String = model.parentPasscodeOwner
    ) {
        port.call("removeDocumentImportDraft", draftArchiveInput(id, scope)) {}
    }

    /**
     * Every failure returns before any state is assigned, so a bad archive leaves pages, numbers
     * and extra untouched. With 3 restored pages but 2 stored numbers, nothing is restored.
     */
    private fun restoreArchivedPages(response: JSONObject) {
        if (!response.optBoolean("ok")) return
        val state = runCatching { JSONObject(response.optString("state")) }.getOrElse { return }
        val restored = importPageMetadata(response)
        val numbers = state.optJSONArray("numbers") ?: return
        if (restored.isEmpty() || numbers.length() != restored.size) return
        pages = restored
        // Page numbers are matched to restored pages by position.
        pageNumbers = restored.indices.map { numbers.optInt(it) }
        extra =
            state.optJSONObject("extra")?.let {
                // An empty `replacedID` is stored as null.
                ImportExtra(it.optString("mode"), it.optInt("page"), it.optInt("basePageCount"), strings(it, "newIDs"), it.optString("replacedID").takeIf(String::isNotEmpty))
            }
    }

    /*
     * Manages a parent-side document import: the pages picked for recognition, a server draft that can
     * be reopened, and the flags for recognition, generation and selection work. Public actions check
     * the current page and whether editing is allowed, change the page list or the kind, and then call
     * changed(). Native and HTTP replies arrive later. Each reply carries a token captured when its
     * call was made, such as the owner identity, the draft ID or the selection counter, and it drops
     * its result if that token is stale. reset, suspend and navigationChanged raise the counters so
     * that work still in flight is orphaned.
     */
    private fun openDraft(key: String) {
        // The ID is captured now so that each callback can compare it with this.draftID and drop
        // the result if the draft was reset or replaced meanwhile.
        val draftID = draftID
        model.parentHTTP("imports/drafts/$draftID", null, { current(key) && this.draftID == draftID }) { response ->
            if (!current(key) || this.draftID != draftID) return@parentHTTP
            val draft = decode(response)
            val status = response.optInt("status")
            // A draft proceeds only on a 2xx status whose decoded body carries the same ID. A 2xx
            // reply with a different or missing ID takes the error path below.
            if (status in 200..299 && draft.optString("id") == draftID) {
                native("restoreDocumentImportDraft", draftArchiveInput(draftID)) { result ->
                    if (!current(key) || this.draftID != draftID) return@native
                    restoreArchivedPages(result)
                    // A kind outside the three known values leaves the current kind as it is.
                    if (draft.optString("kind") in listOf("auto", "words", "paper")) kind = draft.optString("kind")
                    // A failed draft without local photos cannot be resumed on this device.
                    if (draft.optString("status") == "failed" && pages.isEmpty()) {
                        working = false
                        draftFailure = text(draft, "error").ifEmpty { "识别没有完成。" } +
                            "这台手机上没有这份资料的照片，请取消草稿后重新拍。"
                        changed()
                        return@native
                    }
                    if (draft.optString("status") == "recognizing") startWaiting(draft) else receiveDraft(draft)
                }
                return@parentHTTP
            }
            working = false
            // Only a 404 removes the local archive, since the draft no longer exists on the
            // server. Other failures keep the archive so the user can retry once online.
            if (response.optInt("status") == 404) removeArchive(draftID)
            notice = if (response.optInt("status") == 404) "这份草稿已经建课或取消。"
            else "暂时无法打开这份草稿，请联网后重试。"
            changed()
        }
    }

    /**
     * A body that is not valid JSON becomes an empty object, so openDraft sees no matching ID and
     * reports the draft as unavailable instead of throwing.
     */
    private fun decode(response: JSONObject): JSONObject = try {
        JSONObject(response.optString("body"))
    } catch (_: Throwable) {
        obj()
    }

    /**
     * True when the word course is among the saved IDs, or when every document is saved. An empty
     * documents list never closes the draft through the second branch.
     */
    private val draftClosed: Boolean
        get() = (wordCourseID.isNotEmpty() && wordCourseID in savedIDs) ||
            (documents.isNotEmpty() && documents.all { documentSaved(it.optString("id")) })

    fun reset() {
        // The native side is asked to clear only when a native session exists, and its reply is
        // ignored.
        if (nativeSession.isNotEmpty()) native("clearDocumentImport") { }
        nativeSession = ""
        pages = listOf(); pageNumbers = listOf()
        draftID = ""; recognizingDraft = false
        draftStage = ""; draftFailure = ""; importNotices = listOf(); mergeSuggestions = listOf()
        draftPageCount = 0
        waitStartedAt = 0L; leaveHintShown = false; nextPollAt = 0L; polling = false
        pollGeneration += 1; workingLabel = ""; pendingSend = null; extra = null; buildQueue = listOf()
        exitPage = "parentAddCourse"
        // Raising all three counters makes every pending reply from the old session fail its
        // staleness check.
        epoch += 1; request += 1; selectionRequest += 1
        owner = ""; session = ""; working = false; sampling = false; generating = false; selectedPractice = setOf(); selecting = false; kind = "auto"; notice = ""; confirmation = null; appendEditor = ""; scanSelection = ""
        words = listOf(); documents = listOf(); courseIDs = mapOf(); savedIDs = setOf()
        wordCourseID = ""; documentID = ""; selectedID = ""; originalID = ""; reviewed = false
        wordTitle = "单词"
        version += 1
        scanQuote = null; scanOperation = ""; submittedScanPoints = null; scanWallet = null
        originalShowsRecognition = false; recognizedWords = listOf(); originalsOnly = false; showCompleteWords = false
        expandedPreviewSections = setOf(); reviewedWordIDs = setOf(); wordGenerationExpanded = false; selectedWords = setOf()
        parentExplanations = setOf()
        generateExamples = true; generateReading = true; groupReadingChallenges = true
        generatedWordCount = 0; hasGeneratedWords = false; generatedWordsReviewed = false; generationFailure = null
        supplementalLessons = listOf(); supplementalMaterials = listOf()
    }

    fun navigationChanged(next: String) {
        // Sampling stops on any move except to parentImport itself.
        if (sampling && next != "parentImport") { request += 1; working = false; sampling = false }
        // Leaving the current page cancels a running generation request.
        if (next != model.parent.page) {
            if (generating) {
                request += 1; working = false; generating = false
            }
            generationFailure = null
        }
        // State survives moves between pages inside routes and is cleared only when leaving the
        // set.
        if (model.parent.page in routes && next !in routes) reset()
    }

    fun suspend() {
        // While a draft is recognizing, only the poller stops; other work is cancelled.
        if (recognizingDraft) { pollGeneration += 1; polling = false; nextPollAt = 0L }
        else if (working) { request += 1; working = false; sampling = false; generating = false; notice = "已停止等待，原页面仍保留，可重新操作。" }
        confirmation = null
        generationFailure = null
    }

    fun acknowledgeGenerationFailure(expected: LearningNotice) {
        // Compares by identity, so acknowledging an older notice cannot clear a newer failure set
        // afterwards.
        if (generationFailure !== expected) return
        generationFailure = null
        changed()
    }

    private fun finishGeneration(message: String = "") {
        working = false
        generating = false
        // A blank message leaves no failure. For example, finishGeneration() sets
        // generationFailure to null, while finishGeneration("x") wraps "x" in a new notice.
        generationFailure = message.takeIf { it.isNotBlank() }?.let(::LearningNotice)
        changed()
    }

    fun chooseKind() {
        if (!editable || appending || model.parent.page != "parentImport") return
        val owner = identity
        val values = listOf("auto", "words", "paper")
        port.call("chooseConfiguration", obj(
            "title" to "这是什么资料",
            "options" to arr(listOf("自动识别", "单词／词表", "试卷／练习题")),
            "selected" to values.indexOf(kind)
        )) { reply ->
            if (!surfaceCurrent(owner) || !reply.optBoolean("ok")) return@call
            // A missing index defaults to -1, and getOrNull turns that or any out-of-range index
            // into null, so nothing changes. setKind checks the page and edit state again, because
            // they may have changed while the dialog was open.
            values.getOrNull(reply.optInt("index", -1))?.let(::setKind)
        }
    }

    fun setKind(value: String) {
        if (editable && !appending && model.parent.page == "parentImport" &&
            value in listOf("auto", "words", "paper")) { kind = value; changed() }
    }

    fun pick(source: String) {
        // No more pages can be picked once five are held, and an unknown source is refused.
        if (!editable || model.parent.page != "parentImport" || pages.size >= MAX_IMPORT_PAGES ||
            source !in listOf("camera", "photos", "files") || !model.parent.allowed()) return
        val owner = identity
        val generation = ++selectionRequest
        selecting = true; notice = ""; changed()
        native("pickDocumentImport", obj("source" to source)) { reply ->
            if (!current(owner) || generation != selectionRequest) return@native
            selecting = false
            if (reply.optBoolean("ok") && !reply.optBoolean("cancelled")) {
                val received = importPageMetadata(reply)
                if (received.size !in 1..20 || received.map { it.optString("id") }.distinct().size != received.size ||
                    received.any { !courseUploadID(it.optString("id")) || !it.optString("source").startsWith("file://") ||
                        it.optInt("width") !in 1..3_000 || it.optInt("height") !in 1..3_000 }) {
                    notice = "页面暂未准备完整，请重新选择。"
                } else {
                    // Keep the known pages in their order, then append the newly received ones.
                    val current = pages.map { it.optString("id") }
                    // The reply is the full page set. Known pages keep their order, pages missing
                    // from the reply drop out, and new ones are appended. For example, current [a,
                    // b] with received [c, a] gives [a, c].
                    pages = current.mapNotNull { id -> received.firstOrNull { it.optString("id") == id } } +
                        received.filter { it.optString("id") !in current }
                    // Page numbers are cleared whenever the set or order of pages changes.
                    pageNumbers = listOf()
                }
            } else if (!reply.optBoolean("cancelled")) {
                notice = when (reply.optString("error")) {
                    "too_many_pages" -> "一次最多识别 5 页，请分几次识别。"
                    "too_large" -> "资料太大，请压缩图片或减少页数后重试。"
                    "invalid_pdf" -> "无法读取这个 PDF，请重新导出后重试。"
                    "locked_pdf" -> "这个 PDF 已加密，请先导出不带密码的副本。"
                    "picker_unavailable" -> "暂时无法打开相机或资料选择器，可以改用照片或文件。"
                    else -> "无法读取所选资料，已有页面仍保留，请重试。"
                }
            }
            changed()
        }
    }

    fun cancelSelection() {
        if (!active || !selecting) return
        // Raising the counter makes a pick reply that arrives later fail its generation check.
        selectionRequest += 1; selecting = false
        notice = "已取消准备，已有页面仍保留。"
        native("cancelDocumentImportSelection") { }
        changed()
    }

    fun moveUp(id: String) {
        if (!editable || model.parent.page != "parentImport") return
        val i = pages.indexOfFirst { it.optString("id") == id }
        // An index of -1 means the ID is missing, and 0 means the page is already first. Both do
        // nothing.
        if (i <= 0) return
        pageNumbers = listOf()
        // For example, moving c in [a, b, c]: removeAt(2) takes out c and add(1, c) gives [a, c,
        // b].
        pages = pages.toMutableList().apply { add(i - 1, removeAt(i)) }
        changed()
    }

    fun removePage(id: String) {
        if (!editable || model.parent.page != "parentImport" || pages.none { it.optString("id") == id }) return
        val owner = identity
        // The selecting flag stays set until native replies. This reply is checked only against
        // the owner, not against selectionRequest.
        selecting = true; changed()
        native("removeDocumentImportPage", obj("id" to id)) { reply ->
            if (!current(owner)) return@native
            selecting = false
            // The page leaves the local list only after native confirms its removal. Otherwise the
            // list is unchanged and a retry notice is shown.
            if (reply.optBoolean("ok")) { pageNumbers = listOf(); pages = pages.filterNot { it.optString("id") == id } }
            else notice = "页面尚未移除，请重试。"
            changed()
        }
    }

    /*
     * Manages a parent-side document import: viewing original page photos or their recognized words,
     * starting a blank or sample word list, and sending 1–5 pages for recognition, with a scan-pack
     * purchase check when commerce is enabled. Every async call through port or model captures
     * identity and a fresh request serial, and its callback does nothing unless both still match and
     * the page is still the expected one. Recognition runs recognize → requestRecognition (stores
     * pendingSend, may read the wallet and set a quote) → submitRecognition → native
     * readDocumentImport → imports/recognize. scanSelection, scanOperation and submittedScanPoints let
     * a repeated send of the same selection reuse its operation ID and point limit.
     */
    /** 原稿页在同一份资料内滑动或切换所选页，不替换导入页。 */
    fun showOriginal(id: String = pages.firstOrNull()?.optString("id").orEmpty()) {
        // Coming from another page records returnPage and starts in photo view; when already on
        // the original page, only a different id changes state and notifies.
        if (!active || working || selecting) return
        // An unknown id, including the empty default when there are no pages, leaves everything
        // unchanged.
        if (pages.none { it.optString("id") == id }) return
        if (model.parent.page != "importOriginal") {
            returnPage = model.parent.page
            originalShowsRecognition = false
            originalID = id
            model.parent.page = "importOriginal"
            changed()
        } else if (id != originalID) {
            originalID = id
            changed()
        }
    }

    /** 结构化也只是原稿的显示状态，草稿和保存事实都不变。 */
    fun showRecognition(value: Boolean) {
        // Only the original page with recognized words can switch views, and an unchanged value
        // skips the change notification.
        if (
            !active ||
            model.parent.page != "importOriginal" ||
            recognizedWords.isEmpty() ||
            originalShowsRecognition == value
        ) return
        originalShowsRecognition = value
        changed()
    }

    fun chooseOriginalPage() {
        // The chooser needs at least two pages and the photo view.
        if (!active || model.parent.page != "importOriginal" || originalShowsRecognition || pages.size < 2) return
        val token = identity
        val ids = pages.map { it.optString("id") }
        port.call("chooseConfiguration", obj(
            "title" to "原稿页码",
            "options" to arr(ids.indices.map { "第 ${pageNumber(it)} 页" }),
            "selected" to ids.indexOf(originalID),
        )) { selection ->
            if (!surfaceCurrent(token) ||
                model.parent.page != "importOriginal" ||
                originalShowsRecognition ||
                !selection.optBoolean("ok")
            ) return@call
            // A missing index defaults to -1 and getOrNull yields null, so nothing happens; a
            // valid id goes through showOriginal, which checks state again.
            ids.getOrNull(selection.optInt("index", -1))?.let(::showOriginal)
        }
    }

    /** 空白词表会一直停在编辑台；它仍是 private 私有资料。 */
    fun manualWords() {
        if (!editable || model.parent.page != "parentImport") return
        // The course id comes from the session, so session "abc" gives "private-abc".
        wordCourseID = "private-$session"
        words = emptyList()
        reviewed = false
        model.parent.page = "importWords"
    }

    /** 示例是内置资料，但正常进入词表编辑台，仍需重新确认。 */
    fun sampleWords() {
        if (!sampleAvailable || !model.parent.allowed()) return
        val token = identity
        val serial = ++request
        sampling = true
        working = true
        notice = ""
        changed()
        // Requests two ids from native for texts derived from the session; they become the sample
        // words' ids.
        port.call("stableUUIDs", obj("texts" to arr(listOf(
            "$session/sample/apple",
            "$session/sample/banana",
        )))) { response ->
            if (
                !current(token) ||
                serial != request ||
                !active ||
                model.parent.page != "parentImport"
            ) return@call
            working = false
            sampling = false
            val packageID = response.strings("texts")
            // If the library is no longer empty by the time the reply arrives, the flags are
            // cleared and no sample is created.
            if (!emptyCourseLibrary) {
                changed()
                return@call
            }
            // Exactly two distinct ids are required, one per sample word.
            if (!response.optBoolean("ok") ||
                packageID.size != 2 ||
                packageID.distinct().size != 2
            ) {
                notice = "示例词表暂未准备完整，请重试。"
                changed()
                return@call
            }
            if (packageID.any { !courseUploadID(it) }) {
                notice = "示例词表暂未准备完整，请重试。"
                changed()
                return@call
            }
            wordTitle = "水果与生活"
            wordCourseID = "private-$session"
            reviewed = false
            // Pairs are zipped with the ids by index, so a first id "x" gives word "w-x" with text
            // apple and meaning 苹果.
            words = listOf("apple" to "苹果", "banana" to "香蕉").mapIndexed { index, (term, meaning) ->
                obj(
                    "id" to "w-${packageID[index]}",
                    "text" to term,
                    "meaning" to meaning,
                    "note" to "",
                )
            }
            model.parent.page = "importWords"
            changed()
        }
    }

    /**
     * True only when a draft exists and has a recorded failure.
     */
    val retrying: Boolean
        get() = draftID.isNotEmpty() && draftFailure.isNotEmpty()

    /** 失败的草稿重新识别时带 retry。 */
    fun recognize() {
        if (model.parent.page != "parentImport") return
        val ids = pages.map { it.optString("id") }
        val mode = if (retrying) "retry" else ""
        // A fresh recognition sends every page id, with replacePage 0.
        requestRecognition(ImportSend(ids, mode, 0))
    }

    /**
     * Append and replace sends start from the document or word editors; every other mode must
     * start from parentImport.
     */
    private fun sendPage(send: ImportSend): Boolean =
        if (send.mode in listOf("append", "replace")) model.parent.page in listOf("importDocument", "importWords")
        else model.parent.page == "parentImport"

    /** 需扫描额度时等待明确确认。额度读取失败不启动上传/识别。 */
    private fun requestRecognition(send: ImportSend) {
        // Between one and five pages may be sent; any other rejection also goes through dropExtra.
        if (!editable || !sendPage(send) || send.ids.size !in 1..MAX_IMPORT_PAGES || !model.parent.allowed()) {
            dropExtra()
            return
        }
        pendingSend = send
        // If this selection was already submitted with a point limit, that limit is reused
        // directly; when none is recorded, execution falls through to the checks below.
        if (scanSelection == selectionKey(send)) submittedScanPoints?.let { points ->
            submitRecognition(points)
            return
        }
        if (model.appConfiguration.values.opt("commerce.enabled") != true) {
            submitRecognition(0)
            return
        }
        val token = identity
        val serial = ++request
        working = true
        workingLabel = "正在读取扫描额度…"
        notice = ""
        changed()
        model.parentHTTP(
            "commerce/wallet",
            null,
            { current(token) && serial == request && active },
        ) { response ->
            if (!current(token) || serial != request || !active) return@parentHTTP
            working = false
            val body = decode(response)
            val status = response.optInt("status")
            if (status !in 200..299) {
                startFailed("暂时无法读取扫描额度，请重试。")
                return@parentHTTP
            }
            if (!body.optBoolean("enabled")) {
                submitRecognition(0)
                return@parentHTTP
            }
            scanWallet = body
            // Free pages offset the charge and packs round up: 5 pages with 1 monthly page left
            // gives charged 4, and with packPages 10 points = (4+9)/10 = 1; charged 0 gives 0.
            val exempt = body.optInt("monthlyPagesRemaining") + body.optInt("purchasedPagesRemaining")
            val balance = body.optInt("balance")
            val charged = (send.ids.size - exempt).coerceAtLeast(0)
            // Defaults to 10 and is kept at least 1 so the division below cannot divide by zero.
            val pack = body.optInt("packPages", 10).coerceAtLeast(1)
            val points = (charged + pack - 1) / pack
            if (points > balance) {
                startFailed("本次需要 $points 兑兑点购买扫描包，当前余额 $balance 点。")
                return@parentHTTP
            }
            if (points == 0) {
                submitRecognition(0)
                return@parentHTTP
            }
            // No submission happens here; the quote and its points are stored and the flow stops
            // at the confirmation.
            val quote = LearningNotice(
                "识别成功后扣 $points 兑兑点，购买 ${pack * points} 页。剩余页数可以下次用。",
                "购买扫描包？",
                "确认并识别",
                "取消",
            )
            scanQuote = quote to points
            confirmation = quote
            changed()
        }
    }

    /**
     * Clears the working flag, shows the detail and releases the pending send through dropExtra.
     */
    private fun startFailed(detail: String) {
        working = false
        notice = detail
        dropExtra()
        changed()
    }

    fun refreshScanBalance() {
        if (!editable || model.parent.page != "parentImport" || !model.appConfiguration.commerceEnabled) return
        val token = identity
        val serial = ++request

        fun permitted(): Boolean =
            surfaceCurrent(token) && serial == request && model.parent.page == "parentImport"

        // The wallet and notice are cleared and a change is sent only when a wallet was held.
        if (scanWallet != null) scanWallet = null.also {
            notice = ""
            changed()
        }
        model.parentHTTP("commerce/wallet", null, ::permitted) { response ->
            if (!permitted()) return@parentHTTP
            val status = response.optInt("status")
            // Failed statuses and unparsable bodies are ignored, leaving the wallet cleared; a
            // disabled wallet is not stored.
            if (status !in 200..299) return@parentHTTP
            runCatching { JSONObject(response.optString("body")) }.onSuccess { latest ->
                if (latest.optBoolean("enabled")) {
                    scanWallet = latest
                    changed()
                }
            }
        }
    }

    /** 扣点时把积分上限和操作号一起带给识别请求。 */
    private fun submitRecognition(maxPoints: Int) {
        val send = pendingSend
        if (send == null || !editable || !sendPage(send) || !model.parent.allowed()) {
            dropExtra()
            return
        }
        // When not appending, only the photos are uploaded as a draft, and the working label says
        // so.
        val again = appending
        val originalOnly = !again
        val token = identity
        val serial = ++request
        working = true
        notice = ""
        workingLabel =
            if (originalOnly) "正在上传照片…"
            else "正在识别资料，请稍候…"
        changed()
        val selection = selectionKey(send)

        fun valid(): Boolean = current(token) && serial == request && active

        fun submit(operation: String?) {
            native("readDocumentImport", obj("ids" to arr(send.ids))) { read ->
                if (!valid()) return@native
                val pages = read.objects("pages")
                // The native read must succeed and return exactly one page per requested id.
                if (!read.optBoolean("ok") || pages.size != send.ids.size) {
                    startFailed("资料尚未准备完整，请重新选择。")
                    return@native
                }
                val payload = obj("kind" to kind, "pages" to arr(pages))
                if (originalOnly) {
                    payload.put("originalsOnly", true)
                    payload.put("draft", true)
                    // A non-empty mode ties the upload to the existing draftID; replacePage is
                    // sent only for replace.
                    if (send.mode.isNotEmpty()) {
                        payload.put("draftID", draftID)
                        payload.put("mode", send.mode)
                        if (send.mode == "replace") payload.put("replacePage", send.replacePage)
                    }
                }
                if (operation != null) {
                    payload.put("operationID", operation)
                    // The limit is recorded only together with an operation ID, matching the reuse
                    // check in requestRecognition.
                    submittedScanPoints = maxPoints
                }
                if (maxPoints > 0) payload.put("maxPoints", maxPoints)
                model.parentHTTP("imports/recognize", payload, ::valid, maxPoints > 0) { response ->
                    receiveSubmit(originalOnly, send, token, serial, response)
                }
            }
        }

        // A free send with commerce disabled carries no operation ID.
        if (maxPoints == 0 && model.appConfiguration.values.opt("commerce.enabled") != true) {
            submit(null)
            return
        }
        // Resending the same selection keeps its operation ID.
        if (scanSelection == selection) {
            submit(scanOperation)
            return
        }
        // A new selection gets a new operation ID from parentUUID, which is remembered with the
        // selection before the pages are sent.
        model.parentUUID { operation ->
            if (!valid()) return@parentUUID
            scanSelection = selection
            scanOperation = operation
            submit(operation)
        }
    }

  /*
   * Runs the import of learning material: it sends a recognition request, then either takes word
   * entries straight from the answer or follows a server-side draft until it is ready or failed, and
   * applies the result. Once a draft exists, `startWaiting` turns on `recognizingDraft`, and each
   * `tick` calls `poll` whenever no request is in flight and `nextPollAt` has passed. Each answer
   * goes to `receiveDraft`, which schedules the next poll or finishes. Request keys, ids and
   * `pollGeneration` let late callbacks be ignored. Once a draft is loaded, pages can be retaken or
   * added through a source picker that leads to `pickExtra`.
   */
  // A submit answer counts only while the import, its request number and the page are current.
  private fun isSubmitCurrent(ldi: LearningDocumentImport, key: String, id: Int): Boolean =
    ldi.current(key) && id == ldi.request && ldi.active

  // Handles the server's answer to a recognition request.
  private fun receiveSubmit(toDraft: Boolean, send: ImportSend, key: String, id: Int, response: JSONObject) {
    // A newer submit or a changed identity makes this answer stale, so it is dropped before any
    // state changes.
    if (!isSubmitCurrent(this, key, id)) return
    val payload = decode(response)
    if (response.optInt("status") in 200..299) {
      scanSelection = ""
      submittedScanPoints = null
      if (toDraft) {
        val draft = payload.optJSONObject("draft")
        // The draft id must pass `courseUploadID`. When `send.mode` is set, the id must also equal
        // the current `draftID`.
        if (draft != null && courseUploadID(draft.optString("id")) &&
          (send.mode.isEmpty() || draft.optString("id") == draftID)
        ) {
          draftID = draft.optString("id")
          draftFailure = ""
          // The check runs again inside the callback because the archive step is asynchronous and
          // the submit may be stale by the time it finishes.
          archiveDraft { if (isSubmitCurrent(this, key, id)) startWaiting(draft) }
          return
        }
        startFailed("识别没有开始，原页面仍保留，请重试。")
        return
      }
      originalsOnly = false
      // Without a draft, only a word list is accepted; any other kind ends the work with a notice.
      if (payload.optString("kind") != "words") {
        working = false
        notice = "本次只追加单词，请选择词表资料后重试。"
        changed()
      } else {
        receiveWords(payload.objects("entries"), key, id)
      }
      return
    }
    // Known codes show the server's own error text, and some of them also clear the scan selection
    // or the saved points. Unknown codes fall back to a message chosen by HTTP status.
    val message = when (payload.optString("code")) {
      "scan_in_progress", "import_draft_missing", "parent_verification_required", "import_draft_state", "import_busy" ->
        payload.optString("error")
      "commerce_insufficient_points", "scan_pack_required" -> {
        submittedScanPoints = null
        payload.optString("error")
      }
      "scan_result_expired" -> {
        scanSelection = ""
        payload.optString("error")
      }
      "generation_unavailable" -> "资料识别服务尚未配置，请联系应用提供方。"
      else -> when (response.optInt("status")) {
        409 -> "正在识别或生成内容，请稍候再试。"
        413 -> "资料太大，请减少页面后重试。"
        else -> "资料识别未完成，原页面仍保留，请联网后重试。"
      }
    }
    startFailed(message)
  }

  private fun startWaiting(draft: JSONObject) {
    working = true
    recognizingDraft = true
    draftStage = draft.text("stage")
    waitStartedAt = model.rewardClock
    leaveHintShown = false
    // Resetting the schedule and `polling` lets the poll below start at once; later polls come
    // from `tick`.
    nextPollAt = 0L
    polling = false
    changed()
    poll()
  }

  val showLeaveHint get() = recognizingDraft && leaveHintShown

  val workingText
    get() = when {
      sampling -> "正在准备示例词表…"
      recognizingDraft -> importStageText(draftStage) + "…"
      workingLabel.isEmpty() -> "正在识别资料，请稍候…"
      else -> workingLabel
    }

  fun tick() {
    if (!recognizingDraft || !active) return
    val now = model.rewardClock
    // For example, if the wait started at 10000, the hint appears at the first tick at or after
    // 15000, and only once.
    if (!leaveHintShown && now - waitStartedAt >= 5000L) {
      leaveHintShown = true
      changed()
    }
    if (!polling && now >= nextPollAt) poll()
  }

  private fun poll() {
    val id = draftID
    val key = identity
    // Bumping the generation makes `valid()` false for any earlier poll callback still pending.
    val generation = ++pollGeneration
    polling = true
    fun valid() = current(key) && generation == pollGeneration && draftID == id && recognizingDraft
    model.parentHTTP("imports/drafts/$id", null, ::valid) { response ->
      if (!valid()) return@parentHTTP
      polling = false
      val payload = decode(response)
      // A 404 means the draft is gone, so its archive and any extra pages are discarded.
      if (response.optInt("status") == 404) {
        removeArchive(id)
        recognizingDraft = false
        working = false
        dropExtra()
        notice = "这份草稿已经建课或取消。"
        changed()
        return@parentHTTP
      }
      // Other errors, or an answer for a different draft id, retry after 2000 ms.
      if (response.optInt("status") !in 200..299 || payload.optString("id") != id) {
        nextPollAt = model.rewardClock + 2_000
        return@parentHTTP
      }
      receiveDraft(payload)
    }
  }

  private fun receiveDraft(draft: JSONObject) {
    val failure = draft.text("error")
    when (draft.optString("status")) {
      "recognizing" -> {
        // `changed()` is called only when the stage text actually differs.
        if (draft.text("stage") != draftStage) {
          draftStage = draft.text("stage")
          changed()
        }
        nextPollAt = model.rewardClock + 2_000
      }
      "ready" -> {
        recognizingDraft = false
        // The extra is captured before `keepExtra` or `dropExtra` runs, so the code can still tell
        // whether this result came from a retake or an added page.
        val failedExtra = extra
        if (failure.isEmpty()) {
          keepExtra()
          if (failedExtra != null) archiveDraft()
          apply(draft)
        } else {
          dropExtra()
          if (failedExtra != null) archiveDraft()
          // A failed extra keeps the content already shown; the draft is applied only when nothing
          // is loaded.
          if (documents.isEmpty() && words.isEmpty()) apply(draft) else working = false
          notice = (if (failedExtra != null) "补拍没有成功：" else "") + failure
          changed()
        }
      }
      "failed" -> {
        recognizingDraft = false
        working = false
        dropExtra()
        draftFailure = failure.ifEmpty { "识别没有完成，可以重新识别。" }
        documents = emptyList()
        words = emptyList()
        pageNumbers = emptyList()
        // A failed draft clears all loaded content and returns to the import page.
        if (model.parent.page != "parentImport") model.parent.page = "parentImport"
        changed()
      }
      else -> {
        recognizingDraft = false
        working = false
        dropExtra()
        notice = "这份草稿已经建课或取消。"
        changed()
      }
    }
  }

  private fun apply(draft: JSONObject) {
    val result = draft.optJSONObject("result") ?: run {
      working = false
      notice = "识别结果不完整，请重新识别。"
      changed()
      return
    }
    draftFailure = ""
    importNotices = result.objects("notices").filter { it.optString("message").isNotBlank() }
    // For example, [["a","b"],["c"]] becomes [["a","b"]].
    mergeSuggestions = (result.optJSONArray("mergeSuggestions")?.let { outer ->
      (0 until outer.length()).mapNotNull { index -> outer.optJSONArray(index)?.let { inner -> (0 until inner.length()).map { inner.optString(it) ?: "" } } }
    } ?: emptyList()).filter { it.size > 1 }
    // The result's page count wins; the draft's count is the fallback.
    draftPageCount = result.optInt("pageCount", draft.optInt("pageCount"))
    originalsOnly = result.optBoolean("originalsOnly")
    if (draft.optString("kind") in listOf("auto", "words", "paper")) kind = draft.optString("kind")
    val key = identity
    // A fresh request id makes results from older requests stale.
    val id = ++request
    working = true
    if (result.optString("kind") == "words") {
      // A non-blank draft title replaces the word title, cut to 400 characters.
      draft.text("title").takeIf { it.isNotBlank() }?.let { wordTitle = it.take(400) }
      val entries = result.objects("entries")
      val courseID = draft.text("wordCourseID").takeIf { importCourseID.matches(it) }
      receiveWords(entries, key, id, courseID)
    } else {
      receiveDocuments(
        result.objects("documents"),
        key,
        id,
        draft.optJSONObject("courseIDs"),
        draft.strings("savedDocuments"),
      )
    }
  }

  /**
   * Extending requires an editable draft that is not already appending, has no saved ids, holds at
   * most one document and is shown on a document or word page.
   */
  val canExtend: Boolean
    get() = draftID.isNotEmpty() &&
      editable &&
      !appending &&
      savedIDs.isEmpty() &&
      documents.size <= 1 &&
      (model.parent.page == "importDocument" || model.parent.page == "importWords")

  val canAddPages: Boolean get() = canExtend && draftPageCount < MAX_DRAFT_PAGES

  /**
   * Returns the first listed page when it is positive and the notice kind is "cut" or
   * "unreadable"; otherwise null.
   */
  fun noticeRetakePage(notice: JSONObject): Int? =
    notice.optJSONArray("pages")?.let { pages ->
      pages.optInt(0).takeIf { page ->
        page > 0 && notice.optString("kind").let { it == "cut" || it == "unreadable" }
      }
    }

  fun retakePage(page: Int) {
    // The upper bound is the largest of the draft count, the loaded page count and 1; with counts
    // 3 and 5 the range is 1..5.
    if (!canExtend || page !in 1..maxOf(draftPageCount, pages.size, 1) || !model.parent.allowed()) return
    pickExtra("replace", page, "camera")
  }

  fun addPages() {
    if (!canAddPages || !model.parent.allowed()) return
    chooseExtraSource("append", 0)
  }

  private fun chooseExtraSource(mode: String, pageNumber: Int) {
    val key = identity
    // Camera is offered only for appending; a retake from a notice goes straight to the camera
    // through `retakePage`.
    val sources = buildList {
      if (mode == "append") add("camera" to "拍照")
      add("photos" to "从相册选择")
      add("files" to "导入 PDF 或图片")
    }
    port.call(
      "chooseConfiguration",
      obj(
        "title" to if (mode == "append") "补拍下一部分" else "选择第 $pageNumber 页原稿",
        "options" to arr(sources.map { it.second }),
        "selected" to 0,
      ),
    ) { result ->
      val canPick = if (mode == "append") canAddPages else canExtend
      // State may change while the picker is open, so permission is checked again, using the rule
      // that matches the mode.
      if (!surfaceCurrent(key) || !canPick || !result.optBoolean("ok")) return@call
      // A missing index defaults to -1, which `getOrNull` turns into no action.
      sources.getOrNull(result.optInt("index", -1))?.let { pickExtra(mode, pageNumber, it.first) }
    }
  }

  /**
   * Stored page numbers are used only when their count matches the pages; otherwise pages are
   * numbered 1..n.
   */
  private fun numbers() = if (pageNumbers.size == pages.size) pageNumbers else pages.indices.map { it + 1 }

  fun pageNumber(index: Int) = numbers().getOrElse(index) { index + 1 }

  /**
   * Returns null when no page carries that number.
   */
  fun pageFor(number: Int): JSONObject? =
    numbers().indexOf(number).takeIf { it >= 0 }?.let(pages::getOrNull)

    /*
     * Manages a parent's document-import draft: it adds or replaces pages through a native picker,
     * merges suggested documents on the server, saves ready documents one after another through the
     * library, and closes the draft. Pages and pageNumbers are parallel lists that are always rebuilt
     * together by index. A pending add or replace is held in extra until keepExtra commits it or
     * dropExtra discards it. The selectionRequest and request counters, along with an identity
     * snapshot, let late picker or HTTP replies be ignored once a newer round has started.
     */
    private fun pickExtra(mode: String, at: Int, source: String) {
        val identitySnapshot = identity
        val round = ++selectionRequest
        // The page being replaced is looked up before the picker opens, so its id can be recorded
        // as replacedID afterwards.
        val targeted = if (mode == "replace") pageFor(at) else null
        val existingIDs = pages.map { it.optString("id") }
        // A replacement takes exactly one page; an add takes the room left in the draft, at most five at a time.
        val newPageLimit = if (mode == "replace") 1 else (MAX_DRAFT_PAGES - draftPageCount).coerceAtMost(MAX_IMPORT_PAGES)
        selecting = true
        notice = ""
        changed()
        native("pickDocumentImport", obj("source" to source, "newPageLimit" to newPageLimit)) { result ->
            if (!current(identitySnapshot) || round != selectionRequest || !selecting) return@native
            selecting = false
            if (!result.optBoolean("ok") || result.optBoolean("cancelled")) {
                val error = result.optString("error")
                if (!result.optBoolean("cancelled")) notice = when (error) {
                    "too_many_pages" -> if (mode == "replace") "重拍只需选择第 $at 页。" else "一次最多识别 $newPageLimit 页，请分几次拍。"
                    "too_large" -> "资料太大，请压缩图片或减少页数后重试。"
                    "picker_unavailable" -> "暂时无法打开相机或资料选择器，可以改用照片或文件。"
                    else -> "无法读取所选资料，请重试。"
                }
                changed()
                // A camera replacement whose picker is unavailable offers the source choice again, so the
                // parent can continue with another source. Cancellation and other failures stop here.
                if (mode == "replace" && source == "camera" && error == "picker_unavailable" && !result.optBoolean("cancelled") && surfaceCurrent(identitySnapshot)) chooseExtraSource(mode, at)
                return@native
            }
            // The picker returns the whole page set, so new pages are the ones whose ids were not
            // present before the pick.
            val items = importPageMetadata(result)
            val added = items.filter { it.optString("id") !in existingIDs }
            if (added.size !in 1..newPageLimit || items.any { !courseUploadID(it.optString("id")) || !it.optString("source").startsWith("file://") || it.optInt("width") !in 1..3000 || it.optInt("height") !in 1..3000 } || items.map { it.optString("id") }.distinct().size != items.size || existingIDs.any { old -> items.none { it.optString("id") == old } }) {
                notice = "页面暂未准备完整，请重新拍。"
                changed()
                return@native
            }
            val numbers = numbers()
            pages = pages + added
            // New pages are appended with number 0 until keepExtra assigns their real numbers.
            pageNumbers = numbers + added.map { 0 }
            val previous = numbers.maxOrNull() ?: 0
            // basePageCount is the larger of draftPageCount and the highest existing number.
            // replacedID is kept only if the targeted page is still in pages.
            val state = ImportExtra(mode, at, maxOf(draftPageCount, previous), added.map { it.optString("id") }, targeted?.optString("id")?.takeIf { id -> pages.any { it.optString("id") == id } })
            extra = state
            changed()
            requestRecognition(ImportSend(state.newIDs, mode, at))
        }
    }

    // Releases the pages' native storage and removes them, with their numbers, from the draft.
    private fun dropPages(ids: List<String>) {
        if (ids.isEmpty()) return
        ids.forEach { id -> native("removeDocumentImportPage", obj("id" to id)) {} }
        val numbers = numbers()
        // Indices are taken before either list is reassigned, so pages and pageNumbers stay
        // aligned.
        val retained = pages.indices.filterNot { pages[it].optString("id") in ids }
        pages = retained.map { pages[it] }
        pageNumbers = retained.map { numbers[it] }
    }

    private fun keepExtra() {
        val state = extra ?: return
        extra = null
        val numbers = numbers()
        // Example: in append mode with basePageCount 3 and newIDs [x, y], x gets 4 and y gets 5.
        // Any other mode gives the new page state.page.
        pageNumbers = pages.indices.map { index ->
            val added = state.newIDs.indexOf(pages[index].optString("id"))
            when {
                added < 0 -> numbers[index]
                state.mode == "append" -> state.basePageCount + 1 + added
                else -> state.page
            }
        }
        // The replaced page is dropped only after numbering, so its slot is removed and not
        // renumbered.
        dropPages(listOfNotNull(state.replacedID))
    }

    private fun dropExtra() {
        val state = extra ?: return
        extra = null
        dropPages(state.newIDs)
    }

    fun merge(documentIDs: List<String>) {
        // Only on the editable import page, before any document is saved, and only for a suggested group.
        if (!editable || model.parent.page != "importDocuments" || draftID.isEmpty()) return
        // Merging is refused once any document has been saved, and only for a group that exactly
        // matches a suggestion.
        if (savedIDs.isNotEmpty() || documentIDs !in mergeSuggestions || !model.parent.allowed()) return
        val identitySnapshot = identity
        val round = ++request
        working = true
        workingLabel = "正在合成一课…"
        notice = ""
        changed()
        // The lambda passed before the callback reports whether this round is still current.
        model.parentHTTP("imports/drafts/$draftID/merge", obj("documentIDs" to arr(documentIDs)), { current(identitySnapshot) && round == request }) { response ->
            if (!current(identitySnapshot) || round != request) return@parentHTTP
            val envelope = decode(response)
            val isSuccess = response.optInt("status") in 200..299
            // Success needs a 2xx status, an envelope whose id matches the draft, and a result
            // object. Anything else clears working and shows the server's error text or a fallback
            // message.
            if (!isSuccess || envelope.optString("id") != draftID || envelope.optJSONObject("result") == null) {
                working = false
                val message = text(envelope, "error")
                notice = message.ifEmpty { "暂时无法合并，请稍后重试。" }
                changed()
                return@parentHTTP
            }
            apply(envelope)
        }
    }

    // Titles of the group's documents in order; ids without a document are skipped.
    fun mergeTitles(group: List<String>): List<String> = group.mapNotNull { id -> documents.find { it.optString("id") == id }?.optString("title") }

    // Unsaved documents that are ready to build; none while originalsOnly is off.
    val buildableDocuments: List<JSONObject>
        get() = if (!originalsOnly) emptyList() else documents.filterNot { documentSaved(it.optString("id")) }.filter(::documentReady)

    // True while a build-all queue is waiting on a save the library is running.
    val buildingAll: Boolean
        get() = buildQueue.isNotEmpty() &&
            (library.busy || library.loading || library.pending != null)

    fun buildAll() {
        if (!editable || model.parent.page != "importDocuments" || !model.parent.allowed()) return
        // The queue is a snapshot of ids, so documents that become buildable later are not added
        // to it.
        buildQueue = buildableDocuments.map { it.optString("id") }
        buildNext()
    }

    // Skips queued documents that are missing, saved or not ready, then saves the next one.
    // The queue is cleared when the save does not start.
    private fun buildNext() {
        // Example: for the queue [a, b, c] where a is saved and b is ready, the result is [b, c].
        // Ids with no matching document are dropped as well.
        buildQueue = buildQueue.dropWhile { next -> documents.find { it.optString("id") == next }?.let { documentSaved(it.optString("id")) || !documentReady(it) } ?: true }
        val index = buildQueue.firstOrNull()?.let { id -> documents.indexOfFirst { it.optString("id") == id }.takeIf { it >= 0 } } ?: return
        if (!editable || model.parent.page != "importDocuments") {
            buildQueue = emptyList()
            return
        }
        val target = documents[index]
        model.dismissParentKeyboard()
        library.saveImportedCourse("private-courses/documents", documentBody(target), target.optString("title"))
        // A null pending right after the call means no save began, so the queue is cleared and
        // buildingAll becomes false.
        if (library.pending == null) buildQueue = emptyList()
    }

    // Also true while a build-all queue is still running on the import page.
    internal val canSaveNow: Boolean
        get() = canSave || (buildQueue.isNotEmpty() && editable && model.parent.page == "importDocuments")

    private fun completeDraft(documentID: String?) {
        // The draft id and passcode owner are captured before the request, so the callback removes
        // the archive of this draft even if the fields change in the meantime.
        val identity = draftID
        if (identity.isEmpty()) return
        val passcode = model.parentPasscodeOwner
        val body = obj()
        // The body carries a documentID only when one is given; otherwise it is sent empty.
        if (documentID != null) body.put("documentID", documentID)
        model.parentHTTP("imports/drafts/$identity/complete", body) { response ->
            val status = response.optInt("status")
            // A 404 means the draft is gone on the server, so the local copy is removed as well.
            if (status == 404 || status in 200..299 && decode(response).optString("status") == "saved") removeArchive(identity, passcode)
        }
    }

    /*
     * Turns recognized vocabulary entries into editable word objects, checks and merges them, and
     * routes the parent UI between pages for an import session. Raw entries flow through receiveWords,
     * which validates sizes, normalizes text, merges duplicates for review, then asks the native port
     * for stable IDs before filling the review state or appending directly. Every asynchronous
     * callback captures the current identity and a request number and does nothing once either has
     * moved on, so only the newest operation can change state. Discarding a draft and leaving during
     * recognition both finish through exit, which picks the next page.
     */
    fun discardDraft() {
        // Only an idle, still-empty draft can be discarded: nothing may be running or recognizing,
        // no words or documents may exist yet, and the parent check must pass.
        if (!active || draftID.isEmpty() || working || recognizingDraft || documents.isNotEmpty() || words.isNotEmpty() || !model.parent.allowed()) return
        val identity = this.identity
        // The counter is advanced before the call so the guard captured below already refers to
        // this request.
        val requestIdentity = request + 1
        request = requestIdentity
        val targetID = draftID
        working = true
        workingLabel = "正在取消草稿…"
        notice = ""
        changed()
        // The same currency predicate is handed to parentHTTP and checked again inside the
        // callback, because the session or request may change while the call is pending.
        model.parentHTTP(
            "imports/drafts/$targetID/discard",
            obj(),
            { current(identity) && requestIdentity == request },
        ) { response ->
            if (!(current(identity) && requestIdentity == request)) return@parentHTTP
            working = false
            // A 404 is handled like success: the draft no longer exists on the server, so the
            // local archive entry is removed and the flow leaves.
            if (response.optInt("status") in 200..299 || response.optInt("status") == 404) {
                removeArchive(targetID)
                draftID = ""
                exit()
            } else {
                // Error text from the response body is shown when present; otherwise a generic
                // retry message is used.
                val text = text(decode(response), "error")
                notice = text.ifEmpty { "暂时无法取消，请稍后重试。" }
                changed()
            }
        }
    }

    fun leaveForLater() {
        if (active && recognizingDraft) {
            // The generation bump and clearing polling happen before exit, and only while
            // recognition is still in progress.
            pollGeneration++
            polling = false
            exit()
        }
    }

    private fun exit() {
        // Read before navigating because exit never clears draftID; it decides whether the
        // add-course page refreshes the library.
        val fromDraft = draftID.isNotEmpty()
        // Appending to an existing course wins over exitPage; any exitPage other than
        // parentCatalog falls back to the add-course page.
        if (appending) {
            model.parent.page = "privateEdit"
        } else if (exitPage == "parentCatalog") {
            model.parent.page = "parentCatalog"
            library.refresh()
            library.author.refreshOwnedDrafts()
        } else {
            model.parent.page = "parentAddCourse"
            if (fromDraft) library.refresh()
        }
        changed()
    }

    private fun wordKey(text: String): String = publicWordKey(text)

    private fun wordValid(word: JSONObject): Boolean = importedWordValid(word)

    /**
     * Maps word id to its problems and lists only words that have at least one. Duplicates are
     * checked only for well-spelled keys and only after the first occurrence, so with two words
     * keyed "run" only the second is flagged. Order follows words, which is what lets the first
     * key serve as the first issue.
     */
    val wordIssues: Map<String, List<String>>
        get() {
            val seen = mutableSetOf<String>()
            return words.mapNotNull { word ->
                val text = wordKey(word.optString("text"))
                val problems = buildList {
                    if (!importedSpellingValid(text)) {
                        add("请修正英文拼写，可包含空格、连字符或撇号，最多 400 字。")
                    } else if (!seen.add(text)) {
                        add("这个词已在本页出现，请合并释义或移除此项。")
                    }
                    if (!importedMeaningValid(word.optString("meaning"))) {
                        add("请填写中文释义，最多 400 字。")
                    }
                    if (!importedExampleValid(
                            word.optString("example"),
                            word.optString("exampleTranslation"),
                        )
                    ) {
                        add("请一起填写或清空例句和中文翻译，每项最多 400 字。")
                    }
                }
                if (problems.isEmpty()) null else word.optString("id") to problems
            }.toMap()
        }

    fun showFirstWordIssue() {
        if (!editable || model.parent.page != "importWords") return
        wordIssues.keys.firstOrNull()?.let { showItem(it) }
    }

    /**
     * Issues take precedence: a word with a note appears here only when wordIssues holds nothing
     * for its id.
     */
    val pendingWordReviews: List<JSONObject>
        get() {
            val flagged = wordIssues
            return words.filter { word ->
                word.optString("note").isNotBlank() && word.optString("id") !in flagged
            }
        }

    fun showFirstPendingWordReview() {
        if (!editable || model.parent.page != "importWords") return
        pendingWordReviews.firstOrNull()?.let { showItem(it.optString("id")) }
    }

    fun wordNoteReviewed(word: JSONObject): Boolean {
        return word.optString("id") in reviewedWordIDs
    }

    private fun receiveWords(
        entries: List<JSONObject>,
        key: String,
        id: Int,
        courseID: String? = null,
    ) {
        // The whole batch is rejected when it has 0 or more than 300 entries, when word or meaning
        // is missing or not a string, or when any raw field is over its length cap.
        if (entries.size !in 1..300 || entries.any { word ->
                word.opt("word") !is String || word.opt("meaning") !is String ||
                    word.optString("word").length > 200 ||
                    word.optString("meaning").length > 500 ||
                    word.optString("note").length > 500 ||
                    word.optString("example").length > 400 ||
                    word.optString("exampleTranslation").length > 400
            }
        ) {
            working = false
            notice = "识别词条不完整，请重新识别或拆分资料。"
            changed()
            return
        }
        // The normalized key is kept only if it is a valid spelling; otherwise the raw text stays
        // so the user can correct what was recognized. aiMeaning keeps a copy of the meaning only
        // when meaningOrigin is "ai".
        val wordInputs = entries.map { word ->
            val raw = word.optString("word")
            val normalized = wordKey(raw)
            val meaning = word.optString("meaning").trim()
            val example = word.optString("example").trim()
            val exampleTranslation = word.optString("exampleTranslation").trim()
            val aiMeaning = if (word.optString("meaningOrigin") == "ai") meaning else ""
            obj(
                "text" to if (importedSpellingValid(normalized)) normalized else raw,
                "meaning" to meaning,
                "note" to word.optString("note").trim(),
                "example" to example,
                "exampleTranslation" to exampleTranslation,
                "aiMeaning" to aiMeaning,
            )
        }
        // Clean entries appended to an existing course skip the review page.
        val deterministicOnly = appending && wordInputs.all { input ->
            importedWordValid(input) && input.optString("note").isEmpty()
        }
        val reviewedWords = if (deterministicOnly) wordInputs else mergeWordsForReview(wordInputs)
        // Seeds for stable IDs: a valid spelling gives "session/text", so the same word in the
        // same session gets the same ID; otherwise the index is used, e.g. session "s1" with a bad
        // entry at index 3 gives "s1/review/3".
        val reviewTexts = reviewedWords.mapIndexed { index, word ->
            val text = word.optString("text")
            if (importedSpellingValid(text)) "$session/$text" else "$session/review/$index"
        }
        port.call("stableUUIDs", obj("texts" to arr(reviewTexts))) { response ->
            if (!(current(key) && request == id && active)) return@call
            val ids = strings(response, "texts")
            // The returned list must line up one to one with reviewedWords, since IDs are assigned
            // by index.
            if (!response.optBoolean("ok") || ids.size != reviewedWords.size) {
                working = false
                notice = "词条暂未准备完整，请重新识别。"
                changed()
                return@call
            }
            if (!ids.all(::courseUploadID)) {
                working = false
                notice = "词条暂未准备完整，请重新识别。"
                changed()
                return@call
            }
            // IDs get a "w-" prefix; the deterministic path hands them straight to append and
            // skips the review page.
            val prepared = reviewedWords.mapIndexed { index, word -> word.put("id", "w-${ids[index]}") }
            if (deterministicOnly) {
                append(prepared, key, id)
                return@call
            }
            working = false
            // Built from the original entries rather than the merged list, so it keeps one row per
            // recognized line, with that line's check messages and note joined by newlines.
            recognizedWords = entries.mapIndexed { index, rec ->
                val word = wordInputs[index]
                val marks = buildList {
                    if (!importedSpellingValid(wordKey(word.optString("text")))) {
                        add("请对照原图核对英文，可把括号等用法标记移到释义，或删除这一行。")
                    }
                    if (!importedMeaningValid(word.optString("meaning"))) {
                        add("请核对中文释义，最多 400 字。")
                    }
                    if (!importedExampleValid(word.optString("example"), word.optString("exampleTranslation"))) {
                        add("请核对例句和中文翻译，两项一起填写或清空，每项最多 400 字。")
                    }
                    if (word.optString("note").isNotEmpty()) add(word.optString("note"))
                }
                obj("word" to rec.optString("word"), "meaning" to rec.optString("meaning"), "note" to marks.joinToString("\n"))
            }
            // Without a courseID the words target a private course named after the session.
            words = prepared; wordCourseID = courseID ?: "private-$session"; reviewed = false
            reviewedWordIDs = emptySet(); documents = emptyList()
            documentID = ""
            // The first five words start out selected.
            selectedWords = words.take(5).map { it.optString("id") }.toSet()
            model.parent.page = "importWords"; changed()
        }
    }

    /**
     * Merges entries that share a valid spelling into the first occurrence and copies each first
     * entry so the inputs stay untouched. Entries with invalid spelling are never indexed, so each
     * stays its own row.
     */
    private fun mergeWordsForReview(incoming: List<JSONObject>): List<JSONObject> {
        val merged = mutableListOf<JSONObject>()
        val indexByText = mutableMapOf<String, Int>()
        incoming.forEach { word ->
            val text = word.optString("text")
            val mergedIndex = indexByText[text]
            if (mergedIndex == null) {
                if (importedSpellingValid(text)) indexByText[text] = merged.size
                merged += word.copyJSON()
                return@forEach
            }
            val first = merged[mergedIndex]
            val firstMeaning = first.optString("meaning")
            val incomingMeaning = word.optString("meaning")
            // When the meanings match and the first entry has no example, the incoming example and
            // its translation are copied over, even if they are empty.
            val contextOnly = firstMeaning == incomingMeaning &&
                first.optString("example").isEmpty() && first.optString("exampleTranslation").isEmpty()
            if (contextOnly) {
                first.put("example", word.optString("example"))
                first.put("exampleTranslation", word.optString("exampleTranslation"))
            }
            // Meanings are compared as pieces split on the full-width semicolon: first "A；B" plus
            // incoming "B" stays unchanged, while incoming "C" gives "A；B；C".
            val overlaps = firstMeaning.split("；").contains(incomingMeaning)
            if (incomingMeaning.isNotEmpty() && !overlaps) {
                first.put("meaning", listOf(firstMeaning, incomingMeaning).filter { it.isNotEmpty() }.joinToString("；"))
            }
            // Uses the meaning as it was before the append above, and adds a conflict note only
            // when originalsOnly is set and both meanings are non-blank.
            val conflict = originalsOnly && firstMeaning.isNotBlank() &&
                incomingMeaning.isNotBlank() && !firstMeaning.split("；").contains(incomingMeaning)
            // Notes from both entries and any conflict note are joined after dropping empty and
            // repeated ones.
            first.put("note", listOf(
                first.optString("note"),
                word.optString("note"),
                if (conflict) "同一个词识别到多种释义，请核对原稿。" else "",
            ).filter(String::isNotEmpty).distinct().joinToString("；"))
        }
        return merged
    }

    /*
     * Imports recognized learning documents and generates extra content for selected words, keeping
     * all page state in private fields and calling changed() after each state change. receiveDocuments
     * validates recognized drafts and gets identities for them through the native port's stableUUIDs
     * call. It then assigns a course ID to each document, resets per-import state, and routes
     * model.parent.page to a single-document or multi-document page. generateWordContent posts the
     * selected words to private-courses/generate in sequential batches and merges the results only
     * after every batch succeeds. The request counter is the shared guard: long operations capture it,
     * and cancelWait increments it so that late callbacks are ignored.
     */
    /**
     * identity and called are the surface key and request marker captured when recognition
     * started; uuids may carry server course IDs keyed by document id, and ids lists document ids
     * already saved. On any structural failure working is cleared, and the earlier documents stay
     * as they were.
     */
    private fun receiveDocuments(
        value: List<JSONObject>,
        identity: String,
        called: Int,
        uuids: JSONObject?,
        ids: List<String>
    ) {
        // Set-level check: there must be 1 to 20 drafts with distinct ids; for example, two drafts
        // both with id "a" give one distinct id and are rejected.
        if (value.isEmpty() || value.size > 20 || value.map { it.optString("id") }.distinct().size != value.size)  {
            working = false
            notice = "识别资料结构不完整，请重新识别。"
            changed()
            return
        }

        // Each draft needs a non-blank id and title, 1 to 20 pages, the questions, issues and
        // materials arrays present, and at most 100 questions.
        for (draft in value) {
            if (
                draft.optString("id").isBlank() ||
                draft.optString("title").isBlank() ||
                draft.optInt("pageCount") !in 1..MAX_DRAFT_PAGES ||
                draft.optJSONArray("questions") == null ||
                draft.optJSONArray("issues") == null ||
                draft.optJSONArray("materials") == null ||
                draft.objects("questions").size > 100
            ) {
                working = false
                notice = "识别资料结构不完整，请重新识别。"
                changed()
                return
            }
        }

        // Keys are scoped by session; for example, session "s1" and id "a" give "s1/document/a".
        val publicIDs = value.map { "$session/document/${it.optString("id")}" }
        port.call("stableUUIDs", obj("texts" to arr(publicIDs))) { result ->
            if (!current(identity) || request != called || !active) return@call
            val identities = result.strings("texts")
            working = false
            // Identities are matched to drafts by index, so their count must equal the draft
            // count.
            if (!result.optBoolean("ok") || identities.size != value.size) {
                notice = "资料暂未准备完整，请重新识别。"
            } else if (!identities.all { it.courseUploadID() }) {
                notice = "资料暂未准备完整，请重新识别。"
                changed()
                return@call
            } else {
                documents = value.map { it.copyJSON() }
                // Every question starts unreviewed, whatever the draft carried.
                for (document in documents) document.objects("questions").forEach { it.put("reviewed", false) }
                // Prefer a well-formed course ID from the server, otherwise derive a private one from the stable UUID.
                courseIDs = value.mapIndexed { index, document ->
                    val fromServer = uuids?.text(document.optString("id"))?.takeIf { it.matches(importCourseID) }
                    document.optString("id") to (fromServer ?: "private-${identities[index]}")
                }.toMap()
                savedIDs = ids.mapNotNull(courseIDs::get).toSet()
                // A new import discards word, selection, review and build-queue state left from
                // the previous one.
                words = emptyList()
                documentID = ""
                expandedPreviewSections = emptySet()
                selectedPractice = emptySet()
                reviewed = false
                buildQueue = emptyList()
                // With originalsOnly set, exactly one document and nothing saved, the list page is
                // skipped and that document opens directly.
                if (originalsOnly && documents.size == 1 && savedIDs.isEmpty()) {
                    documentID = documents.single().optString("id")
                    model.parent.page = "importDocument"
                } else {
                    model.parent.page = "importDocuments"
                }
            }
            changed()
        }
    }

    /**
     * While a draft is being recognized, cancelling is handed to leaveForLater instead.
     */
    fun cancelWait() {
        if (recognizingDraft) {
            leaveForLater()
            return
        }
        if (!working || !active) return
        // Incrementing the request counter invalidates the marker held by every pending callback,
        // so their results are discarded when they arrive.
        request += 1
        working = false
        sampling = false
        generating = false
        notice = "已取消等待，原页面仍保留。"
        changed()
    }

    fun toggleWordGeneration() {
        if (!canConfigureWordGeneration) return
        wordGenerationExpanded = !wordGenerationExpanded
        changed()
    }

    fun selectGenerationWords(ids: Set<String>) {
        if (!canConfigureWordGeneration) return
        // Only eligible ids are kept; for example, ids {"a","z"} with eligible words a and b
        // select {"a"}.
        selectedWords = eligibleWords.map { it.optString("id") }.filter(ids::contains).toSet()
        changed()
    }

    fun configureWordGeneration(
        examples: Boolean = generateExamples,
        reading: Boolean = generateReading,
        grouped: Boolean = groupReadingChallenges
    ) {
        if (!canConfigureWordGeneration) return
        generateExamples = examples
        generateReading = reading
        groupReadingChallenges = grouped
        changed()
    }

    /**
     * Clears the note of a word shown on the current page and records the word as reviewed.
     */
    fun reviewWordNote(expected: JSONObject, key: String = this.identity) {
        if (
            !surfaceCurrent(key) ||
            !editable ||
            expected.optString("note").isBlank()
        ) return
        val wordID = expected.optString("id")
        // The object must be the same instance shown on the page, compared by reference, so an
        // object from an older words list or another item is ignored.
        when (model.parent.page) {
            "importWords" -> if (words.isEmpty() || words.none { it === expected }) return
            "importWord" -> if (item !== expected) return
            else -> return
        }
        // A word that still has an entry in wordIssues keeps its note.
        if (wordIssues.containsKey(wordID)) return
        expected.put("note", "")
        reviewedWordIDs += wordID
        changed()
    }

    /**
     * Builds the request payload for one word: the id, the text passed through wordKey, and the
     * trimmed meaning.
     */
    @JvmName("vocabularyWordOf")
    private fun JSONObject.vocabularyWord() = obj(
        "id" to optString("id"), "text" to wordKey(optString("text")), "meaning" to optString("meaning").trim()
    )

    fun generateWordContent() {
        if (!canGenerateWords || !model.parent.allowed()) return
        val selected = eligibleWords.filter { it.optString("id") in selectedWords }
        // Batches hold up to 10 words; for example, 23 selected words give batches of 10, 10 and
        // 3.
        val batches = selected.map { it.vocabularyWord() }.chunked(10)
        // Settings are captured now, so edits made during generation do not change what the
        // remaining batches send.
        val identity = this.identity
        val marker = ++request
        val title = wordTitle.trim().ifEmpty { "我的单词" }
        val exampleRequest = generateExamples
        val readingRequest = generateReading
        val layout = if (groupReadingChallenges) "grouped" else "combined"
        val supplements = mutableListOf<JSONObject>()
        working = true
        generating = true
        generatedWordCount = 0
        notice = ""
        model.dismissParentKeyboard()
        changed()

        // Each callback checks the surface, that the page is still importWords, and that no newer
        // request replaced this marker.
        fun stillCurrent() =
            surfaceCurrent(identity) && model.parent.page == "importWords" && marker == request

        fun next(index: Int) {
            if (!stillCurrent()) return
            val batch = batches[index]
            model.parentHTTP(
                "private-courses/generate",
                obj(
                    "id" to wordCourseID,
                    "title" to title,
                    "words" to arr(batch),
                    "examples" to exampleRequest,
                    "reading" to readingRequest,
                    "layout" to layout
                ),
                { stillCurrent() }
            ) { response ->
                if (!stillCurrent()) return@parentHTTP
                // An unparsable body becomes an empty object, so the status check or the
                // validation below reports the failure.
                val document = try {
                    JSONObject(response.optString("body"))
                } catch (_: Throwable) {
                    obj()
                }
                if (response.optInt("status") !in 200..299) {
                    finishGeneration(document.optString("error").ifBlank { "内容未生成，原词条和已有内容仍保留，请重试。" })
                    return@parentHTTP
                }
                if (!document.validWordGeneration(batch, exampleRequest, readingRequest)) {
                    finishGeneration("生成内容不完整，原词条和已有内容仍保留，请重试。")
                    return@parentHTTP
                }
                // Results collect only in the local list; shared state is untouched until every
                // batch has passed.
                supplements += document
                generatedWordCount += batch.size
                // Batches run one after another: the next request is sent only from inside the
                // previous response.
                if (index + 1 < batches.size) {
                    changed()
                    next(index + 1)
                    return@parentHTTP
                }
                val lessons = supplements.flatMap { it.objects("lessons") }
                val materials = supplements.flatMap { it.objects("materials") }
                // Lesson and material ids must be unique across all batches combined before
                // anything is merged.
                if (
                    lessons.map { it.optString("id") }.distinct().size != lessons.size ||
                    materials.map { it.optString("id") }.distinct().size != materials.size
                ) {
                    finishGeneration("补充内容编号重复，原内容仍保留，请重新生成。")
                    return@parentHTTP
                }
                // associateBy keeps the last example for each wordID.
                val examples = supplements.flatMap { it.objects("examples") }
                    .associateBy { it.optString("wordID") }
                words.forEach { word ->
                    val example = examples[word.optString("id")] ?: return@forEach
                    // An example is filled in only when both the sentence and its translation are
                    // blank, so content already present is kept.
                    if (word.optString("example").isBlank() && word.optString("exampleTranslation").isBlank()) {
                        word.put("example", example.optString("sentence"))
                        word.put("exampleTranslation", example.optString("translation"))
                    }
                }
                supplementalLessons = mergeWordSupplement(supplementalLessons, lessons)
                supplementalMaterials = mergeWordSupplement(supplementalMaterials, materials)
                // New content resets both review flags, so the results must be reviewed again.
                hasGeneratedWords = true
                generatedWordsReviewed = false
                reviewed = false
                finishGeneration()
            }
        }

        next(0)
    }

    /*
     * Runs the editing steps of the import review flow. These cover confirming generated vocabulary,
     * editing, regrouping and removing supplemental lessons, picking a supplemental answer through a
     * native chooser, and generating document practice in sequential batches. Each entry point first
     * checks that editing is allowed and that the parent page matches its step, so calls arriving
     * after navigation do nothing. Edits clear the reviewed flags and then notify through changed or
     * inputChanged. Asynchronous callbacks capture identity or a request counter and drop their
     * results once these no longer match.
     */
    // 生成的词汇补充按 id 覆盖已有条目，新条目使用副本。
    private fun mergeWordSupplement(current: List<JSONObject>, generated: List<JSONObject>): List<JSONObject> {
        // Example: current ids a, b and generated ids b, c yield a followed by copies of b and c,
        // so replaced entries move to the end.
        val generatedIDs = generated.map { it.optString("id") }.toSet()
        return current.filter { it.optString("id") !in generatedIDs } + generated.map { copyJSON(it) }
    }

    // 词汇补充课的确认流程。
    fun reviewGeneratedWords(value: Boolean) { if (editable && model.parent.page == "importWords" && hasGeneratedWords) { generatedWordsReviewed = value; changed() } }

    fun openSupplemental() { if (editable && model.parent.page == "importWords" && supplementalLessons.isNotEmpty()) model.parent.page = "importSupplemental" }

    fun showSupplementalQuestion(id: String) { if (editable && model.parent.page == "importSupplemental") { selectedID = id; model.parent.page = "importSupplementalQuestion" } }

    fun editSupplemental(expected: JSONObject, field: String, value: String) {
        if (!editable || model.parent.page != "importSupplemental") return
        val limit = when {
            // Lists are matched by reference. Material text is capped at 100000 characters and
            // lesson titles at 400, and any other field or object returns unchanged.
            field == "text" && supplementalMaterials.any { it === expected } -> 100_000
            field == "title" && supplementalLessons.any { it === expected } -> 400
            else -> return
        }
        // The reviewed flags are cleared only when assignField reports that it wrote the value.
        if (assignField(expected, field, value, listOf(field), limit)) { generatedWordsReviewed = false; reviewed = false; inputChanged() }
    }

    fun setSupplementalLayout(lesson: JSONObject, grouped: Boolean) {
        if (!editable || model.parent.page != "importSupplemental") return
        if (supplementalLessons.none { it === lesson }) return
        // Questions with skill "general" form the context group and those with "reading" form the
        // reading group, and questions with any other skill join neither.
        val groups = listOf("context" to "general", "reading" to "reading").map { (id, skill) -> obj("id" to id, "title" to if (id == "context") "语境挑战" else "阅读挑战", "questionIDs" to arr(objects(lesson, "questions").filter { it.optString("skill") == skill }.map { it.optString("id") })) }
        val next = obj()
        // Builds a new object without the old groups, so ungrouping just omits the key and the
        // list swaps the lesson by reference.
        for (key in lesson.keySet().filter { it != "challengeGroups" }) { next.put(key, lesson.opt(key)) }
        if (grouped) next.put("challengeGroups", arr(groups))
        supplementalLessons = supplementalLessons.map { if (it === lesson) next else it }
        generatedWordsReviewed = false; reviewed = false; changed()
    }

    fun removeSupplemental(lesson: JSONObject) {
        if (!editable || model.parent.page != "importSupplemental") return
        if (supplementalLessons.none { it === lesson }) return
        supplementalLessons = supplementalLessons.filter { it !== lesson }
        // Materials survive only if a remaining lesson's questions or practice questions list
        // their id in materialIDs.
        val copiedQuestions = supplementalLessons.flatMap { objects(it, "questions") + objects(it, "practiceQuestions") }
        val usedMaterials = copiedQuestions.flatMap { strings(it, "materialIDs") }.toSet()
        supplementalMaterials = supplementalMaterials.filter { it.optString("id") in usedMaterials }
        generatedWordsReviewed = false; reviewed = false
        // With no lessons left the supplemental page has nothing to show, so it returns to the
        // word page.
        if (supplementalLessons.isEmpty()) model.parent.page = "importWords"
        changed()
    }

    /**
     * Only quote or translation of evidence belonging to the question now shown can change, capped
     * at 10000 characters.
     */
    fun editSupplementalEvidence(question: JSONObject, evidence: JSONObject, field: String, value: String) { if (editable && model.parent.page == "importSupplementalQuestion" && item === question && objects(question, "evidence").any { it === evidence } && assignField(evidence, field, value, listOf("quote", "translation"), 10_000)) { generatedWordsReviewed = false; reviewed = false; inputChanged() } }

    fun chooseSupplementalAnswer(question: JSONObject) {
        if (!editable || model.parent.page != "importSupplementalQuestion" || item !== question) return
        val options = objects(question, "options")
        val ids = options.map { it.optString("id") }
        // The chooser preselects the first current answer option, and indexOf gives -1 when it is
        // absent.
        val current = question.optJSONObject("answer")?.let { strings(it, "optionIDs") }?.firstOrNull().orEmpty()
        // The captured identity writes the answer against the state that opened the chooser, and a
        // dismissed chooser, another question shown or an index outside the options writes
        // nothing.
        val expectedIdentity = identity
        port.call("chooseConfiguration", obj("title" to "正确选项", "options" to arr(options.map { it.optString("text") }), "selected" to ids.indexOf(current))) { result ->
            if (item !== question || !result.optBoolean("ok")) return@call
            val index = result.optInt("index", -1)
            ids.getOrNull(index)?.let { field(expectedIdentity, "answer", it) }
        }
    }

    fun showIssuePage(page: Int) { if (model.parent.page == "importDocument" && editable) pageFor(page)?.let { showOriginal(it.optString("id")) } }

    /**
     * Ids that are already saved or not in documents are refused.
     */
    fun openDocument(id: String) { if (editable && model.parent.page == "importDocuments" && !documentSaved(id)) { if (documents.none { it.optString("id") == id }) return; documentID = id; buildQueue = emptyList(); expandedPreviewSections = emptySet(); selectedPractice = emptySet(); reviewed = false; model.parent.page = "importDocument" } }

    // 进入文档页面时从空选择开始。
    fun selectPracticeSource(id: String, selected: Boolean, expected: String = documentIdentity) {
        if (editable && expected == documentIdentity && model.parent.page == "importDocument" && id in practiceSourceIDs) {
            selectedPractice = if (selected) selectedPractice + id else selectedPractice - id; changed()
        }
    }

    fun toggleAllPracticeSources(expected: String = documentIdentity) {
        if (editable && expected == documentIdentity && model.parent.page == "importDocument" && model.appConfiguration.aiGenerationEnabled) {
            // A partial selection becomes all, and a full selection becomes none.
            val all = practiceSourceIDs.toSet(); selectedPractice = if (selectedPractice == all) emptySet() else all; changed()
        }
    }

    fun generatePractice(expected: String = documentIdentity) {
        if (expected != documentIdentity || !canGenerate || !model.parent.allowed()) return
        // The request carries a copy with every studentAnswer blanked, leaving the live document
        // untouched.
        val base = copyJSON(document!!)
        objects(base, "questions").forEach { it.put("studentAnswer", "") }
        // 大段练习按每批 10 个段落生成。
        val batches = practiceSourceIDs.filter { it in selectedPractice }.chunked(10)
        // Incrementing request makes generatePracticeStillCurrent fail for any earlier generation
        // still in flight.
        val key = identity; val generation = ++request
        working = true; generating = true; generatedPracticeCount = 0; notice = ""; model.dismissParentKeyboard(); changed()
        generatePracticeBatch(batches, this, base, key, expected, generation, mutableListOf(), mutableSetOf(), 0)
    }

    /*
     * Edits an imported learning document in place as the user moves between import pages, and stores
     * practice questions that arrive in batches. The showItem and showPracticeQuestion handlers set
     * selectedID, and the field, option, review and include handlers then use it to find what they
     * change. Each handler first checks editable, the document identity or surface key, and the
     * current page, so a stale event is dropped. Edits pass through assignField, which reports whether
     * anything changed, and every real edit calls invalidateReview before the change notification.
     */
    fun showPracticeQuestion(id: String, expected: String = documentIdentity) {
        // Drops the call if the document changed after the caller captured its identity, or if the
        // user has left the document page.
        if (!editable || expected != documentIdentity || model.parent.page != "importDocument") return
        // Comparing with true also rejects a missing document, a missing list or an unknown id.
        if (document?.let { objects(it, "practiceQuestions") }?.any { it.optString("id") == id } != true) return
        selectedID = id
        model.parent.page = "importPracticeQuestion"
    }

    fun showItem(id: String, material: Boolean = false) {
        if (!editable) return
        // The target page depends on the current page, and any other page returns before
        // selectedID changes.
        val page = when (model.parent.page) {
            "importWords" -> "importWord"
            "importDocument" -> if (material) "importMaterial" else "importQuestion"
            else -> return
        }
        selectedID = id
        model.parent.page = page
    }

    fun field(key: String, name: String, value: String) {
        // Ignores input from a surface whose key is no longer current.
        if (!surfaceCurrent(key) || !editable) return
        when (model.parent.page) {
            "importDocument" -> if (!assignField(document, name, value, listOf("title", "subject"), 400)) return
            "importMaterial" -> if (!assignField(item, name, value, listOf("title", "text"), 100000)) return
            "importQuestion", "importPracticeQuestion", "importSupplementalQuestion" -> {
                if (name == "answer") {
                    val question = item ?: return
                    // Text questions take one accepted answer per line, while other types take
                    // option ids split on ASCII or full-width commas, so "a, b，c" becomes [a, b,
                    // c].
                    val selectAnswer = question.optString("type") == "text"
                    val parts = value.split(if (selectAnswer) Regex("\n") else Regex("[,，]"))
                        .map(String::trim)
                        .filter { it.isNotEmpty() }
                    val key = if (selectAnswer) "acceptedTexts" else "optionIDs"
                    // Returns when the parsed list equals the stored one, so retyping the same
                    // answer does not reset review.
                    if (question.optJSONObject("answer")?.let { strings(it, key) } == parts) return
                    // Both keys are always written, and the unused one is an empty array.
                    question.put("answer", obj(
                        "acceptedTexts" to arr(if (selectAnswer) parts else emptyList()),
                        "optionIDs" to arr(if (selectAnswer) emptyList() else parts)
                    ))
                    // In originals-only mode, an answer typed for an original question is marked
                    // as coming from the parent.
                    if (originalsOnly && model.parent.page == "importQuestion") markParentAnswer(question)
                } else {
                    if (!assignField(item, name, value, listOf("prompt", "explanation"), 10000)) {
                        return
                    }
                    // Records the typed explanation so that markParentAnswer will not replace it.
                    if (name == "explanation") parentExplanations += selectedID
                }
            }
            "importWords" -> {
                if (appending) return
                // Only the title is editable here, capped at 400 characters, and it is ignored
                // while appending.
                if (name != "title" || wordTitle == value.take(400)) return
                wordTitle = value.take(400)
            }
            "importWord" -> if (!assignField(item, name, value, listOf("text", "meaning", "example", "exampleTranslation"), 500)) return
            else -> return
        }
        // Edits to words or supplemental questions mean the generated words need review again.
        if (model.parent.page in setOf("importWord", "importSupplementalQuestion")) generatedWordsReviewed = false
        // Material edits clear the reviewed flag of every question, and original-question edits
        // clear only that one. Practice edits pass null, which matches no entry, so only the
        // document-wide flag resets.
        invalidateReview(if (model.parent.page == "importQuestion") selectedID else null, model.parent.page == "importMaterial")
        inputChanged()
        // A subject edit also calls changed, while other fields rely on inputChanged alone.
        if (model.parent.page == "importDocument" && name == "subject") changed()
    }

    private fun markParentAnswer(question: JSONObject) {
        val entry = questionEntry(question.optString("id")) ?: return
        // Returns if the answer is already parent-marked or unprovided, so the default explanation
        // is written only on the first switch.
        if (entry.optString("answerOrigin") in setOf("parent", "unprovided")) return
        entry.put("answerOrigin", "parent")
        if (question.optString("id") !in parentExplanations) {
            // The default explanation is used only when the user has not typed one.
            question.put("explanation", "答案由家长填写。")
        }
    }

    fun useAlternativeAnswer(id: String, expected: String = documentIdentity) {
        if (!editable || expected != documentIdentity || model.parent.page != "importDocument") return
        val entry = questionEntry(id) ?: return
        val alternative = entry.optJSONObject("alternativeAnswer") ?: return
        val question = entry.optJSONObject("question") ?: return
        val current = entry.optString("answerOrigin")
        // Only a printed or inferred answer is saved as the next alternative, so swapping twice
        // restores it. Any other origin leaves null as the alternative.
        val originalAnswer = if (current in setOf("printed", "inferred")) {
            question.optJSONObject("answer")?.let {
                obj("origin" to current, "answer" to copyJSON(it), "explanation" to question.optString("explanation"))
            }
        } else null
        // Returns before any write if the alternative has no answer, so the entry stays unchanged.
        val replacement = alternative.optJSONObject("answer") ?: return
        question.put("answer", copyJSON(replacement))
        question.put("explanation", alternative.optString("explanation"))
        entry.put("answerOrigin", alternative.optString("origin"))
        // For example, a printed answer A with alternative B leaves B showing under B's origin,
        // and the printed A becomes the alternative.
        entry.put("alternativeAnswer", originalAnswer)
        // The explanation now comes from the alternative, so it no longer counts as user-typed.
        parentExplanations = parentExplanations - id
        invalidateReview(id)
        changed()
    }

    private fun assignField(target: JSONObject?, name: String, value: String, names: List<String>, limit: Int): Boolean {
        // Returns false for a null target, a name outside the allowed list, or a value that is
        // equal after truncation. For example, with a limit of 400, a 500-character paste whose
        // first 400 characters match the stored text changes nothing.
        if (target == null || name !in names || target.optString(name) == value.take(limit)) return false
        target.put(name, value.take(limit))
        return true
    }

    fun option(key: String, id: String, value: String) {
        if (!surfaceCurrent(key) || !editable) return
        if (model.parent.page !in setOf("importQuestion", "importPracticeQuestion", "importSupplementalQuestion")) return
        // The option is looked up by id inside the selected item, and a missing option ends the
        // call.
        val option = item?.let { objects(it, "options") }?.firstOrNull { it.optString("id") == id } ?: return
        if (!assignField(option, "text", value, listOf("text"), 2000)) return
        if (model.parent.page == "importSupplementalQuestion") generatedWordsReviewed = false
        invalidateReview(if (model.parent.page == "importQuestion") selectedID else null)
        inputChanged()
    }

    private fun invalidateReview(original: String? = null, allOriginals: Boolean = false) {
        reviewed = false
        // Each entry wraps its question under "question", and the reviewed flag sits on the entry.
        document?.let { objects(it, "questions") }?.filter {
            allOriginals || it.optJSONObject("question")?.optString("id") == original
        }?.forEach { it.put("reviewed", false) }
        // Drops selected practice sources that are no longer in practiceSourceIDs.
        selectedPractice = selectedPractice.intersect(practiceSourceIDs.toSet())
    }

    /**
     * True only on the question page, when the selected entry has reviewed set to true.
     */
    val questionReviewed: Boolean get() = model.parent.page == "importQuestion" &&
        document?.let { objects(it, "questions") }?.firstOrNull { it.optJSONObject("question")?.optString("id") == selectedID }?.optBoolean("reviewed") == true

    fun confirmQuestionReviewed(value: Boolean, expected: String = documentIdentity, questionID: String = selectedID) {
        // A questionID captured earlier no longer matches if the selection has moved, and the
        // confirmation is then ignored.
        if (!editable || expected != documentIdentity || questionID != selectedID || model.parent.page != "importQuestion") return
        document?.let { objects(it, "questions") }?.firstOrNull {
            it.optJSONObject("question")?.optString("id") == selectedID
        }?.put("reviewed", value)
        reviewed = false
        // Withdrawing review removes the question from the practice selection, but confirming does
        // not add it.
        if (!value) selectedPractice = selectedPractice - selectedID
        changed()
    }

    fun include(id: String, selected: Boolean? = null, expected: String = documentIdentity) {
        // Away from the document page, inclusion can only be toggled for the selected question in
        // originals-only mode.
        if (!editable || expected != documentIdentity ||
            (model.parent.page != "importDocument" && !(originalsOnly && model.parent.page == "importQuestion" && id == selectedID))) return
        val entry = document?.let { objects(it, "questions") }?.firstOrNull {
            it.optJSONObject("question")?.optString("id") == id
        } ?: return
        // Without a value the flag toggles, and a missing flag counts as included, so the first
        // toggle excludes the question.
        entry.put("included", selected ?: !entry.optBoolean("included", true))
        invalidateReview()
        changed()
    }

    companion object {
        /**
         * A generation counts while its import, document and page are current and no newer
         * request has started.
         */
        fun generatePracticeStillCurrent(ldi: LearningDocumentImport, key: String, identity: String, generation: Int): Boolean =
            ldi.current(key) && ldi.active && identity == ldi.documentIdentity &&
                ldi.model.parent.page == "importDocument" && ldi.request == generation

        // Sends one batch of source questions; its reply moves on to the next batch, so only one
        // request is outstanding and results arrive in order.
        private fun generatePracticeBatch(
            batches: List<List<String>>,
            ldi: LearningDocumentImport,
            template: JSONObject,
            key: String,
            identity: String,
            generation: Int,
            accumulated: MutableList<JSONObject>,
            seenIDs: MutableSet<String>,
            index: Int,
        ) {
            if (!generatePracticeStillCurrent(ldi, key, identity, generation)) return
            val batch = batches[index]
            ldi.model.parentHTTP(
                "imports/practice",
                obj("document" to template, "questionIDs" to arr(batch)),
                { generatePracticeStillCurrent(ldi, key, identity, generation) },
            ) { response ->
                generatePracticeBatchReceived(ldi, template, batch, accumulated, index, batches, key, identity, generation, seenIDs, response)
            }
        }

        // Handles the server reply for one batch of generated practice questions and moves on to the next batch.
        private fun generatePracticeBatchReceived(
            ldi: LearningDocumentImport,
            template: JSONObject,
            kinds: List<String>,
            accumulated: MutableList<JSONObject>,
            index: Int,
            batches: List<List<String>>,
            key: String,
            identity: String,
            generation: Int,
            seenIDs: MutableSet<String>,
            response: JSONObject
        ) {
            // Replies that arrive after this generation has been superseded are discarded.
            if (!generatePracticeStillCurrent(ldi, key, identity, generation)) return
            // A body that is not JSON becomes an empty object, so its code and error fields read
            // as empty.
            val data = try {
                JSONObject(response.optString("body"))
            } catch (e: Throwable) { obj() }
            // A non-2xx reply ends the run, using the server's limit message when one is present,
            // otherwise a fixed message, with 409 meaning work is already in progress.
            if (response.optInt("status") !in 200 until 300) {
                ldi.finishGeneration(when {
                    data.optString("code") == "generation_limit_reached" && data.optString("error").isNotBlank() -> data.optString("error")
                    data.optString("code") == "generation_unavailable" -> "同类练习服务尚未配置，请联系应用提供方。"
                    response.optInt("status") == 409 -> "正在识别或生成内容，请稍候再试。"
                    else -> "同类练习未生成，原题和已有练习仍保留，请联网后重试。"
                })
                return
            }
            val batch = objects(data, "questions")
            if (!validImportedPractice(template, kinds, batch)) {
                ldi.finishGeneration("同类练习结构不完整，原题和已有练习仍保留，请重新生成。")
                return
            }
            val batchIDs = batch.map { it.optString("id") }
            // Set.add returns false for an id already seen in this batch or an earlier one, and
            // any duplicate aborts the whole run.
            if (batchIDs.any { !seenIDs.add(it) }) {
                ldi.finishGeneration("同类练习结构不完整，原题和已有练习仍保留，请重新生成。")
                return
            }
            accumulated += batch.map { copyJSON(it) }
            ldi.generatedPracticeCount = accumulated.size
            // With three batches, only index 2 writes practiceQuestions, so existing practice
            // stays until every batch has succeeded.
            if (index + 1 == batches.size) {
                ldi.document!!.put("practiceQuestions", arr(accumulated))
                ldi.reviewed = false
                ldi.finishGeneration()
                return
            }
            // For an intermediate batch, notifies the change so the running count shows, then
            // requests the next batch with the same generation.
            ldi.changed()
            generatePracticeBatch(batches, ldi, template, key, identity, generation, accumulated, seenIDs, index + 1)
        }
    }

    /*
     * Runs the parent-side import of recognized study material: reviewing recognized words or
     * documents, saving them as private courses through the library, appending words to an existing
     * course, and leaving the import. The state lives in private fields and only counts while the
     * parent page is in routes. Asynchronous callbacks compare a captured identity and request number,
     * so results that arrive after a page change or a cancellation are dropped. The library reports
     * back through didSave and catalogRefreshed, which move buildQueue forward and may finish by
     * showing the completed course. back() settles in a fixed priority: failure notice, exit
     * confirmation, pending work, selection, then the page's own route.
     */
    /**
     * Keeps the id or makes "w-" plus 12 hex characters, and prefers text over word. Meanings are
     * wrapped as one group inside an outer array. A single meaning field is used only when the
     * meanings list is empty, and blank meanings are dropped.
     */
    private fun vocabularyWord(source: JSONObject) = obj(
        "id" to source.optString("id").ifBlank { "w-${Random.hex(12)}" },
        "word" to source.optString("text").ifBlank { source.optString("word") }.trim(),
        "meanings" to arr(arr(
            source.strings("meanings")
                .ifEmpty { listOfNotNull(source.optString("meaning").trim().takeIf { it.isNotBlank() }) }.filter { it.isNotBlank() })))

    fun addWord() {
        // The 300 cap matches the 1..300 range that canSave requires.
        if (!editable || model.parent.page != "importWords" || words.size >= 300) return
        val key = identity
        // The id arrives asynchronously. The captured key keeps a late id from adding a word to
        // another child or page.
        model.parentUUID { id ->
            if (!current(key) || !editable || !courseUploadID(id)) return@parentUUID
            val word = obj("id" to "w-$id", "text" to "", "meaning" to "", "note" to "")
            words = words + word
            selectedID = word.optString("id")
            reviewed = false
            model.parent.page = "importWord"
        }
    }

    fun removeWord() {
        if (!editable || model.parent.page != "importWord") return
        // The removed id is also taken out of the reviewed and selected sets. Both review flags
        // reset because the list changed.
        words = words.filterNot { it.optString("id") == selectedID }
        reviewedWordIDs = reviewedWordIDs - selectedID
        selectedWords = selectedWords - selectedID
        reviewed = false
        generatedWordsReviewed = false
        model.parent.page = "importWords"
    }

    fun confirmReviewed(value: Boolean) {
        if (!editable || model.parent.page !in listOf("importWords", "importDocument")) return
        reviewed = value
        // Each question's flag follows the overall one, but stays false for excluded questions.
        // included counts as true when absent.
        document?.objects("questions")?.forEach { it.put("reviewed", value && it.optBoolean("included", true)) }
        // Unchecking review also clears the practice selection.
        if (!value) selectedPractice = emptySet()
        changed()
    }

    /**
     * Review is needed unless originalsOnly. For words in originalsOnly mode, only readyWords must
     * be non-empty. Otherwise the list needs 1..300 words, no duplicates, and reviewed generated
     * words if any were generated.
     */
    val canSave: Boolean get() {
        if (!editable || (!reviewed && !originalsOnly)) return false
        return when (model.parent.page) {
            "importWords" -> wordTitle.isNotBlank() && if (originalsOnly) readyWords.isNotEmpty()
                else words.size in 1..300 && wordIssues.isEmpty() && (!hasGeneratedWords || generatedWordsReviewed)
            "importDocument" -> document?.let(::documentReady) == true
            else -> false
        }
    }

    /**
     * Needs a title and at least one included question. Every included question needs a question
     * object, a non-blank explanation and an answer. Text questions need a non-blank accepted
     * text; other types need at least one option id.
     */
    private fun documentReady(source: JSONObject) = source.optString("title").isNotBlank() &&
            source.objects("questions").filter { it.optBoolean("included", true) }.let { questions ->
                questions.isNotEmpty() && questions.all { item ->
                    val question = item.optJSONObject("question") ?: return@all false
                    val answer = question.optJSONObject("answer")
                    question.optString("explanation").isNotBlank() && if (question.optString("type") == "text")
                        answer?.strings("acceptedTexts")?.any { it.isNotBlank() } == true
                    else answer?.strings("optionIDs")?.isNotEmpty() == true
                }
            }

    /**
     * Works on a copy, so clearing studentAnswer leaves the edited document untouched. In
     * originalsOnly mode, reviewed mirrors included because no manual review took place.
     */
    private fun documentBody(source: JSONObject) = copyJSON(source).also { body ->
        body.objects("questions").forEach {
            it.put("studentAnswer", "")
            if (originalsOnly) it.put("reviewed", it.optBoolean("included", true))
        }
    }.let { body -> obj(
        "id" to courseIDs[source.optString("id")],
        "childID" to model.childID,
        "document" to body,
        "confirmed" to true,
        "omittedConfirmed" to true) }

    /**
     * Also enables the button while duplicates exist, so that save() can lead to the first issue.
     */
    val canRequestSave: Boolean get() = canSave || (!originalsOnly && editable &&
        model.parent.page == "importWords" && wordIssues.isNotEmpty())

    fun save() {
        if (!originalsOnly && editable && model.parent.page == "importWords" && wordIssues.isNotEmpty()) {
            showFirstWordIssue()
            return
        }
        if (!canSave || !model.parent.allowed()) return
        val body: JSONObject
        val path: String
        val title: String
        // Appending skips course creation. Texts are normalized with wordKey and the other fields
        // are trimmed before merging into appendEditor's course.
        if (appending) {
            val entries = words.map { word -> copyJSON(word).also { item ->
                item.put("text", wordKey(word.optString("text")))
                listOf("meaning", "example", "exampleTranslation").forEach { item.put(it, word.optString(it).trim()) }
            } }
            working = true
            changed()
            // The pre-incremented request gives this append its own id, which cancelWait
            // invalidates.
            append(entries, identity, ++request)
            return
        }
        if (model.parent.page == "importWords") {
            title = wordTitle.trim()
            val source = if (originalsOnly) readyWords else words
            body = obj(
                "id" to wordCourseID,
                "childID" to model.childID,
                "title" to title,
                "mode" to "vocabulary",
                "wordsPerLesson" to 5,
                "words" to arr(source.map {
                    // example and exampleTranslation are copied only when example is non-blank. A
                    // translation without an example is dropped.
                    vocabularyWord(it).also { word ->
                        if (it.optString("example").isNotBlank()) {
                            word.put("example", it.optString("example").trim())
                            word.put("exampleTranslation", it.optString("exampleTranslation").trim())
                        }
                    }
                }))
            if (supplementalLessons.isNotEmpty()) {
                // Source ids are filtered against the current words, so a removed word leaves no
                // reference in a supplemental lesson.
                val valid = words.map { it.optString("id") }.toSet()
                body.put("supplementalLessons", arr(supplementalLessons.map { item ->
                    copyJSON(item).put("sourceStudyItemIDs",
                        arr(item.strings("sourceStudyItemIDs").filter(valid::contains)))
                }))
                // Materials are sent only together with supplemental lessons.
                body.put("materials", arr(supplementalMaterials.map(::copyJSON)))
            }
            path = "private-courses"
        } else {
            // canSave returns true for importDocument only when document is non-null.
            val source = document!!
            title = source.optString("title")
            body = documentBody(source)
            path = "private-courses/documents"
        }
        model.dismissParentKeyboard()
        library.saveImportedCourse(path, body, title)
    }

    private fun append(entries: List<JSONObject>, key: String, id: Int) {
        // Captured so that switching appendEditor during the merge fails the still-wanted check.
        val targetCourse = appendEditor
        // The first lambda lets the merge ask whether the result is still wanted. The second
        // lambda handles completion with an error message or null.
        library.editing.mergeRecognizedWords(targetCourse, entries,
            { current(key) && request == id && active && appendEditor == targetCourse }) { error ->
            if (!current(key) || request != id || !active) return@mergeRecognizedWords
            working = false
            // On success the flow leaves for privateEdit. On failure it shows the error and stays
            // on the page.
            if (error == null) {
                model.dismissParentKeyboard()
                model.parent.page = "privateEdit"
            } else {
                notice = error
                changed()
            }
        }
    }

    fun didSave(id: String) {
        // Ignores saves of courses that this import did not create.
        if (id != wordCourseID && id !in courseIDs.values) return
        savedIDs = savedIDs + id
        reviewed = false
        notice = ""
        // The word course passes null to completeDraft. A document course passes its document id.
        if (id == wordCourseID) completeDraft(null)
        else courseIDs.entries.firstOrNull { it.value == id }?.let { completeDraft(it.key) }
        // The queue advances only when the head's course was saved. For example, with queue
        // [d1,d2] and d1→c1, saving c1 leaves [d2].
        if (buildQueue.firstOrNull()?.let(courseIDs::get) == id) buildQueue = buildQueue.drop(1)
        if (model.parent.page == "importDocument" && courseIDs[documentID] == id)
            model.parent.page = "importDocuments"
        changed()
    }

    fun catalogRefreshed() {
        // Builds the next queued document if any remain. Otherwise it finishes once canFinish
        // holds.
        if (buildQueue.isNotEmpty() && model.parent.page == "importDocuments") buildNext()
        else if ((model.parent.page == "importWords" || (originalsOnly && documents.size == 1 &&
            model.parent.page == "importDocuments")) && canFinish) finish()
    }

    fun finish() {
        if (!canFinish) return
        model.dismissParentKeyboard()
        // The !! relies on canFinish having just passed.
        library.show(completedCourseID!!)
    }

    fun back(): Boolean {
        if (model.parent.page !in routes) return false
        // Pending overlays are dismissed before any page navigation happens.
        generationFailure?.let { return acknowledgeGenerationFailure(it).let { true } }
        confirmation?.let { cancelExit(it); return true }
        if (working) { cancelWait(); return true }
        if (selecting) { cancelSelection(); return true }
        when (model.parent.page) {
            "importQuestion", "importPracticeQuestion", "importMaterial" ->
                model.parent.page = "importDocument"
            "importSupplemental" -> model.parent.page = "importWords"
            "importSupplementalQuestion" -> model.parent.page = "importSupplemental"
            "importDocument" -> if (originalsOnly && documents.size == 1) askExit()
                else model.parent.page = "importDocuments"
            "importWord" -> model.parent.page = "importWords"
            "importOriginal" -> model.parent.page = returnPage
            "parentImport" -> if (pages.isEmpty()) exit() else askExit()
            else -> askExit()
        }
        return true
    }

    private fun askExit() {
        // The wording depends on whether a draft exists that is not yet closed.
        confirmation = LearningNotice(
            if (draftID.isNotEmpty() && !draftClosed)
                "识别结果留在「课程 › 我制作的课程」里，可以稍后继续核对；这次的修改不保留。已经保存的课程不受影响。"
            else "原稿和未保存的核对内容只在本次导入中保留。已经保存的课程不受影响。",
            "结束本次导入？", "结束导入", "继续核对", true)
        changed()
    }

    fun cancelExit(expected: LearningNotice) {
        if (confirmation != expected) return
        // The extra material is dropped only when this confirmation belonged to the scan quote.
        if (scanQuote?.first == expected) dropExtra()
        scanQuote = null
        confirmation = null
        changed()
    }

    fun confirmExit(expected: LearningNotice) {
        if (confirmation != expected || !active) return
        val submission = scanQuote
        confirmation = null
        scanQuote = null
        // A confirmation paired with scanQuote submits the recognition with its stored number. Any
        // other confirmation exits the import.
        if (submission?.first == expected) submitRecognition(submission.second) else exit()
    }
}
