/*
 * Keeps the values that must not leave the device: the login credential of each service address
 * and the device parent passcode record. Each key is one file under noBackupFilesDir, named by the
 * digest of the key, so the values stay in the app's private, credential-encrypted storage and are
 * never part of a backup. execute answers sessionSave, sessionLoad and sessionDelete with ok true;
 * a missing value loads as "". Any failure throws, and the caller answers ok false.
 */
package im.startwork.dengke

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

internal class SecureSessions(private val app: Context) {
    private val root = File(app.noBackupFilesDir, "secure-sessions")

    fun execute(method: String, params: JSONObject): JSONObject = synchronized(this) {
        val key = params.getString("key")
        require(key.isNotEmpty())
        val file = File(root, LearningImageFiles.digest(key.toByteArray(Charsets.UTF_8)))
        require(!Files.isSymbolicLink(file.toPath()))
        val response = JSONObject().put("ok", true)
        when (method) {
            "sessionSave" -> {
                val value = params.getString("value")
                check(root.isDirectory || root.mkdirs())
                // Written beside the target and moved over it, so a stopped write never leaves
                // half a credential.
                val temporary = File.createTempFile("session-", ".partial", root)
                try {
                    temporary.outputStream().use {
                        it.write(value.toByteArray(Charsets.UTF_8))
                        it.fd.sync()
                    }
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } finally {
                    temporary.delete()
                }
            }
            "sessionLoad" -> response.put("value", if (file.isFile) file.readText(Charsets.UTF_8) else "")
            "sessionDelete" -> check(!file.exists() || file.delete())
            else -> error("Unsupported operation")
        }
        response
    }
}
