/*
 * Preloads question content for a list of courses in bounded runs, one course request at a time,
 * chaining each step through callbacks. warm resets per-owner state when the owner changes. It
 * then orders the targets round-robin, puts any priority course first and starts next. next leases
 * cached content, sends a request, checks the reply strictly, validates its entries through the
 * cache and then calls itself again. Each run carries a revision stamp, so suspend or a newer run
 * silences older callbacks, while positions keeps each course's cursor, server revision and retry
 * time across runs.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningQuestionPreload(
    private val cache: LearningQuestionContentCache,
    private val now: () -> Long,
    private val request: (JSONObject, (Int, JSONObject) -> Unit) -> Unit
) {
    data class Course(val id: String, val version: Int, val day: String, val generation: Int, val lesson: String)
    data class Owner(val scope: String, val context: String, val child: String, val origin: String)
    /**
     * A stored Position is reused only while its course equals the current Course exactly; a
     * change in version, day, generation or lesson starts again at cursor 0.
     */
    private data class Position(val course: Course, val cursor: Int = 0, val revision: String = "", val retryAt: Long = 0, val failures: Int = 0)

    private val positions = linkedMapOf<String, Position>()
    private var owner: Owner? = null
    private var revision = 0
    private var rotation = 0
    private var running = false
    private var pendingPriority: String? = null
    /**
     * After a 404 with code not_found for an origin, warm does nothing for owners with that
     * origin.
     */
    private var unsupportedOrigin: String? = null

    /**
     * Bumping revision makes every in-flight callback fail its stamp check, so none of them
     * continue the chain or touch running.
     */
    fun suspend() { revision += 1; running = false; pendingPriority = null }

    fun warm(
        currentOwner: Owner,
        targets: List<Course>,
        priority: String?,
        capabilities: List<String>,
        currentCourse: (Course) -> Boolean,
        knownTasks: (String) -> List<String>,
        observeReset: (String, Int, List<String>) -> Unit
    ) {
        // A different owner discards all positions and the rotation, because cursors belong to one
        // child and scope.
        if (this.owner != currentOwner) {
            suspend(); positions.clear(); rotation = 0
            this.owner = currentOwner
        }
        // A priority kept here survives calls that return early and is used by the next run that
        // starts.
        priority?.let { pendingPriority = it }
        if (running || targets.isEmpty() || unsupportedOrigin == currentOwner.origin) return
        // Continue the round-robin after the course that was requested last
        val ordered = ArrayDeque(targets.drop(rotation % targets.size) + targets.take(rotation % targets.size))
        // With targets [a, b, c] and rotation 5, the offset is 2 and the queue is [c, a, b]; a
        // priority id found in it then moves to the front.
        val prioritized = ordered.find { it.id == pendingPriority }
        if (prioritized != null) {
            ordered.remove(prioritized)
            ordered.addFirst(prioritized)
        }
        pendingPriority = null
        // Positions for courses that are no longer targeted are dropped.
        positions.keys.retainAll(targets.map { it.id }.toSet())
        running = true
        // calls and bytes are one-element arrays, so every step of this run updates the same
        // counters.
        next(currentOwner, ++revision, ordered, intArrayOf(0), intArrayOf(0), currentCourse, capabilities, targets, knownTasks, observeReset)
    }

    private fun next(
        owner: Owner,
        stamp: Int,
        queue: ArrayDeque<Course>,
        calls: IntArray,
        bytes: IntArray,
        currentCourse: (Course) -> Boolean,
        capabilities: List<String>,
        targets: List<Course>,
        knownTasks: (String) -> List<String>,
        observeReset: (String, Int, List<String>) -> Unit
    ) {
        // A stale stamp ends this chain quietly and leaves running to the newer run.
        if (revision != stamp) return
        // At most 8 requests and 2 MiB of content per run
        if (queue.isEmpty() || calls[0] >= 8 || bytes[0] >= 2_097_152) { running = false; return }
        val course = queue.removeFirst()
        if (!valid(stamp, course, currentCourse)) return next(owner, stamp, queue, calls, bytes, currentCourse, capabilities, targets, knownTasks, observeReset)
        val position = positions[course.id]?.takeIf { it.course == course } ?: Position(course)
        // Courses still backing off are skipped in this run without spending a request.
        if (position.retryAt > now()) return next(owner, stamp, queue, calls, bytes, currentCourse, capabilities, targets, knownTasks, observeReset)
        val knownIds = knownTasks(course.id).take(4096)
        cache.lease(owner.scope, course.id) { cached ->
            if (!valid(stamp, course, currentCourse)) return@lease stop(stamp)
            // Without a lease the course waits 20 seconds and keeps its failure count.
            if (cached == null) { positions[course.id] = position.copy(retryAt = now() + 20_000); return@lease next(owner, stamp, queue, calls, bytes, currentCourse, capabilities, targets, knownTasks, observeReset) }
            val body = obj("childID" to owner.child, "courseID" to course.id, "capabilities" to arr(capabilities), "cursor" to position.cursor, "cachedQuestionContentIDs" to arr(cached.keys.sorted()), "knownTaskIDs" to arr(knownIds))
            course.lesson.takeIf { it.isNotEmpty() }?.let { body.put("lessonID", it) }
            if (position.revision.isNotEmpty()) body.put("revision", position.revision)
            // rotation points just past this course in targets, so the next run starts after it.
            calls[0] += 1; rotation = targets.indexOf(course) + 1
            request(body) { status, data ->
                if (!valid(stamp, course, currentCourse)) return@request stop(stamp)
                val code = data.optString("code"); val ids = strings(data, "contentIDs"); val entries = objects(data, "entries"); val learningGeneration = data.optInt("learningGeneration", -1); val retiredTaskIDs = strings(data, "retiredTaskIDs")
                val nextCursor = data.optInt("nextCursor", -1); val nextRevision = data.optString("revision")
                fun fail() {
                    // For example, a third failure waits 20000 shl 3 = 160000 ms, while the cap of
                    // 5 gives 640000, clipped to 600000. preload_changed instead resets the cursor
                    // and revision and retries after 1 second.
                    val failures = minOf(5, position.failures + 1)
                    // Exponential backoff, capped at ten minutes
                    positions[course.id] = if (code == "preload_changed") Position(course, retryAt = now() + 1_000) else position.copy(retryAt = now() + minOf(600_000L, 20_000L shl failures), failures = failures)
                    if (status == 404 && code == "not_found") unsupportedOrigin = owner.origin
                    // Status 0, 401 or an unsupported origin end the run; any other failure moves
                    // on to the next course.
                    if (status != 0 && status != 401 && unsupportedOrigin != owner.origin) next(owner, stamp, queue, calls, bytes, currentCourse, capabilities, targets, knownTasks, observeReset) else stop(stamp)
                }
                // The reply must echo format, child, course and version, and carry at most 64
                // distinct lowercase 64-hex ids. Its revision must be present and match any held
                // one. A continuing cursor must advance by the id count, so cursor 10 with 5 ids
                // gives 15. Retired tasks must be known ids, and every id must be cached or
                // supplied as an entry.
                if (status !in 200..299 || data.optString("format") != "questionContent@1" || data.optString("childID") != owner.child || data.optString("courseID") != course.id || data.optInt("version") != course.version || data.optJSONArray("contentIDs") == null || data.optJSONArray("entries") == null || ids.size > 64 || ids.distinct().size != ids.size || nextRevision.isEmpty() || position.revision.isNotEmpty() && nextRevision != position.revision || nextCursor != -1 && (ids.isEmpty() || nextCursor != position.cursor + ids.size) || learningGeneration < course.generation || retiredTaskIDs.any { it !in knownIds } || entries.any { it.optString("id") !in ids } || ids.any { !Regex("[a-f0-9]{64}").matches(it) || !cached.containsKey(it) && entries.none { entry -> entry.optString("id") == it } }) {
                    return@request fail()
                }
                cache.validate(owner.scope, course.id, entries) { validated ->
                    if (!valid(stamp, course, currentCourse)) return@validate stop(stamp)
                    if (validated == null) return@validate fail()
                    // The UTF-8 size of the validated values counts toward the 2 MiB cap.
                    bytes[0] += validated.values.sumOf { it.encodeToByteArray().size }
                    // A nextCursor of -1 means the course is finished, so it rests 5 minutes and
                    // later restarts from cursor 0.
                    positions[course.id] = if (nextCursor >= 0) Position(course, nextCursor, nextRevision) else Position(course, retryAt = now() + 300_000)
                    if (learningGeneration > course.generation || retiredTaskIDs.isNotEmpty()) observeReset(course.id, learningGeneration, retiredTaskIDs)
                    // An unfinished course goes to the back of the queue, so other courses get
                    // their turn before its next page.
                    if (nextCursor >= 0) queue.addLast(course)
                    next(owner, stamp, queue, calls, bytes, currentCourse, capabilities, targets, knownTasks, observeReset)
                }
            }
        }
    }

    /**
     * A step is valid only while its run is current and the caller still accepts the course.
     */
    private fun valid(stamp: Int, course: Course, currentCourse: (Course) -> Boolean) = revision == stamp && currentCourse(course)

    /**
     * Only the current run may clear running, so a stale callback cannot end a newer run.
     */
    private fun stop(stamp: Int) { if (revision == stamp) running = false }
}
