/*
 * Runs the import of learning material: it sends a recognition request, then either takes word
 * entries straight from the answer or follows a server-side draft until it is ready or failed, and
 * applies the result. Once a draft exists, `startWaiting` turns on `recognizingDraft`, and each
 * `tick` calls `poll` whenever no request is in flight and `nextPollAt` has passed. Each answer
 * goes to `receiveDraft`, which schedules the next poll or finishes. Request keys, ids and
 * `pollGeneration` let late callbacks be ignored. Once a draft is loaded, pages can be retaken or
 * added through a source picker that leads to `pickExtra`.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(private val model: LearningController) {
  /**
   * Set from the draft result's `originalsOnly` flag and cleared when a direct (non-draft)
   * recognition succeeds.
   */
  private var originalsOnly = false

  private var documents: List<JSONObject> =
    emptyList()

  private var extra: ImportExtra? = null

  private var workingLabel = ""

  private var importNotices: List<JSONObject> =
    emptyList()

  /**
   * Only groups with at least two strings are stored here; `apply` drops shorter ones.
   */
  private var mergeSuggestions: List<List<String>> = emptyList()

  /**
   * Page count reported by the draft; `canAddPages` stops allowing extra pages at 20.
   */
  private var draftPageCount = 0

  /**
   * True while a draft request is in flight, so `tick` never starts a second poll.
   */
  private var polling = false

  /**
   * Clock time for the next poll; 0 means poll at the next chance.
   */
  private var nextPollAt = 0L

  private var recognizingDraft = false

  private var draftStage = ""

  private var draftFailure = ""

  /**
   * Start of the draft wait; `tick` measures the 5000 ms leave-hint delay from here.
   */
  private var waitStartedAt = 0L

  private var leaveHintShown = false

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

  // Sends the recognition request once an upload operation ID is available.
  private fun beginSubmit(scanSelection: String, key: String, id: Int, send: ImportSend, toDraft: Boolean, count: Int, uuid: String) {
    if (!isSubmitCurrent(this, key, id)) return
    // The upload id is checked before any scan state is recorded, so a bad id leaves that state
    // untouched.
    if (!courseUploadID(uuid)) {
      startFailed("暂时无法开始识别，请重试。")
      return
    }
    this.scanSelection = scanSelection
    scanOperation = uuid
    sendRecognition(this, send, toDraft, count, key, id, uuid)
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

  val canAddPages: Boolean get() = canExtend && draftPageCount < 20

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

  private var pageNumbers: List<Int> = emptyList()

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
}
