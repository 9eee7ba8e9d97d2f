/*
 * Downloads an update APK over HTTPS into the cache and reports whole-percent progress. The file
 * is returned only after the archive is found to be the same package at exactly the expected
 * build, newer than the installed one, and signed with the same certificate set. Any exception
 * deletes the partial file and is rethrown.
 */
package im.startwork.dengke

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class LearningApkUpdate(private val context: Context) {
  @Throws(PackageManager.NameNotFoundException::class, IOException::class)
  fun download(address: String, build: Int, progress: (Int) -> Unit): File {
    val directory = File(context.cacheDir, "app-upgrades")
    directory.mkdirs()
    // Drop downloads left over for more than a day.
    val cutoff = System.currentTimeMillis() - 86_400_000L
    directory.listFiles().orEmpty()
      .filter { it.lastModified() < cutoff }
      .forEach(File::delete)
    // A temp file gives each download its own name within the shared directory.
    val target = File.createTempFile("update-", ".apk", directory)
    try {
      val connection = (URL(address).openConnection() as HttpsURLConnection)
      try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.useCaches = false
        // The protocol is checked on the connection's URL after the response arrives.
        if (connection.responseCode != 200 || connection.url.protocol != "https") throw IOException()
        val length = connection.contentLengthLong
        // The cap is 1 GiB. An unknown length is -1 and passes here; the byte count below still
        // enforces the cap.
        require(length <= 1_073_741_824L)
        var copied = 0L
        var reported = -1
        connection.inputStream.use { input ->
          target.outputStream().buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              // Lets an interrupted worker thread stop between reads.
              if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
              val read = input.read(buffer)
              if (read == -1) break
              copied += read
              require(copied <= 1_073_741_824L)
              output.write(buffer, 0, read)
              if (length > 0) {
                // Example: 512 of 1000 bytes gives 51. The cap at 99 means 100 is never reported
                // during the copy, and progress fires only when the value changes.
                val next = (copied * 100 / length).toInt().coerceAtMost(99)
                if (next != reported) {
                  reported = next
                  progress(next)
                }
              }
            }
          }
        }
        // With an unknown length, any non-empty body is accepted; a known length must match
        // exactly.
        require(copied > 0 && (length < 0 || length == copied))
      } finally {
        connection.disconnect()
      }
      val installed = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
      val incoming = context.packageManager.getPackageArchiveInfo(target.absolutePath, PackageManager.GET_SIGNATURES)
        ?: throw IOException("Invalid APK")
      val incomingBuild = PackageInfoCompat.getLongVersionCode(incoming)
      // For example, with build 42, the archive must report 42 and the installed app 41 or less.
      require(incoming.packageName == installed.packageName && incomingBuild == build.toLong() && incomingBuild > PackageInfoCompat.getLongVersionCode(installed))
      // The update must be signed exactly like the installed app.
      val installedCertificates = installed.signatures.orEmpty().toSet()
      val incomingCertificates = incoming.signatures.orEmpty().toSet()
      // Set equality ignores order; an empty installed set is rejected.
      require(installedCertificates.isNotEmpty() && installedCertificates == incomingCertificates)
      return target
    } catch (error: Exception) {
      target.delete()
      throw error
    }
  }
}
