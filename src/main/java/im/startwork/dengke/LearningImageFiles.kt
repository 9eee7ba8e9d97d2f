/*
 * Checks an image for a learning course and stores it under the app's files directory, returning a
 * file URI and its pixel size as JSON. prepare takes either inline base64 bytes or an expected
 * SHA-256 and byte length. In the second case it reuses a matching cached file or fetches the
 * image through download. Either source then passes prepareValid, a header decode and a subsampled
 * full decode. Only then are the bytes written under a directory named by the scope's digest, in a
 * file named by their own digest. Failed checks throw, and only a non-200 download returns ok
 * false.
 */
package im.startwork.dengke

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

class LearningImageFiles(private val app: Context) {
    fun prepare(input: JSONObject): JSONObject {
        val courseFiles = LearningCourseFiles(app)
        val scope = input.getString("scope")
        courseFiles.track(scope)
        val mimeType = input.getString("mimeType")
        require(mimeType in setOf("image/png", "image/jpeg", "image/webp"))
        val encoded = input.optString("base64")
        val expectedSha256 = input.optString("sha256")
        val expectedByteLength = input.optInt("byteLength")
        val root = File(app.filesDir, "course-images")
        val scopeDigest = digest(input.getString("scope").toByteArray(Charsets.UTF_8))
        val bytes = if (encoded.isNotEmpty()) {
            // Base64 length of LIMIT bytes
            require(encoded.length <= 2_796_204)
            Base64.decode(encoded, Base64.NO_WRAP)
        } else {
            // Without inline data the hash and length are mandatory; the hash must be 64 lowercase
            // hex characters, the form digest produces.
            require(expectedSha256.matches(Regex("[a-f0-9]{64}")) && expectedByteLength in 1..LIMIT)
            // This is the same path the write step below uses for these bytes, since stored files
            // are named by their SHA-256 inside the scope's directory.
            val cached = File(File(root, scopeDigest), expectedSha256)
            val existing = cached
                .takeIf { it.isFile && it.length() <= LIMIT }
                ?.readBytes()
            // Because encoded is empty here, prepareValid also demands the exact expected length
            // and hash, so a stale or corrupted cache file is dropped and fetched again.
            if (existing != null && prepareValid(mimeType, encoded, expectedByteLength, expectedSha256, existing)) {
                existing
            } else {
                if (cached.exists()) cached.delete()
                val (status, remote) = download(
                    input.getString("url"),
                    input.optString("token"),
                    mimeType,
                )
                // A final non-200 status is reported rather than thrown, and nothing is written.
                if (status != 200) return JSONObject().put("ok", false).put("status", status)
                remote
            }
        }
        // For inline data only emptiness, LIMIT and the signature are checked; downloaded bytes
        // must also match the expected hash and length.
        require(prepareValid(mimeType, encoded, expectedByteLength, expectedSha256, bytes))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The header decode's reported type must agree with the declared type, on top of the
        // signature check.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType == mimeType)
        var sample = 1
        // Doubles until both sides fit within 2048, e.g. 5000x3000 tries 1 and 2 and stops at 4
        // (1250x750).
        while (bounds.outWidth / sample > 2_048 || bounds.outHeight / sample > 2_048) sample *= 2
        // The full decode only proves the data decodes; requireNotNull throws if the decoder
        // returns null.
        val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        }))
        bitmap.recycle()
        val directory = File(root, scopeDigest)
        directory.mkdirs()
        val destination = File(directory, digest(bytes))
        // An existing file is reused only if its length and recomputed hash match its name.
        val valid = destination.isFile &&
            destination.length() == bytes.size.toLong() &&
            digest(destination.readBytes()) == destination.name
        if (!valid) {
            // The temporary file sits in the target directory so the atomic move stays on one
            // filesystem, and sync flushes it before the rename.
            val temporary = File.createTempFile("image-", ".partial", directory)
            try {
                temporary.outputStream().use {
                    it.write(bytes)
                    it.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // After a successful move nothing is left at this path, so this only cleans up
                // when writing or moving failed.
                temporary.delete()
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("source", destination.toURI().toString().replace("file:/", "file:///"))
            .put("width", bounds.outWidth)
            .put("height", bounds.outHeight)
    }

    /**
     * A non-empty encoded makes the expected length and hash irrelevant.
     */
    private fun prepareValid(
        mimeType: String,
        encoded: String,
        byteLength: Int,
        sha256: String,
        bytes: ByteArray,
    ): Boolean = bytes.isNotEmpty() &&
        bytes.size <= LIMIT &&
        signature(bytes, mimeType) &&
        (encoded.isNotEmpty() || (bytes.size == byteLength && digest(bytes) == sha256))

    private fun download(url: String, token: String, mimeType: String): Pair<Int, ByteArray> {
        var current = URI(url)
        // Redirect targets are held to stricter rules below: https, a host and no user info.
        require(current.rawUserInfo == null && serviceScheme(current))
        // Four requests allow at most three redirects; a fourth redirect falls through to the
        // error.
        repeat(4) { attempt ->
            val connection = current.toURL().openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("Accept", mimeType)
                if (attempt == 0 && token.isNotEmpty()) {
                    // The token is sent only on the first request, never to redirect targets.
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }
                val status = connection.responseCode
                if (status in listOf(301, 302, 303, 307, 308)) {
                    val location = checkNotNull(connection.getHeaderField("Location")) { "Missing location" }
                    current = current.resolve(location)
                    require(current.scheme == "https" && current.rawUserInfo == null && current.host != null)
                    return@repeat
                }
                if (status != 200) return status to ByteArray(0)
                // Parameters such as charset are stripped before comparing with the requested
                // type.
                require(connection.contentType?.substringBefore(';')?.trim() == mimeType)
                // An unknown length is reported as -1 and passes; the read loop then enforces the
                // limit.
                require(connection.contentLengthLong <= LIMIT)
                return status to connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8_192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Checked before writing so the buffer never grows past LIMIT.
                        require(output.size() + read <= LIMIT)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally {
                connection.disconnect()
            }
        }
        error("Too many redirects")
    }

    companion object {
        /**
         * 2,097,152 bytes.
         */
        const val LIMIT = 2 * 1_024 * 1_024

        /**
         * Lowercase hex, 64 characters for SHA-256.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

        /**
         * PNG and JPEG are matched by leading bytes; WebP needs RIFF at offset 0 and WEBP at
         * offset 8; other types never match.
         */
        fun signature(bytes: ByteArray, mimeType: String): Boolean = when (mimeType) {
            "image/png" -> bytes.starts(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
            "image/jpeg" -> bytes.starts(0xff, 0xd8, 0xff)
            "image/webp" -> bytes.size >= 12 &&
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
            else -> false
        }

        /**
         * Masking with 0xff turns signed bytes into 0..255 so they compare with the listed values.
         */
        private fun ByteArray.starts(vararg values: Int): Boolean = size >= values.size &&
            values.indices.all { this[it].toInt() and 0xff == values[it] }
    }
}
