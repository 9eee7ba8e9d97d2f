/*
 * Manages a parent's document-import draft: it adds or replaces pages through a native picker,
 * merges suggested documents on the server, saves ready documents one after another through the
 * library, and closes the draft. Pages and pageNumbers are parallel lists that are always rebuilt
 * together by index. A pending add or replace is held in extra until keepExtra commits it or
 * dropExtra discards it. The selectionRequest and request counters, along with an identity
 * snapshot, let late picker or HTTP replies be ignored once a newer round has started.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(private val model: LearningController, private val library: LearningParentLibrary) {
    private var working = false
    private var workingLabel = ""

    private var draftID = ""
    /**
     * Parallel to pages by index. A value of 0 marks a page added by the picker that has not been
     * numbered yet.
     */
    private var pageNumbers = listOf<Int>()
    private var documents = listOf<JSONObject>()
    private var savedIDs = setOf<String>()

    private var draftPageCount = 0

    /**
     * Set only after a picker result passes validation, and cleared by keepExtra or dropExtra.
     */
    private var extra: ImportExtra? = null
    /**
     * Each merge bumps this counter, so a reply belonging to an earlier round fails the round
     * check and is dropped.
     */
    private var request = 0
    private var selecting = false
    private var selectionRequest = 0

    private var originalsOnly = false
    private var mergeSuggestions = listOf<List<String>>()
    private var buildQueue = listOf<String>()
    private var pages = listOf<JSONObject>()
    private var notice = ""

    private fun pickExtra(mode: String, at: Int, source: String) {
        val identitySnapshot = identity
        val round = ++selectionRequest
        // The page being replaced is looked up before the picker opens, so its id can be recorded
        // as replacedID afterwards.
        val targeted = if (mode == "replace") pageFor(at) else null
        val existingIDs = pages.map { it.optString("id") }
        // A replacement takes exactly one page; an add takes the room left in the draft, at most five at a time.
        val newPageLimit = if (mode == "replace") 1 else (20 - draftPageCount).coerceAtMost(5)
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
}
