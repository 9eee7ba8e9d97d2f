/*
 * Keeps per-course learning checkpoints in memory and keeps them in step with native storage
 * through port and with a server sync endpoint through request. load reads a stored checkpoint
 * first and brings its history index up to date. If the stored value is missing or belongs to
 * another child, course, version or generation, load falls through to sync. sync sends pending
 * rows page by page, merges the returned entries into the cached ones and saves the result back
 * through the port. The query methods read the shared cache, loading, syncing and errors state,
 * and changed is called after each visible change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningFeed(
  private val port: NativePort,
  private val request: (String, JSONObject, (JSONObject) -> Unit) -> Unit,
  private val scores: () -> List<JSONObject> = { emptyList() },
  private val changed: () -> Unit,
) {
  // Bumped on reset so that callbacks started before it are ignored.
  private var epoch = 0
  // Holds compacted checkpoints by storage key. load and a successful sync are the only writers.
  private val cache = linkedMapOf<String, JSONObject>()
  private val loading = linkedSetOf<String>()
  private val syncing = linkedSetOf<String>()
  // Holds at most one deferred sync per key. A later call for a key that is already syncing
  // replaces the earlier one.
  private val queued = linkedMapOf<String, () -> Unit>()
  private val errors = linkedSetOf<String>()

  fun reset() {
    epoch++
    cache.clear(); loading.clear(); syncing.clear(); queued.clear(); errors.clear()
  }
  // For example, key("c1", 3, 0) gives "learning:c1:3:0", so each version and generation is cached
  // separately.
  fun key(courseID: String, version: Int, generation: Int) = "learning:$courseID:$version:$generation"
  fun checkpoint(key: String) = cache[key]
  fun reading(key: String) = key in loading || key in syncing
  fun failed(key: String) = key in errors
  // Each entry's json string is parsed. If it cannot be parsed, the result is an empty object with
  // no mistake field, so mapNotNull drops that entry.
  fun mistakes(key: String) = cache[key]?.objects("entries").orEmpty().mapNotNull { if (it.optString("key").startsWith("mistake:")) parse(it.optString("json")).optJSONObject("mistake") else null }
  fun covered(key: String) = cache[key]?.strings("covered").orEmpty().toSet()
  private fun parse(value: String) = try { JSONObject(value) } catch (e: Throwable) { obj() }

  fun load(scope: String, childID: String, courseID: String, version: Int, generation: Int, rows: () -> List<JSONObject>) {
    val storageKey = key(courseID, version, generation)
    // Returns early when the key is already cached or a load is in flight, because add returns
    // false for a key that is already present.
    if (storageKey in cache || !loading.add(storageKey)) return
    errors.remove(storageKey)
    changed()
    val startEpoch = epoch
    port.call("load", obj("scope" to scope, "key" to storageKey)) {
      if (startEpoch != epoch) return@call
      loading.remove(storageKey)
      val data = parse(it.optString("value"))
      // A failed read or a mismatched value skips the cache and starts a full sync with the rows
      // current at this moment.
      if (it.optBoolean("ok") && matches(data, childID, courseID, version, generation)) {
        val checkpoint = compactLearningCheckpoint(data)
        cache[storageKey] = checkpoint
        port.call("historyIndexStatus", obj("scope" to scope, "key" to storageKey)) { status ->
          if (startEpoch != epoch || cache[storageKey] !== checkpoint) return@call
          // A non-numeric stored value counts as 0. With stored "5" and revision 4 the index is
          // current; with stored "3" it is rebuilt.
          val indexed = status.optBoolean("ok") && (status.optString("value").toIntOrNull() ?: 0) >= data.optInt("revision")
          if (indexed) changed() else port.call("saveHistoryIndex", obj("scope" to scope, "key" to storageKey, "value" to courseHistoryProjection(data, scores()).toString())) { saved ->
            if (startEpoch != epoch || cache[storageKey] !== checkpoint) return@call
            if (!saved.optBoolean("ok")) errors.add(storageKey)
            changed()
          }
        }
      }
      else sync(scope, childID, courseID, version, generation, rows())
    }
  }
  // Revision must be positive. The generation defaults to -1, so a value with no generation field
  // fails unless -1 was asked for.
  private fun matches(value: JSONObject, childID: String, courseID: String, version: Int, generation: Int) = value.optString("childID") == childID && value.optString("courseID") == courseID && value.optInt("version") == version && value.optInt("generation", -1) == generation && value.optInt("revision") > 0
  fun sync(scope: String, childID: String, courseID: String, version: Int, generation: Int, rows: List<JSONObject>) {
    if (courseID.isEmpty()) return
    val key = key(courseID, version, generation)
    // While a key is syncing, the call is parked in queued and returns at once.
    if (!syncing.add(key)) { queued[key] = { sync(scope, childID, courseID, version, generation, rows) }; return }
    queued.remove(key); errors.remove(key); changed()
    val startEpoch = epoch
    // Keeps only pending or accepted learning rows whose payload names this child, course and
    // learning generation.
    val pending = rows.filter { it.optBoolean("learning") && it.optString("state") in listOf("pending", "accepted") }.filter { parse(it.optString("payload")).let { data -> data.optString("childID") == childID && data.optString("courseID") == courseID && data.optInt("learningGeneration") == generation } }
    fun finish() { syncing.remove(key) }
    // After a failure the queued re-run is dropped rather than started.
    fun fail() { finish(); errors.add(key); changed(); queued.remove(key) }
    fun resumeQueued() { queued.remove(key)?.invoke() }
    fun attempt(rows: List<JSONObject>, startEpoch: Int, childID: String, courseID: String, generation: Int, version: Int, scope: String, attempt: Int) {
      val checkpoint = cache[key]
      val merged = checkpoint?.objects("entries").orEmpty().associateBy { it.optString("key") }.toMutableMap()
      val covered = checkpoint?.strings("covered").orEmpty().toMutableSet()
      // Rows already listed as covered in the checkpoint are not sent again.
      val pendingRows = rows.filter { it.optString("id") !in covered }
      // For example, 250 rows give pages of 100, 100 and 50. No rows give one empty page, so the
      // server is still asked for changes.
      val pages = pendingRows.chunked(100).ifEmpty { listOf(emptyList()) }
      val touched = linkedSetOf<String>()
      val baseRevision = checkpoint?.optInt("revision") ?: 0
      var revision: Int? = null
      var rounds = 0
      fun syncPage(cursor: Int, pageIndex: Int) {
        if (startEpoch != epoch) return
        rounds++
        // Guard against a server that never stops paging.
        if (rounds > 2048) { fail(); return }
        val page = pages[pageIndex]
        val operations = page.map { obj("id" to it.optString("id"), "generation" to generation) }
        request("learning-sync", obj("childID" to childID, "courseID" to courseID, "notebookActions" to true, "since" to baseRevision, "cursor" to cursor, "revision" to revision, "operations" to arr(operations))) { response ->
          if (startEpoch != epoch) return@request
          val data = parse(response.optString("body"))
          // A 409 learning_sync_changed answer restarts from the cache with a fresh merge for
          // attempts 0 and 1, so at most three attempts run.
          if (response.optInt("status") == 409 && data.optString("code") == "learning_sync_changed" && attempt < 2) { attempt(rows, startEpoch, childID, courseID, generation, version, scope, attempt + 1); return@request }
          val status = response.optInt("status")
          // Every response has to echo the format, identity, base revision and the cursor that was
          // sent.
          if (status !in 200..299 || data.optString("format") != "learningSync@1" || !matches(data, childID, courseID, version, generation) || data.optInt("since", -1) != baseRevision || data.optInt("cursor", -1) != cursor) { fail(); return@request }
          // The first page fixes the revision, and all later pages have to report that same
          // revision.
          if (revision != null && revision != data.optInt("revision")) { fail(); return@request }
          revision = data.optInt("revision")
          data.objects("entries").forEach { entry -> val entryKey = entry.optString("key"); if (entry.optBoolean("deleted")) merged.remove(entryKey) else merged[entryKey] = entry }
          val pageIDs = page.map { it.optString("id") }.toSet()
          val receipts = data.objects("receipts")
          // The receipt ids have to equal this page's ids exactly. Only receipts marked covered
          // are recorded.
          if (receipts.map { it.optString("id") }.toSet() != pageIDs) { fail(); return@request }
          receipts.forEach { if (it.optString("id") in pageIDs && it.optString("status") == "covered") { covered.add(it.optString("id")); touched.add(it.optString("id")) } }
          val next = data.opt("nextCursor")
          // A numeric nextCursor keeps the same page and has to move forward with entries.
          // Otherwise the next page starts at cursor plus the entry count, for example 0 + 40 =
          // 40. After the last page the checkpoint is saved.
          if (next is Number) { if (next.toInt() <= cursor || data.objects("entries").isEmpty()) { fail(); return@request }; syncPage(next.toInt(), pageIndex) }
          else if (pageIndex < pages.lastIndex) syncPage(cursor + data.objects("entries").size, pageIndex + 1)
          else {
            // The saved checkpoint carries every merged entry and the whole covered set, not only
            // this run's changes.
            val nextCheckpoint = obj("childID" to childID, "courseID" to courseID, "version" to version, "generation" to generation, "revision" to revision, "entries" to arr(merged.values), "covered" to arr(covered), "serverTime" to data.optString("serverTime"))
            port.call("saveLearning", obj("scope" to scope, "key" to key, "value" to nextCheckpoint.toString(), "historyIndex" to courseHistoryProjection(nextCheckpoint, scores()).toString(), "ids" to arr(touched))) { saved ->
              if (startEpoch != epoch) return@call
              finish()
              // On success, the rows that were covered in this run are marked accepted in place.
              if (saved.optBoolean("ok")) { cache[key] = compactLearningCheckpoint(nextCheckpoint); rows.filter { it.optString("id") in touched }.forEach { it.put("state", "accepted") }; changed() } else { errors.add(key); changed() }
              // Runs only after finish, so the queued sync can claim the key again.
              resumeQueued()
            }
          }
        }
      }
      syncPage(0, 0)
    }
    attempt(pending, startEpoch, childID, courseID, generation, version, scope, 0)
  }
}
