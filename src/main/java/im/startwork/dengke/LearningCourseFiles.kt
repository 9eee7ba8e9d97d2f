/*
 * Tracks which course versions a student has stored, and measures or deletes their files. Each
 * version gets an empty marker in course-download-index/<digest of student|course>, named by the
 * digest of student|course|version. targets backfills markers for versions already on disk, and
 * manage uses the marker list to total or remove each version's directories across all kinds. A
 * symbolic link on a checked path makes a require throw.
 */
package im.startwork.dengke

import android.content.Context
import java.io.File
import java.nio.file.Files
import org.json.JSONObject

class LearningCourseFiles(private val app: Context) {

    private val kinds = listOf(
        "course-images", "course-covers", "course-audio",
        "course-video", "course-install-parts"
    )

    private fun digest(value: String) = LearningImageFiles.digest(value.toByteArray())

    // The scope ends in "|<course>|<version>"; the marker goes into the index of everything before the version.
    fun track(scope: String) {
        // For "s|intro|3" this gives version 3, group "s|intro" and course "intro". A scope with a
        // non-numeric tail, an out-of-range version or a non-matching course name is ignored.
        val version = scope.substringAfterLast('|').toIntOrNull() ?: return
        val group = scope.substringBeforeLast('|')
        val course = group.substringAfterLast('|')
        if (version in 1..1000000 && course.matches(Regex("[a-z][a-z0-9-]{0,79}"))) {
            mark(digest(group), digest(scope))
        }
    }

    private fun mark(group: String, scope: String) {
        val directory = File(app.filesDir, "course-download-index/$group")
        val marker = File(directory, scope)
        require(!Files.isSymbolicLink(directory.toPath()) &&
            !Files.isSymbolicLink(marker.toPath()))
        // An existing marker is kept. A new marker is created empty and synced to disk.
        if (marker.isFile) return
        check(directory.isDirectory || directory.mkdirs())
        marker.outputStream().use { it.fd.sync() }
    }

    private fun targets(input: JSONObject): Pair<File, Set<String>> {
        val studentDigest = input.getString("scope")
        val course = input.getString("courseID")
        val maximum = input.getInt("maxVersion")
        require(studentDigest.isNotEmpty() && course.matches(Regex("[a-z][a-z0-9-]{0,79}")) &&
            maximum in 1..1000000)
        val scope = digest("$studentDigest|$course")
        val root = File(app.filesDir, "course-download-index/$scope")
        // Index versions already stored on disk before listing the index.
        for (version in 1..maximum) {
            val versionDigest = digest("$studentDigest|$course|$version")
            if (kinds.any { File(app.filesDir, "$it/$versionDigest").exists() }) mark(scope, versionDigest)
        }
        require(!Files.isSymbolicLink(root.toPath()))
        // Versions marked earlier by track above maxVersion are still returned, because this
        // listing, not the loop, decides the set.
        val versions = if (!root.exists()) emptySet() else {
            checkNotNull(root.listFiles()).map {
                // Every index entry must be a 64-character lowercase hex file name, otherwise the
                // whole call throws.
                require(it.name.matches(Regex("[a-f0-9]{64}")) && it.isFile &&
                    !Files.isSymbolicLink(it.toPath()))
                it.name
            }.toSet()
        }
        return root to versions
    }

    private fun bytes(file: File): Long {
        if (!file.exists()) return 0
        require(!Files.isSymbolicLink(file.toPath()))
        if (file.isFile) return file.length()
        return checkNotNull(file.listFiles()).sumOf(::bytes)
    }

    fun manage(input: JSONObject, clear: Boolean): JSONObject {
        val (root, versions) = targets(input)
        val roots = versions.flatMap { version ->
            kinds.map { File(app.filesDir, "$it/$version") }
        }
        // Measured before deletion so releasedBytes reports what clear removed. A version with
        // nothing stored adds 0 because bytes treats missing paths as empty.
        val total = roots.sumOf(::bytes)
        if (clear) {
            roots.forEach { check(!it.exists() || it.deleteRecursively()) }
            // The index directory is removed only after every version directory, and the final
            // check confirms none remains.
            check(!root.exists() || root.deleteRecursively())
            roots.forEach { check(!it.exists()) }
        }
        return JSONObject().put("ok", true).put("bytes", if (clear) 0L else total)
            .put("releasedBytes", if (clear) total else 0L)
    }
}
