/*
 * Declares private page caps for imports and the workspace.
 */
package im.startwork.dengke

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.Build.VERSION
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.AtomicFile
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_WORKSPACE_PAGES = 21

/*
 * Keeps a session of imported document pages: it launches image, file or camera pickers, turns the
 * chosen images and PDF pages into JPEG pages in a cache folder, and serves them back as JSON.
 * Every request enters through call, which hops to the main thread and checks the session's
 * importID before changing the shared page list. Decoding, rendering and disk work run on one
 * background thread. Each async result is applied only if the revision counter it captured is
 * still current. Drafts copy chosen pages into a no-backup folder keyed by a hashed scope and can
 * later be restored into a session.
 */
/**
 * picker launches an intent and later reports its result code and data. When a scanner is given,
 * it launches camera requests instead and also receives the page limit.
 */
internal class LearningDocumentImportFiles(
    private val app: Context,
    private val picker: (Intent, (Int, Intent?) -> Unit) -> Unit,
    workspace: String = "document-import",
    private val scanner: ((Int, Intent, (Int, Intent?) -> Unit) -> Unit)? = null,
) {
    /**
     * One imported page: the full JPEG, up to two overlapping JPEG crops of tall pages, pixel
     * size, extracted PDF text, and a base64 brightness sample.
     */
    private data class Page(
        val id: String,
        val image: ByteArray,
        val details: List<ByteArray>,
        val width: Int,
        val height: Int,
        val textHint: String,
        val qualityLuma: String,
    )

    /**
     * All reads and writes of session, pages, busy and revision happen in tasks posted here, so
     * they never race with each other.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A single thread, so background jobs such as draft deletion, saving and decoding run one at a
     * time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * The workspace name must be the default or the default plus a 36-character suffix. Any folder
     * left from an earlier instance with the same name is wiped at construction.
     */
    private val root = File(app.cacheDir, workspace.also { require(Regex("document-import(?:-[a-f0-9-]{36})?").matches(it)) }).apply { deleteRecursively(); mkdirs() }

    /**
     * Kept under noBackupFilesDir, so drafts stay out of the cache folder that gets wiped, and out
     * of auto backup.
     */
    private val archiveRoot = File(app.noBackupFilesDir, "document-import-drafts")

    /**
     * An empty value means no import is active; every method except begin and draft removal must
     * send this exact importID.
     */
    private var session = ""
    /**
     * Insertion order is the order pages are reported in result().
     */
    private val pages = mutableListOf<Page>()

    /**
     * True while a picker or draft restore is pending; it blocks reading, removing, picking and
     * draft work.
     */
    private var busy = false
    private var closed = false
    /**
     * Token bumped by cancel and clear. Pending callbacks compare it with the value they captured
     * and drop their result if it changed.
     */
    private var revision = 0

    /**
     * source points at the page's copy in the workspace folder, which prepare or a draft restore
     * writes under the same id.
     */
    private fun metadata(page: Page): JSONObject =
        JSONObject().put("id", page.id).put("source", Uri.fromFile(File(root, "${page.id}.jpg")).toString()).put("width", page.width).put("height", page.height).put("qualityLuma", page.qualityLuma)

    private fun result() = JSONObject().put("ok", true).put("pages", JSONArray().also { rows -> pages.forEach { rows.put(metadata(it)) } })

    /**
     * Replies through done exactly once for every accepted request. Picker callbacks that arrive
     * after a cancel, clear or destroy never reply.
     */
    fun call(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        main.post {
            // After destroy every request fails at once, including any still queued on the main
            // looper.
            if (closed) { done(JSONObject().put("ok", false)); return@post }
            if (method == "removeDocumentImportDraft") {
                // Draft removal needs no active session. An invalid scope or draftID still answers
                // ok, only without deleting anything.
                archiveFolder(input)?.let { folder -> worker.execute { folder.deleteRecursively() } }
                done(JSONObject().put("ok", true))
                return@post
            }
            // The importID must be 36 characters of lowercase hex and dashes; anything else,
            // including a missing value, fails.
            val importID = input.optString("importID").takeIf { Regex("[a-f0-9-]{36}").matches(it) }
            if (importID == null) { done(JSONObject().put("ok", false)); return@post }
            if (method == "beginDocumentImport") {
                // Beginning a new import discards every current page and invalidates pending
                // callbacks before taking the new id.
                clear(); session = importID; done(result()); return@post
            }
            if (session != importID) { done(JSONObject().put("ok", false)); return@post }
            // Cancelling bumps the revision, so a picker result that comes back later is thrown
            // away, and busy is released at once.
            when (method) {
                "saveDocumentImportDraft", "restoreDocumentImportDraft" -> draftArchive(method, input, done)
                "clearDocumentImport" -> { clear(); done(JSONObject().put("ok", true)); return@post }
                "cancelDocumentImportSelection" -> { revision++; busy = false; done(result()); return@post }
                "removeDocumentImportPage" -> {
                    if (busy) { done(JSONObject().put("ok", false)); return@post }
                    val page = pages.firstOrNull { it.id == input.optString("id") }
                    if (page != null) {
                        pages.remove(page)
                        // The page's workspace JPEG is deleted with it; an unknown id is ignored
                        // and the current list is still returned.
                        File(root, "${page.id}.jpg").delete()
                    }
                    done(result())
                    return@post
                }
                "readDocumentImport" -> {
                    if (busy) { done(JSONObject().put("ok", false)); return@post }
                    val ids = input.optJSONArray("ids")?.let { values -> List(values.length()) { values.optString(it) } }.orEmpty()
                    // Each id is looked up in pages; an id with no page is dropped here, so the
                    // size check below catches it.
                    val selected = ids.mapNotNull { id -> pages.firstOrNull { it.id == id } }
                    // Every requested id must resolve exactly once, otherwise nothing is returned.
                    if (ids.isEmpty() || ids.size > 5 || ids.distinct().size != ids.size ||
                        selected.size != ids.size || !withinBatchBudget(selected)) {
                        done(JSONObject().put("ok", false)); return@post
                    }
                    val rows = JSONArray()
                    // Each row carries the full JPEG and any detail crops as unwrapped base64, in
                    // the order the ids were requested.
                    selected.forEach { page ->
                        rows.put(JSONObject().put("base64", Base64.encodeToString(page.image, Base64.NO_WRAP)).put("textHint", page.textHint).put("details", JSONArray(page.details.map { Base64.encodeToString(it, Base64.NO_WRAP) })))
                    }
                    done(JSONObject().put("ok", true).put("pages", rows))
                    return@post
                }
                "pickDocumentImport" -> {
                    // Without newPageLimit the limit fills up to five pages in total: with 3 pages
                    // it is 2, and with 5 or more it is zero or less and fails the range check.
                    val limit = input.optInt("newPageLimit", 5 - pages.size)
                    // The list can never exceed 21 pages: with 18 pages, a limit of 4 gives 22 and
                    // is refused.
                    if (busy || limit !in 1..5 || pages.size + limit > 21) { done(JSONObject().put("ok", false)); return@post }
                    busy = true
                    val startingRevision = revision
                    val pickerSource = input.optString("source")
                    // With an explicit newPageLimit only the new pages count toward the 16 MiB
                    // budget; otherwise the current pages count too.
                    val base = if (input.has("newPageLimit")) emptyList() else pages.toList()
                    var capture: File? = null
                    try {
                        val intent = when (pickerSource) {
                            "photos" -> if (VERSION.SDK_INT >= 33) Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*").apply {
                                // The picker's maximum is set only for multi-select and never
                                // exceeds what the platform allows.
                                if (limit > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(limit, MediaStore.getPickImagesMaxLimit()))
                            } else Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1).putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                            "files" -> Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1).putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                            "camera" -> {
                                // The capture file must exist in the workspace before launch so
                                // the camera has a writable target. It is deleted on every exit
                                // path below.
                                capture = File(root, "capture-${UUID.randomUUID()}.jpg").also { it.createNewFile() }
                                val cameraFile = capture
                                // getUriForFile throws when no provider with this authority covers
                                // the path, which lands in the catch below.
                                val cameraUri = FileProvider.getUriForFile(app, "${app.packageName}.import-files", cameraFile)
                                Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            }
                            else -> throw IllegalArgumentException()
                        }
                        val launched: (Int, Intent?) -> Unit = launched@{ code, data ->
                            if (closed || revision != startingRevision) { capture?.delete(); return@launched }
                            if (code != Activity.RESULT_OK) {
                                busy = false
                                capture?.delete()
                                done(
                                    if (code == Activity.RESULT_CANCELED) JSONObject().put("ok", true).put("cancelled", true)
                                    else JSONObject().put("ok", false).put("error", "picker_unavailable")
                                )
                                return@launched
                            }
                            val selectedCapture = capture
                            // Multi-select clipData wins. Next comes the camera file, since camera
                            // results often carry no data. Last is a single data URI.
                            val uris = when {
                                // Clip items without a URI are dropped.
                                data?.clipData != null -> List(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }.filterNotNull()
                                selectedCapture != null -> listOf(Uri.fromFile(selectedCapture))
                                data?.data != null -> listOf(data.data!!)
                                else -> emptyList()
                            }
                            // importUris writes each page's JPEG into the workspace as it goes, so
                            // every failure path must delete the prepared pages' files.
                            worker.execute {
                                val prepared = mutableListOf<Page>()
                                val error = importUris(uris, base, limit, prepared)
                                if (error != null) {
                                    prepared.forEach { File(root, "${it.id}.jpg").delete() }
                                    capture?.delete()
                                    // An error reaches the caller only if the session is still
                                    // current; otherwise no reply is sent.
                                    main.post { if (!closed && revision == startingRevision) { busy = false; done(JSONObject().put("ok", false).put("error", error)) } }
                                    return@execute
                                }
                                main.post {
                                    capture?.delete()
                                    // Checked again because a cancel or clear may have arrived
                                    // while the background job was running.
                                    if (closed || revision != startingRevision) { prepared.forEach { File(root, "${it.id}.jpg").delete() }; return@post }
                                    busy = false
                                    pages.addAll(prepared)
                                    done(result())
                                }
                            }
                        }
                        // The scanner takes the place of the plain picker only for camera
                        // requests.
                        if (pickerSource == "camera" && scanner != null) scanner.invoke(limit, intent, launched) else picker(intent, launched)
                        return@post
                    } catch (_: Exception) {
                        // Any exception from building or launching the intent, including an
                        // unknown source, releases busy and reports the picker as unavailable.
                        capture?.delete()
                        busy = false
                        done(JSONObject().put("ok", false).put("error", "picker_unavailable"))
                        return@post
                    }
                }

                else -> { done(JSONObject().put("ok", false)); return@post }
            }
        }
    }

    /**
     * Returns null on success or an error code. Pages go into prepared in URI order, and PDF pages
     * in page order. Throwing after setting failure is how each check picks the code it reports.
     */
    private fun importUris(uris: List<Uri>, base: List<Page>, limit: Int, prepared: MutableList<Page>): String? {
        // An empty selection is reported as unreadable rather than as a successful import with no
        // pages.
        if (uris.isEmpty()) return "unreadable"
        var failure = "unreadable"
        try {
            // The byte count covers all selected sources together.
            var total = 0L
            uris.forEach { uri ->
                val raw = app.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                    while (true) {
                        val readCount = input.read(buffer); if (readCount < 0) break; total += readCount
                        if (total > 40L * 1024 * 1024) { failure = "too_large"; throw IllegalArgumentException() }; output.write(buffer, 0, readCount)
                    }; output.toByteArray()
                } ?: throw IllegalArgumentException()
                // PDFs are recognised by their leading signature bytes, not by MIME type or file
                // name; everything else is decoded as an image.
                if (raw.size >= 5 && raw.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray())) {
                    // PdfRenderer needs a seekable file descriptor, so the bytes are copied to a
                    // temp file in the workspace and deleted in the finally block.
                    val source = File.createTempFile("pdf-", ".pdf", root)
                    try {
                        source.writeBytes(raw)
                        // The whole document must fit, together with pages prepared from earlier
                        // URIs, within limit, and it must have at least one page.
                        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                            PdfRenderer(descriptor).use { document ->
                                if (document.pageCount < 1 || prepared.size + document.pageCount > limit) { failure = "too_many_pages"; throw IllegalArgumentException() }
                                for (index in 0 until document.pageCount) {
                                    document.openPage(index).use { page ->
                                        require(page.width > 0 && page.height > 0)
                                        // The longest side is rendered at 2800 pixels: a 612x792
                                        // page gets scale about 3.535 and a 2163x2800 bitmap.
                                        val scale = 2800.0 / maxOf(page.width, page.height)
                                        val raster = Bitmap.createBitmap(maxOf(1, (page.width * scale).toInt()), maxOf(1, (page.height * scale).toInt()), Bitmap.Config.ARGB_8888)
                                        try {
                                            // The bitmap is painted white first, so transparent
                                            // areas of the page end up white and not black in the
                                            // JPEG.
                                            raster.eraseColor(Color.WHITE)
                                            page.render(raster, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                            prepared.add(prepare(raster, pdfTextHint(page)))
                                            // The budget is checked after every page, so an
                                            // oversized document stops early instead of rendering
                                            // every page.
                                            if (!withinBatchBudget(base + prepared)) { failure = "too_large"; throw IllegalArgumentException() }
                                        } finally { raster.recycle() }
                                    }
                                }
                            }
                        }
                    } catch (error: SecurityException) {
                        // A PDF that cannot be opened for security reasons is reported as locked.
                        failure = "locked_pdf"
                        // Rethrown so the outer catch returns failure, which now holds locked_pdf.
                        throw error
                    } finally {
                        source.delete()
                    }
                } else {
                    // Each image is one page; it is refused if the limit is already used up by
                    // earlier URIs.
                    if (prepared.size >= limit) { failure = "too_many_pages"; throw IllegalArgumentException() }
                    val decoded = decode(raw)
                    try {
                        prepared.add(prepare(decoded))
                    } finally { decoded.recycle() }
                    if (!withinBatchBudget(base + prepared)) { failure = "too_large"; throw IllegalArgumentException() }
                }
            }
            // Only reached when every URI was read and every page fit.
            return null
        } catch (_: Exception) {
            return failure
        }
    }

    private fun archiveFolder(input: JSONObject): File? {
        // The scope must be 1 to 2048 characters and the draftID a canonical UUID; otherwise there
        // is no folder.
        val owner = input.optString("scope"); val draft = input.optString("draftID"); if (owner.isEmpty() || owner.length > 2_048 || !validArchiveID(draft)) return null
        // Hashing turns any scope string into a fixed 64-character hex folder name, so it cannot
        // point outside archiveRoot.
        val bucket = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(archiveRoot, bucket), draft)
    }

    /**
     * Accepts only the lowercase 8-4-4-4-12 UUID layout, which also rules out path separators in
     * file names.
     */
    private fun validArchiveID(value: String): Boolean = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(value)

    private fun draftArchive(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        val folder = archiveFolder(input)
        // Both saving and restoring are refused while a picker or restore is pending.
        if (folder == null || busy) { done(JSONObject().put("ok", false)); return }
        if (method == "saveDocumentImportDraft") {
            val order = input.optJSONArray("ids") ?: JSONArray()
            val orderedIDs = List(order.length()) { order.optString(it) }
            val selected = orderedIDs.mapNotNull { id -> pages.firstOrNull { it.id == id } }
            val state = input.optString("state")
            // Like reads, every id must resolve to a page exactly once, up to 21 pages, and the
            // state must be 1 to 8192 characters.
            if (orderedIDs.isEmpty() || orderedIDs.size > 21 || orderedIDs.distinct().size != orderedIDs.size || selected.size != orderedIDs.size || state.isEmpty() || state.length > 8_192) { done(JSONObject().put("ok", false)); return }
            worker.execute {
                val saved = runCatching { saveArchive(folder, selected, state) }.isSuccess
                main.post { done(JSONObject().put("ok", saved)) }
            }
            return
        }
        // Restoring marks the session busy and captures the revision, so a clear or cancel during
        // the read drops the result.
        val startingRevision = revision; busy = true
        worker.execute {
            val loaded = runCatching { readArchive(folder) }
            main.post {
                if (closed || revision != startingRevision) { done(JSONObject().put("ok", false)); return@post }
                busy = false
                val archive = loaded.getOrNull()
                // If no draft exists, the reply is ok with no change; a read or copy failure
                // replies false. Each restored JPEG is written to the workspace so its source URI
                // resolves.
                if (archive == null || runCatching { archive.second.forEach { File(root, "${it.id}.jpg").writeBytes(it.image) } }.isFailure) { done(JSONObject().put("ok", loaded.isSuccess && archive == null)); return@post }
                // Restored pages keep their archived ids and are appended after the current pages.
                pages.addAll(archive.second)
                done(result().put("state", archive.first))
            }
        }
    }

    private fun saveArchive(folder: File, selected: List<Page>, state: String) {
        // check throws when the folder cannot be created, and draftArchive turns that into ok
        // false.
        check(folder.isDirectory || folder.mkdirs())
        val metadata = JSONArray()
        val keep = mutableSetOf("manifest.json")
        selected.forEach { page ->
            for ((slot, bytes) in (listOf(page.image) + page.details).withIndex()) {
                val name = "${page.id}-$slot.jpg"
                val file = File(folder, name)
                // A file already holding this many bytes is assumed unchanged and is not
                // rewritten, which saves work when the same draft is saved repeatedly.
                if (file.length() != bytes.size.toLong()) atomicWrite(file, bytes)
                keep.add(name)
            }
            metadata.put(JSONObject().put("id", page.id).put("width", page.width).put("height", page.height).put("textHint", page.textHint).put("qualityLuma", page.qualityLuma).put("details", page.details.size))
        }
        // The manifest is written after every image it lists, so a manifest on disk never names a
        // file that was not yet written.
        atomicWrite(File(folder, "manifest.json"), JSONObject().put("pages", metadata).put("state", state).toString().toByteArray())
        // Files of pages no longer in the draft are pruned after the new manifest is in place.
        folder.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }

    private fun readArchive(folder: File): Pair<String, List<Page>>? {
        // A leftover backup alone still counts as a draft, because AtomicFile restores from it
        // when reading.
        val manifest = File(folder, "manifest.json"); if (!manifest.exists() && !File(folder, "manifest.json.bak").exists()) return null
        val root = JSONObject(AtomicFile(manifest).readFully().decodeToString())
        // A manifest with 0 or more than 21 pages, or a missing field, throws and the restore
        // reports failure.
        val metadata = root.getJSONArray("pages"); require(metadata.length() in 1..21)
        val restored = List(metadata.length()) { index -> val row = metadata.getJSONObject(index)
            // The id must be UUID-shaped before it is used in file names, and at most two detail
            // crops are accepted.
            val id = row.getString("id"); val details = row.getInt("details"); require(validArchiveID(id) && details in 0..2)
            Page(id, readJpeg(folder, id, 0), List(details) { slot -> readJpeg(folder, id, slot + 1) }, row.getInt("width"), row.getInt("height"), row.getString("textHint"), row.getString("qualityLuma")) }
        return root.getString("state") to restored
    }

    private fun readJpeg(folder: File, id: String, slot: Int): ByteArray {
        val file = File(folder, "$id-$slot.jpg")
        // Files outside 4 bytes to 3 MiB are rejected; the upper bound matches the most that jpeg
        // ever produces.
        val length = file.length(); require(length in 4L..3_145_728L)
        return file.readBytes()
    }

    private fun atomicWrite(destination: File, bytes: ByteArray) {
        val atomic = AtomicFile(destination); val stream = atomic.startWrite()
        // On failure the partial write is discarded, the previous file is kept, and the error
        // still reaches the caller.
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    /**
     * The sum covers full images and detail crops together, with a cap of 16 MiB.
     */
    private fun withinBatchBudget(batch: List<Page>): Boolean = batch.sumOf { page -> page.image.size.toLong() + page.details.sumOf { detail -> detail.size.toLong() } } <= 16L * 1_048_576L

    private fun decode(raw: ByteArray): Bitmap {
        // The decoder shrinks the longest side to at most 3000 pixels: 4000x3000 becomes
        // 3000x2250. A software allocator is forced so the bitmap can be drawn onto a software
        // canvas in prepare.
        if (VERSION.SDK_INT >= 28) return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(raw))) { decoder, info, _ ->
            val scale = minOf(1.0, 3000.0 / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(maxOf(1, (info.size.width * scale).toInt()), maxOf(1, (info.size.height * scale).toInt()))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // The sample size doubles until the longest side fits: for 7000 pixels, 7000 and 3500 are
        // too big, so sample becomes 4 and gives 1750.
        var sample = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 3000) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalArgumentException()
        // This path reads the EXIF orientation from the raw bytes and applies it below.
        val orientation = ByteArrayInputStream(raw).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        val turn = Matrix().apply { when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f); ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f); ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }; ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f, 1f) }
        } }
        // createBitmap can hand back the same bitmap for an identity matrix, so the source is
        // recycled only when a new one was made.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, turn, true).also { if (it !== decoded) decoded.recycle() }
    }

    /**
     * Quality drops step by step until the JPEG fits in 3 MiB; if even quality 35 is too large,
     * the import fails.
     */
    private fun jpeg(bitmap: Bitmap): ByteArray { for (quality in listOf(90, 80, 65, 50, 35)) ByteArrayOutputStream().use { stream -> require(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)); if (stream.size() <= 3_145_728) return stream.toByteArray() }; throw IllegalArgumentException() }

    private fun pdfTextHint(page: PdfRenderer.Page): String {
        // Extracted text is only available from API 35; older devices get an empty hint.
        if (VERSION.SDK_INT < 35) return ""
        return runCatching {
            val builder = StringBuilder()
            for (content in page.textContents) {
                if (builder.isNotEmpty()) builder.append('\n')
                builder.append(content.text)
                // Collection stops once the text goes past 40,000 characters, so very long pages
                // are not joined in full.
                if (builder.length >= 40_001) break
            }
            // Truncation counts code points, so a surrogate pair is never split at the 40,000
            // limit.
            builder.toString().let { it.substring(0, it.offsetByCodePoints(0, minOf(40_000, it.codePointCount(0, it.length)))) }
        }.getOrDefault("")
    }

    private fun prepare(bitmap: Bitmap, textHint: String = ""): Page {
        // The bitmap is flattened onto opaque white because JPEG has no alpha channel.
        val page = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        try {
            page.eraseColor(Color.WHITE)
            Canvas(page).drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            val image = jpeg(page)
            val details = mutableListOf<ByteArray>()
            // Only tall pages, at least 1800 high and more than 1.15 times taller than wide, get
            // two crops. For a 2163x2800 page both crops are 1540 high, starting at rows 0 and
            // 1260, so they overlap by 280 rows.
            if (page.height >= 1_800 && page.height > page.width * 1.15) listOf(0, floor(page.height * 0.45).toInt()).forEach { top -> val part = Bitmap.createBitmap(page, 0, top, page.width, minOf(page.height - top, ceil(page.height * 0.55).toInt())); try { details.add(jpeg(part)) } finally { if (part !== page) part.recycle() } }
            // The full JPEG is written to the workspace under the new id, which is the file
            // metadata and page removal refer to.
            val id = UUID.randomUUID().toString(); File(root, "$id.jpg").writeBytes(image)
            // A failed sample leaves qualityLuma empty instead of failing the page.
            val quality = runCatching { qualitySample(page) }.getOrDefault(""); return Page(id, image, details, page.width, page.height, textHint, quality)
        } finally { page.recycle() }
    }

    private fun qualitySample(bitmap: Bitmap): String {
        // The page is squeezed to 192x256 whatever its shape, so every sample holds 49,152
        // brightness bytes and its base64 text is 65,536 characters.
        val arena = Bitmap.createScaledBitmap(bitmap, 192, 256, true)
        try {
            val colours = IntArray(192 * 256); arena.getPixels(colours, 0, 192, 0, 0, 192, 256); val brightness = ByteArray(colours.size)
            // Brightness uses weights of 299, 587 and 114 per thousand with +500 for rounding:
            // white gives 255, stored as the byte 0xFF.
            for (index in colours.indices) { val colour = colours[index]; brightness[index] = ((Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114 + 500) / 1_000).toByte() }
            return Base64.encodeToString(brightness, Base64.NO_WRAP)
        } finally { if (arena !== bitmap) arena.recycle() }
    }

    /**
     * Bumping the revision makes pending picker and restore callbacks drop their results. Only the
     * workspace is emptied; saved drafts stay.
     */
    private fun clear() { revision++; session = ""; busy = false; pages.clear(); root.listFiles()?.forEach { it.delete() } }

    /**
     * shutdownNow interrupts the background thread, and closed makes every later call and pending
     * callback refuse.
     */
    fun destroy() { closed = true; clear(); worker.shutdownNow() }
}
