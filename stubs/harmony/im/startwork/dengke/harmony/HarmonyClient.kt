/*
 * Stand-in for the Harmony client, the other program that hosts LearningPage on HarmonyOS devices,
 * which no machine here has. Written from the page's calls alone; not the client's own code. It
 * opens the page as that client does (launch params with client platform "harmony" and the app-lock
 * trial of the first-run guide), on the Android host here: of the "DengkeLearning" module's calls,
 * HarmonyAppLock answers those of the "harmony" paths that the Android module doesn't, and every
 * other call goes to the Android module (LearningNative), as on Android.
 */
package im.startwork.dengke.harmony

import android.content.Context
import com.tencent.kuikly.core.render.android.KuiklyRenderView
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject

object HarmonyClient {
    /**
     * Opens the pages from now on as the Harmony client ([harmony]) or as the Android start does;
     * the device's app-lock state lasts until the next call.
     */
    fun host(harmony: Boolean) {
        if (!harmony) {
            KuiklyRenderView.beforeOpen = null
            return
        }
        val lock = HarmonyAppLock()
        KuiklyRenderView.beforeOpen = { context, params, modules ->
            params.put("clientPlatform", "harmony").put("appLockTrial", true)
            modules["DengkeLearning"]?.let { android ->
                modules["DengkeLearning"] = { Module(android(), context, lock) }
            }
        }
    }

    /** The module the page reaches: the Harmony side's calls first, the rest to the Android module. */
    private class Module(
        private val android: KuiklyRenderBaseModule,
        private val context: Context,
        private val lock: HarmonyAppLock,
    ) : KuiklyRenderBaseModule() {
        override fun call(method: String, params: Any?, callback: ((Any?) -> Unit)?): Any? {
            val args = JSONObject((params as? String) ?: "{}")
            if (lock.call(context, method, args) { answer -> callback?.invoke(answer.toString()) }) return null
            return android.call(method, params, callback)
        }

        override fun onDestroy() = android.onDestroy()
    }
}
