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
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport(
    private val model: LearningController,
    private val port: NativePort,
) {
    /**
     * Holds the purchase quote built by requestRecognition; the same notice is also stored in
     * scanQuote with its point count.
     */
    private var confirmation: LearningNotice? = null
    private var originalShowsRecognition = false
    private var pendingSend: ImportSend? = null
    /**
     * Each async start increments this counter and its callback compares its captured value, so
     * only the newest request's response is applied.
     */
    private var request = 0
    private var reviewed = false
    private var sampling = false
    private var scanQuote: Pair<LearningNotice, Int>? = null
    private var scanWallet: JSONObject? = null
    private var selecting = false
    /**
     * Point limit of the last send that carried an operation ID; requestRecognition reuses it for
     * the same selection key and skips the wallet read.
     */
    private var submittedScanPoints: Int? = null
    private var working = false
    private var session = ""
    private var draftID = ""
    private var draftFailure = ""
    private var workingLabel = ""
    private var returnPage: String? = null
    private var wordCourseID = ""
    private var pages: List<JSONObject> = emptyList()
    private var kind = ""
    private var notice = ""
    private var originalID = ""
    private var recognizedWords: List<JSONObject> = emptyList()
    private var words: List<JSONObject> = emptyList()
    private var wordTitle = ""
    /**
     * Operation ID tied to scanSelection, reused when the same selection is submitted again.
     */
    private var scanOperation: String? = null
    private var scanSelection: String? = null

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
        if (!editable || !sendPage(send) || send.ids.size !in 1..5 || !model.parent.allowed()) {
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
                    recognitionResult(originalOnly, send, token, serial, response)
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
}
