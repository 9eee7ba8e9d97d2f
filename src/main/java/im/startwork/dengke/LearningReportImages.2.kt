/*
 * Starts a share by aiming a copy of the send intent at a fixed activity in an external package,
 * chosen by scene. It falls back to the system chooser when the scene is unknown, the target does
 * not resolve, or starting it throws.
 */
package im.startwork.dengke

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

/** Opens WeChat's share screen for the scene when it can, otherwise the system chooser. */
internal fun startReportShare(activity: Activity, send: Intent, scene: String) {
    val componentName = when (scene) {
        "session" -> "com.tencent.mm.ui.tools.ShareImgUI"
        "timeline" -> "com.tencent.mm.ui.tools.ShareToTimeLineUI"
        else -> null
    }
    if (componentName != null) {
        val direct = Intent(send).setComponent(
            ComponentName("com.tencent.mm", componentName)
        )
        if (direct.resolveActivity(activity.packageManager) != null && runCatching {
                activity.startActivity(direct)
            }.isSuccess) return
    }
    activity.startActivity(Intent.createChooser(send, null))
}
