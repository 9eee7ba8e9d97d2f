/*
 * Starts crash reporting and analytics only once the user has given consent. install registers a
 * consent listener that saves each change and starts the SDK on the main thread. It then starts
 * the SDK at once if consent was saved earlier. start runs at most once per process and sets the
 * log types and identifier collection before initialising.
 */
package im.startwork.dengke

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash

object LearningAnalytics {
    private const val PREFERENCES = "analytics"
    private const val CONSENT = "consent"
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"

    /**
     * Volatile so running sees a start made on another thread.
     */
    @Volatile
    private var started = false

    fun install(context: Context) {
        val app = context.applicationContext
        val mainThread = Handler(Looper.getMainLooper())
        // Consent changes are applied on the main thread.
        LearningAnalyticsConsent.listener = { enabled -> mainThread.post { setConsent(app, enabled) } }
        if (app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(CONSENT, false)) start(app)
    }

    private fun setConsent(app: Context, enabled: Boolean) {
        // Withdrawing consent only stores false, and an SDK that has already started keeps running
        // in this process.
        app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(CONSENT, enabled).apply()
        if (enabled) start(app)
    }

    val running: Boolean get() = started

    private fun start(app: Context) {
        // The SDK is not started when the primary ABI is x86_64.
        if (started || Build.SUPPORTED_ABIS.firstOrNull() == "x86_64") return
        started = true
        // Java, native, unexpected-exit, ANR, launch and Pa logs are on, while network, page,
        // memory, power and Flutter logs are off.
        UMCrash.initConfig(Bundle().apply {
            putBoolean("enableJavaLog", true); putBoolean("enableNativeLog", true)
            putBoolean("enableUnexpLog", true); putBoolean("enableANRLog", true)
            putBoolean("enablePaLog", true); putBoolean("enableLaunchLog", true)
            putBoolean("enableNetLog", false); putBoolean("enableCodeLog", false)
            putBoolean("enableH5PageLog", false); putBoolean("enablePageLog", false)
            putBoolean("enableMemLog", false); putBoolean("enableMemLeakLog", false)
            putBoolean("enablePowerLog", false); putBoolean("enableFlutterLog", false)
        })
        // Turn off device identifier collection before the SDK is initialised.
        UMConfigure.enableImeiCollection(false)
        UMConfigure.enableImsiCollection(false)
        UMConfigure.enableIccidCollection(false)
        UMConfigure.enableWiFiMacCollection(false)
        UMConfigure.enableAplCollection(false)
        UMConfigure.enableInstallReferrerCollection(false)
        // preInit, the policy grant and init are called in this order, and only after consent.
        UMConfigure.preInit(app, APP_KEY, "website")
        UMConfigure.submitPolicyGrantResult(app, true)
        UMConfigure.init(app, APP_KEY, "website", 1, null)
    }
}
