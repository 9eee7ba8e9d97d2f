/*
 * Caches JSON fragments on disk, one folder per SHA-256 of the scope and course pair, with each
 * file named by the SHA-256 hex of its own bytes. call checks the pair under a shared lock and
 * sends the request to lease or to store. lease returns verified fragments newest first and
 * refreshes their timestamps. store validates a whole batch, writes it and then runs trim, whose
 * oldest-first eviction therefore drops what was least recently leased or stored.
 */
package im.startwork.dengke

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Content-addressed JSON fragments cached per scope and course. */
class LearningQuestionContentFiles(context: Context) {
    private val root = File(context.cacheDir, "question-content")
    /**
     * Every method other than questionContentLease is handled as a store.
     */
    fun call(method: String, input: JSONObject): JSONObject = synchronized(lock) {
        val identity = input.optString("scope")
        val scope = input.optString("course")
        // Rejects an empty scope or one over 2048 characters, and a course that is not a lowercase
        // slug of 1 to 80 characters starting with a letter.
        if (identity.length !in 1..2048 || !scope.matches(Regex("[a-z][a-z0-9-]{0,79}"))) {
            return@synchronized reply(false)
        }
        val folder = File(root, digest("$identity|$scope".toByteArray(Charsets.UTF_8)))
        when (method) {
            "questionContentLease" -> lease(folder)
            else -> store(folder, input.optJSONArray("entries"))
        }
    }
    private fun lease(folder: File): JSONObject {
        val result = JSONArray()
        var total = 0L
        for (file in (folder.listFiles().orEmpty()).sortedByDescending(File::lastModified)) {
            if (result.length() >= 4096) break
            val name = file.name; val size = file.length()
            // Skips non-digest names, empty files, files over 8 MiB and any file that would push
            // the lease past 8 MiB in total. With 3 MiB files newest first, two are returned (6
            // MiB), the third is skipped, and a smaller older file can still fit.
            if (!hash.matches(name) || size !in 1..entryBytes || total + size > entryBytes) continue
            val bytes = runCatching { AtomicFile(file).readFully() }.getOrNull() ?: continue
            // A file whose length changed or whose bytes no longer hash to its name is deleted
            // rather than returned.
            if (bytes.size.toLong() == size && digest(bytes) == name) {
                result.put(JSONObject().put("id", name).put("json", bytes.toString(Charsets.UTF_8)))
                file.setLastModified(System.currentTimeMillis()); total += size
            } else file.delete()
        }
        return reply(true).put("entries", result)
    }
    private fun store(folder: File, array: JSONArray?): JSONObject {
        if (array == null || array.length() > 8192) return reply(false)
        val entries = mutableListOf<Pair<String, ByteArray>>()
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: return reply(false)
            val id = entry.optString("id"); val bytes = entry.optString("json").toByteArray()
            // Each fragment must hash to its claimed id, so one bad entry rejects the whole batch
            // before anything is written.
            if (bytes.isEmpty() || bytes.size > entryBytes || digest(bytes) != id) return reply(false)
            entries += id to bytes
        }
        if (!folder.exists() && !folder.mkdirs()) return reply(true)
        for ((id, bytes) in entries) {
            val file = AtomicFile(File(folder, id)); val out = runCatching { file.startWrite() }.getOrNull() ?: continue
            try { out.write(bytes); file.finishWrite(out) } catch (_: Exception) { file.failWrite(out) }
        }
        trim()
        return reply(true)
    }
    /** Deletes the least recently used entries across all folders until the cache fits its size and count limits. */
    private fun trim() {
        val files = root.listFiles().orEmpty().flatMap { it.listFiles().orEmpty().toList() }
            .filter { hash.matches(it.name) }.sortedBy(File::lastModified)
        var total = files.sumOf(File::length); var count = files.size
        for (file in files) {
            // Stops once at most 128 MiB and 8192 files remain; a failed delete leaves the totals
            // unchanged.
            if (total <= 134217728L && count <= 8192) break
            val size = file.length(); if (file.delete()) { total -= size; count -= 1 }
        }
    }
    private fun reply(ok: Boolean) = JSONObject().put("ok", ok)
    private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private companion object { val lock = Any(); val hash = Regex("[a-f0-9]{64}"); const val entryBytes = 8L * 1024 * 1024 }
}
