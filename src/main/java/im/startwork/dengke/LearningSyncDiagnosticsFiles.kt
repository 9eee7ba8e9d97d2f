/*
 * Runs diagnostic requests, named by a method string, on one background thread and posts their
 * JSON replies to the main thread. Events go into a LearningSyncDiagnosticStore, which is flushed
 * at once on a "background" event or by a shared two-second timer otherwise. Export flushes the
 * store, writes a pretty-printed snapshot to a staging file and returns an id that share later
 * resolves, copies into a shared cache folder and offers through a chooser. An epoch counter,
 * raised by cancel and destroy, makes work started earlier fail, and the closed flag silences
 * replies after destroy.
 */
package im.startwork.dengke

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class LearningSyncDiagnosticsFiles(
    private val app: Context,
    suffix: String = "sync-diagnostics",
) {
    /**
     * One thread orders all work; handles and pending are read and written only inside tasks on
     * it.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val epoch = AtomicInteger()
    private val root = File(app.filesDir, suffix)
    private val staging = File(app.cacheDir, "$suffix-staging").also { it.mkdirs() }
    private val shared = File(app.cacheDir, "sync-diagnostic-shared").also { it.mkdirs() }
    /**
     * Maps export ids to staged files. Cancel and destroy clear it, so older ids make share fail
     * with "Unknown diagnostic".
     */
    private val handles = LinkedHashMap<String, File>()

    // Opened on the worker after leftover staging files are cleared.
    private val store: Future<LearningSyncDiagnosticStore> = worker.submit(Callable {
        staging.listFiles()?.forEach { it.delete() }
        pruneShared()
        LearningSyncDiagnosticStore(root)
    })
    private var pending: ScheduledFuture<*>? = null
    @Volatile private var closed = false

    fun call(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        // After destroy, the reply is given at once on the caller's thread rather than posted.
        if (closed) return done(JSONObject().put("ok", false))
        // Raised before current is read, so exports and shares already queued compare against the
        // old value and fail.
        if (method == "syncDiagnosticCancel") epoch.incrementAndGet()
        // Results of work started before a cancel or destroy are discarded.
        val current = epoch.get()
        worker.execute {
            try {
                when (method) {
                    "syncDiagnosticEvent" -> {
                        store.get().record(input)
                        if (input.optString("event") == "background") {
                            pending?.cancel(false); pending = null; store.get().flush()
                        } else if (pending == null) {
                            // Only one timer runs at a time. Events at 0 s, 0.5 s and 1.8 s are
                            // all written by one flush at about 2 s.
                            pending = worker.schedule(Runnable { pending = null; store.get().flush() }, 2, TimeUnit.SECONDS)
                        }
                        reply(done, JSONObject().put("ok", true))
                    }
                    "syncDiagnosticExport" -> {
                        store.get().record(JSONObject().put("event", "exportSnapshot"))
                        // A false flush throws here, and the catch below replies ok false.
                        check(store.get().flush())
                        val id = UUID.randomUUID().toString()
                        val file = File(staging, "$id.json")
                        file.outputStream().use { output ->
                            output.write(store.get().snapshot().toString(2).toByteArray(Charsets.UTF_8))
                            // Forces the bytes to disk before the id is handed out.
                            output.fd.sync()
                        }
                        // Cancel or destroy may have run while the file was written; the file is
                        // then deleted rather than registered.
                        if (epoch.get() == current && !closed) {
                            handles[id] = file
                            reply(done, JSONObject().put("ok", true).put("id", id))
                        } else {
                            file.delete(); reply(done, JSONObject().put("ok", false))
                        }
                    }
                    "syncDiagnosticShare" -> {
                        check(epoch.get() == current && !closed)
                        val source = handles[input.optString("id")]
                        checkNotNull(source) { "Unknown diagnostic" }
                        pruneShared()
                        val copy = File(shared, "sync-${UUID.randomUUID()}.json")
                        // copyTo fails if the target exists, and the random name avoids that.
                        source.copyTo(copy)
                        main.post {
                            // Checked again because cancel or destroy may run between the post and
                            // this block.
                            if (closed || epoch.get() != current) {
                                copy.delete()
                                return@post done(JSONObject().put("ok", false))
                            }
                            try {
                                // Throws if no FileProvider with this authority covers the shared
                                // folder; the catch removes the copy.
                                val uri = FileProvider.getUriForFile(
                                    app,
                                    "${app.packageName}.import-files",
                                    copy,
                                )
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "application/json"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    clipData = ClipData.newRawUri("同步诊断", uri)
                                    // The clip data and read flag let the receiving app open the
                                    // URI.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                app.startActivity(
                                    Intent.createChooser(intent, "分享同步诊断文件"),
                                )
                                // Already on the main thread, so done is called directly instead
                                // of through reply.
                                done(JSONObject().put("ok", true))
                            } catch (_: Exception) {
                                copy.delete(); done(JSONObject().put("ok", false))
                            }
                        }
                    }
                    "syncDiagnosticCancel" -> {
                        // Shared copies are left in place; pruneShared removes them later.
                        handles.clear(); staging.listFiles()?.forEach { it.delete() }
                        reply(done, JSONObject().put("ok", true))
                    }
                }
            } catch (_: Exception) {
                reply(done, JSONObject().put("ok", false))
            }
        }
    }

    /**
     * Later calls return early because closed is set. The returned future completes after the
     * final flush and cleanup, which run after tasks already queued, since shutdown lets them
     * finish.
     */
    fun destroy(): Future<*> {
        closed = true
        epoch.incrementAndGet()
        val finished = worker.submit(Runnable {
            pending?.cancel(false)
            store.get().flush()
            handles.clear()
            staging.listFiles()?.forEach { it.delete() }
        })
        worker.shutdown()
        return finished
    }

    /**
     * Keeps only the 20 newest matching copies and deletes any older than a day. With 25 fresh
     * files, indices 20 to 24 are deleted.
     */
    private fun pruneShared() {
        val files = shared.listFiles()
            ?.filter { it.name.matches(Regex("sync-[0-9a-f-]{36}\\.json")) }
            ?.sortedByDescending(File::lastModified) ?: return
        files.forEachIndexed { index, file ->
            if (index >= 20 || file.lastModified() < System.currentTimeMillis() - DAY) {
                file.delete()
            }
        }
    }

    private fun reply(done: (JSONObject) -> Unit, value: JSONObject) {
        // A reply still queued when destroy runs is dropped.
        main.post { if (!closed) done(value) }
    }

    private companion object { const val DAY = 86_400_000L }
}
