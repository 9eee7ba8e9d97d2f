/*
 * Stores course videos under course-video/<digest of scope>/<sha256>, the folder that
 * LearningCourseFiles measures and clears. installed checks a stored video by length and digest,
 * open leases it read-only to a VideoSession, assemble joins an installed video from the chunks of
 * the saved course install parts, and prepareUploadedPart fetches a parent's draft video one
 * range per call, resuming from the partial file until the whole video is stored. Videos are
 * streamed through files, never held whole in memory.
 */
package im.startwork.dengke

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

class LearningVideoFiles(private val app: Context) {
    companion object {
        private const val LIMIT = 536870912L

        /** Largest ranged request of a draft video; a longer one is fetched over several calls. */
        private const val RANGE_BYTES = 4194304

        private fun digest(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { stream ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /** The asset must be an mp4 of 1 byte to 512 MiB with a lowercase hex SHA-256. */
    private fun file(scope: String, asset: JSONObject): File {
        val hash = asset.getString("sha256")
        require(
            hash.matches(Regex("[a-f0-9]{64}")) && asset.getString("mimeType") == "video/mp4" &&
                asset.getLong("byteLength") in 1..LIMIT,
        )
        val folder = File(app.filesDir, "course-video/${LearningImageFiles.digest(scope.toByteArray())}")
        val file = File(folder, hash)
        require(!Files.isSymbolicLink(folder.toPath()) && !Files.isSymbolicLink(file.toPath()))
        return file
    }

    private fun present(file: File, asset: JSONObject): Boolean = file.isFile &&
        file.length() == asset.getLong("byteLength") && digest(file) == asset.getString("sha256")

    fun installed(scope: String, asset: JSONObject): Boolean = present(file(scope, asset), asset)

    /** A video that is missing or does not match its digest throws instead of being leased. */
    fun open(scope: String, asset: JSONObject): ParcelFileDescriptor {
        val file = file(scope, asset)
        require(present(file, asset))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Copies each chunk, in asset order, out of the part file named by its partSHA256 in parts.
     * The joined file must match the asset's length and digest before it replaces the stored one.
     */
    fun assemble(scope: String, asset: JSONObject, parts: File) {
        val destination = file(scope, asset)
        if (present(destination, asset)) return
        val chunks = asset.getJSONArray("chunks")
        require(chunks.length() in 1..100000)
        val folder = checkNotNull(destination.parentFile)
        check(folder.isDirectory || folder.mkdirs())
        val temporary = File.createTempFile("video-", ".partial", folder)
        try {
            var written = 0L
            temporary.outputStream().use { output ->
                val buffer = ByteArray(65536)
                for (index in 0 until chunks.length()) {
                    val chunk = chunks.getJSONObject(index)
                    val partHash = chunk.getString("partSHA256")
                    val partBytes = chunk.getInt("partByteLength")
                    val offset = chunk.getInt("offset")
                    val bytes = chunk.getInt("byteLength")
                    // Chunks follow each other from 0 and sit after their part's 16-byte header.
                    require(
                        partHash.matches(Regex("[a-f0-9]{64}")) &&
                            chunk.getLong("assetOffset") == written && bytes >= 1 &&
                            written + bytes <= asset.getLong("byteLength") && offset >= 16 &&
                            partBytes in 17..33_554_432 && offset.toLong() + bytes <= partBytes,
                    )
                    val part = File(parts, partHash)
                    require(part.isFile && part.length() == partBytes.toLong() && digest(part) == partHash)
                    RandomAccessFile(part, "r").use { input ->
                        input.seek(offset.toLong())
                        var left = bytes
                        while (left > 0) {
                            val count = input.read(buffer, 0, minOf(buffer.size, left))
                            check(count > 0)
                            output.write(buffer, 0, count)
                            left -= count
                        }
                    }
                    written += bytes
                }
                output.fd.sync()
            }
            require(written == asset.getLong("byteLength") && digest(temporary) == asset.getString("sha256"))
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

    /**
     * Fetches the next range of a draft video into <sha256>.download beside its final place and
     * answers receivedBytes, with complete true once the whole video is checked and stored. A
     * stored video answers complete at once; a status other than 206 is answered with ok false.
     */
    fun prepareUploadedPart(input: JSONObject): JSONObject {
        val scope = input.getString("scope")
        LearningCourseFiles(app).track(scope)
        val asset = input.getJSONObject("asset")
        val destination = file(scope, asset)
        val byteLength = asset.getLong("byteLength")
        if (present(destination, asset)) {
            return JSONObject().put("ok", true).put("complete", true).put("receivedBytes", byteLength)
        }
        val folder = checkNotNull(destination.parentFile)
        check(folder.isDirectory || folder.mkdirs())
        val partial = File(folder, "${destination.name}.download")
        require(!Files.isSymbolicLink(partial.toPath()))
        // A partial longer than the video can never resume, so it starts again from byte 0.
        if (partial.length() > byteLength) check(partial.delete())
        val start = partial.length()
        if (start < byteLength) {
            val end = minOf(byteLength - 1, start + RANGE_BYTES - 1)
            val (status, bytes) = download(input, start, end, byteLength)
            if (status != 206) return JSONObject().put("ok", false).put("status", status)
            RandomAccessFile(partial, "rw").use { file ->
                try {
                    file.seek(start)
                    file.write(bytes)
                    file.fd.sync()
                } catch (error: Exception) {
                    file.setLength(start)
                    throw error
                }
            }
            if (end + 1 < byteLength) {
                return JSONObject().put("ok", true).put("complete", false).put("receivedBytes", end + 1)
            }
        }
        if (!present(partial, asset)) {
            // A corrupt download is removed, so the next call starts again from byte 0.
            check(partial.delete())
            error("Invalid video digest")
        }
        Files.move(
            partial.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        return JSONObject().put("ok", true).put("complete", true).put("receivedBytes", byteLength)
    }

    /** Asks for one byte range; the answer must be exactly that range of a video/mp4 body. */
    private fun download(input: JSONObject, start: Long, end: Long, byteLength: Long): Pair<Int, ByteArray> {
        val uri = URI(input.getString("url"))
        require(uri.rawUserInfo == null && uri.rawFragment == null && serviceScheme(uri))
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer ${input.getString("token")}")
            connection.setRequestProperty("X-DengKe-Client", LearningClientIdentity.header)
            connection.setRequestProperty("Range", "bytes=$start-$end")
            connection.setRequestProperty("Accept-Encoding", "identity")
            val status = connection.responseCode
            if (status != 206) return status to ByteArray(0)
            val expected = end - start + 1
            require(
                connection.contentType?.substringBefore(';')?.trim() == "video/mp4" &&
                    connection.contentLengthLong == expected &&
                    connection.getHeaderField("Content-Range") == "bytes $start-$end/$byteLength",
            )
            val bytes = connection.inputStream.use { stream -> stream.readBytes() }
            require(bytes.size.toLong() == expected)
            return status to bytes
        } finally {
            connection.disconnect()
        }
    }
}
