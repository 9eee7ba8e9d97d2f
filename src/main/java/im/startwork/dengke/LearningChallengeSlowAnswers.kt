/*
 * Times how long a learner spends on the current answer and keeps, for each scope and day, a list
 * of the ten slowest answers, which it reads and writes through the native port. transition pauses
 * and restarts a monotonic stopwatch and may start a preparatory read. capture copies the metadata
 * with the elapsed time; stamp adds a clock value from the port; saved merges the result into that
 * day's list. Each day's flags keep reads and writes merging with the entries in memory. tick
 * writes dirty days whose deadline has passed, and flush writes them at once.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Keeps valid, unique answers ordered slowest first (ties: earlier submission, then operation ID).
fun slowAnswerTopTen(values: List<JSONObject>): List<JSONObject> = values
    .filter {
        // A missing value reads as 0 and fails the range check; the upper bound is one day in
        // milliseconds.
        val elapsed = it.optLong("elapsedMilliseconds")
        elapsed in 1..86_400_000 &&
            it.optString("operationID").isNotEmpty() &&
            shanghaiDay(it.optString("submittedAt")) != null
    }
    .distinctBy { it.optString("operationID") }
    .sortedWith(compareByDescending<JSONObject> { it.optLong("elapsedMilliseconds") }
        .thenBy { it.optString("submittedAt") }
        .thenBy { it.optString("operationID") })
    .take(10)
class LearningChallengeSlowAnswers(
    private val port: NativePort,
    private val monotonic: () -> Long,
) {
    private data class Key(val scope: String, val day: String)
    // deadline is the monotonic time after which tick saves the day; revision counts local changes
    // so a finished write can tell whether newer changes arrived.
    private class Day(var deadline: Long) {
        var loaded = false
        var reading = false
        var writing = false
        var dirty = false
        var flushRequested = false
        var revision = 0
        var entries: List<JSONObject> = emptyList()
    }
    private val days = mutableMapOf<Key, Day>()
    private var scope = ""
    private var taskID = ""
    private var identity = ""
    private var metadata: JSONObject? = null
    private var started: Long? = null
    private var elapsed = 0L
    private var consumed = false
    private var preparing = false
    private var prepareAgainAt = 0L
    private var preparedScope = ""
    private fun pause() {
        // coerceAtLeast(0) stops a backward clock reading from lowering the total.
        started?.let { elapsed += (monotonic() - it).coerceAtLeast(0) }
        started = null
    }
    fun transition(owner: String, task: String, key: String, meta: JSONObject?, answerable: Boolean) {
        pause()
        // Changing scope or task writes pending days first.
        if (scope != owner || taskID != task) flush()
        // Time resets only for a new identity or scope, so returning to the same key keeps adding
        // to the earlier total.
        if (identity != key || scope != owner) {
            identity = key
            elapsed = 0
            consumed = false
        }
        scope = owner
        taskID = task
        metadata = meta
        // A read runs at most once every 300000 ms for the same scope, sooner when the scope
        // changes, and never while one is already in flight.
        if (meta != null &&
            (preparedScope != owner || monotonic() >= prepareAgainAt) &&
            !preparing
        ) prepare(owner)
        if (answerable && meta != null && !consumed) started = monotonic()
    }
    private fun prepare(owner: String) {
        preparing = true
        preparedScope = owner
        prepareAgainAt = monotonic() + 300000
        val engine = this
        port.call("slowRead", obj("scope" to owner)) { result ->
            engine.preparing = false
            val day = result.optString("day")
            if (result.optBoolean("ok") && ParentDay.parse(day) != null) {
                engine.readResult(Key(owner, day), result)
            } else {
                // Retry the preparatory read sooner after a failure.
                engine.prepareAgainAt = engine.monotonic() + 20_000
            }
        }
    }
    private fun state(key: Key): Day = days.getOrPut(key) { Day(monotonic() + 300000) }
    private fun readResult(key: Key, result: JSONObject) {
        val day = state(key)
        day.reading = false
        if (!result.optBoolean("ok")) return
        // Stored entries come first, so their copy wins over a local entry with the same operation
        // ID.
        day.entries = slowAnswerTopTen(result.objects("entries") + day.entries)
        // The server's remaining time sets the deadline only on the first load with no write
        // running; it is clamped, so 900000 becomes 300000 and a missing value gives 300000.
        if (!day.loaded && !day.writing) {
            day.deadline = monotonic() + result
                .optLong("remainingMilliseconds", 300000)
                .coerceIn(0, 300000)
        }
        day.loaded = true
        // Runs a save that was requested while the day was still loading.
        if (day.flushRequested) save(key, day)
    }
    fun capture(reveal: Boolean): JSONObject? {
        pause()
        val value = metadata ?: return null
        // Returns nothing after a reveal, after the answer is consumed, or when the time is 0 or
        // over a day.
        if (reveal || consumed || elapsed !in 1..86_400_000) return null
        return JSONObject(value.toString()).apply {
            put("elapsedMilliseconds", elapsed)
            put("scope", scope)
            put("timingIdentity", identity)
        }
    }
    fun stamp(candidate: JSONObject?, done: (JSONObject?) -> Unit) {
        if (candidate == null) {
            done(null)
            return
        }
        port.call("slowClock", obj()) { result ->
            val moment = result.optString("value")
            done(
                if (result.optBoolean("ok") && shanghaiDay(moment) != null) {
                    JSONObject(candidate.toString()).apply { put("submittedAt", moment) }
                } else null,
            )
        }
    }
    fun saved(candidate: JSONObject?, operationID: String) {
        candidate ?: return
        if (candidate.optString("scope") == scope &&
            candidate.optString("timingIdentity") == identity
        ) {
            // Marks the timing as used, so transition will not restart the stopwatch for this
            // identity.
            consumed = true
            pause()
        }
        val link = candidate.optString("scope")
        val date = shanghaiDay(candidate.optString("submittedAt")) ?: return
        val key = Key(link, date)
        val entry = obj("operationID" to operationID).apply {
            for (name in listOf(
                "childID", "courseID", "version", "generation", "taskID",
                "questionID", "round", "submittedAt", "elapsedMilliseconds",
            )) put(name, candidate.opt(name))
        }
        val day = state(key)
        val next = slowAnswerTopTen(day.entries + entry)
        // The lists are compared as strings, so an entry that misses the top ten leaves the day
        // clean.
        if (next.map { it.toString() } != day.entries.map { it.toString() }) {
            day.entries = next
            day.dirty = true
            day.revision += 1
        }
        // Asks for an immediate write when the entry belongs to another scope or task, or when no
        // timing is active.
        if (key.scope != scope || taskID != entry.optString("taskID") ||
            started == null && metadata == null
        ) day.flushRequested = true
        if (!day.loaded && !day.reading) {
            day.reading = true
            val engine = this
            port.call("slowRead", obj("scope" to key.scope, "day" to key.day)) { result ->
                engine.readResult(key, result)
            }
        }
        if (day.flushRequested) save(key, day)
    }
    fun tick() {
        days.toMap().forEach { (key, day) ->
            if (day.dirty && monotonic() >= day.deadline) save(key, day)
        }
    }
    fun flush() {
        days.toMap().forEach { (key, day) ->
            if (day.dirty) {
                day.flushRequested = true
                save(key, day)
            }
        }
    }
    private fun save(key: Key, day: Day) {
        // Only one write per day runs at a time; a request made during it sets flushRequested, and
        // the callback replays it.
        if (!day.dirty || day.writing) return
        day.writing = true
        day.flushRequested = false
        // Changes made while the write is in flight keep the day dirty.
        val revision = day.revision
        day.deadline = monotonic() + 300000
        val engine = this
        port.call(
            "slowSave",
            obj("scope" to key.scope, "day" to key.day, "entries" to arr(day.entries)),
        ) { result ->
                day.writing = false
                if (result.optBoolean("ok")) {
                    day.entries = slowAnswerTopTen(
                        result.objects("entries") + day.entries,
                    )
                    // For example, a write sent at revision 3 while saved raises the revision to 4
                    // leaves the day dirty for a later write.
                    if (revision == day.revision) day.dirty = false
                    day.loaded = true
                }
                // The deadline moves on after success and failure alike, so tick retries a failed
                // write about 300000 ms later.
                day.deadline = engine.monotonic() + 300000
                if (day.flushRequested) engine.save(key, day)
            }
    }
}
