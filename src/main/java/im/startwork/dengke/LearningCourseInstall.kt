/*
 * Installs course media from downloaded part files and reports whether a scope's assets are
 * already stored and whether there is room for more. prepare records the scope, then validates the
 * part description. It gets the part bytes from a stored copy, from one full HTTP request, or from
 * ranged requests resumed across calls. It checks the part's SHA-256 and hands each asset to the
 * audio or image store, or to LearningVideoFiles for video. Both public methods hold one lock
 * shared by every instance, and a large part may return complete=false until repeated calls finish
 * it.
 */
package im.startwork.dengke

import android.content.Context
import android.os.StatFs
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class LearningCourseInstall(private val app: Context,
                            private val images: LearningImageFiles,
                            private val audio: LearningAudioFiles) {
    companion object {
        private val lock = Any()
        /**
         * Largest ranged request. A part longer than this is fetched one range per call, each of
         * at most 4194304 bytes.
         */
        private const val RANGE_BYTES = 4194304
    }

    /**
     * The scope is tracked before the part is validated, so it stays tracked even when the part
     * later fails.
     */
    fun prepare(input: JSONObject): JSONObject=synchronized(lock){
        LearningCourseFiles(app).track(input.getString("scope"))
        preparePart(input)
    }

    fun state(input: JSONObject): JSONObject = synchronized(lock){
        // The per-scope directory is named by the digest of the scope string.
        val scope = LearningImageFiles.digest(input.getString("scope").toByteArray())
        val assets = input.getJSONArray("assets")
        require(assets.length() in 0..50000)
        var installed = true
        for (i in 0 until assets.length()) {
            val item = assets.getJSONObject(i)
            val hash = item.getString("sha256")
            val bytes = item.getInt("byteLength")
            // An unknown MIME type has limit 0, so the range 1..0 is empty and the asset is
            // rejected.
            require(
                hash.length == 64 &&
                        hash.all { it in '0'..'9' || it in 'a'..'f' } &&
                        bytes in 1..assetLimit(item.getString("mimeType"))
            )
            // Every asset is checked, even once one is known to be missing
            val present = if (item.getString("mimeType") == "video/mp4") {
                LearningVideoFiles(app).installed(input.getString("scope"), item)
            } else {
                val root = if (item.getString("mimeType").startsWith("audio/")) "course-audio" else "course-images"
                // A file counts only if its length matches and its content digest equals the hash,
                // so a truncated file reports installed=false.
                val file = File(app.filesDir, "$root/$scope/$hash"); file.isFile && file.length() == bytes.toLong() &&
                    LearningImageFiles.digest(file.readBytes()) == hash
            }
            if (!present) installed = false
        }
        // An absent requiredBytes reads as 0, which makes enoughSpace true for any available
        // space.
        val required = input.optLong("requiredBytes"); require(required in 0..6_100_000_000)
        val available = StatFs(app.filesDir.absolutePath).availableBytes
        JSONObject().put("ok", true).put("installed", installed).put("availableBytes", available)
            .put("enoughSpace", available >= required)
    }

    private fun preparePart(input: JSONObject): JSONObject=run{
        val part = input.getJSONObject("part")
        val byteLength = part.getInt("byteLength")
        require(byteLength in 1..33_554_432)
        val hash = part.getString("sha256")
        require(hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' })
        val parts = part.getJSONArray("assets"); require(parts.length() > 0)
        // "courseInstall@2" parts begin with a 16-byte header and may carry chunks of larger assets
        val media = part.optString("format") == "courseInstall@2"
        require(part.optString("format").isEmpty() || media)
        // Assets must tile the part with no gaps. For example, a media part holding assets of 100
        // and 200 bytes needs offsets 16 and 116 and a byteLength of 316.
        var expectedOffset = if (media) 16L else 0L
        val ids = linkedSetOf<String>()
        for (i in 0 until parts.length()) {
            val item = parts.getJSONObject(i)
            val mime = item.getString("mimeType")
            val limit = assetLimit(mime)
            val itemBytes = item.getInt("byteLength")
            require(
                item.getLong("offset") == expectedOffset &&
                        itemBytes in 1..minOf(33_554_432, limit) &&
                        item.getString("sha256").length == 64 &&
                        item.getString("sha256").all { c -> c in '0'..'9' || c in 'a'..'f' }
            )
            if (!media) {
                // In a plain part a repeated hash is rejected, and video is not allowed.
                require(ids.add(item.getString("sha256")))
                require(item.getString("mimeType") != "video/mp4")
            }
            if (media) {
                val assetLimit = assetLimit(item.getString("mimeType"))
                // Each chunk must fit in the rest of its asset. With assetByteLength 1000 and
                // assetOffset 900, itemBytes may be at most 100.
                require(
                    item.getInt("assetByteLength") in 1..assetLimit &&
                            item.getInt("assetOffset") >= 0 &&
                            itemBytes <= item.getInt("assetByteLength") - item.getInt("assetOffset")
                )
            } else require(!item.has("assetOffset") && !item.has("assetByteLength"))
            expectedOffset += itemBytes
            require(expectedOffset <= byteLength)
        }
        // No trailing bytes may follow the last asset.
        require(expectedOffset == byteLength.toLong())
        val expectedHash = part.getString("sha256")
        val scopeHash = LearningImageFiles.digest(input.getString("scope").toByteArray())
        val cacheRoot = File(app.filesDir, "course-install-parts/$scopeHash")
        val managed = if (media) {
            val installationID = part.getString("installationID"); require(installationID.length in 64..66064)
            val partIndex = part.getInt("partIndex"); require(partIndex in 0..999)
            // All parts of one installation share a folder named by the digest of installationID.
            File(cacheRoot, LearningImageFiles.digest(installationID.toByteArray()))
        } else null
        // A part saved by an earlier call is reused, and no download happens.
        val stored = managed?.let { readPart(it, expectedHash, byteLength) }
        var bytes = stored
        // Resuming applies only to parts larger than RANGE_BYTES. Media parts keep their partial
        // file in the installation folder and plain parts keep it in the scope folder.
        val resume = if (bytes == null && byteLength > RANGE_BYTES) {
            File(managed ?: cacheRoot, "$expectedHash.download")
        } else null
        if (bytes == null) {
            if (resume != null) {
                val cacheRoot = checkNotNull(resume.parentFile)
                cacheRoot.isDirectory || cacheRoot.mkdirs() || error("Check failed.")
                // A symbolic link is refused so that the writes below land only in this file.
                require(!Files.isSymbolicLink(resume.toPath()))
                // A partial whose length is impossible cannot ever resume, so it is deleted
                val size = resume.length()
                (size in 0..byteLength.toLong() || resume.delete()) || error("Check failed.")
                // The partial's current length is where the next range starts.
                val start = resume.length().toInt()
                if (start < byteLength) {
                    // For byteLength 10_000_000, successive calls request 0..4194303, then
                    // 4194304..8388607, then 8388608..9999999.
                    val end = minOf(byteLength - 1, start + RANGE_BYTES - 1)
                    val download = download(input, byteLength, expectedHash, start..end)
                    if (download.first != 206) return JSONObject().put("ok", false).put("status", download.first)
                    RandomAccessFile(resume, "rw").use { file ->
                        try { file.seek(start.toLong()); file.write(download.second); file.fd.sync() }
                        catch (error: Exception) { file.setLength(start.toLong()); throw error }
                    }
                    if (end + 1 < byteLength) {
                        // The caller must call prepare again to fetch the next range.
                        return JSONObject().put("ok", true).put("complete", false).put("receivedBytes", end + 1)
                    }
                }
                // The partial is passed as the file to check, so the whole assembled part is
                // verified by length and digest.
                bytes = readPart(cacheRoot, expectedHash, byteLength, resume)
                if (bytes == null) {
                    // A corrupt partial is deleted, so the next call restarts from byte 0.
                    resume.delete() || error("Check failed.")
                    throw IllegalStateException("Invalid install digest")
                }
            } else {
                // Small parts are fetched whole in one request and never written to a partial.
                val download = download(input, byteLength, expectedHash)
                if (download.first != 200) return JSONObject().put("ok", false).put("status", download.first)
                bytes = download.second
            }
        }
        // This check covers every source: a stored copy, the joined ranges, or a single download.
        require(bytes.size == byteLength && LearningImageFiles.digest(bytes) == expectedHash)
        if (media) {
            val dkvi = "DKVI0002".toByteArray(Charsets.US_ASCII)
            // The 16-byte header is the ASCII text DKVI0002 followed by partIndex padded to 8
            // digits. For example, partIndex 7 gives DKVI000200000007.
            val expectedPrefix = dkvi + part.getInt("partIndex").toString().padStart(8, '0').toByteArray()
            require(String(bytes, 0, minOf(16, bytes.size), Charsets.US_ASCII) == String(expectedPrefix))
            // Only a part that was not already stored gets saved, so later calls can read its
            // chunks.
            requireNotNull(managed).mkdirs(); if (stored == null) {
                savePart(managed, expectedHash, bytes)
            }
            resume?.let { it.delete() || error("Check failed.") }
            // Reassemble completed assets from the stored part files in chunk order
            val completed = part.getJSONArray("completedAssets")
            for (i in 0 until completed.length()) {
                val item = completed.getJSONObject(i)
                val itemBytes = item.getInt("byteLength")
                require(
                    itemBytes in 1..assetLimit(item.getString("mimeType")) &&
                            item.getString("sha256").length == 64 &&
                            item.getString("sha256").all { it in '0'..'9' || it in 'a'..'f' }
                )
                if (item.getString("mimeType") == "video/mp4") {
                    // Video assembly is delegated and given the installation folder of saved
                    // parts.
                    LearningVideoFiles(app).assemble(input.getString("scope"), item, managed)
                } else {
                    val chunks = item.getJSONArray("chunks")
                    require(chunks.length() in 1..100000)
                    // The whole asset is built in memory, which the asset limit bounds at 2097152
                    // bytes for audio and images.
                    val media = ByteArray(itemBytes)
                    var mediaOffset = 0
                    for (offset in 0 until chunks.length()) {
                        val chunk = chunks.getJSONObject(offset)
                        val chunkBytes = chunk.getInt("byteLength")
                        // Chunks must run in asset order starting at 0 and sit after their part's
                        // header. For example, offset 16 with byteLength 100 needs a
                        // partByteLength of at least 116.
                        require(
                            chunk.getInt("assetOffset") == mediaOffset &&
                                    chunkBytes in 1..(itemBytes - mediaOffset) &&
                                    chunk.getInt("offset") >= 16 &&
                                    chunk.getInt("partByteLength") in 17..33_554_432 &&
                                    chunk.getInt("offset").toLong() + chunkBytes <= chunk.getInt("partByteLength")
                        )
                        // Each chunk reads its own part file by partSHA256. That part must have
                        // been saved by this call or an earlier one.
                        val part = readPart(managed, chunk.getString("partSHA256"), chunk.getInt("partByteLength"))
                            ?: error("Install part missing")
                        System.arraycopy(
                            part,
                            chunk.getInt("offset"),
                            media,
                            mediaOffset,
                            chunkBytes
                        )
                        mediaOffset += chunkBytes
                    }
                    require(
                        mediaOffset == itemBytes &&
                                LearningImageFiles.digest(media) == item.getString("sha256")
                    )
                    saveMedia(input, item, media)
                }
            }
            require(
                !part.getBoolean("finalPart") ||
                        managed.deleteRecursively()
            )
            // Media parts end here, so their assets never reach the plain per-asset loop below.
            return JSONObject().put("ok", true)
        }
        for (i in 0 until parts.length()) {
            val item = parts.getJSONObject(i)
            val start = item.getInt("offset")
            // Offsets were checked earlier to tile the part, so this slice stays in bounds.
            val media = bytes.copyOfRange(start, start + item.getInt("byteLength"))
            require(LearningImageFiles.digest(media) == item.getString("sha256"))
            saveMedia(input, item, media)
        }
        resume?.let { it.delete() || error("Check failed.") }
        return JSONObject().put("ok", true)
    }

    private fun saveMedia(input: JSONObject, asset: JSONObject, bytes: ByteArray) {
        // The asset JSON is copied, so adding scope and base64 leaves the caller's object
        // unchanged.
        val encoded = JSONObject(asset.toString()).put("scope", input.getString("scope"))
            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        // audio/ types go to the audio store and everything else goes to the image store. A store
        // that does not report ok makes the install throw.
        val result = if (asset.getString("mimeType").startsWith("audio/")) audio.prepare(encoded)
        else images.prepare(encoded)
        require(result.optBoolean("ok"))
    }

    /**
     * Returns null rather than throwing when the file is missing, has the wrong length or fails
     * the digest. Only malformed arguments throw. The default file is folder/hash.
     */
    private fun readPart(folder: File, hash: String, byteLength: Int, file: File = File(folder, hash)): ByteArray? {
        require(hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' } && byteLength in 1..33_554_432)
        return if (file.isFile && file.length() == byteLength.toLong()) {
            val bytes = file.readBytes()
            bytes.takeIf { LearningImageFiles.digest(it) == hash }
        } else null
    }

    private fun savePart(folder: File, hash: String, bytes: ByteArray) {
        // The temp file sits in the target folder, so the move stays within one file system. After
        // a successful move the finally block's delete finds nothing to remove.
        val temporary = File.createTempFile("part-", ".partial", folder)
        try {
            temporary.outputStream().use { it.write(bytes); it.fd.sync() }
            Files.move(
                temporary.toPath(),
                File(folder, hash).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally { temporary.delete() }
    }

    /**
     * Returns the HTTP status and the body. Any status other than the expected 200 or 206 returns
     * an empty array without reading the body.
     */
    private fun download(input: JSONObject, expectedBytes: Int, expectedHash: String, byteRange: IntRange? = null): Pair<Int, ByteArray> {
        val uri = URI(input.getString("url"))
        require(uri.rawUserInfo == null && uri.rawFragment == null && serviceScheme(uri))
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status is returned and prepare reports it with
            // ok=false.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000; connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer ${input.getString("token")}")
            connection.setRequestProperty("X-DengKe-Client", LearningClientIdentity.header)
            byteRange?.let {
                connection.setRequestProperty("Range", "bytes=${it.first}-${it.last}")
                // Identity encoding keeps the received byte count equal to the requested range.
                connection.setRequestProperty("Accept-Encoding", "identity")
            }
            val status = connection.responseCode
            if (status != if (byteRange == null) 200 else 206) return status to ByteArray(0)
            val expectedResponse = byteRange?.count() ?: expectedBytes
            val contentType = connection.contentType?.substringBefore(';')?.trim()
            require(contentType == "application/octet-stream")
            if (byteRange == null) {
                // An unknown length of -1 passes here, and the exact size is enforced after
                // reading.
                require(connection.contentLengthLong <= expectedBytes)
            } else {
                // For range 0..4194303 of a 10_000_000-byte part, the header must be "bytes
                // 0-4194303/10000000" and the ETag must be the quoted part hash.
                require(
                    connection.contentLengthLong == expectedResponse.toLong() &&
                            connection.getHeaderField("Content-Range") ==
                            "bytes ${byteRange.first}-${byteRange.last}/$expectedBytes" &&
                            connection.getHeaderField("ETag") == "\"$expectedHash\""
                )
            }
            val bytes = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) {
                    val count = stream.read(buffer); if (count < 0) break
                    // Reading stops as soon as the body would grow past the expected size.
                    require(output.size() + count <= expectedResponse)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            require(bytes.size == expectedResponse)
            return status to bytes
        } finally { connection.disconnect() }
    }

    /**
     * Per-asset byte ceiling by MIME type. Any other type yields 0, which every caller's 1..limit
     * check rejects.
     */
    private fun assetLimit(mimeType: String)=when(mimeType){
        "video/mp4" -> 536870912
        "audio/mpeg","audio/wav" -> 2097152
        "image/jpeg","image/png","image/webp" -> 2097152
        else -> 0
    }
}
