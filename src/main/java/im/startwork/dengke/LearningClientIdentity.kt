/*
 * Builds, once per process, a client identification string from fixed platform, version and
 * channel text plus an optional device model.
 */
package im.startwork.dengke

import android.net.Uri
import android.os.Build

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
