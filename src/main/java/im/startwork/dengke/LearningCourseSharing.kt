/*
 * Runs the sharing page for one published course. Opening it records the owner, course and return
 * page, then loads the share state from the server. Every operation bumps request and captures the
 * new value, so a callback is dropped if a newer operation began or the page stopped being active.
 * Successful responses are cached per course in snapshots, which survive leaving the page unless
 * the reward owner changes. Link creation first obtains an operation ID and reuses it on retry,
 * and revocations wait in a confirmation notice until confirm or cancel.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningCourseSharing(private val model: LearningController, private val library: LearningParentLibrary, private val port: NativePort) {
    val pages = setOf("parentCourseShare")
    var loadFailure = ""
        private set
    private val page = "parentCourseShare"
    var courseID = ""
        private set
    var title = ""
        private set
    private var owner = ""
    private var snapshotOwner = ""
    /**
     * Incremented by clearPage, so identity differs after every clear even when owner and course
     * repeat.
     */
    private var epoch = 0
    // Bumped for every operation so that callbacks of superseded requests are ignored.
    private var request = 0
    var state: JSONObject? = null
        private set
    var working = false
        private set
    var copied = false
        private set
    var confirmation: LearningNotice? = null
        private set
    private var confirmationAction: (() -> Unit)? = null
    private val snapshots = LinkedHashMap<String, JSONObject>()
    private var returnPage = "parentCourse"
    private var creationID = ""

    /**
     * Callbacks re-check this, so leaving the page or switching reward owner silences any response
     * still pending.
     */
    val active get() = model.parent.hasAccess && owner == model.rewardOwner && courseID.isNotEmpty() && pages.contains(model.parent.page)
    val identity get() = "$owner|$courseID|$epoch"
    val link get() = state?.optJSONObject("link")?.optString("joinURL") ?: ""
    val shares get() = state?.let { it.objects("shares") } ?: emptyList()

    private fun changed() = library.configurationNotice(library.notice)
    /**
     * Bumping request orphans in-flight callbacks. Passing false keeps cached snapshots for a
     * later open by the same owner.
     */
    fun suspend(clearSnapshots: Boolean = true) { request += 1; state = null; working = false; loadFailure = ""; copied = false; confirmation = null; confirmationAction = null; if (clearSnapshots) { snapshots.clear(); snapshotOwner = "" } }
    fun reset() { suspend(); clearPage() }
    private fun clearPage() { epoch += 1; owner = ""; courseID = ""; title = ""; creationID = "" }
    /**
     * Acts only when moving from a sharing page to some other page, and keeps snapshots.
     */
    fun navigationChanged(next: String) { if (pages.contains(model.parent.page) && !pages.contains(next)) { suspend(false); clearPage() } }

    fun open(id: String, name: String) {
        if (!model.appConfiguration.courseSharingEnabled || !library.publishedCourses.any { it.optString("id") == id } || !library.canChange || !model.parent.allowed()) return
        val source = model.parent.page
        // Snapshots are cleared only when the owner they were cached for differs from the current
        // reward owner, for example when switching from owner A to owner B.
        suspend(snapshotOwner != model.rewardOwner)
        clearPage()
        owner = model.rewardOwner
        snapshotOwner = owner
        courseID = id
        title = name
        // source was read before page is overwritten below, so back returns to the page the user
        // came from.
        returnPage = source
        model.parent.page = page
        load()
    }

    private fun send(path: String, body: JSONObject?, retryRead: Boolean = false) {
        if (!active || working || !model.parent.allowed()) return
        val requestNo = request + 1
        request = requestNo
        working = true
        loadFailure = ""
        changed()
        fun start(route: String, allowRetry: Boolean) {
            // The predicate passed along reports whether this request is still the current one on
            // an active page.
            model.parentHTTP(route, body, { requestNo == request && active }) { response ->
                if (requestNo != request || !active) return@parentHTTP
                val status = response.optInt("status")
                // A status of 0 is retried once, and only for reads that asked for it, because the
                // second attempt passes false.
                if (allowRetry && status == 0) start(route, false) else {
                    working = false
                    // An unparsable body becomes an empty object, which then fails the checks
                    // below.
                    val payload = try { JSONObject(response.optString("body")) } catch (_: Throwable) { obj() }
                    // A response counts only with a 2xx status, the same courseID and a shares
                    // array. For example, a 200 carrying another course's ID is treated as a
                    // failure.
                    if (status !in 200..299 || payload.optString("courseID") != courseID || payload.optJSONArray("shares") == null) {
                        val message = when (payload.optString("code")) {
                            "course_deleted" -> "这门课程已删除。"
                            "distribution_unavailable" -> "亲友分享暂未开放。"
                            "course_not_found" -> "只有制作这门课程的家庭可以分享，且课程需要先发布。"
                            "share_limit_reached" -> "分享名额已用完，不能再生成链接。"
                            else -> if (body == null) "暂时无法读取分享信息，请联网后重试。" else "暂时无法完成，请联网后重试。"
                        }
                        // For reads, these three codes drop the cached copy. loadFailure is set
                        // only when nothing is shown, so a cached state survives network errors.
                        // Writes raise an error dialog instead.
                        if (body == null) { if (payload.optString("code") in setOf("distribution_unavailable", "course_not_found", "course_deleted")) { snapshots.remove(courseID); state = null }; if (state == null) loadFailure = message } else model.parent.presentError(message)
                    }
                    else {
                        // The copied mark is cleared only when the link ID changes.
                        if (state?.optJSONObject("link")?.optString("id") != payload.optJSONObject("link")?.optString("id")) copied = false
                        state = payload
                        snapshots[courseID] = payload
                        // A read, or a reply carrying a link, clears creationID. Otherwise the ID
                        // is kept so a retry resends the same operationID.
                        if (body == null || payload.optJSONObject("link") != null) creationID = ""
                    }
                    changed()
                }
            }
        }
        start(path, retryRead && body == null)
    }

    fun load(retryRead: Boolean = false) {
        if (!active || working) return
        // The cached snapshot is shown while the read runs, but only when it belongs to the
        // current owner.
        if (state == null && owner == snapshotOwner) state = snapshots[courseID]
        send("course-shares?courseID=$courseID", null, retryRead)
    }

    fun createLink() {
        // A missing state counts as zero remaining, so creation needs a loaded state.
        if (!active || working || confirmation != null || link.isNotEmpty() || (state?.optInt("remaining") ?: 0) <= 0 || !model.appConfiguration.courseSharingEnabled || !model.parent.allowed()) return
        // A pending creation is retried with its earlier operation ID instead of a new one.
        if (creationID.isNotEmpty()) return send("course-shares", obj("courseID" to courseID, "operationID" to creationID), false)
        val requestNo = request + 1
        request = requestNo
        working = true
        changed()
        model.parentUUID { value ->
            if (requestNo != request || !active) return@parentUUID
            // This must be cleared before send, which returns early while working is set.
            working = false
            if (!courseUploadID(value)) { model.parent.presentError("暂时无法生成链接，请稍后重试。"); changed(); return@parentUUID }
            creationID = value
            send("course-shares", obj("courseID" to courseID, "operationID" to value), false)
        }
    }

    fun copyLink() = deliverLink(true)

    fun sendLink(scene: String? = null) = deliverLink(false, scene)

    private fun deliverLink(copy: Boolean, scene: String? = null) {
        val value = link
        if (!active || working || confirmation != null || value.isEmpty() || !model.appConfiguration.courseSharingEnabled || !model.parent.allowed()) return
        val requestNo = request + 1
        request = requestNo
        working = true
        changed()
        val parameters = obj(
            "url" to value,
            "title" to "兑兑题课程《$title》",
            "message" to "分享给你一门课《$title》。兑兑题是让孩子用学习换游戏和电视时间的 App，点开链接就能给孩子领取这门课。"
        )
        scene?.let { parameters.put("scene", it) }
        port.call(if (copy) "copyCourseShareLink" else "shareCourseLink", parameters) { result ->
            if (requestNo != request || !active) return@call
            working = false
            // The copied mark is set only for a successful copy. A successful send changes nothing
            // but notifies.
            if (result.optBoolean("ok")) { if (copy) copied = true } else model.parent.presentError(if (copy) "暂时无法复制链接，请稍后重试。" else "暂时无法打开发送面板，请稍后重试。")
            changed()
        }
    }

    private fun ask(heading: String, message: String, button: String, action: () -> Unit) {
        if (!active || working || !model.parent.allowed()) return
        confirmation = LearningNotice(message, heading, button, "取消", true)
        confirmationAction = action
        changed()
    }

    fun askRevokeLink() { if (link.isEmpty()) return; ask("停用这个链接？", "停用后不能再用它加入课程，已加入的家庭不受影响。之后可以重新生成新的链接。", "停用链接") { send("course-shares/link/revoke", obj("courseID" to courseID), false) } }
    fun askRevokeShare(id: String) {
        // The share must be listed and not yet revoked, and its ID must pass courseUploadID.
        if (!courseUploadID(id) || shares.none { it.optString("id") == id && !it.optBoolean("revoked") }) return
        ask("停止向这个家庭分享？", "对方保留现在的课程和学习记录，不再收到之后的更新。已用的名额不恢复。", "停止分享") { send("course-shares/$id/revoke", obj(), false) }
    }
    fun cancel(expected: LearningNotice) { if (confirmation == expected) { confirmation = null; confirmationAction = null; changed() } }
    /**
     * The action is detached before it runs. Sending it re-checks active and working, and
     * notifying happens only when there is no action.
     */
    fun confirm(expected: LearningNotice) { if (confirmation != expected || !active) return; val action = confirmationAction; confirmation = null; confirmationAction = null; if (action != null) action() else changed() }
    /**
     * On a sharing page, back first dismisses an open confirmation. Without one, it returns to
     * returnPage, and it reports true either way.
     */
    fun back(): Boolean { if (!pages.contains(model.parent.page)) return false; confirmation?.let { cancel(it) } ?: run { model.parent.page = returnPage }; return true }
}
