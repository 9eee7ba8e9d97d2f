/*
 * Manages a parent-side import session that turns uploaded material into course documents,
 * questions, materials and word lists, and exposes read-only state for the current import page.
 * `start` and `resume` reset the state, record the reward owner and an epoch snapshot, ask the
 * model for an ID and then open a native import session through `port`. Every async callback
 * checks the epoch, the owner, the page route or the session key before touching state, so replies
 * that arrive late are dropped. Each visible change goes through `changed`, which bumps `version`
 * and notifies the model.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport {
    private val model: LearningController
    private val library: LearningParentLibrary
    private val port: NativePort
    /**
     * Pages that belong to the import flow; callbacks stop once the parent page leaves this set.
     */
    private val routes: Set<String>

    /**
     * Incremented on every `changed` call.
     */
    private var version = 0
    /**
     * Reward owner captured when a session starts; callbacks from another owner are ignored.
     */
    private var owner: String? = null
    private var session: String? = null
    /**
     * Sent as `importID` with every call made through `native`.
     */
    private var nativeSession: String? = null
    /**
     * Snapshotted as `run` by `start` and `resume`; a callback whose snapshot no longer matches is
     * discarded.
     */
    private var epoch = 0
    private var working = false
    private var pageNumbers = listOf<Int>()
    /**
     * Empty means no draft is open, and `archiveDraft` then only runs its completion.
     */
    private var draftID = ""
    private var workingLabel = "正在识别资料…"
    private var exitPage = "parentCatalog"
    private var selectedID: String? = null
    /**
     * Maps a document ID to the course ID it was saved under; `saved` and `documentSaved` look
     * that course up in `savedIDs`.
     */
    private var courseIDs = mapOf<String, String>()
    private var savedIDs = setOf<String>()
    private var words = listOf<JSONObject>()
    private var wordCourseID = ""
    private var appendEditor: String? = null
    private var pages = listOf<JSONObject>()
    private var kind = ""
    private var notice = ""
    private var extra: ImportExtra? = null
    private var wordTitle = ""
    private var supplementalLessons = listOf<JSONObject>()
    private var documentID = ""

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

}
