/*
 * Plays one bound video question at a time through a native player reached by port, and keeps a
 * per-question watch history (seen, started, handled, position) that is loaded and saved through
 * the same port. sync binds a question and loads its history, prepare asks the native side for a
 * player, and every native response passes through accept, which updates state and may seek,
 * resume or finish. revision is bumped by each stopNative, and callbacks compare their captured
 * epoch and request ID with it, so answers for a replaced request are dropped. owner records
 * current() at bind time, and a later change of current() stops most actions.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningVideo(private val port: NativePort, private val current: () -> String, private val beforePlay: () -> Unit, private val changed: () -> Unit) {
    /**
     * Cached in histories, so it outlives rebinding. revision counts local changes and saved is
     * the last revision written. writing allows one save in flight, and positionEpoch is the
     * revision at the latest prepare.
     */
    private class History(val question: VideoQuestion) {
        var loading = false
        var loaded = false
        var writing = false
        val waiters = mutableListOf<(Boolean) -> Unit>()
        var seen = false
        var started = false
        var handled = false
        var position = 0
        var revision = 0
        var saved = 0
        var positionEpoch = 0L
    }

    private var binding: VideoQuestion? = null
    private var history: History? = null
    private val histories = mutableMapOf<String, History>()
    private var owner = ""
    private var request = ""
    private var command = 0L
    private var revision = 0L
    private var polling = false
    private var pendingPlay = false
    private var pendingPosition = 0
    private var automaticPending = false
    private var foreground = true
    /**
     * Save callbacks tagged with the history revision they wait for; flush runs each one whose tag
     * is at or below the revision just written, passing the save's result.
     */
    private val savedWaiters = mutableMapOf<History, MutableList<Pair<Int, (Boolean) -> Unit>>>()

    var state: VideoPresentation = VideoPresentation()
        private set

    /**
     * Because trial is part of the key, a trial and a non-trial question with the same scope and
     * historyKey get separate histories.
     */
    private fun key(q: VideoQuestion) = arr(listOf(q.scope, q.historyKey, q.trial)).toString()

    /**
     * A callback is current only if no stopNative ran since its ticket, current() is unchanged,
     * its request is still active and a question is bound; with the default id, the request check
     * always holds.
     */
    private fun valid(ticket: Long, id: String = request) = ticket == revision && owner == current() && id == request && binding != null

    fun sync(question: VideoQuestion?, active: Boolean) {
        val wasActive = foreground
        foreground = active
        // A question without a playable asset, course, positive version or activity counts as null
        // and unbinds the player.
        val next = question.takeIf { it != null && it.material.videoAsset() != null && it.courseID.isNotBlank() && it.version > 0 && it.activityID.isNotBlank() }
        // Same identity and same owner keeps the running player; only a switch to inactive
        // suspends it.
        if (next?.identity == binding?.identity && (next == null || owner == current())) {
            if (!active && (wasActive || request.length > 0)) suspend()
            return
        }
        // Bumps revision, so every callback of the previous binding now fails valid.
        stopNative()
        binding = next
        history = null
        owner = current()
        state = VideoPresentation(watching = next != null && !next.answered, status = if (next == null || next.answered) "idle" else "loading")
        val value = next ?: return
        val epoch = revision
        val item = histories.getOrPut(key(value)) { History(value) }
        history = item
        load(item) { ok ->
            val wasSeen = item.seen
            if (ok) item.seen = true
            if (!valid(epoch)) {
                if (ok && !wasSeen) persist(item)
                return@load
            }
            if (!ok) {
                state = state.copy(status = "error", historyError = true)
                changed()
                return@load
            }
            // A non-inline question that is answered, started or handled only shows its saved
            // position and does not autoplay.
            if (!value.inline && (value.answered || item.started || item.handled)) {
                state = VideoPresentation(positionMS = item.position)
                changed()
                return@load
            }
            // Example: a non-inspection question loaded for the first time while active, with
            // autoplay absent or "oncePerActivity", autoplays; a study question does so even when
            // seen. seen is saved before preparing.
            val wantsOncePerActivity = !value.inspection && (value.study || !wasSeen) && active &&
                (value.material.optJSONObject("video")?.optString("autoplay", "oncePerActivity") ?: "oncePerActivity") == "oncePerActivity"
            persist(item) { persisted ->
                if (!valid(epoch)) return@persist
                if (persisted) prepare(wantsOncePerActivity, automatic = wantsOncePerActivity)
                else {
                    state = state.copy(status = "error", historyError = true)
                    changed()
                }
            }
        }
    }

    /**
     * Trial histories never touch storage; concurrent callers queue in waiters and all receive the
     * result of one "load" call.
     */
    private fun load(item: History, done: (Boolean) -> Unit) {
        if (item.loaded) { done(true); return }
        if (item.question.trial) { item.loaded = true; done(true); return }
        item.waiters.add(done)
        if (item.loading) return
        item.loading = true
        port.call("load", obj("scope" to item.question.scope, "key" to item.question.historyKey)) { response ->
            item.loading = false
            item.loaded = response.optBoolean("ok")
            if (item.loaded) {
                // A value that is not valid JSON fails the load; the flags are OR-ed so flags
                // already set locally stay true.
                val value = runCatching { JSONObject(response.optString("value").ifEmpty { "{}" }) }.getOrElse { item.loaded = false; obj() }
                item.seen = item.seen || value.optBoolean("seen")
                item.started = item.started || value.optBoolean("started")
                item.handled = item.handled || value.optBoolean("handled")
                // The stored position is taken only while no local change exists, and is clamped
                // to 0 to 3,600,000 ms.
                if (item.revision == 0) item.position = value.optInt("positionMS").coerceIn(0, 3_600_000)
            }
            // Writes any changes made while the load was running.
            if (item.loaded) flush(item)
            val waiters = item.waiters.toList()
            item.waiters.clear()
            waiters.forEach { it(item.loaded) }
        }
    }

    /**
     * Each call bumps revision. A trial counts as saved at once; otherwise done waits for a save
     * that covers this revision.
     */
    private fun persist(item: History, done: ((Boolean) -> Unit)? = null) {
        item.revision += 1
        if (item.question.trial) {
            item.saved = item.revision
            done?.invoke(true)
            return
        }
        if (done != null) savedWaiters.getOrPut(item) { mutableListOf() }.add(item.revision to done)
        flush(item)
    }

    private fun flush(item: History) {
        // While a write is in flight this returns, and that write's callback flushes again when
        // revision has moved past what it wrote.
        if (item.writing || item.saved == item.revision || !item.loaded) return
        item.writing = true
        val revision = item.revision
        val payload = obj("seen" to item.seen, "started" to item.started, "handled" to item.handled, "positionMS" to item.position).toString()
        port.call("save", obj("scope" to item.question.scope, "key" to item.question.historyKey, "value" to payload)) { response ->
            item.writing = false
            val ok = response.optBoolean("ok")
            if (ok) item.saved = revision
            // Waiters up to the written revision get ok even when it is false; after a failure
            // nothing is re-flushed here until the next persist or load.
            val callbacks = savedWaiters[item].orEmpty().filter { it.first <= revision }
            savedWaiters[item]?.removeAll { it.first <= revision }
            callbacks.forEach { it.second(ok) }
            if (ok && item.revision > revision) flush(item)
        }
    }

    /**
     * A reported position counts only if its epoch is not older than positionEpoch and the
     * response is ok with a positive duration. Example: stored 10000, reported 10300 does not
     * save, 10600 does.
     */
    private fun observe(item: History, response: JSONObject, epoch: Long) {
        val startedChanged = response.optBoolean("started") && !item.started
        val nextPosition = if (epoch >= item.positionEpoch && response.optBoolean("ok") && response.optInt("durationMS") > 0) {
            response.optInt("positionMS").coerceIn(0, 3_600_000)
        } else item.position
        if (startedChanged || kotlin.math.abs(item.position - nextPosition) >= 500) {
            if (startedChanged) item.started = true
            item.position = nextPosition
            persist(item)
        }
    }

    /**
     * Does nothing unless a question is bound, the owner is unchanged and history is loaded; in
     * the background it only marks the state paused.
     */
    private fun prepare(play: Boolean, restart: Boolean = false, automatic: Boolean = false) {
        val value = binding ?: return
        val item = history ?: return
        if (owner != current() || !item.loaded) return
        if (!foreground) {
            state = state.copy(status = "paused")
            changed()
            return
        }
        stopNative()
        val epoch = revision
        item.positionEpoch = epoch
        // The identifier combines the owner hash with the new epoch, so each prepare gets a fresh
        // request ID.
        val identifier = "video-${owner.hashCode()}-$epoch"
        request = identifier
        pendingPlay = play
        automaticPending = automatic
        pendingPosition = if (restart) 0 else item.position
        state = VideoPresentation(watching = true, status = "loading", positionMS = pendingPosition)
        changed()
        port.call("videoPrepare", obj("requestID" to identifier, "scope" to "${value.scope}|${value.courseID}|${value.version}", "asset" to value.material.videoAsset())) { response ->
            if (valid(epoch, identifier)) accept(response) else port.call("videoStop", obj("requestID" to identifier)) { }
        }
    }

    private fun accept(response: JSONObject) {
        if (response.optString("requestID") != request || request.isEmpty()) return
        val item = history ?: return
        observe(item, response, revision)
        val next = response.optString("state")
        // A response that is not ok, or whose state is "error" or "stopped", shows as "error".
        state = state.copy(
            status = if (response.optBoolean("ok") && next !in listOf("error", "stopped")) next else "error",
            token = response.optString("videoToken"),
            positionMS = response.optInt("positionMS").coerceAtLeast(0),
            durationMS = response.optInt("durationMS").coerceAtLeast(0)
        )
        // Reaching playing, or an automatic start, clears the pending play and start position.
        if (next == "playing" || (automaticPending && response.optBoolean("started"))) {
            pendingPlay = false
            automaticPending = false
            pendingPosition = 0
        }
        // On completion an inline question only notifies; others go through finish, which saves
        // handled.
        if (next == "complete" && response.optBoolean("ok")) {
            pendingPlay = false
            automaticPending = false
            if (binding?.inline == true) {
                changed()
                return
            }
            finish()
            return
        }
        // A pending play waits until the player is mounted and ready or paused. Example:
        // pendingPosition 42000 seeks to 42000 and resumes in the seek's callback.
        if (pendingPlay && response.optBoolean("mounted") && next in setOf("ready", "paused")) {
            pendingPlay = false
            automaticPending = false
            beforePlay()
            val position = pendingPosition
            pendingPosition = 0
            if (position > 0) control("seek", position) { control("resume") } else control("resume")
        }
        changed()
    }

    /**
     * Each call takes a new command ticket, so only the latest control's response is applied and
     * earlier control or poll responses are skipped.
     */
    private fun control(action: String, position: Int = 0, then: (() -> Unit)? = null) {
        if (request.isEmpty() || owner != current()) return
        val epoch = revision
        val identifier = request
        val ticket = ++command
        port.call("videoControl", obj("requestID" to identifier, "action" to action, "positionMS" to position)) { response ->
            if (valid(epoch, identifier) && ticket == command) {
                accept(response)
                then?.invoke()
            }
        }
    }

    fun play() {
        if (!foreground || owner != current() || binding == null) return
        // A completed video, or a position at or past the duration, restarts from 0.
        if (state.status == "complete" || (state.durationMS > 0 && state.positionMS >= state.durationMS)) {
            replay()
            return
        }
        if (state.historyError) {
            // Clearing the binding makes sync treat the question as new and reload its history.
            val question = binding
            binding = null
            sync(question, foreground)
            return
        }
        // With a live request, play is only marked pending; the poll response lets accept resume
        // once the player is mounted.
        if (request.isEmpty() || state.status == "error") prepare(true) else { pendingPlay = true; automaticPending = false; poll() }
    }

    fun replay() {
        if (foreground && owner == current() && history?.loaded == true) prepare(true, restart = true)
    }

    fun finish() {
        if (owner != current() || binding == null) return
        history?.let { it.handled = true; persist(it) }
        stopNative()
        state = state.copy(watching = false, status = "idle", token = "")
        changed()
    }

    /**
     * Does not call changed; an error status is kept rather than shown as paused.
     */
    fun suspend() {
        pendingPlay = false
        stopNative()
        if (state.watching) state = state.copy(status = if (state.status == "error") "error" else "paused", token = "")
    }

    private fun stopNative() {
        val identifier = request
        val item = history
        // Post-increment: epoch is the old revision, so the final state query is still matched
        // against positionEpoch for that request.
        val epoch = revision++
        command += 1
        polling = false
        pendingPlay = false
        automaticPending = false
        request = ""
        if (identifier.isEmpty()) return
        // Queries state before stopping so the last position and started flag reach the history.
        port.call("videoState", obj("requestID" to identifier)) { response ->
            if (item != null && response.optString("requestID") == identifier) observe(item, response, epoch)
        }
        port.call("videoStop", obj("requestID" to identifier)) { }
    }

    fun poll() {
        if (owner != current()) { suspend(); return }
        // Only one poll is in flight; polling is reset by its own valid callback or by stopNative.
        if (!foreground || request.isEmpty() || polling) return
        val epoch = revision
        val identifier = request
        val ticket = command
        polling = true
        port.call("videoState", obj("requestID" to identifier)) { response ->
            if (!valid(epoch, identifier)) return@call
            polling = false
            if (ticket == command) accept(response)
        }
    }

    val material: JSONObject? get() = binding?.material

    val present: Boolean get() = binding != null
    val watching: Boolean get() = state.watching
}

/**
 * The asset of a video material that the player can prepare: an mp4 of 1 byte to 512 MiB with a
 * lowercase hex SHA-256, as LearningVideoFiles stores it. A copy, so the material is never altered;
 * null for anything else.
 */
fun videoAsset(material: JSONObject): JSONObject? {
    if (material.optString("kind") != "video") return null
    val asset = material.optJSONObject("asset") ?: return null
    if (!Regex("[a-f0-9]{64}").matches(asset.optString("sha256")) || asset.optString("mimeType") != "video/mp4" ||
        asset.optLong("byteLength") !in 1..536870912L) return null
    return JSONObject(asset.toString())
}

/**
 * Keeps the extension from clashing on the JVM with the top-level function of the same signature.
 */
@JvmName("videoAssetOf")
fun JSONObject.videoAsset(): JSONObject? = videoAsset(this)
