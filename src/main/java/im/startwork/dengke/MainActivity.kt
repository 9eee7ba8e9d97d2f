/*
 * The launcher activity. It creates the Kuikly render host, registers the DengkeLearning module,
 * the native views and the render adapters, and opens LearningPage. The calls that the module and
 * its helpers make on the activity (Wi-Fi, permissions, pickers, system bars) are answered here
 * through LearningRouterWiFi, LearningSystemBars and the activity's own result and permission
 * callbacks, and system changes (network, motion, screen reader, font scale, back, app links)
 * reach the page as pager events.
 */
package im.startwork.dengke

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import androidx.core.app.ComponentActivity
import com.tencent.kuikly.core.render.android.KuiklyRenderView
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before anything else; every listener, callback and public method below
     * reads it, so none of them may run before onCreate.
     */
    lateinit var page: KuiklyRenderView
        private set
    /** The callback registered for the default network while the activity is started. */
    var networkObserver: LearningNetworkCallback? = null
        private set
    /**
     * Typeface cache handed to MainActivityFontAdapter together with the activity.
     */
    private val fonts = mutableMapOf<String, Typeface>()
    private lateinit var router: LearningRouterWiFi
    private lateinit var systemBars: LearningSystemBars
    private lateinit var motion: LearningMotionPreferences
    /**
     * Pending activity results by request code; onActivityResult removes an entry before invoking
     * it, so each callback runs at most once and unknown codes are ignored.
     */
    private val results = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    /**
     * Picker request codes count up from 0x100; scanLearningDocuments puts caller-chosen codes in
     * the same map, so an equal code replaces the earlier callback.
     */
    private var nextRequest = 0x100
    /**
     * Only one permission continuation is held; a second askPermissions before the first answer
     * replaces it, and the first never runs.
     */
    private var permissionDone: (() -> Unit)? = null
    /**
     * Written by the module's callback registered in onCreate and read by onBackPressed; false
     * until the page reports otherwise.
     */
    private var backEnabled = false
    private var backRevision = 0
    /**
     * Kept in a field so that the very instance passed to observe in onCreate can be passed to
     * remove in onDestroy.
     */
    private val handwriting = {
        page.sendEvent("dengkeHandwritingModels", mapOf("states" to LearningHandwritingModels.snapshot().toString()))
    }
    /**
     * Looked up on each access rather than cached.
     */
    private val accessibility get() = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
    private val connectivity get() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Kept as a field for the same reason as handwriting: add and remove must get one instance.
     */
    private val screenReader = AccessibilityManager.TouchExplorationStateChangeListener {
        page.sendEvent("dengkeScreenReaderChanged", mapOf("screenReader" to it))
    }

    /**
     * Order matters: the render view must exist before LearningSystemBars, the motion callback and
     * the registrations use it, and open runs last so views, adapters and the module are in place
     * when the page starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = KuiklyRenderView(this)
        setContentView(page)
        router = LearningRouterWiFi(this)
        systemBars = LearningSystemBars(this, page)
        motion = LearningMotionPreferences(this) { page.sendEvent("dengkeReduceMotionChanged", mapOf("reduceMotion" to it)) }
        // The module factory receives a callback through which the page reports whether it handles
        // back and under which revision.
        page.registerModule("DengkeLearning") {
            LearningNative(this) { enabled, revision ->
                backEnabled = enabled
                backRevision = revision
            }
        }
        page.registerView("KRView", ::LearningAccessibleView)
        page.registerView("DengkeMath", ::LearningMathView)
        page.registerView("DengkeInkCanvas", ::LearningInkCanvasView)
        page.registerView("DengkeVideo", ::LearningVideoView)
        page.registerView("DengkeWebPage", ::LearningWebPageView)
        page.registerView("DengkeLegalReader", ::LearningLegalReaderView)
        page.registerView("DengkeCourseImageZoom", ::LearningCourseImageZoomView)
        page.fontAdapter = MainActivityFontAdapter(fonts, this)
        page.textPostProcessor = LearningTextPostProcessor()
        page.propExternalHandler = LearningAnswerInputAdapter()
        page.onException = LearningPageErrors::report
        LearningVerificationInputAdapter.keepFocusedInputVisible(page)
        accessibility.addTouchExplorationStateChangeListener(screenReader)
        LearningHandwritingModels.observe(handwriting)
        LearningHandwritingModels.startAutomaticPreparation(this)
        // Tablet means a smallest width of at least 600 dp; missing launch extras and a missing
        // app link are sent as empty strings.
        page.open(
            "LearningPage",
            JSONObject()
                .put("clientPlatform", "android")
                .put("clientVersion", BuildConfig.VERSION_NAME)
                .put("handwritingAvailable", true)
                .put("answerKeyboardAdapter", true)
                .put("tablet", resources.configuration.smallestScreenWidthDp >= 600)
                .put("fontScale", resources.configuration.fontScale.toDouble())
                .put("reduceMotion", motion.read())
                .put("screenReader", accessibility.isTouchExplorationEnabled)
                .put("appLink", intent?.dataString.orEmpty())
                // The service, router center and home router addresses are settings of the launch, so
                // a device on a test network can point them at its own machine; the page resumes the
                // session kept for the service address it opens with.
                .put("baseURL", intent?.getStringExtra("baseURL").orEmpty())
                .put("routerCenterURL", intent?.getStringExtra("routerCenterURL").orEmpty())
                .put("routerLocalURL", intent?.getStringExtra("routerLocalURL").orEmpty()),
        )
    }

    override fun onStart() {
        super.onStart()
        // A fresh callback is registered on each start and unregistered in onStop, so network
        // events reach the page only while the activity is started.
        networkObserver = LearningNetworkCallback(connectivity, this).also(connectivity::registerDefaultNetworkCallback)
        motion.start()
    }

    override fun onResume() {
        super.onResume()
        page.resume()
    }

    override fun onPause() {
        // Pauses the page before the framework pause, mirroring onResume, which resumes it after.
        page.pause()
        super.onPause()
    }

    override fun onStop() {
        networkObserver?.let(connectivity::unregisterNetworkCallback)
        networkObserver = null
        motion.stop()
        super.onStop()
    }

    override fun onDestroy() {
        LearningHandwritingModels.remove(handwriting)
        accessibility.removeTouchExplorationStateChangeListener(screenReader)
        // The setup network is released here too, so a joined router network does not outlive the
        // activity.
        router.releaseSetupNetwork()
        page.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents carrying data reach the page as an app link; others are ignored.
        intent.dataString?.let { page.sendEvent("dengkeAppLink", mapOf("url" to it)) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        page.sendEvent("dengkeFontScaleChanged", mapOf("fontScale" to newConfig.fontScale.toDouble()))
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        page.sendEvent("dengkeUsageInteraction", emptyMap())
    }

    /** While the page handles back itself, back goes to it with the revision it last reported. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Otherwise the default back handling runs.
        if (backEnabled) page.sendEvent("dengkeSystemBack", mapOf("revision" to backRevision))
        else @Suppress("DEPRECATION") super.onBackPressed()
    }

    fun openWiFiSettings() = router.openSettings()

    /**
     * If the router asks for permissions, the read is retried once after the answer with request
     * false and an empty permission callback, so the retry cannot ask again.
     */
    fun routerWiFiStatus(request: Boolean, settings: Boolean, done: (JSONObject) -> Unit) =
        router.read(request, settings, done) { permissions ->
            askPermissions(permissions) {
                router.permissionResult()
                router.read(false, settings, done) {}
            }
        }

    /**
     * The retry after the permission answer passes prompt false and an empty permission callback,
     * so it cannot ask again.
     */
    fun joinRouterSetupWiFi(prompt: Boolean, name: String, done: (JSONObject) -> Unit) =
        router.joinSetupNetwork(prompt, name, done) { permissions ->
            askPermissions(permissions) { router.joinSetupNetwork(false, name, done) {} }
        }

    fun releaseRouterSetupWiFi() = router.releaseSetupNetwork()

    fun routerLocalNetwork(): Network? = router.networkForLocalRequest()

    fun courseDownloadBackgroundEnded(revision: Int) =
        page.sendEvent("dengkeCourseDownloadBackgroundEnded", mapOf("revision" to revision))

    fun setLearningSystemBarSurface(top: String, bottom: String, done: (Boolean) -> Unit) =
        done(systemBars.surface(top, bottom))

    /** Saving to the photo collection needs the storage permission only before Android 10. */
    fun requestReportPhotoPermission(done: (Boolean) -> Unit) {
        val permission = "android.permission.WRITE_EXTERNAL_STORAGE"
        // On Android 10 and newer, or when already granted, done(true) is answered at once without
        // asking.
        if (Build.VERSION.SDK_INT >= 29 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return done(true)
        askPermissions(arrayOf(permission)) { done(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) }
    }

    /** Starts an intent for its result; the result code and data go to the callback. */
    fun documentImportPicker(): (Intent, (Int, Intent?) -> Unit) -> Unit = { intent, done ->
        val request = nextRequest++
        results[request] = done
        try {
            startActivityForResult(intent, request)
        } catch (error: RuntimeException) {
            // The callback is dropped before rethrowing so a failed start leaves no stale entry;
            // the request code is still used up.
            results.remove(request)
            throw error
        }
    }

    internal fun documentImportReader(): (Int, Intent, (Int, Intent?) -> Unit) -> Unit =
        LearningNativeDocumentImportReference(this)

    /** Starts a camera capture for the document import under the given request code. */
    internal fun scanLearningDocuments(requestCode: Int, intent: Intent, callback: (Int, Intent) -> Unit) {
        // A missing result Intent is replaced by an empty one, so the callback always gets a
        // non-null Intent.
        results[requestCode] = { code, data -> callback(code, data ?: Intent()) }
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // The callback gets every result code, cancellation included; the caller decides what it
        // means.
        results.remove(requestCode)?.invoke(resultCode, data)
    }

    private fun askPermissions(permissions: Array<String>, then: () -> Unit) {
        permissionDone = then
        requestPermissions(permissions, PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The continuation is cleared before it is invoked, so an askPermissions call made from
        // inside it keeps its own continuation; grant results are not checked here, and
        // continuations read the permission state themselves.
        if (requestCode == PERMISSIONS) permissionDone?.also { permissionDone = null }?.invoke()
    }

    private companion object {
        /**
         * The single request code shared by every permission request.
         */
        const val PERMISSIONS = 0x44
    }
}
