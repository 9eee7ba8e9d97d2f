/*
 * Validates, stores and measures a course audio clip described by a JSON request, returning a file
 * URI and its duration. prepare takes bytes from inline Base64 or, when that is absent, from a
 * per-scope cache or an HTTPS download, then checks them with valid. It writes them under the
 * scope folder, named by their SHA-256, and reads the duration from the stored file. download
 * follows redirects by hand, and the companion's digest and signature back the content checks.
 */
package im.startwork.dengke

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

/** 已校验的课程音频永久文件。 */
class LearningAudioFiles(private val app: Context) {
    /**
     * Failed checks throw; only a non-200 download returns ok=false with its status.
     */
    fun prepare(input: JSONObject): JSONObject {
        LearningCourseFiles(app).track(input.getString("scope"))
        val type = input.getString("mimeType")
        require(type in listOf("audio/mpeg", "audio/wav"))
        val base64 = input.optString("base64")
        val sha = input.optString("sha256")
        val size = input.optInt("byteLength")
        // Each scope gets its own folder, named by the hex digest of the scope string.
        val folder = File(app.filesDir, "course-audio/${digest(input.getString("scope").toByteArray())}")
        val source = if (base64.isNotEmpty()) {
            // 2,796,204 is the Base64 length of LIMIT bytes: ceil(2,097,152 / 3) × 4.
            require(base64.length <= 2_796_204)
            Base64.decode(base64, Base64.NO_WRAP)
        } else {
            // Without inline data the caller must give the expected hash and a size from 1 to
            // LIMIT, and valid compares the bytes against both.
            require(sha.matches(Regex("[a-f0-9]{64}")) && size in 1..<(2_097_153))
            val cached = File(folder, sha)
            // A cached copy is reused only while it still passes valid; otherwise it is deleted
            // and fetched again.
            val bytes = cached.takeIf { it.isFile && it.length() <= 2_097_152L }?.readBytes()
            if (bytes != null && valid(type, base64, size, sha, bytes)) {
                bytes
            } else {
                if (cached.exists()) cached.delete()
                val network = download(input.getString("url"), input.optString("token"), type)
                if (network.first != 200) return JSONObject().put("ok", false).put("status", network.first)
                network.second
            }
        }
        // For inline data valid checks only that the bytes are non-empty, within LIMIT and carry
        // the right signature, because base64 is non-empty.
        require(valid(type, base64, size, sha, source))
        folder.mkdirs()
        val destination = File(folder, digest(source))
        // Files are named by their digest, so an existing file is rewritten only when its length
        // or content no longer matches its name.
        if (!destination.isFile || destination.length() != source.size.toLong() || digest(destination.readBytes()) != destination.name) {
            // Writing to a temporary file, syncing it and then renaming it atomically means the
            // destination is never seen half-written; the finally removes the temporary file if
            // the move did not happen.
            val temporary = File.createTempFile("image-", ".partial", folder)
            try {
                FileOutputStream(temporary).use { output ->
                    output.write(source)
                    output.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                temporary.delete()
            }
        }
        val retriever = MediaMetadataRetriever()
        val duration = try {
            retriever.setDataSource(destination.absolutePath)
            // Bytes whose signature matched but that the platform finds no audio track in are
            // rejected here; a missing duration becomes 0 and fails the next check.
            require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
        require(duration > 0L)
        return JSONObject().put("ok", true)
            .put("source", destination.toURI().toString().replace("file:/", "file:///"))
            .put("durationMS", duration)
    }

    private fun valid(type: String, base64: String, size: Int, sha: String, data: ByteArray): Boolean =
        data.isNotEmpty() && data.size <= LIMIT && signature(data, type) &&
            (base64.isNotEmpty() || data.size == size && digest(data) == sha)

    private fun download(source: String, token: String, type: String): Pair<Int, ByteArray> {
        var uri = URI(source)
        require(uri.rawUserInfo == null && serviceScheme(uri))
        // Four requests allow the first one plus up to three redirects.
        repeat(4) {
            val connection = uri.toURL().openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("Accept", type)
                // The bearer token goes only with the first request, so redirect targets do not
                // receive it.
                if (it == 0 && token.isNotEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }
                val status = connection.responseCode
                if (status in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("Missing location")
                    uri = uri.resolve(location)
                    // Redirects must stay on HTTPS, with a host and no user info.
                    require(uri.scheme == "https" && uri.rawUserInfo == null && uri.host != null)
                    return@repeat
                }
                if (status != 200) return status to ByteArray(0)
                val contentType = connection.contentType?.substringBefore(';')?.trim()
                require(contentType == type)
                // An unknown length (-1) passes here; the loop below still caps the body at LIMIT
                // while reading.
                require(connection.contentLengthLong <= LIMIT)
                val data = connection.inputStream.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            require(output.size() + read <= LIMIT)
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
                return status to data
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when all four responses were redirects.
        error("Too many redirects")
    }

    companion object {
        const val LIMIT = 2_097_152

        /**
         * Lowercase hex of 64 characters, the form the sha pattern in prepare expects.
         */
        fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun signature(value: ByteArray, type: String): Boolean {
            fun starts(vararg bytes: Int): Boolean =
                value.size >= bytes.size && bytes.indices.all { value[it].toInt() and 0xff == bytes[it] }
            // MPEG accepts a fixed three-byte prefix or a frame-sync start (first byte 0xFF, top
            // three bits of the second set); WAV needs "RIFF" at offset 0 and "WAVE" at offset 8.
            return when (type) {
                "audio/mpeg" -> starts(0x49, 0x44, 0x33) || value.size >= 2 && value[0].toInt() and 0xff == 0xff && value[1].toInt() and 0xe0 == 0xe0
                "audio/wav" -> value.size >= 12 && value.decodeToString(0, 4) == "RIFF" && value.decodeToString(8, 12) == "WAVE"
                else -> false
            }
        }
    }
}
