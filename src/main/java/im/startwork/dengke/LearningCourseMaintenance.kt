/*
 * Runs a parent-side flow that previews, authorizes with a sent code, and executes a course task
 * rebuild on a server, with recovery through a locally persisted pending request. open picks a
 * course and range and calls reload, which posts to /preview; sendCode posts to /code; submit gets
 * an operation ID and builds pending, and execute saves it through the port before posting the
 * rebuild with the code. finishExecute then overwrites the saved record, and restore reads it back
 * after start or an owner change so recover can reopen it. The epoch and surface counters decide
 * whether async replies still apply, and every state change goes through changed().
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseMaintenance(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort,
    private val now: () -> Long = { model.parentClockMilliseconds() }
) {
    // Only changed() increments this, once per visible state change.
    var version = 0
        private set
    var busy = false
        private set
    // Set only after a successful load in restore; until then blocksChanges is true and editable
    // is false.
    private var restored = false
    private var reading = false
    var courseID = ""
        private set
    var courseTitle = ""
        private set
    // open and valid accept only "replay" or "all"; any other value takes the non-"all" branch of
    // every check.
    var range = "replay"
        private set
    var preview: JSONObject? = null
        private set
    // The request that execute saves through the port under key pendingCourseMaintenance; while
    // non-null, editing and reload are blocked until finishExecute clears it.
    var pending: JSONObject? = null
        private set
    var completed = false
        private set
    var notice = ""
        private set
    var code = ""
        private set
    var confirmation = ""
        private set

    // Maps a previewID to the time its code was sent, which drives the 60-second cooldown; only
    // reset clears it.
    private val sent = mutableMapOf<String, Long>()
    // Accepted by canSubmit only for 300000 ms after challengeAt.
    private var challengeID = ""
    private var challengeAt = 0L
    // The rewardOwner captured by restore; visible, current and the request predicate all compare
    // against it.
    private var owner = ""

    // Bumped whenever the confirmation screen is left or reset, so late replies no longer touch the screen.
    private var surface = 0

    // Bumped on reset; replies started in an earlier epoch are dropped.
    private var epoch = 0
    // Starts at -1, which cooldown never returns, so the first visible tick always notifies.
    private var displayedCooldown = -1

    // Picks one of two fixed texts by range; any range other than "all" gets the second.
    val title: String
        get() =
            if (range == "all") {
                "\u91cd\u7f6e\u6574\u95e8\u8bfe\u7a0b"
            } else {
                "\u91cd\u505a\u4eca\u65e5\u6d3b\u52a8"
            }

    val explanation: String
        get() =
            if (range == "all") {
                "\u64a4\u56de\u672c\u8bfe\u7a0b\u6240\u6709\u65e5\u671f\u7684\u6240\u5f97\u79ef\u5206\uff0c\u6e05\u7a7a\u5b66\u4e60\u8fdb\u5ea6\uff0c\u4ece\u5934\u5f00\u59cb\u3002\u8bfe\u7a0b\u5185\u5bb9\u548c\u5bb6\u957f\u8bbe\u7f6e\u4fdd\u7559\u3002"
            } else {
                "\u64a4\u56de\u672c\u8bfe\u7a0b\u4eca\u65e5\u6d3b\u52a8\u7684\u79ef\u5206\uff0c\u6e05\u7a7a\u8fd9\u4e9b\u6d3b\u52a8\u7684\u4f5c\u7b54\u8fdb\u5ea6\uff0c\u6309\u539f\u9898\u91cd\u65b0\u505a\u3002\u5305\u542b\u4ece\u4e4b\u524d\u7ee7\u7eed\u5230\u4eca\u5929\u7684\u6d3b\u52a8\uff1b\u5df2\u7ed3\u675f\u7684\u8fc7\u5f80\u6d3b\u52a8\u4e0d\u53d7\u5f71\u54cd\u3002"
            }

    // All four must hold: parent screen, access, the confirmation page, and the same owner that
    // restore captured.
    val visible: Boolean
        get() =
            model.screen == "parent" &&
                model.parent.hasAccess &&
                model.parent.page == "parentMaintenanceConfirm" &&
                owner == model.rewardOwner

    // True until restore succeeds, and while a load, request or saved pending request is
    // outstanding.
    val blocksChanges: Boolean
        get() = !restored || reading || busy || pending != null

    // Only restore's failure branch leaves notice non-empty while both restored and reading are
    // false.
    val restoreFailed: Boolean
        get() = !restored && !reading && notice.isNotEmpty()

    // Joins the state that decides what the screen shows; version is not part of it.
    val identity: String
        get() = "$owner|$epoch|$surface|$courseID|$range|$completed"

    val editable: Boolean
        get() = visible && restored && !busy && pending == null && !completed

    val cooldown: Int
        get() {
            // Rounds the remaining time up to whole seconds: sent at 0 and now 12300 gives (60000
            // - 12300 + 999) / 1000 = 48; after 60000 ms it gives 0. No preview or no recorded
            // send also gives 0.
            val started = preview?.optString("previewID")?.let { sent[it] } ?: return 0
            return ((60_000L - (now() - started) + 999L) / 1_000L).coerceIn(0L, 60L).toInt()
        }

    val canSend: Boolean
        get() = editable && preview != null && cooldown == 0

    // Needs a preview that allows rebuild, a challenge under five minutes old, six digits, and for
    // "all" the exact fixed confirmation phrase.
    val canSubmit: Boolean
        get() =
            editable &&
                preview?.optBoolean("canRebuild") == true &&
                challengeID.isNotEmpty() &&
                now() - challengeAt < 300_000L &&
                code.length == 6 &&
                (
                    range != "all" ||
                        confirmation == "\u91cd\u7f6e\u672c\u8bfe\u7a0b"
                    )

    // Single notification point; callers change fields first, then call this once.
    private fun changed() {
        version += 1
        model.parentChanged()
    }

    // False after any reset or owner change since the id was captured.
    private fun current(id: Int) = epoch == id && owner == model.rewardOwner

    // Tags every port call with the reward scope and the pending key, and drops the reply if the
    // epoch captured at call time (or passed as id) is no longer current.
    private fun local(method: String, value: JSONObject, id: Int = epoch, done: (JSONObject) -> Unit) {
        value.put("scope", model.rewardScope)
        value.put("key", "pendingCourseMaintenance")
        port.call(method, value) {
            if (current(id)) done(it)
        }
    }

    // Bumping epoch makes every in-flight callback fail current(); clearing owner makes the next
    // restore reload from the port.
    fun reset() {
        epoch += 1
        surface += 1
        owner = ""
        reading = false
        restored = false
        busy = false
        pending = null
        preview = null
        challengeID = ""
        code = ""
        confirmation = ""
        completed = false
        notice = ""
        sent.clear()
    }

    // Leaves the confirmation screen without cancelling work: bumping surface keeps late replies
    // from writing to it, and preview survives only while a pending request exists.
    fun suspend() {
        surface += 1
        challengeID = ""
        code = ""
        confirmation = ""
        if (pending == null) preview = null
    }

    // Only leaving the confirmation page for another page suspends; staying on it does nothing.
    fun navigationChanged(next: String) {
        if (model.parent.page == "parentMaintenanceConfirm" && next != model.parent.page) suspend()
    }

    fun restore() {
        // A new owner discards all state first, so one owner's pending request never shows for
        // another.
        if (owner != model.rewardOwner) {
            reset()
            owner = model.rewardOwner
        }
        // Loads at most once per reset; repeated calls while reading or after success return here.
        if (restored || reading) return
        reading = true
        notice = ""
        changed()
        local("load", obj()) {
            reading = false
            // An empty stored value counts as "{}", i.e. no saved request; unparseable text yields
            // null and fails.
            val document = runCatching {
                JSONObject(it.optString("value").ifEmpty { "{}" })
            }.getOrNull()
            val request = document?.optJSONObject("request")
            // Succeeds when the port reported ok and either no "request" key exists or it holds an
            // object that passes valid; a "request" key holding a non-object fails.
            if (it.optBoolean("ok") && document != null && (!document.has("request") || request != null) && (request == null || valid(request))) {
                pending = request
                restored = true
                notice = ""
                changed()
            } else {
                notice =
                    "\u672a\u80fd\u6838\u5bf9\u4e0a\u6b21\u6e05\u7406\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u3002"
                changed()
            }
        }
    }

    // Only allowed after a failed load, which is when restored is false and nothing is reading.
    fun retryRestore() {
        if (!restoreFailed || !model.parent.allowed()) return
        restore()
    }

    // Checks that a saved request belongs to the current child and is internally consistent: id
    // patterns, kind, range, the confirmation phrase for "all", a preview that matches the body,
    // and no stored code or authorization.
    private fun valid(intent: JSONObject): Boolean {
        val body = intent.optJSONObject("body") ?: return false
        val previewValue = intent.optJSONObject("preview") ?: return false
        return Regex(
            "[a-z][a-z0-9-]{0,79}"
        ).matches(intent.optString("courseID")) &&
            body.optString("childID") == model.childID &&
            body.optString("kind") == "course" &&
            body.optString("range") in setOf("replay", "all") &&
            Regex(
                "[a-zA-Z0-9-]{16,80}"
            ).matches(body.optString("operationID")) &&
            body.optString("previewID").isNotEmpty() &&
            body.optString("challengeID").isNotEmpty() &&
            !body.has(
                "code"
            ) &&
            !body.has("authorization") &&
            !intent.has(
                "code"
            ) &&
            (
                body.optString(
                    "range"
                ) != "all" ||
                    body.optString(
                        "confirmation"
                    ) == "\u91cd\u7f6e\u672c\u8bfe\u7a0b"
                ) &&
            previewValue.optString("childID") == model.childID &&
            previewValue.optString("courseID") == intent.optString("courseID") &&
            previewValue.optString("previewID") == body.optString("previewID")
    }

    // suspend bumps surface before the page switch, so replies still pending from a previous
    // course cannot fill this screen.
    fun open(selectedRange: String) {
        if (selectedRange !in setOf("replay", "all") || !library.canChange || !model.parent.allowed()) return
        courseID = library.selectedID
        courseTitle = library.selected?.parentCourseTitle().orEmpty()
        range = selectedRange
        completed = false
        notice = ""
        suspend()
        model.parent.page = "parentMaintenanceConfirm"
        reload()
    }

    fun recover() {
        if (!model.parent.allowed() || busy || !restored) return
        // This local restored shadows the field and holds the pending request.
        val restored = pending ?: return
        courseID = restored.optString("courseID")
        courseTitle = restored.optString("title")
        // The !! calls rely on valid having required body and preview objects before pending was
        // set.
        range = restored.optJSONObject("body")!!.optString("range")
        completed = false
        suspend()
        preview = restored.optJSONObject("preview")!!.copyJSON()
        model.parent.page = "parentMaintenanceConfirm"
        changed()
    }

    // After restore, a screen with nothing pending or finished fetches a fresh preview.
    fun resume() {
        restore()
        if (visible && pending == null && !completed && !busy) reload()
    }

    fun reload() {
        // editable excludes busy and pending, so a preview is never refetched over an outstanding
        // request.
        if (!editable || !model.parent.allowed()) return
        challengeID = ""
        code = ""
        confirmation = ""
        preview = null
        notice = ""
        // If prepareCourseUpdate returns false, only a notice is shown and no request is sent.
        if (!model.prepareCourseUpdate(courseID)) {
            notice =
                "\u8bf7\u5148\u8054\u7f51\u786e\u8ba4\u672c\u673a\u5df2\u4fdd\u5b58\u7684\u5b66\u4e60\u8bb0\u5f55\uff0c\u518d\u67e5\u770b\u5f71\u54cd\u8303\u56f4\u3002"
            changed()
            return
        }
        // Captured so the reply can tell whether a reset (epoch) or leaving the screen (surface)
        // happened meanwhile.
        val id = epoch
        val scope = surface
        busy = true
        changed()
        request(
            "/preview",
            obj(
                "childID" to model.childID,
                "kind" to "course",
                "range" to range
            )
        ) {
            if (!current(id)) return@request
            busy = false
            // A reply after the screen was left still clears busy but shows nothing.
            if (scope != surface || !visible) {
                changed()
                return@request
            }
            val body = decode(it)
            val status = it.optInt("status")
            // The preview is accepted only if it echoes the current child, course, kind and range
            // and carries withdrawnPoints.
            if (status in 200..299 &&
                body.optString("childID") == model.childID &&
                body.optString("courseID") == courseID &&
                body.optString("kind") == "course" &&
                body.optString("range") == range &&
                body.optString("previewID").isNotEmpty() &&
                body.has("withdrawnPoints")
            ) {
                preview = body
            } else {
                notice =
                    body.optString(
                        "error"
                    ).ifEmpty {
                        "\u6682\u65f6\u672a\u80fd\u67e5\u770b\u5f71\u54cd\u8303\u56f4\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5\u3002"
                    }
            }
            changed()
        }
    }

    fun edit(key: String, value: String) {
        if (!editable) return
        // Keeps the first six digits only: "12a34-567" becomes "123456". Keys other than code and
        // confirmation change nothing but still notify.
        if (key == "code") code = value.filter { it in '0'..'9' }.take(6)
        else if (key == "confirmation") confirmation = value
        model.parentLibraryInputChanged()
    }

    fun sendCode() {
        if (!canSend || !model.parent.allowed()) return
        // previewID is captured now because preview may be replaced before the reply.
        val previewCopy = preview ?: return
        val digest = previewCopy.optString("previewID")
        val id = epoch
        val scope = surface
        busy = true
        notice = ""
        changed()
        request(
            "/code",
            obj(
                "childID" to model.childID,
                "kind" to "course",
                "range" to range,
                "previewID" to digest
            )
        ) {
            if (!current(id)) return@request
            busy = false
            val body = decode(it)
            val status = it.optInt("status")
            if (status in 200..299 && body.optString("challengeID").isNotEmpty()) {
                // Recorded even when the screen was left, so the cooldown still holds if the same
                // preview is shown again.
                sent[previewCopy.optString("previewID")] = now()
                // The challenge is applied only to the same screen instance; the code is cleared
                // for fresh entry.
                if (scope == surface && visible) {
                    challengeID = body.optString("challengeID")
                    challengeAt = now()
                    code = ""
                }
            } else if (scope == surface && visible) {
                notice =
                    body.optString(
                        "error"
                    ).ifEmpty { "\u9a8c\u8bc1\u7801\u672a\u53d1\u9001\uff0c\u8bf7\u91cd\u8bd5\u3002" }
            }
            changed()
        }
    }

    fun submit() {
        if (!canSubmit || !model.parent.allowed()) return
        val clean = preview?.copyJSON() ?: return
        val id = epoch
        val scope = surface
        // Held here so the code goes straight to execute without being written into pending.
        val transientCode = code
        val body = obj(
            "childID" to model.childID,
            "kind" to "course",
            "range" to range,
            "previewID" to clean.optString("previewID"),
            "challengeID" to challengeID
        )
        // Only "all" carries the confirmation phrase, matching what valid requires of a saved
        // request.
        if (range == "all") body.put("confirmation", confirmation)
        busy = true
        model.dismissParentKeyboard()
        changed()
        model.parentUUID { operationID ->
            if (!current(id)) return@parentUUID
            busy = false
            if (scope != surface || !visible) {
                changed()
                return@parentUUID
            }
            // Same pattern valid applies to operationID, so a saved request can pass restore
            // later.
            if (!Regex(
                    "[a-zA-Z0-9-]{16,80}"
                ).matches(
                    operationID
                )
            ) {
                notice =
                    "\u672a\u80fd\u51c6\u5907\u64cd\u4f5c\u7f16\u53f7\uff0c\u8bf7\u91cd\u8bd5\u3002"
                changed()
                return@parentUUID
            }
            body.put("operationID", operationID)
            // The body has no code at this point, which valid requires of any saved request.
            pending = obj(
                "courseID" to courseID,
                "title" to courseTitle,
                "body" to body,
                "preview" to clean
            )
            execute(transientCode)
        }
    }

    // Resends the saved request with an empty code and the same operationID.
    fun retry() = execute("")

    private fun execute(transientCode: String) {
        if (!visible || busy || !restored || !model.parent.allowed()) return
        // Works on a copy so the comparison with pending in the reply is against what was actually
        // sent.
        val stored = pending?.copyJSON() ?: return
        val id = epoch
        val scope = surface
        busy = true
        notice = ""
        code = ""
        challengeID = ""
        confirmation = ""
        model.dismissParentKeyboard()
        changed()
        // The request is saved through the port before anything is sent; if the save fails nothing
        // is sent.
        local("save", obj(
            "value" to obj("request" to stored).toString()
        ), id) {
            if (!it.optBoolean("ok")) {
                busy = false
                notice =
                    "\u539f\u64cd\u4f5c\u5c1a\u672a\u53ef\u9760\u4fdd\u5b58\uff0c\u8bf7\u786e\u8ba4\u539f\u8bf7\u6c42\u3002"
                changed()
                return@local
            }
            if (scope != surface || !visible) {
                busy = false
                changed()
                return@local
            }
            val body = stored.optJSONObject(
                "body"
            )!!.copyJSON()
            // The code goes only into this outgoing copy, never into the saved record.
            body.put("code", transientCode)
            request("", body, stored.optString("courseID")) { response ->
                if (!current(id)) return@request
                // If pending was replaced or cleared meanwhile, this reply is ignored and busy
                // stays as it is.
                val unchanged = pending?.toString() == stored.toString()
                if (!unchanged) return@request
                val body = decode(response)
                val status = response.optInt("status")
                val request = stored.optJSONObject("body")!!
                // Success needs a 2xx reply echoing child, course, kind and range with
                // rebuiltTaskIDs; for "all" also a positive generation and a non-empty resetAt.
                val success = status in 200..299 &&
                    body.optString(
                        "childID"
                    ) == model.childID &&
                    body.optString("courseID") == stored.optString("courseID") &&
                    body.optString("kind") == "course" &&
                    body.optString("range") == request.optString("range") &&
                    body.optJSONArray("rebuiltTaskIDs") != null &&
                    (
                        request.optString("range") != "all" ||
                            (
                                body.optInt("generation") > 0 &&
                                    body.optString("resetAt").isNotEmpty()
                                )
                        )
                if (success) {
                    // The saved record is cleared only after the model accepts the result; if it
                    // does not, pending stays for a later check.
                    model.acceptCourseMaintenance(body) { accepted ->
                        if (!current(id)) return@acceptCourseMaintenance
                        if (accepted) finishExecute(id, scope, success, body) else {
                            busy = false
                            notice =
                                "\u64cd\u4f5c\u7ed3\u679c\u5c1a\u672a\u53ef\u9760\u4fdd\u5b58\uff0c\u8bf7\u786e\u8ba4\u4e0a\u6b21\u64cd\u4f5c\u7684\u7ed3\u679c\u3002"
                            changed()
                        }
                    }
                    return@request
                }
                // These statuses count as a definite rejection and clear pending through
                // finishExecute; any other status, including a failed transport, keeps pending so
                // retry reuses the operationID. request's local 403 also lands here.
                if (status !in listOf(400, 403, 404, 409, 422)) {
                    busy = false
                    notice =
                        "\u4e0a\u6b21\u64cd\u4f5c\u53ef\u80fd\u5df2\u6210\u529f\uff0c\u8bf7\u786e\u8ba4\u4e0a\u6b21\u64cd\u4f5c\u7684\u7ed3\u679c\uff0c\u91cd\u8bd5\u4e0d\u4f1a\u91cd\u590d\u6e05\u7406\u3002"
                    changed()
                    return@request
                }
                finishExecute(id, scope, success, body)
            }
        }
    }

    // Writes "{}" over the saved record, which restore reads as nothing pending.
    private fun finishExecute(
        id: Int,
        scope: Int,
        success: Boolean,
        body: JSONObject
    ) {
        local("save", obj(
            "value" to "{}"
        ), id) {
            // busy clears either way; on a failed save pending and preview stay set.
            busy = false
            if (!it.optBoolean("ok")) {
                notice =
                    "\u7ed3\u679c\u5df2\u8fd4\u56de\uff0c\u672c\u673a\u786e\u8ba4\u5c1a\u672a\u4fdd\u5b58\uff0c\u8bf7\u786e\u8ba4\u539f\u64cd\u4f5c\u3002"
                changed()
                return@local
            }
            pending = null
            preview = null
            // completed and the error notice apply only if the same screen is still shown.
            if (scope == surface && visible) {
                completed = success
                if (!success) {
                    notice =
                        body.optString(
                            "error"
                        ).ifEmpty {
                            "\u64cd\u4f5c\u672a\u6267\u884c\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b\u8303\u56f4\u5e76\u83b7\u53d6\u9a8c\u8bc1\u7801\u3002"
                        }
                }
            }
            changed()
        }
    }

    // Notifies only when the whole-second cooldown changes while visible, so callers can tick
    // often.
    fun tick() {
        val current = cooldown
        if (current == displayedCooldown || !visible) return
        displayedCooldown = current
        model.parentLibraryInputChanged()
    }

    // Returns true whenever the confirmation page is shown, so back is consumed even while busy,
    // without leaving.
    fun back(): Boolean {
        if (model.parent.page != "parentMaintenanceConfirm") return false
        if (!busy) {
            model.dismissParentKeyboard()
            suspend()
            model.parent.page =
                if (library.selectedID == courseID) "parentCourseMaintenance" else "parentLibrary"
        }
        return true
    }

    // Builds "courses/<course>/task-rebuild" plus the suffix; execute uses an empty suffix and the
    // saved course ID.
    private fun request(
        suffix: String,
        body: JSONObject,
        course: String = courseID,
        result: (JSONObject) -> Unit
    ) {
        // Without access or in trial mode the callback gets status 403 at once and no HTTP call is
        // made.
        if (!model.parent.hasAccess || model.isParentTrial) {
            result(obj("status" to 403))
            return
        }
        model.parentHTTP("courses/$course/task-rebuild$suffix", body, {
            owner == model.rewardOwner
        }) { result(it) }
    }

    // An unparseable body becomes an empty object, so every field check fails and the default
    // notice is shown.
    private fun decode(response: JSONObject) =
        runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
}
