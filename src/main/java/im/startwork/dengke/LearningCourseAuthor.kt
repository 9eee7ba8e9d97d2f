/*
 * Runs the parent-side course authoring flow. It reads the owner's uploaded drafts and
 * photo-import drafts, fetches or rotates an upload authorization, and copies instructions built
 * from that authorization. It also opens one draft and applies it as a private course. Each
 * asynchronous call captures generation, a request counter and the current page, and its callback
 * drops the result unless those still match; bumping the counters in navigation, suspend() and
 * reset() orphans in-flight work. Every visible change goes through didChange(). bind() must run
 * before owner-scoped work so that a new reward owner wipes the previous owner's state, and tick()
 * is polled to expire the copied flag and re-poll imports still being recognized.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseAuthor(
    private val model: LearningController,
    private val port: NativePort
) {
    var supportError = ""
        private set
    var draftID = ""
        private set
    var drafts: List<JSONObject> = emptyList()
        private set
    /**
     * Used and maximum course counts from the uploads response; stays null when the limits block
     * is missing or either value is absent or negative.
     */
    var courseAllowance: Pair<Int, Int>? = null
        private set
    /**
     * Number of pending drafts whose currentVersion is 0; draftCount adds importDrafts.size to it,
     * and a successful publish lowers it by one locally.
     */
    private var uploadDraftCount = 0
    var importDrafts: List<JSONObject> = emptyList()
        private set
    /**
     * Reward-clock time at which tick() re-reads import drafts; Long.MAX_VALUE means no poll is
     * scheduled, and suspend() sets 0 so the next eligible tick reads at once.
     */
    private var importDraftsDue = Long.MAX_VALUE
    var tokenExpanded = false
        private set
    /**
     * Operation id of an unfinished regeneration, kept while the server still reports the old
     * grant so a retried regenerate reuses the same id; rotationExpectedID is the authorization id
     * that rotation is meant to replace.
     */
    private var rotationID = ""
    private var rotationExpectedID = ""
    var loaded = false
        private set
    var authorization: JSONObject? = null
        private set
    var authorizationReadFailed = false
        private set
    var working = false
        private set
    var loading = false
        private set
    var draft: JSONObject? = null
        private set
    /**
     * Its busy flag blocks refreshDraft, openPublish and experience, and suspend() resets it.
     */
    val cancellation = LearningCourseDraftCancellation(model)
    var published: JSONObject? = null
        private set
    var publishing = false
        private set
    var publishReviewed = false
        private set
    var publishConflict = false
        private set
    var copied = false
        private set
    var instructionsCopied = false
        private set
    /**
     * Reward-clock deadline after which tick() clears copied; Long.MAX_VALUE when no copy is
     * pending expiry.
     */
    private var copiedUntil = Long.MAX_VALUE
    /**
     * Incremented by every didChange() and by reset(), so observers can detect any change by
     * comparing numbers.
     */
    var version = 0
        private set
    var returnsToOwned = false
        private set
    /**
     * Pending regeneration confirmation; cancel() and regenerate() compare by reference, so a
     * notice object from an earlier prompt is ignored.
     */
    var confirmation: LearningNotice? = null
        private set
    var notice = ""
        private set

    val copyNotice: String
        get() = if (copied) "已复制，到 AI 里粘贴发送即可" else ""

    val draftCount: Int
        get() = uploadDraftCount + importDrafts.size

    /**
     * Empty when there is no authorization or it carries no token.
     */
    val token: String
        get() = authorization?.optString("token") ?: ""

    /**
     * Also false right after reset(), because owner is empty until bind() runs.
     */
    val active: Boolean
        get() = owner == model.rewardOwner &&
            model.parent.hasAccess &&
            (
                model.parent.page in pages ||
                    (model.parent.page == "parentCatalog" && model.parentLibrary.publishedOnly)
                ) &&
            !model.isParentTrial

    val publicationVisible: Boolean
        get() = active && model.screen == "parent" &&
            model.parent.gate.isEmpty() &&
            model.parent.page == "parentCoursePublish"

    fun refreshOwnedDrafts() {
        val page = model.parent.page
        // Same page rule as active, but checked before bind(), so calls from other pages or trial
        // mode leave the current owner's state untouched.
        if (!model.parent.hasAccess || model.isParentTrial ||
            (
                page !in setOf("parentAddCourse", "parentLibrary", "parentOverview") &&
                    (page != "parentCatalog" || !model.parentLibrary.publishedOnly)
                )
        ) {
            return
        }
        bind()
        val expectedGeneration = generation
        val id = ++countRead
        val expectedRewardOwner = model.rewardOwner
        val catalogIdentity = model.parentLibrary.catalogIdentity
        // On the library and overview pages the read is quiet: it never toggles loading and never
        // shows a failure notice.
        val quietSync = page == "parentLibrary" || page == "parentOverview"
        readingUploadDrafts = true
        if (!quietSync) {
            loading = true
            notice = ""
            didChange()
        }
        // Only the latest read clears the flag, so an older response cannot mark a newer read as
        // finished.
        model.parentHTTP("course-uploads", null) { payload ->
            if (id == countRead) readingUploadDrafts = false
            // The result applies only if owner, generation, read id, access, trial mode and page
            // are all unchanged; on the catalog the catalog identity must also match.
            if (expectedRewardOwner == model.rewardOwner &&
                owner == expectedRewardOwner &&
                expectedGeneration == generation &&
                id == countRead &&
                model.parent.hasAccess &&
                !model.isParentTrial &&
                model.parent.page == page &&
                (
                    page != "parentCatalog" ||
                        catalogIdentity == model.parentLibrary.catalogIdentity
                    )
            ) {
                if (!quietSync) loading = false
                val response = decode(payload)
                val status = payload.optInt("status")
                // One upload with an invalid id rejects the whole response, and the previously
                // loaded drafts stay.
                if (status in 200..299 &&
                    response.optJSONArray("uploads") != null &&
                    response.objects("uploads").all { courseUploadID(it.optString("id")) }
                ) {
                    drafts = response.objects("uploads")
                        .filter { it.optString("state") != "discarded" }
                    val limits = response.optJSONObject("limits")
                        ?.optJSONObject("courses")
                    // For example {"used":3,"max":5} gives (3, 5); a missing "used" reads as -1
                    // and leaves the allowance null.
                    courseAllowance = limits
                        ?.takeIf { it.optInt("used", -1) >= 0 && it.optInt("max", -1) >= 0 }
                        ?.let { it.optInt("used") to it.optInt("max") }
                    // Counts from the freshly assigned drafts, because pendingDrafts is derived
                    // from drafts.
                    uploadDraftCount = pendingDrafts.count { it.optInt("currentVersion") == 0 }
                    loaded = true
                    didChange()
                } else {
                    if (!quietSync) notice = "暂时无法读取课程草稿，请联网后重试。"
                    didChange()
                }
            }
        }
        // Runs alongside the uploads read with its own counter and guard, so each list can arrive
        // or fail independently.
        readImportDrafts()
    }

    private fun readImportDrafts() {
        if (!model.parent.hasAccess ||
            model.isParentTrial ||
            (model.parent.page !in setOf("parentAddCourse", "parentLibrary", "parentOverview") &&
                (model.parent.page != "parentCatalog" || !model.parentLibrary.publishedOnly))
        ) {
            return
        }
        val expectedGeneration = generation
        val id = ++importDraftRead
        val expectedRewardOwner = model.rewardOwner
        val page = model.parent.page
        // Clears any scheduled poll so tick() does not start a second read while this one is in
        // flight.
        importDraftsDue = Long.MAX_VALUE
        readingImportDrafts = true
        model.parentHTTP("imports/drafts", null) { payload ->
            if (id == importDraftRead) readingImportDrafts = false
            if (expectedRewardOwner != model.rewardOwner ||
                owner != expectedRewardOwner ||
                expectedGeneration != generation ||
                id != importDraftRead ||
                !model.parent.hasAccess ||
                model.parent.page != page
            ) return@parentHTTP
            val response = decode(payload)
            val values = response.objects("drafts")
            val status = payload.optInt("status")
            // An invalid response keeps the previous importDrafts, but polling is still scheduled
            // below if that older list has recognizing entries.
            if (status in 200..299 &&
                response.optJSONArray("drafts") != null &&
                values.all {
                    courseUploadID(it.optString("id")) &&
                        it.optString("status") in setOf("recognizing", "ready", "failed")
                }
            ) {
                importDrafts = values
            }
            // For example, a response at reward clock 10_000 schedules the next read at 14_000;
            // tick() performs it only on the published-only catalog.
            if (importDrafts.any { it.optString("status") == "recognizing" }) {
                importDraftsDue = model.rewardClock + 4_000
            }
            didChange()
        }
    }

    fun importDraftSubtitle(draft: JSONObject): String =
        when (draft.optString("status")) {
            "recognizing" -> "拍照识别中 · " + importStageText(draft.opt("stage") as? String)
            "failed" -> "识别没有完成 · 点开重新识别"
            else -> "拍照识别好了 · " +
                courseUploadDateText(draft.optString("updatedAt")) +
                " · 核对后建课"
        }

    /**
     * Opens only ids present in the current import list.
     */
    fun openImportDraft(id: String) {
        if (!active ||
            model.parent.page != "parentCatalog" ||
            !model.parentLibrary.publishedOnly ||
            importDrafts.none { it.optString("id") == id }
        ) return
        model.parentLibrary.importing.resume(id)
    }

    /**
     * The only place that bumps version for ordinary changes and notifies the controller.
     */
    private fun didChange() {
        version++
        model.parentChanged()
    }

    /**
     * Only failures are reported back; supportRequest, the captured identity and an unchanged
     * contact URL keep a late failure from an older attempt or another screen from showing.
     */
    fun openCourseContact() {
        if (!active || model.parent.page != "parentCourseAuthor") return
        val contact = model.appConfiguration.courseContactURL
        if (contact.isEmpty()) return
        val expected = identity
        val id = ++supportRequest
        supportError = ""
        didChange()
        port.call("openCourseSource", obj("url" to contact)) { response ->
            if (id == supportRequest &&
                surfaceCurrent(expected) &&
                model.appConfiguration.courseContactURL == contact &&
                !response.optBoolean("ok")
            ) {
                supportError = "暂时无法打开企业微信联系页，请稍后重试。"
                didChange()
            }
        }
    }

    /**
     * Empty after reset(); bind() sets it to the current reward owner.
     */
    private var owner = ""

    private fun bind() {
        if (owner != model.rewardOwner) {
            reset()
            owner = model.rewardOwner
        }
    }

    // A response only applies while it belongs to the latest request on the same page.
    private fun current(epoch: Int, id: Int, page: String): Boolean =
        active && epoch == generation && id == request && model.parent.page == page

    /**
     * The argument is the destination while model.parent.page still holds the page being left.
     * Leaving an author page (or the published-only catalog) bumps generation and suspends pending
     * work. Draft-to-publish is exempt so the loaded draft survives the move.
     */
    fun navigationChanged(page: String) {
        val editorTransfer = model.parent.page == "parentCourseDraft" && page == "parentCoursePublish"
        if (editorTransfer || page == model.parent.page ||
            model.parent.page !in pages &&
            (model.parent.page != "parentCatalog" || !model.parentLibrary.publishedOnly)
        ) {
            return
        }
        // Any trial running on a draft is ended before the draft state is dropped.
        if (model.parentTrial.session?.draft != null) {
            model.parentTrial.end()
        }
        generation++
        suspend()
        didChange()
    }

    fun openAdd() {
        if (!model.parent.allowed()) return
        bind()
        model.parent.page = "parentAddCourse"
        model.parentLibrary.refresh()
    }

    fun toggleToken() {
        if (!active || model.parent.page != "parentCourseAuthor") return
        tokenExpanded = !tokenExpanded
        didChange()
    }

    /**
     * When the notice is enabled, returnsToOwned is recorded here; open() skips recording it when
     * coming from the notice page, so the value from before the notice is kept for back().
     */
    fun startMaking() {
        if (!model.parent.allowed()) return
        if (model.appConfiguration.courseAuthorNoticeEnabled) {
            bind()
            returnsToOwned = model.parentLibrary.ownCoursesVisible
            model.parent.page = "parentCourseAuthorNotice"
            return
        }
        open()
    }

    fun open() {
        if (!model.parent.allowed()) return
        bind()
        if (model.parent.page != "parentCourseAuthorNotice") {
            returnsToOwned = model.parentLibrary.ownCoursesVisible
        }
        model.parent.page = "parentCourseAuthor"
        refresh()
    }

    /**
     * Refused while working, because its ++request would invalidate the callbacks of a prepare
     * already in flight.
     */
    fun refresh() {
        if (!model.parent.allowed() ||
            model.parent.page != "parentCourseAuthor" ||
            working
        ) return
        bind()
        val expectedGeneration = generation
        val id = ++request
        // Cleared up front so the screen never shows a previous grant while the read is pending.
        authorization = null
        loading = true
        authorizationReadFailed = false
        notice = ""
        didChange()
        model.parentHTTP("course-upload-authorization", null) { payload ->
            if (!current(expectedGeneration, id, "parentCourseAuthor")) return@parentHTTP
            loading = false
            val response = decode(payload)
            val value = response.optJSONObject("authorization")
            val status = payload.optInt("status")
            // A JSON null "authorization" passes (has() is true, value is null) and leaves
            // authorization null without marking a failure.
            if (status !in 200..299 ||
                !response.has("authorization") ||
                (value != null && !validGrant(value))
            ) {
                authorizationReadFailed = true
            } else {
                authorization = value
                // If the server now reports the rotation id, the rotation finished; if it reports
                // an id that is neither that nor the expected old id, something else changed it.
                // Either way the rotation id is dropped. If it still reports the expected old id,
                // the id is kept for a retry.
                if (rotationID.isNotEmpty()) {
                    if (value?.optString("id") == rotationID) {
                        rotationID = ""
                    } else if ((value?.optString("id") ?: "") != rotationExpectedID) {
                        rotationID = ""
                    }
                }
            }
            didChange()
        }
    }

    // A grant without a usable token still counts when it asks for regeneration.
    private fun validGrant(value: JSONObject): Boolean =
        courseUploadID(value.optString("id")) &&
            !value.optBoolean("revoked") &&
            (
                courseUploadToken(value.optString("token")) ||
                    value.optBoolean("requiresRegeneration")
            )

    /**
     * Only raises the confirmation; regeneration starts when regenerate() receives this same
     * object.
     */
    fun askRegenerate() {
        if (!active ||
            model.parent.page != "parentCourseAuthor" ||
            loading || working ||
            authorization == null ||
            !model.parent.allowed()
        ) return
        confirmation = LearningNotice(
            "旧上传码会立即失效。已有课程和草稿都保留；之后请把新的说明重新发给 AI。",
            "作废并重新生成上传码？",
            "重新生成",
            "取消",
            true
        )
        didChange()
    }

    fun cancel(expected: LearningNotice) {
        if (confirmation !== expected) return
        confirmation = null
        didChange()
    }

    fun regenerate(expected: LearningNotice) {
        if (confirmation !== expected || !active || !model.parent.allowed()) return
        confirmation = null
        prepare(true)
    }

    fun copy() = prepare(false)

    /**
     * The ++request below invalidates any pending refresh, and supportRequest++ discards a late
     * contact failure from before.
     */
    private fun prepare(regenerate: Boolean) {
        if (!active ||
            model.parent.page != "parentCourseAuthor" ||
            working || (regenerate && loading) ||
            !model.parent.allowed()
        ) return
        val expectedGeneration = generation
        val expectedRequest = ++request
        // The invalidated refresh callback can no longer clear loading, so it is cleared here.
        loading = false
        working = true
        notice = ""
        copied = false
        supportRequest++
        supportError = ""
        didChange()
        // Copying, or retrying a rotation that already has an operation id, skips asking the
        // native side for a new uuid.
        if (!regenerate ||
            rotationID.isNotEmpty()
        ) {
            prepareSend(expectedGeneration, expectedRequest, regenerate)
            return
        }
        // Empty when there is no current grant, which prepareSend sends as null.
        rotationExpectedID = authorization?.optString("id") ?: ""
        port.call("uuid", obj()) { response ->
            if (!current(expectedGeneration, expectedRequest, "parentCourseAuthor")) return@call
            // A uuid that is not a valid upload id aborts without starting a rotation.
            if (!courseUploadID(response.optString("value"))) {
                working = false
                notice = "暂时无法重新生成，请稍后重试。"
                didChange()
                return@call
            }
            rotationID = response.optString("value")
            prepareSend(expectedGeneration, expectedRequest, regenerate)
        }
    }

    private fun prepareSend(expectedGeneration: Int, expectedRequest: Int, regenerate: Boolean) {
        if (!current(expectedGeneration, expectedRequest, "parentCourseAuthor")) return
        val body = obj("regenerate" to regenerate)
        if (regenerate) {
            body.put("operationID", rotationID)
            // ifEmpty { null } sends expectedID as null instead of an empty string.
            body.put("expectedID", rotationExpectedID.ifEmpty { null })
        }
        model.parentHTTP(
            "course-upload-authorization",
            body
        ) { payload ->
            if (!current(expectedGeneration, expectedRequest, "parentCourseAuthor")) return@parentHTTP
            val response = decode(payload)
            val status = payload.optInt("status")
            // Stricter than validGrant alone: a usable token is required here, so a grant that
            // only asks for regeneration is not accepted.
            if (
                status in 200..299 &&
                validGrant(response) &&
                courseUploadToken(response.optString("token"))
            ) {
                authorization = response
                authorizationReadFailed = false
                // A successful rotation resets every copy flag, since instructions copied before
                // carry the old token; nothing is copied automatically.
                if (regenerate) {
                    rotationID = ""
                    copied = false
                    instructionsCopied = false
                    copiedUntil = Long.MAX_VALUE
                    working = false
                    didChange()
                    return@parentHTTP
                }
                // Falls back to locally built instructions when the response has no string
                // "instructions".
                val instructions = response.opt("instructions") as? String
                    ?: courseAuthorInstructions(model.baseURL, response.optString("token"))
                port.call("copyCourseInstructions", obj("text" to instructions)) { result ->
                    if (!current(expectedGeneration, expectedRequest, "parentCourseAuthor")) return@call
                    working = false
                    if (result.optBoolean("ok")) {
                        copied = true
                        instructionsCopied = true
                        // For example, a copy at reward clock 20_000 keeps copied true until
                        // tick() sees 23_000; instructionsCopied stays true.
                        copiedUntil = model.rewardClock + 3_000
                    } else {
                        notice = "暂时无法复制制作说明，请稍后重试。"
                    }
                    didChange()
                }
                return@parentHTTP
            }
            working = false
            val code = response.optString("code")
            // refresh() runs after working is cleared so its guard passes; the notice is set
            // afterwards because refresh() blanks it.
            if (code == "upload_authorization_changed") {
                rotationID = ""
                refresh()
                notice = "上传码已变化，请核对后再操作。"
            } else if (code == "upload_authorization_regeneration_required") {
                // Expands the token section so the regenerate control is in view.
                tokenExpanded = true
                notice = "请先在“上传码”里点击“作废并重新生成”，再复制新的制作说明。"
            } else {
                notice =
                    if (regenerate) "暂时无法重新生成，请刷新后重试。" else "暂时无法准备制作说明，请联网后重试。"
            }
            didChange()
        }
    }

    /**
     * While a revision draft is open in the editor, goes back to it instead of the library.
     */
    fun openDrafts() {
        if (!model.parent.allowed()) return
        if (model.parentLibrary.editing.openedRevisionID.isNotEmpty()) {
            model.parentLibrary.editing.returnFromRevisionDraft()
            return
        }
        model.parentLibrary.open(true, true)
    }

    fun refreshDrafts() {
        refreshOwnedDrafts()
    }

    fun showDraft(id: String) {
        if (!active ||
            model.parent.page != "parentCatalog" ||
            !model.parentLibrary.publishedOnly
        ) return
        // Both the list membership and the id format must hold before the draft page opens.
        if (drafts.none { it.optString("id") == id }) return
        if (!courseUploadID(id)) return
        startDraft(id)
    }

    /**
     * Only the revision currently opened in the editor can be shown, and bind() runs because this
     * entry point can be reached before any other author call.
     */
    fun showEditorDraft(id: String) {
        if (!model.parent.hasAccess ||
            model.parent.page != "privatePreview" ||
            model.parentLibrary.editing.openedRevisionID != id
        ) return
        bind()
        startDraft(id)
    }

    /**
     * Clears the previous draft and publish result before switching pages, so nothing stale is
     * shown while the new read runs.
     */
    private fun startDraft(id: String) {
        draftID = id
        draft = null
        published = null
        publishConflict = false
        model.parent.page = "parentCourseDraft"
        refreshDraft()
    }

    /**
     * Refused while publishing or cancelling, because its ++request would orphan those results.
     */
    fun refreshDraft() {
        if (!active ||
            publishing || cancellation.busy ||
            model.parent.page !in setOf("parentCourseDraft", "parentCoursePublish") ||
            !courseUploadID(draftID)
        ) return
        val page = model.parent.page
        val expectedGeneration = generation
        val expectedRequest = ++request
        val expectedDraft = draftID
        loading = true
        // Any reload requires the publish review to be confirmed again.
        publishReviewed = false
        notice = ""
        didChange()
        model.parentHTTP("course-uploads/" + expectedDraft, null) { payload ->
            if (!current(expectedGeneration, expectedRequest, page) ||
                expectedDraft != draftID
            ) return@parentHTTP
            loading = false
            val response = decode(payload)
            val course = response.optJSONObject("course")
            val expectedRevisionCourse = model.parentLibrary.editing.openedRevisionCourse
            val status = payload.optInt("status")
            // Rejects bad status, a mismatched id, states other than draft or applied, a revision
            // or course version below 1, a course id without the private- prefix, missing lessons
            // or unknown capabilities. When editing a revision, the course must also be the opened
            // revision's course.
            if (status !in 200..299 ||
                response.optString("id") != expectedDraft ||
                response.optString("state") !in setOf("draft", "applied") ||
                (
                    expectedRevisionCourse != null &&
                        course?.optString("id") != expectedRevisionCourse
                    ) ||
                response.optInt("revision") <= 0 ||
                course == null ||
                !course.optString("id").startsWith("private-") ||
                course.optInt("version") <= 0 ||
                course.optJSONArray("lessons") == null ||
                !course.strings("capabilities").all { it in LearningController.capabilities }
            ) {
                notice = "课程暂时无法打开，请联网重试；如课程需要新功能，请先更新 App。"
            } else if (courseInstallAssets(course) == null) {
                notice = "课程暂时无法打开，请联网重试；如课程需要新功能，请先更新 App。"
            } else {
                draft = copyJSON(response)
                publishConflict = false
                // For an applied draft, published is a copy of the course with its version taken
                // from appliedVersion; for example course version 3 and appliedVersion 4 give
                // version 4, and without appliedVersion it stays 3.
                val appliedCourse = if (
                    response.optString("state") == "applied"
                ) {
                    copyJSON(course).apply {
                        put(
                            "version",
                            response.optInt("appliedVersion", course.optInt("version"))
                        )
                    }
                } else {
                    null
                }
                published = appliedCourse
            }
            didChange()
            // A trial of the draft starts automatically, but only on the draft page.
            if (draft != null && page == "parentCourseDraft") experience()
        }
    }

    /**
     * Not offered while a revision draft is open in the editor, and only once a draft has loaded
     * with no other work running.
     */
    fun openPublish() {
        if (!active ||
            model.parentLibrary.editing.openedRevisionID.isNotEmpty() ||
            model.parent.page != "parentCourseDraft" ||
            draft == null ||
            loading || publishing || cancellation.busy ||
            !model.parent.allowed()
        ) return
        model.parent.page = "parentCoursePublish"
        notice = ""
        publishReviewed = false
        didChange()
    }

    /**
     * The default expected value is the current identity, so back() always passes the surface
     * check.
     */
    fun closePublication(expected: String = identity) {
        if (!surfaceCurrent(expected) ||
            model.parent.page != "parentCoursePublish" ||
            publishing ||
            !model.parent.allowed()
        ) return
        model.parent.page = "parentCourseDraft"
        refreshDraft()
    }

    /**
     * Review is locked once a conflict, a base-version change or a publish result exists; only a
     * draft reload clears those.
     */
    fun reviewPublication(value: Boolean, expected: String) {
        if (!surfaceCurrent(expected) ||
            model.parent.page != "parentCoursePublish" ||
            publishing || loading ||
            publishConflict || publicationVersionChanged ||
            published != null
        ) return
        publishReviewed = value
        didChange()
    }

    fun publish(expected: String) {
        // A snapshot of the draft is taken first, and every later check and the request body use
        // it.
        val revision = draft?.let { copyJSON(it) } ?: return
        if (
            !surfaceCurrent(expected) ||
            model.parent.page != "parentCoursePublish" ||
            !publishReviewed ||
            publishing || loading || publishConflict || publicationVersionChanged ||
            published != null ||
            revision.optString("state") != "draft" ||
            revision.optInt("revision") <= 0
        ) return
        if (revision.optString("digest").isEmpty()) return
        if (!model.parent.allowed()) return
        val expectedGeneration = generation
        val expectedRequest = ++request
        val expectedDraft = draftID
        publishing = true
        notice = ""
        didChange()
        // Also passes parentHTTP a predicate that reports whether this publish still matches the
        // screen; the response callback checks the same predicate.
        model.parentHTTP(
            "course-uploads/" + expectedDraft + "/apply",
            obj(
                "revision" to revision.optInt("revision"),
                "digest" to revision.optString("digest"),
                "confirmed" to true,
                "distribution" to "private"
            ),
            {
                publishPermitted(expectedGeneration, expectedRequest, expectedDraft, revision)
            }
        ) { payload ->
            if (!publishPermitted(
                    expectedGeneration,
                    expectedRequest,
                    expectedDraft,
                    revision
                )
            ) return@parentHTTP
            publishing = false
            val response = decode(payload)
            val status = payload.optInt("status")
            if (status !in 200..299 ||
                response.optString("id") != revision.optJSONObject("course")?.optString("id") ||
                response.optInt("version") <= 0 ||
                courseInstallAssets(response) == null
            ) {
                // A 409 marks a conflict that blocks reviewing and publishing until the draft is
                // re-read; version_conflict gets its own notice.
                if (payload.optInt("status") == 409) {
                    publishConflict = true
                    publishReviewed = false
                    notice = if (response.optString("code") == "version_conflict") {
                        "课程已有更新版本，请让 AI 读取最新课程并合并修改，再重新读取草稿、试做核对后发布。"
                    } else {
                        "草稿已发生变化，请重新读取，试做并核对最新内容后再发布。"
                    }
                } else {
                    notice = "暂时无法确认发布结果，请重试；重复发布不会生成多个版本。"
                }
                didChange()
                return@parentHTTP
            }
            published = copyJSON(response)
            // Mirrors the applied state locally without another read: the draft becomes applied at
            // the returned version, and its list entry is marked applied too.
            val applied = copyJSON(revision).apply {
                put("state", "applied")
                put("appliedVersion", response.optInt("version"))
                put("currentVersion", response.optInt("version"))
            }
            draft = applied
            drafts = drafts.map {
                if (it.optString("id") == expectedDraft) {
                    copyJSON(it).apply { put("state", "applied") }
                } else {
                    it
                }
            }
            // Never drops below zero, even if the count was already 0.
            uploadDraftCount = (uploadDraftCount - 1).coerceAtLeast(0)
            publishReviewed = false
            didChange()
        }
    }

    /**
     * Besides request and page, the draft id, revision and digest must still match the snapshot,
     * so a reload that brought a new revision rejects this result.
     */
    private fun publishPermitted(
        expectedGeneration: Int,
        expectedRequest: Int,
        expectedDraft: String,
        revision: JSONObject
    ): Boolean {
        @Suppress("ComplexCondition")
        return current(
            expectedGeneration,
            expectedRequest,
            "parentCoursePublish"
        ) && expectedDraft == draftID &&
            draft?.optInt("revision") == revision.optInt("revision") &&
            draft?.optString("digest") == revision.optString("digest")
    }

    fun openPublishedCourse() {
        if (published == null ||
            !active ||
            model.parent.page != "parentCoursePublish" ||
            publishing ||
            !model.parent.allowed()
        ) return
        openDrafts()
    }

    /**
     * The identity string is passed along so the trial can tell whether this draft surface is
     * still current.
     */
    fun experience() {
        val revision = draft ?: return
        if (!active ||
            model.parent.page != "parentCourseDraft" ||
            loading ||
            cancellation.busy
        ) return
        val candidate = revision.optJSONObject("course") ?: return
        if (courseInstallAssets(candidate) == null) return
        model.parentTrial.startDraft(revision, identity)
    }

    /**
     * Reuses the current request number without incrementing it, so a failure notice is dropped
     * once any newer request starts; trimEnd prevents a double slash in the URL.
     */
    fun openWorkbench() {
        if (!active || working || !model.parent.allowed()) return
        val expectedGeneration = generation
        val id = request
        val page = model.parent.page
        val url = model.baseURL.trimEnd('/') + "/make#uploads"
        port.call("openCourseWorkbench", obj("url" to url)) { result ->
            if (current(expectedGeneration, id, page) && !result.optBoolean("ok")) {
                notice = "暂时无法打开课程工作台，请稍后重试。"
                didChange()
            }
        }
    }

    /**
     * Re-reads whatever the current author page shows; a draft page with a loaded draft only
     * restarts the trial.
     */
    fun resume() {
        if (!model.parent.hasAccess || model.parent.page !in pages) return
        bind()
        when (model.parent.page) {
            "parentCourseAuthor" -> refresh()
            "parentCoursePublish" -> refreshDraft()
            "parentAddCourse" -> model.parentLibrary.refresh()
            "parentCourseDraft" -> if (draft == null) refreshDraft() else experience()
        }
    }

    /**
     * Returns false off the author pages so the caller handles back. A confirmation is dismissed
     * first, and back is swallowed while publishing.
     */
    fun back(): Boolean {
        if (model.parent.page !in pages) return false
        confirmation?.let {
            cancel(it)
            return true
        }
        if (publishing) return true
        if (model.parent.page == "parentCoursePublish") {
            closePublication()
            return true
        }
        if (
            model.parent.page == "parentCourseDraft" ||
            (model.parent.page in setOf("parentCourseAuthor", "parentCourseAuthorNotice") && returnsToOwned)
        ) {
            openDrafts()
        } else {
            model.parent.page = when (model.parent.page) {
                "parentCourseAuthor",
                "parentCourseAuthorNotice",
                "parentImport" -> "parentAddCourse"

                "parentCoursePublish" -> "parentCourseDraft"
                else -> "parentLibrary"
            }
            resume()
        }
        return true
    }

    /**
     * Parses the response body string; unparsable input yields an empty object, which then fails
     * every validation.
     */
    private fun decode(payload: JSONObject): JSONObject =
        try {
            JSONObject(payload.optString("body"))
        } catch (_: Throwable) {
            obj()
        }

    /**
     * Clears owner so active stays false until the next bind(), and bumps every counter so all
     * in-flight callbacks are dropped.
     */
    fun reset() {
        if (model.parentTrial.session?.draft != null) model.parentTrial.end()
        generation++
        request++
        owner = ""
        rotationID = ""
        rotationExpectedID = ""
        suspend()
        courseAllowance = null
        uploadDraftCount = 0
        importDrafts = emptyList()
        importDraftRead++
        importDraftsDue = Long.MAX_VALUE
        countRead++
        drafts = emptyList()
        draft = null
        draftID = ""
        loaded = false
        notice = ""
        published = null
        publishConflict = false
        returnsToOwned = false
        version++
    }

    /**
     * Keeps loaded lists and the current draft but drops transient flags, the authorization and
     * pending responses. Recognizing imports get an immediate re-read scheduled.
     */
    fun suspend() {
        readingUploadDrafts = false
        readingImportDrafts = false
        cancellation.reset()
        countRead++
        importDraftRead++
        if (importDrafts.any { it.optString("status") == "recognizing" }) {
            importDraftsDue = 0
        }
        request++
        supportRequest++
        loading = false
        working = false
        publishing = false
        publishReviewed = false
        copied = false
        instructionsCopied = false
        tokenExpanded = false
        authorizationReadFailed = false
        copiedUntil = Long.MAX_VALUE
        authorization = null
        confirmation = null
        supportError = ""
    }

    /**
     * For example owner "a", generation 2, no draft id and no draft gives "a|2||null|null"; any
     * change of owner, generation, draft or revision makes older surfaces stale.
     */
    val identity: String
        get() = owner + "|" + generation + "|" + draftID + "|" +
            draft?.optInt("revision") + "|" + draft?.optString("digest")

    /**
     * True for a draft whose base version differs from the current version, for example base 2 and
     * current 3; this blocks review and publish.
     */
    val publicationVersionChanged: Boolean
        get() = draft?.let {
            it.optString("state") == "draft" &&
                it.optInt("baseVersion") != it.optInt("currentVersion")
        } ?: false

    fun surfaceCurrent(expected: String): Boolean =
        active && expected == identity
    val ownedDraftsLoading: Boolean
        get() = readingUploadDrafts || readingImportDrafts

    /**
     * Shared by refresh, prepare, refreshDraft and publish, so starting any of them invalidates
     * the others' pending results.
     */
    private var request = 0
    private var countRead = 0
    private var readingUploadDrafts = false
    private var importDraftRead = 0
    private var readingImportDrafts = false
    private var supportRequest = 0
    val pendingDrafts: List<JSONObject>
        get() = drafts.filter { it.optString("state") == "draft" }
    /**
     * Bumped on navigation away and on reset(); a callback's captured generation must equal it for
     * the result to apply.
     */
    private var generation = 0

    /**
     * Drives the timed behaviour: it expires the copied flag and starts the scheduled import
     * re-read, but only for the same owner on the published-only catalog.
     */
    fun tick() {
        if (copied && model.rewardClock >= copiedUntil) {
            copied = false
            didChange()
        }
        if (model.rewardClock >= importDraftsDue &&
            model.rewardOwner == owner &&
            model.parent.page == "parentCatalog" &&
            model.parentLibrary.publishedOnly
        ) readImportDrafts()
    }

    /**
     * Pages owned by this flow; active, navigationChanged, resume and back all test membership
     * here.
     */
    val pages = setOf(
        "parentAddCourse",
        "parentCourseAuthorNotice",
        "parentCourseAuthor",
        "parentCourseDraft",
        "parentCoursePublish"
    )
}
