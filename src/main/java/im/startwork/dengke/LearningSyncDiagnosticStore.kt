/*
 * Keeps a bounded log of sync diagnostic events in trace.json under root, which persists across
 * sessions. The constructor reloads and revalidates earlier entries. record appends a sanitised
 * entry stamped with this instance's session id. snapshot wraps the pruned list with device
 * details and failure counters, and flush writes it atomically through AtomicFile. Load, record
 * and snapshot all drop entries older than seven days and keep at most 1500. Read and write
 * failures are counted rather than thrown, but record throws on an entry that fails validation.
 */
package im.startwork.dengke

import android.os.Build
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LearningSyncDiagnosticStore(
    private val root: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // A random UUID is 36 characters of hex digits and dashes, so it passes the session pattern in
    // safe.
    private val session = UUID.randomUUID().toString()
    private val file = AtomicFile(File(root, "trace.json"))
    private val entries = ArrayList<JSONObject>()
    var readFailures = 0
        private set
    var writeFailures = 0
        private set

    init {
        root.mkdirs()
        try {
            val bytes = ByteArrayOutputStream()
            file.openRead().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Reading aborts once the file passes 1,048,576 bytes, before any parsing.
                    require(bytes.size() + count <= 1_048_576)
                    bytes.write(buffer, 0, count)
                }
            }
            val payload = JSONObject(bytes.toString("UTF-8"))
            val decoded = payload.getJSONArray("entries")
            require(decoded.length() <= 1500)
            for (index in 0 until decoded.length()) entries += safe(decoded.getJSONObject(index))
        } catch (missing: FileNotFoundException) {
            // No trace written yet.
        } catch (failure: Exception) {
            // Any parse or validation error discards every loaded entry rather than keeping a
            // partial list.
            entries.clear()
            readFailures += 1
        }
        prune()
    }

    // Rebuilds an entry with only the known fields. It throws on an unknown event, on a negative
    // time or one more than a minute ahead, and on a malformed session.
    private fun safe(input: JSONObject): JSONObject {
        val event = input.getString("event")
        require(event in events)
        val time = input.getLong("time")
        require(time >= 0 && time <= now() + 60_000)
        val entrySession = input.getString("session")
        require(entrySession.matches(Regex("[0-9a-f-]{36}")))
        return JSONObject().put("event", event).put("time", time).put("session", entrySession).put(
            "metrics", JSONObject().also { values ->
                val metrics = input.optJSONObject("metrics")
                listOf("status", "count", "restored", "answered", "index", "live").forEach { key ->
                    when (val value = metrics?.opt(key)) {
                        is Number -> {
                            val number = value.toDouble()
                            // Only whole numbers survive, so 3.0 is stored as 3 and 3.5 is
                            // dropped. Each key is then range-checked: status 404 is kept but 700
                            // is not, and restored and live accept only 0 or 1.
                            if (number.isFinite() && number == value.toLong().toDouble()) {
                                val upper = when (key) {
                                    "status" -> 599L
                                    "restored", "live" -> 1L
                                    else -> 1_000_000L
                                }
                                val current = value.toLong()
                                if (current in 0L..upper) values.put(key, current)
                            }
                        }
                        else -> Unit
                    }
                }
            }
        )
    }

    private fun prune() {
        entries.removeAll { it.getLong("time") < now() - AGE }
        // Entries are kept in insertion order, so this removes the earliest-added first.
        while (entries.size > 1500) entries.removeAt(0)
    }

    fun record(input: JSONObject) {
        entries += safe(
            JSONObject().put("event", input.getString("event"))
                .put("metrics", input.optJSONObject("metrics") ?: JSONObject())
                .put("time", now())
                .put("session", session)
        )
        prune()
    }

    fun snapshot(): JSONObject {
        prune()
        return JSONObject()
            .put("schema", 1)
            .put("platform", "Android")
            .put("appVersion", "1.0.0")
            .put("appBuild", 100005)
            .put("osVersion", Build.VERSION.SDK_INT)
            .put("generatedAt", now())
            .put("readFailures", readFailures)
            .put("writeFailures", writeFailures)
            .put("entries", JSONArray(entries))
    }

    fun flush(): Boolean {
        var output: FileOutputStream? = null
        return try {
            output = file.startWrite()
            val encoded = snapshot().toString().toByteArray(Charsets.UTF_8)
            output.write(encoded)
            file.finishWrite(output)
            true
        } catch (failure: Exception) {
            // failWrite discards the partial temporary file, leaving the previous trace.json
            // intact; it only runs if startWrite succeeded.
            output?.let { file.failWrite(it) }
            writeFailures += 1
            false
        }
    }

    companion object {
        /**
         * 7 × 24 × 3,600,000 = 604,800,000 ms, or seven days.
         */
        const val AGE = 7 * 24 * 3_600_000L
        private val events = setOf(
            "foreground", "background", "networkRestored", "syncResult", "uploadResult",
            "courseResult", "practiceResult", "practiceOpened", "snapshotApplied", "exportSnapshot",
        )
    }
}
