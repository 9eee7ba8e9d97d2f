/*
 * Keeps one position entry per context ID in an outbox that is loaded once through the native
 * port, and advances it as a callback-driven loop. Before any network step, the loop writes the
 * whole outbox, together with any queued draft writes, through "save" if it is dirty. Otherwise it
 * takes the oldest entry, gets a uuid to build a request, sends it and reacts to the reply. The
 * saving and sending flags allow at most one native save and one send at a time. Every callback
 * stops early once the store has been replaced or the owner has changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Keeps challenge positions in a persisted outbox and syncs them one at a time.
 *
 * Pending draft writes are saved durably before the next position request is sent.
 */
internal class LearningChallengePositionSync(
    private val port: NativePort,
    private val owner: () -> String,
    private val scope: () -> String,
    private val child: () -> String,
    private val now: () -> Long,
    private val currentPosition: (JSONObject) -> Boolean,
    private val serverRevision: (String) -> Int,
    private val confirmedPosition: (JSONObject) -> Unit,
    private val send: (JSONObject, (JSONObject) -> Unit) -> Unit
) {
    /**
     * State for one owner: the outbox entries keyed by context ID, the draft writes waiting to be
     * saved, the load progress with its queued callers, and the save and send loop flags.
     */
    private class Store(val owner: String, val scope: String, val child: String) {
        val positions = linkedMapOf<String, JSONObject>()
        val drafts = linkedMapOf<String, JSONObject>()
        var loaded = false
        var loading = false
        val waiting = mutableListOf<((Store?) -> Unit)>()
        var dirty = false
        var saving = false
        var flush = false
        var sending = false
        var nextAt = 0L
    }

    private var store: Store? = null

    /** Persists a response draft and the latest desired position, then continues syncing. */
    fun save(
        key: String,
        response: JSONObject,
        position: JSONObject,
        failed: () -> Unit
    ) {
        val record = obj("key" to key, "value" to response.toString())
        withStore(failed) { value ->
            val id = position.optString("contextID")
            // A later save for the same context ID overwrites desired and draftKey but keeps any
            // request already built, so an in-flight operation is not lost.
            val entry = value.positions.getOrPut(id) { obj() }
            entry.put("draftKey", key)
            val desired = copyJSON(position).apply {
                put("revision", serverRevision(id))
            }
            entry.put("desired", desired)
            value.drafts[key] = record
            value.dirty = true
            advance(value, failed)
        }
    }

    /** Requests a flush of pending positions and schedules the next one. */
    fun flush() = withStore { value ->
        value.flush = true
        // 30L * 60L * 1_000L is 1,800,000 ms, which is 30 minutes.
        value.nextAt = now() + 30L * 60L * 1_000L
        advance(value)
    }

    /**
     * Flushes only when something is queued and nextAt has passed; flush moves nextAt 30 minutes
     * ahead again, so repeated ticks fire at most once per interval.
     */
    fun tick() {
        val value = store ?: return
        if (!current(value) || value.positions.isEmpty()) return
        if (now() >= value.nextAt) flush()
    }

    private fun current(value: Store) = store === value && owner() == value.owner

    private fun withStore(failed: () -> Unit = {}, ready: (Store) -> Unit) {
        // A store left by another owner is replaced, not reused, so its pending callbacks fail the
        // current() check and do nothing.
        val value = store?.takeIf { current(it) } ?: Store(owner(), scope(), child()).also {
            store = it
        }
        if (value.loaded) return ready(value)
        // The caller is queued before the loading check, so concurrent callers all wait on one
        // "load" call.
        value.waiting.add { loaded -> if (loaded == null) failed() else ready(loaded) }
        if (value.loading) return
        value.loading = true
        port.call(
            "load",
            obj("scope" to value.scope, "key" to STORAGE_KEY)
        ) { result ->
            if (!current(value)) return@call
            value.loading = false
            val waiters = value.waiting.toList()
            value.waiting.clear()
            val loaded = if (result.optBoolean("ok")) {
                // An empty stored value is read as "{}", so a missing outbox loads as empty;
                // unparsable JSON gives null and fails every waiter.
                runCatching { JSONObject(result.optString("value").ifEmpty { "{}" }) }.getOrNull()
            } else null
            // After a failed load, loaded stays false while loading has already been reset, so the
            // next withStore tries the load again.
            if (loaded == null) return@call waiters.forEach { it(null) }
            objects(loaded, "positions").forEach lit@{ entry ->
                val id = entry.optJSONObject("desired")?.optString("contextID").orEmpty()
                if (id.isEmpty()) return@lit
                value.positions[id] = entry
            }
            value.loaded = true
            value.nextAt = now() + 30L * 60L * 1_000L
            waiters.forEach { waiter -> if (current(value)) waiter(value) }
        }
    }

    private fun advance(
        value: Store,
        failed: () -> Unit = {}
    ) {
        if (!current(value) || value.saving) return
        if (value.dirty) {
            // Snapshot taken so that drafts replaced during the save are kept; the identity check
            // below removes only records that were actually written.
            val drafts = value.drafts.toMap()
            value.saving = true
            // dirty is cleared before the call, so a change made during the save sets it again and
            // the recursive advance writes once more.
            value.dirty = false
            port.call("save", obj(
                "scope" to value.scope,
                "key" to STORAGE_KEY,
                "value" to obj("positions" to arr(value.positions.values)).toString(),
                "draftWrites" to arr(drafts.values)
            )) { result ->
                if (!current(value)) return@call
                value.saving = false
                // On a failed save the outbox is marked dirty again and flushing stops until the
                // next flush call.
                if (!result.optBoolean("ok")) {
                    value.dirty = true
                    value.flush = false
                    failed()
                    return@call
                }
                drafts.forEach { (key, record) ->
                    if (value.drafts[key] === record) value.drafts.remove(key)
                }
                advance(value, failed)
            }
            return
        }
        if (!value.flush || value.sending) return
        // Only the first entry in insertion order is handled; the others wait until it is removed.
        val pair = value.positions.entries.firstOrNull()
            ?: run {
                value.flush = false
                return
            }
        val id = pair.key
        val state = pair.value
        val desired = state.optJSONObject("desired") ?: return
        val request = state.optJSONObject("request")
        // A stored request is resent as it is, so a retry reuses its operationID and position.
        val position = request?.optJSONObject("position") ?: desired
        if (!currentPosition(position)) {
            value.positions.remove(id)
            value.dirty = true
            return advance(value)
        }
        value.sending = true
        if (request == null) {
            // The new request is only stored and marked dirty here, so it is saved durably before
            // the next pass sends it.
            port.call("uuid", obj()) { result ->
                if (!current(value)) return@call
                value.sending = false
                val operation = result.optString("value")
                // An empty uuid ends this flush and leaves the entry without a request.
                if (operation.isEmpty()) return@call run { value.flush = false }
                state.put("request", obj(
                    "childID" to value.child,
                    "operationID" to operation,
                    "position" to desired
                ))
                value.dirty = true
                advance(value)
            }
            return
        }
        send(request) { response ->
            if (!current(value)) return@send
            value.sending = false
            val status = response.optInt("status")
            val body = runCatching { JSONObject(response.optString("body")) }.getOrNull()
            val saved = body?.optJSONObject("position")
            // Passes when the server returns no position, or returns one matching this context,
            // course and kind "challenge".
            val accepted = saved == null || saved.optString("contextID") == id &&
                saved.optString("courseID") == position.optString("courseID") &&
                saved.optString("kind") == "challenge"
            // Needs a 2xx status and an "accepted" field; when accepted is true, the returned
            // revision must be exactly one higher, for example request 4 and saved 5.
            val acknowledged = status in 200..299 && body != null && body.has("accepted") &&
                accepted && (!body.optBoolean("accepted") || saved != null &&
                    saved.optInt("revision") == position.optInt("revision") + 1)
            if (acknowledged) {
                saved?.let(confirmedPosition)
                val latest = state.optJSONObject("desired") ?: desired
                // A newer desired position arrived while this request was in flight, so it is
                // rebased on the saved revision and its request is cleared, giving a fresh
                // operation on the next pass.
                if (body.optBoolean("accepted") && saved != null &&
                    latest.toString() != position.toString()) {
                    state.put(
                        "desired",
                        copyJSON(latest).apply {
                            put("revision", saved.optInt("revision"))
                        }
                    )
                    state.put("request", null)
                } else {
                    saved?.let {
                        val draftKey = state.optString("draftKey")
                        val completed = latest.optJSONObject("response")
                            ?.takeIf { draftKey.startsWith("draft:") }
                        if (completed != null) {
                            // Records the confirmed revision in the draft: the server's revision
                            // when accepted, otherwise the revision that was sent.
                            val revision = if (body.optBoolean("accepted")) {
                                saved.optInt("revision")
                            } else position.optInt("revision")
                            value.drafts[draftKey] = obj(
                                "key" to draftKey,
                                "value" to copyJSON(completed).apply {
                                    put("syncedPositionRevision", revision)
                                }.toString()
                            )
                        }
                    }
                    value.positions.remove(id)
                }
                value.dirty = true
            } else when {
                // These replies drop the entry for good; any other failure keeps it and pauses
                // flushing until the next flush.
                status in listOf(400, 404) ||
                    body?.optString("code") in listOf("version_conflict", "course_reset") -> {
                    value.positions.remove(id)
                    value.dirty = true
                }
                else -> value.flush = false
            }
            // Continues the loop: the next pass saves the changes made above and then handles the
            // next entry.
            advance(value)
        }
    }

    companion object {
        const val STORAGE_KEY = "challengePositionOutbox"
    }
}
