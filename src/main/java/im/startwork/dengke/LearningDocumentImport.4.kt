/*
 * Manages a parent-side document import: the pages picked for recognition, a server draft that can
 * be reopened, and the flags for recognition, generation and selection work. Public actions check
 * the current page and whether editing is allowed, change the page list or the kind, and then call
 * changed(). Native and HTTP replies arrive later. Each reply carries a token captured when its
 * call was made, such as the owner identity, the draft ID or the selection counter, and it drops
 * its result if that token is stale. reset, suspend and navigationChanged raise the counters so
 * that work still in flight is orphaned.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * routes holds the page names that belong to this flow. Moving from one of them to a page outside
 * the set clears all import state.
 */
class LearningDocumentImport(private val model: LearningController, private val port: NativePort, private val routes: Set<String>) {
    private var owner = ""
    private var session = ""
    private var nativeSession = ""
    private var version = 0
    private var epoch = 0
    /**
     * Raised whenever running generation or sampling work is abandoned, so replies tagged with the
     * old value can be told apart.
     */
    private var request = 0
    private var pages = listOf<JSONObject>()
    private var pageNumbers = listOf<Int>()
    private var draftID = ""
    private var draftStage = ""
    private var draftFailure = ""
    private var importNotices = listOf<JSONObject>()
    private var mergeSuggestions = listOf<List<String>>()
    private var draftPageCount = 0
    private var recognizingDraft = false
    private var waitStartedAt = 0L
    private var leaveHintShown = false
    private var nextPollAt = 0L
    private var polling = false
    /**
     * Raised by reset and suspend to stop the draft poller without touching the rest of the draft
     * state.
     */
    private var pollGeneration = 0
    private var workingLabel = ""
    private var pendingSend: ImportSend? = null
    private var extra: ImportExtra? = null
    private var buildQueue = listOf<String>()
    private var exitPage = "parentAddCourse"
    private var working = false
    private var generating = false
    private var generationFailure: LearningNotice? = null
    private var sampling = false
    private var kind = "auto"
    private var confirmation: LearningNotice? = null
    private var selecting = false
    /**
     * Counter for pick requests. A pick reply is applied only when its own number still equals
     * this value.
     */
    private var selectionRequest = 0
    private var selectedPractice = setOf<String>()
    private var notice = ""
    private var words = listOf<JSONObject>()
    private var documents = listOf<JSONObject>()
    private var courseIDs = mapOf<String, String>()
    private var savedIDs = setOf<String>()
    private var wordCourseID = ""
    private var documentID = ""
    private var selectedID = ""
    private var originalID = ""
    private var reviewed = false
    private var wordTitle = "单词"
    private var appendEditor = ""
    private var submittedScanPoints: Int? = null
    private var scanWallet: JSONObject? = null
    private var scanQuote: Pair<LearningNotice, Int>? = null
    private var scanOperation = ""
    private var scanSelection = ""
    private var originalShowsRecognition = false
    private var recognizedWords = listOf<JSONObject>()
    private var originalsOnly = false
    private var showCompleteWords = false
    private var expandedPreviewSections = setOf<String>()
    private var reviewedWordIDs = setOf<String>()
    private var wordGenerationExpanded = false
    private var selectedWords = setOf<String>()
    private var generateExamples = true
    private var generateReading = true
    private var groupReadingChallenges = true
    private var generatedWordCount = 0
    private var hasGeneratedWords = false
    private var generatedWordsReviewed = false
    private var supplementalLessons = listOf<JSONObject>()
    private var supplementalMaterials = listOf<JSONObject>()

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
                native_("restoreDocumentImportDraft", draftArchiveInput(draftID)) { result ->
                    if (!current(key) || this.draftID != draftID) return@native_
                    restoreArchivedPages(result)
                    // A kind outside the three known values leaves the current kind as it is.
                    if (draft.optString("kind") in listOf("auto", "words", "paper")) kind = draft.optString("kind")
                    // A failed draft without local photos cannot be resumed on this device.
                    if (draft.optString("status") == "failed" && pages.isEmpty()) {
                        working = false
                        draftFailure = text(draft, "error").ifEmpty { "识别没有完成。" } +
                            "这台手机上没有这份资料的照片，请取消草稿后重新拍。"
                        changed()
                        return@native_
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
        if (nativeSession.isNotEmpty()) native_("clearDocumentImport") { }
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
        if (!editable || model.parent.page != "parentImport" || pages.size >= 5 ||
            source !in listOf("camera", "photos", "files") || !model.parent.allowed()) return
        val owner = identity
        val generation = ++selectionRequest
        selecting = true; notice = ""; changed()
        native_("pickDocumentImport", obj("source" to source)) { reply ->
            if (!current(owner) || generation != selectionRequest) return@native_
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
        native_("cancelDocumentImportSelection") { }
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
        native_("removeDocumentImportPage", obj("id" to id)) { reply ->
            if (!current(owner)) return@native_
            selecting = false
            // The page leaves the local list only after native confirms its removal. Otherwise the
            // list is unchanged and a retry notice is shown.
            if (reply.optBoolean("ok")) { pageNumbers = listOf(); pages = pages.filterNot { it.optString("id") == id } }
            else notice = "页面尚未移除，请重试。"
            changed()
        }
    }

}
