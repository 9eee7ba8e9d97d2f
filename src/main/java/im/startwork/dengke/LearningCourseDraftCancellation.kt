/*
 * Runs the confirmation flow for discarding the open course draft. ask snapshots the draft's id,
 * revision and digest with the trial session into a Request, and confirm posts the discard. A
 * shared generation counter moves on every ask, cancel, reset and response, so a late reply from
 * an older attempt is dropped, while busy blocks new actions until it returns.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseDraftCancellation(private val model: LearningController) {
    class Request(
        val notice: LearningNotice,
        val identity: String,
        val id: String,
        val revision: Int,
        val digest: String,
        internal val session: LearningTrialSession
    )

    var busy = false
        private set
    private var generation = 0
    var request: Request? = null
        private set
    var failure = ""
        private set

    private val author get() = model.parentLibrary.author
    val confirmation: LearningNotice?
        get() = request?.takeIf { !busy && current(it) }?.notice
    val identity get() = "${request}|${busy}|${generation}"
    private fun changed() = model.parentChanged()
    /**
     * Returns true only while expected is still the open request and the screen, author surface,
     * trial session and draft match what ask captured. Any change to the draft's id, state,
     * revision or digest makes it false.
     */
    fun current(expected: Request): Boolean {
        val session = expected.session
        return request === expected && author.surfaceCurrent(expected.identity) &&
            model.screen == "parent" && model.parent.page == "parentCourseDraft" &&
            !author.loading && !author.publishing && model.parentTrial.session === session &&
            session.allowed() && session.controller.screen == "draftExperience" &&
            !session.studentExperience && author.draft?.let {
                it.optString("id") == expected.id && it.optString("state") == "draft" &&
                    it.optInt("revision") == expected.revision && it.optString("digest") == expected.digest
            } == true
    }

    fun ask() {
        if (busy || !model.parent.allowed()) return
        val draft = author.draft ?: return
        val session = model.parentTrial.session ?: return
        // A positive currentVersion, or baseVersion when currentVersion is absent, selects the
        // published wording. For example, with currentVersion missing and baseVersion 3, the
        // course counts as published.
        val published = draft.optInt("currentVersion", draft.optInt("baseVersion")) > 0
        val notice = LearningNotice(
            if (published) "修改内容会被删除，已发布的课程和学员的学习记录保留。"
            else "草稿内容和只有它用到的图片、录音会被删除，不能恢复，并腾出一门课程的名额。",
            if (published) "取消这次修改？" else "取消这份草稿？", if (published) "取消修改" else "取消草稿",
            "再想想", true
        )
        val next = Request(notice, author.identity, draft.optString("id"), draft.optInt("revision"), draft.optString("digest"), session)
        val previous = request
        // This is assigned before validation because current requires request to be this exact
        // instance.
        request = next
        // An invalid draft keeps whatever request was open before.
        if (!courseUploadID(next.id) || next.revision <= 0 || next.digest.isEmpty() || !current(next)) {
            request = previous
            return
        }
        generation++
        failure = ""
        changed()
    }

    fun cancel(expected: Request) {
        if (busy || request !== expected) return
        request = null
        generation++
        changed()
    }

    fun confirm(expected: Request) {
        if (busy || !current(expected) || !model.parent.allowed()) return
        // Each confirm takes a fresh generation. permitted lets the HTTP layer and the callback
        // drop the result once a later action has moved the counter or the draft has drifted.
        val attempt = ++generation
        busy = true
        failure = ""
        changed()
        fun permitted() = attempt == generation && busy && current(expected)
        model.parentHTTP(
            "course-uploads/${expected.id}/discard", obj("revision" to expected.revision), ::permitted
        ) { response ->
            if (!permitted()) return@parentHTTP
            busy = false
            request = null
            generation++
            val envelope = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
            if (response.optInt("status") in 200..299 && envelope.optBoolean("discarded")) {
                model.parentTrial.end()
                author.openDrafts()
            } else if (response.optInt("status") == 409) {
                failure = "草稿刚刚有变化，请重新读取后再取消。"
                model.parentTrial.end()
                author.refreshDraft()
            } else {
                failure = "暂时无法取消，请联网后重试。"
            }
            changed()
        }
    }

    /**
     * Returns true when the back press is consumed: always while a discard is in flight, or after
     * closing an open request.
     */
    fun back(): Boolean {
        if (busy) return true
        request?.let { cancel(it); return true }
        return false
    }

    fun sync() {
        request?.takeIf { !current(it) }?.let { reset() }
    }

    fun reset() {
        generation++
        request = null
        busy = false
        failure = ""
    }

}
