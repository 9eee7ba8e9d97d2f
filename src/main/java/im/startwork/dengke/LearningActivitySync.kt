/*
 * Tracks learning time for the current owner and moves it from native storage to the server.
 * Transitions and checkpoints send the latest input to the native port, stamped with any idle time
 * past the ten-minute limit. A flush then loops: it reads the pending records for the scope, posts
 * them as a batch, acknowledges them natively, and stops when none remain. The syncing flag allows
 * only one flush at a time. Every callback drops its result once the owner has changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningActivitySync(
    private val port: NativePort, private val now: () -> Long, private val usageNow: () -> Long = now,
    private val request: (String, JSONObject, (JSONObject) -> Unit) -> Unit) {
    private var owner = ""; private var scope = ""; private var syncing = false; private var retryAt = 0L
    private var transition = ""; private var checkpointInput: JSONObject? = null; private val reportReads = ArrayList<() -> Unit>()
    private var due = false
    private var ownerEpoch = 0
    private var deadline = 0L; private var lastInteraction: Long? = null
    private var idleCheckpointed = false
    var notice = ""; private set

    /**
     * Time past the idle limit since the last interaction, never negative: 14 minutes after the
     * last touch gives 240000 ms, and before any interaction it gives 0.
     */
    private fun idleExcess(at: Long = usageNow()): Long = lastInteraction?.let { (at - it - IDLE_LIMIT).coerceAtLeast(0) } ?: 0L

    fun interaction() {
        val at = usageNow(); val input = checkpointInput
        // An idle gap is checkpointed before lastInteraction is reset, so the excess is stored
        // while it can still be measured.
        if (input != null && input.optBoolean("active") && idleExcess(at) > 0) checkpoint()
        lastInteraction = at; idleCheckpointed = false
    }

    private var lastPlaybackPulse: Long? = null
    fun playback(playing: Boolean) {
        if (!playing) { lastPlaybackPulse = null; return }
        val at = usageNow()
        // Count playback as interaction at most once per 60s.
        if (lastPlaybackPulse?.let { at - it < 60000 } == true) return
        lastPlaybackPulse = at; interaction()
    }

    fun transition(owner: String, scope: String, child: String, active: Boolean, course: String, activity: String, generation: Int) {
        if (active && lastInteraction == null) lastInteraction = usageNow()
        val input = obj("scope" to scope, "childID" to child, "active" to active, "courseID" to course, "activity" to activity, "learningGeneration" to generation)
        // The key joins the owner with the whole input, so repeating a call with identical values
        // sends nothing.
        val key = "$owner|$input"; if (transition == key) return
        val sameOwner = this.owner == owner
        this.owner = owner; this.scope = scope; transition = key; checkpointInput = input
        // Switching owner also marks a flush as due and sets the next forced checkpoint 30 minutes
        // ahead.
        if (!sameOwner) {
            // A different owner must not flush rows or report callbacks
            // left by the previous one.
            syncing = false; reportReads.clear(); due = true; retryAt = 0; deadline = now() + 30 * 60_000
            ownerEpoch++
        }
        // Replies are ignored once the owner or transition has moved on, and only a switch to a
        // nonempty owner starts a flush.
        port.call("activityTransition", timed(input)) { result ->
            if (owner != this.owner || key != transition) return@call
            notice = if (result.optBoolean("ok")) "" else "学习用时暂未保存，稍后会重试。"
            if (sameOwner || owner.isEmpty()) return@call
            flush()
        }
    }
    /**
     * Sends the latest input without waiting for a reply, and does nothing before an owner is set.
     */
    fun checkpoint() { val requestOwner = owner; if (requestOwner.isEmpty()) return; checkpointInput?.let { port.call("activityTransition", timed(it)) {} } }
    fun beforeReport(read: () -> Unit) {
        // With no owner or input the read runs at once; otherwise it waits until the checkpoint is
        // stored and the flush that follows has finished or failed.
        val requestOwner = owner; val input = checkpointInput; if (requestOwner.isEmpty() || input == null) return read()
        port.call("activityTransition", timed(input)) { if (requestOwner != owner) return@call; reportReads.add(read); flush() }
    }
    private fun timed(input: JSONObject) = copyJSON(input).put("activityIdleExcess", idleExcess())

    fun tick() {
        if (owner.isEmpty()) return
        val input = checkpointInput
        val idle = input != null && input.optBoolean("active") && idleExcess() > 0
        val at = now()
        val deadlineReached = at >= deadline
        if (deadlineReached) deadline = at + 30 * 60_000
        // A checkpoint is forced every 30 minutes, and once per idle spell after the gap passes
        // the limit; interaction clears idleCheckpointed for the next spell.
        if (deadlineReached || idle && !idleCheckpointed) { idleCheckpointed = idle; checkpoint(); due = true }
        // A failed flush sets retryAt 20 s ahead, so ticks retry no more often than that.
        if (due && now() >= retryAt) flush()
    }
    fun flush() {
        val requestOwner = owner
        if (requestOwner.isEmpty() || syncing) return
        due = true
        syncing = true
        val currentScope = scope
        flushNext(requestOwner, this, currentScope)
    }

    private fun flushFinishReports(sync: LearningActivitySync, requestOwner: String) {
        // The queue is copied and cleared first, so reads added during these callbacks wait for a
        // later flush, and each read runs only while the owner is unchanged.
        val read = sync.reportReads.toList(); sync.reportReads.clear()
        for (function in read) if (requestOwner == sync.owner) function()
    }

    private fun flushFailed(requestOwner: String, sync: LearningActivitySync) {
        if (requestOwner != sync.owner) return
        sync.syncing = false
        sync.retryAt = sync.now() + 20_000
        sync.notice = "学习统计已保存在本机，联网后会继续同步。"
        flushFinishReports(sync, requestOwner)
    }

    private fun flushNext(requestOwner: String, sync: LearningActivitySync, scope: String) {
        if (requestOwner != sync.owner) return
        // The queue size is recorded so that a report read queued during this pass causes another
        // read of pending records before the round is declared done.
        val size = sync.reportReads.size
        val epoch = sync.ownerEpoch
        sync.port.call("activityPending", obj("scope" to scope)) { local ->
            if (requestOwner != sync.owner || epoch != sync.ownerEpoch) return@call
            if (!local.optBoolean("ok")) return@call flushFailed(requestOwner, sync)
            val list = objects(local, "records")
            if (list.isEmpty()) {
                if (sync.reportReads.size != size) return@call flushNext(requestOwner, sync, scope)
                sync.syncing = false
                sync.due = false
                sync.notice = ""
                flushFinishReports(sync, requestOwner)
                return@call
            }
            sync.request("answer-activity/batch", obj("records" to arr(list))) batch@{ response ->
                if (requestOwner != sync.owner || epoch != sync.ownerEpoch) return@batch
                // A body that is not JSON or lacks saved counts as failure, as does any status
                // outside 200 to 299.
                val acknowledged = runCatching { JSONObject(response.optString("body")).optBoolean("saved") }.getOrDefault(false)
                val status = response.optInt("status")
                if (status !in 200..299 || !acknowledged) return@batch flushFailed(requestOwner, sync)
                // Acknowledge only the records the server accepted.
                sync.port.call("activityAck", obj("scope" to scope, "records" to arr(list))) { ack ->
                    if (requestOwner != sync.owner || epoch != sync.ownerEpoch) return@call
                    // After a successful ack the loop reads again, so a large backlog drains one
                    // batch at a time.
                    if (ack.optBoolean("ok")) flushNext(requestOwner, sync, scope) else flushFailed(requestOwner, sync)
                }
            }
        }
    }

    companion object { const val IDLE_LIMIT = 10 * 60_000L }
}
