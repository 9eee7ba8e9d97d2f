/*
 * Turns a PNG snapshot left in the cache directory into a report image that can be saved to the
 * shared photo collection or sent through a share intent. call maps method names to these
 * operations, runs file work on one background thread and always answers on the main thread with a
 * JSONObject carrying an ok flag. prepare copies the snapshot into its own folder under a random
 * id and records it in handles, and later save, share and discard calls find the file by that id.
 * destroy marks the instance closed, removes every export and stops the worker, so later calls
 * answer ok false.
 */
package im.startwork.dengke

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject
import android.content.ComponentName

class LearningReportImages(
    private val app: Context,
    private val permission: (((Boolean) -> Unit) -> Unit) = { run -> run(Build.VERSION.SDK_INT >= 29) }
) {
    // A single thread, so prepares, saves and share copies run one at a time in the order they
    // were submitted.
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Exports live only as long as this instance, because the folder is wiped in init; share
    // copies in shareRoot outlive it until they are pruned.
    private val root = File(app.cacheDir, "report-exports")
    private val shareRoot = File(app.cacheDir, "report-share")
    // Maps each export id to its report.png and is guarded by this object's monitor.
    private val handles = mutableMapOf<String, File>()
    // Volatile so callWork and the share path can read it without taking the lock.
    @Volatile private var closed = false

    init {
        root.deleteRecursively()
        root.mkdirs()
        pruneSharedImages()
    }

    private fun pruneSharedImages() {
        // Share copies older than one hour are deleted.
        val expiry = System.currentTimeMillis() - 60 * 60 * 1000
        shareRoot.listFiles()?.filter { it.lastModified() < expiry }?.forEach { it.delete() }
    }

    private fun snapshot(source: String): File {
        // Canonicalising resolves ".." segments and symlinks before the parent check, so only a
        // file directly inside cacheDir passes, for example cache/kr_snapshot_12_3.png but not
        // cache/sub/kr_snapshot_12_3.png.
        val file = File(URI(source)).canonicalFile
        val parent = file.parentFile
        require(parent == app.cacheDir.canonicalFile && Regex("""kr_snapshot_[0-9]+_[0-9]+\.png""").matches(file.name))
        return file
    }

    fun discardSnapshot(source: String) { runCatching { snapshot(source).delete() } }

    @Synchronized
    fun discard(id: String) { handles.remove(id)?.parentFile?.deleteRecursively() }

    @Synchronized
    private fun owned(id: String): File {
        val file = handles[id]
        // Fails when the instance is closed, the id is unknown or the report file has vanished.
        if (closed || file == null || !file.isFile) error("Export unavailable")
        return file
    }

    fun prepare(input: JSONObject): JSONObject {
        val source = snapshot(input.getString("source"))
        var directory: File? = null
        var original: File? = null
        var thumbnail: Bitmap? = null
        var success = false
        try {
        // The snapshot must be between 1 byte and 32,000,000 bytes.
        require(!closed && source.length() in 1..32_000_000)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the header is read, so size and MIME type are known
        // without allocating pixels.
        BitmapFactory.decodeFile(source.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        val cssWidth = input.getDouble("width")
        val cssHeight = input.getDouble("height")
        require(cssWidth.isFinite() && 393.0 <= cssWidth && cssWidth <= 1024.0 && cssHeight.isFinite() && cssHeight > 0.0 && cssHeight <= 16_000.0)
        require(
            bounds.outMimeType == "image/png" &&
                width > 0 && height > 0 && height <= 16_000 &&
                width.toLong() * height <= 20_000_000
        )
        // The image's aspect ratio must match the page size it was captured from.
        require(abs(height.toDouble() / width - cssHeight / cssWidth) <= max(0.01, 2.0 / width)) { "Incomplete snapshot" }
        val id = UUID.randomUUID().toString()
        val target = File(root, id)
        directory = target
        // mkdirs returns false if the folder already exists, so a repeated id aborts instead of
        // sharing a folder.
        check(target.mkdirs())
        original = File(target, "report.png")
        source.copyTo(original)
        // Smallest power-of-two downsampling that keeps the preview within its width and pixel limits.
        val sample = generateSequence(1) { it * 2 }
            .first { width / it <= 640 && width.toLong() * height / (it.toLong() * it) <= 2_000_000 }
        // Example: for 1179x8000, sample 2 gives width 589 but 2,358,000 pixels, which is over the
        // limit, so sample 4 is chosen with 589,500 pixels.
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        thumbnail = BitmapFactory.decodeFile(original.path, decode) ?: error("Invalid snapshot")
        val preview = File(target, "preview.png")
        preview.outputStream().use { check(thumbnail.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // Registering under the lock and checking closed again means a destroy that runs during
        // prepare cannot leave an unlisted export; if closed, check throws and finally removes the
        // folder.
        synchronized(this) {
            check(!closed)
            handles[id] = original
        }
        val result = JSONObject()
            .put("ok", true)
            .put("id", id)
            .put("source", "file://${preview.absolutePath}")
            .put("width", width)
            .put("height", height)
        // Set only after registration, so finally keeps the folder only for an export that is
        // recorded in handles.
        success = true
        return result
        } finally {
            thumbnail?.recycle()
            if (!success) {
                directory?.deleteRecursively()
            }
            // Once validation has passed, the input snapshot is deleted whether or not prepare
            // succeeded.
            source.delete()
        }
    }

    fun saveToPhotos(id: String, day: String): JSONObject {
        val original = owned(id)
        // day must look like yyyy-mm-dd; the millisecond suffix in the name keeps repeated saves
        // on one day distinct.
        require(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""").matches(day))
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "兑兑题学习报告-$day-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Duiduiti")
                // IS_PENDING hides the entry from other apps until it has been written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = app.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("Photo unavailable")
        try {
            // Checked again after insert, so an export discarded in the meantime aborts here and
            // the catch removes the empty entry.
            owned(id)
            resolver.openOutputStream(uri)?.use { out ->
                original.inputStream().use { it.copyTo(out) }
                out.flush()
            } ?: error("Photo write failed")
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            return JSONObject().put("ok", true).put("uri", uri.toString())
        } catch (error: Exception) {
            // Any failure removes the inserted row, so no half-written photo stays behind.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    private fun callWork(done: (JSONObject) -> Unit, work: () -> JSONObject) {
        // When closed, done runs at once on the caller's thread without going through the worker.
        if (closed) return done(JSONObject().put("ok", false))
        worker.execute {
            // Any throwable becomes ok false, so done is called exactly once per queued task.
            val result = try { work() } catch (_: Throwable) { JSONObject().put("ok", false) }
            main.post { done(result) }
        }
    }

    fun call(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        when (method) {
            "prepareReportImage" -> return callWork(done) { prepare(input) }
            "saveReportImage" -> {
                main.post {
                    // The permission callback runs on the main thread; only a granted result
                    // queues the save, and a refusal answers with denied true.
                    permission { granted ->
                        if (!granted) return@permission done(JSONObject().put("ok", false).put("denied", true))
                        callWork(done) { saveToPhotos(input.optString("id"), input.optString("day")) }
                    }
                }
                return
            }
            "shareReportImage" -> {
                if (closed) return done(JSONObject().put("ok", false))
                // Each share copies the report to its own file, so the shared URI does not depend
                // on the export surviving a later discard.
                worker.execute {
                    val shared = try {
                    val original = owned(input.getString("id"))
                    pruneSharedImages()
                    shareRoot.mkdirs()
                    val target = File(shareRoot, "report-${UUID.randomUUID()}.png")
                    try {
                        original.copyTo(target)
                        target
                    } catch (error: Exception) {
                        target.delete()
                        throw error
                    }
                } catch (_: Throwable) { null }
                main.post {
                    val result = try {
                        // The share sheet needs an Activity context whose window currently has
                        // focus.
                        val activity = app as? Activity ?: error("Missing activity")
                        require(shared != null && !closed && activity.window.decorView.hasWindowFocus())
                        // The URI comes from the FileProvider registered under the package name
                        // plus ".import-files", and the read grant flag below passes access to the
                        // receiver.
                        val uri = FileProvider.getUriForFile(app, "${activity.packageName}.import-files", shared)
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            clipData = ClipData.newUri(app.contentResolver, "兑兑题学习报告", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startReportShare(activity, intent, input.optString("scene"))
                        true
                    } catch (_: Throwable) { false }
                    // A failed share deletes its copy; a successful one is left for pruning after
                    // an hour.
                    if (!result) shared?.delete()
                    done(JSONObject().put("ok", result))
                    }
                }
                return
            }
            "discardReportImage" -> return callWork(done) {
                // optString gives an empty id when none is sent, which matches no handle.
                discard(input.optString("id"))
                JSONObject().put("ok", true)
            }
            "discardReportSnapshot" -> return callWork(done) {
                discardSnapshot(input.optString("source"))
                JSONObject().put("ok", true)
            }
        }
    }

    @Synchronized
    fun destroy() {
        closed = true
        // The keys are copied first because discard removes entries from the map; shutdown lets
        // queued tasks run, and those then see closed.
        handles.keys.toList().forEach(::discard)
        worker.shutdown()
    }
}

/*
 * Starts a share by aiming a copy of the send intent at a fixed activity in an external package,
 * chosen by scene. It falls back to the system chooser when the scene is unknown, the target does
 * not resolve, or starting it throws.
 */
/** Opens WeChat's share screen for the scene when it can, otherwise the system chooser. */
internal fun startReportShare(activity: Activity, send: Intent, scene: String) {
    val componentName = when (scene) {
        "session" -> "com.tencent.mm.ui.tools.ShareImgUI"
        "timeline" -> "com.tencent.mm.ui.tools.ShareToTimeLineUI"
        else -> null
    }
    if (componentName != null) {
        val direct = Intent(send).setComponent(
            ComponentName("com.tencent.mm", componentName)
        )
        if (direct.resolveActivity(activity.packageManager) != null && runCatching {
                activity.startActivity(direct)
            }.isSuccess) return
    }
    activity.startActivity(Intent.createChooser(send, null))
}
