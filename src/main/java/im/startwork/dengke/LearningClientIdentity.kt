/*
 * Builds, once per process, a client identification string from fixed platform, version and
 * channel text plus an optional device model.
 */
package im.startwork.dengke

import android.net.Uri
import android.os.Build
import java.net.URI

internal object LearningClientIdentity {
    /**
     * Client identification header; the device model is URI-encoded and left out when blank,
     * "unknown" or longer than 120 characters once encoded.
     */
    val header: String by lazy {
        val model = Build.MODEL.orEmpty().trim()
            .takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
            ?.let(Uri::encode)
            ?.takeIf { it.length <= 120 }
        buildString {
            append("android/1.0.0 (100005); channel=website")
            model?.let { append("; model="); append(it) }
        }
    }
}

// A service (the learning service, the router center, a home router in development) is reached
// over https, or over plain http on the device's own loopback or emulator host, the addresses that
// validBaseURL admits as a service address.
internal fun serviceScheme(uri: URI): Boolean = uri.scheme == "https" ||
    (uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost", "10.0.2.2"))
