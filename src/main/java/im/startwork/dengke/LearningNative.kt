/*
 * Bridges a Kuikly render page to Android by taking a method name and a JSON-string argument
 * object and answering through a callback with a JSON string. callActive checks names in order.
 * UI-bound work (dialogs, clipboard, haptics, accessibility focus, Wi-Fi prompts) is posted to the
 * main looper. Media, notices and file helpers are called directly. Storage, hashing and HTTP go
 * through the `work` queue. Every branch returns null at once, so results only ever arrive through
 * the callback. Once `work` is closed, posted steps return early and responses are dropped, and
 * onDestroy tears down the helpers only when closing `work` succeeds.
 */
package im.startwork.dengke

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most UI features need `app` to be a MainActivity or at least an Activity; with a plain Context
 * those methods answer with ok false or an unavailable state. The navigationState lambda receives
 * each enabled and revision pair sent by the page, and by default it ignores them.
 */
class LearningNative(
    private val app: Context,
    private val navigationState: (Boolean, Int) -> Unit = { _, _ -> },
) : KuiklyRenderBaseModule() {
    // Handles every method name not matched anywhere else in callActive, and is closed through the
    // lambda given to `work`.
    private val store = Journal(app)
    // The `closed` flag gates almost every step below, and `submit` receives both the method name
    // and the block to run.
    private val work = LearningNativeWork { store.close() }
    private val main = Handler(Looper.getMainLooper())
    private val sessions = SecureSessions(app)
    private val images = LearningImageFiles(app)
    // Photo permission is requested through MainActivity; without one, the permission callback
    // answers false immediately.
    private val reportImages = LearningReportImages(app) { done ->
        val activity = app as? MainActivity
        if (activity != null) {
            activity.requestReportPhotoPermission(done)
        } else {
            done(false)
        }
    }
    // Null when `app` is not a MainActivity; the document import methods then answer ok false.
    private val documentImport = (app as? MainActivity)?.let { activity ->
        LearningDocumentImportFiles(activity, activity.documentImportPicker(), scanner = activity.documentImportReader())
    }
    private val recordings = LearningAudioFiles(app)
    private val questionContent = LearningQuestionContentFiles(app)
    private val audioPlayer = LearningAudioPlayer(app)
    // Built on first use. The lambda passed to it stops speech and audio playback so they don't
    // overlap with video.
    private val videoPlayer by lazy {
        LearningVideoPlayer(app) {
            speech.stop()
            audioPlayer.call("audioStop", JSONObject())
        }
    }
    private val syncDiagnostics = LearningSyncDiagnosticsFiles(app)
    private val upgrades = LearningAppUpgradeDialog(app)
    private val notices = LearningNotices(app)
    private val speech = LearningSpeechEngine(app)
    private val courseDownloadBackground = LearningCourseDownloadBackground(app)
    // Holds the one legal dialog currently open; opening another dismisses this one first.
    private var legalDialog: AlertDialog? = null

    // Returns null without invoking the callback once work is closed. Otherwise the callback is
    // wrapped so every response is posted to the main thread and discarded if work closed in the
    // meantime. Helpers may therefore answer from any thread.
    override fun call(method: String, params: Any?, callback: ((Any?) -> Unit)?): Any? {
        if (work.closed) return null
        return callActive(
            method,
            params,
            callback?.let { response -> { value -> main.post { if (!work.closed) response(value) } } },
        )
    }

    private fun callActive(method: String, params: Any?, callback: ((Any?) -> Unit)?): Any? {
        // A null or non-string params value becomes an empty object. A malformed string throws
        // from JSONObject here, before any branch runs.
        val args = JSONObject((params as? String) ?: "{}")
        // Focus is moved only for a fixed set of control ids or ids matching the shared focus
        // patterns, and only while the activity is live and its window has focus.
        if (method == "focusAccessibilityControl") {
            main.post {
                val activity = app as? Activity
                val id = args.optString("id")
                val focused = !work.closed &&
                    activity != null && !activity.isFinishing && !activity.isDestroyed &&
                    activity.hasWindowFocus() && (id == "router-allow-open" ||
                        id == "legal-consent-heading" || id == "child-menu-parent" ||
                        id == "child-menu-student" || id == "original-question-return" ||
                        id == "result-repractice-return" || id == "router-editor-wifi-bands" ||
                        id in setOf(
                            "question-picker-heading", "question-picker-toolbar",
                            "question-picker-progress", "legal-document-close",
                            "legal-document-terms", "legal-document-privacy",
                            "legal-document-children", "selected-reading-size",
                            "parent-course-name", "parent-course-sheet-back",
                        ) || id.matches(routerAppFocusID) ||
                        id.matches(routerDayRowFocusID) || id.matches(readingSizeFocusID) ||
                        id.matches(parentCourseCardFocusID) ||
                        id.matches(parentCourseConfigurationFocusID)) &&
                    LearningAccessibilityAdapter.focus(activity.window.decorView, id)
                // Because the checks short-circuit, focus is never attempted when an earlier
                // condition fails, and the answer is ok false.
                callback?.invoke(JSONObject().put("ok", focused).toString())
            }
            return null
        }
        // Lease and store requests are queued on work, and any exception becomes ok false instead
        // of reaching the page.
        if (method == "questionContentLease" || method == "questionContentStore") {
            work.submit(method) {
                callback?.invoke(runCatching { questionContent.call(method, args) }
                    .getOrElse { JSONObject().put("ok", false) }.toString())
            }
            return null
        }
        // None of these four methods read work state again after posting, apart from the closed
        // check below.
        if (method in setOf("showAppUpgrade", "dismissAppUpgrade", "appUpgradeToast", "toast")) {
            main.post {
                if (work.closed) return@post
                when (method) {
                    "showAppUpgrade" -> upgrades.show(args.getJSONObject("rule")) {
                        callback?.invoke(JSONObject().put("handled", true).toString())
                    }
                    "dismissAppUpgrade" -> upgrades.dismiss()
                    "appUpgradeToast", "toast" -> upgrades.toast(args.optString("message"))
                }
            }
            return null
        }
        // The sandbox flag selects a different package name. A missing package and an
        // installed-but-disabled one both report installed false.
        if (method == "alipayInstalled") {
            val packageName = if (args.optBoolean("sandbox")) {
                "com.eg.android.AlipayGphoneRC"
            } else {
                "com.eg.android.AlipayGphone"
            }
            val installed = try {
                app.packageManager.getApplicationInfo(packageName, 0).enabled
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
            callback?.invoke(JSONObject().put("installed", installed).toString())
            return null
        }
        // Payment starts from the main thread because payAlipayApp inspects the activity's
        // finishing and destroyed state there.
        if (method == "payAlipayApp") {
            main.post {
                if (work.closed) return@post
                payAlipayApp(args) { state ->
                    callback?.invoke(JSONObject().put("state", state).toString())
                }
            }
            return null
        }
        // The ok value reports whether `app` is a MainActivity, not whether the settings screen
        // actually opened.
        if (method == "openWiFiSettings") {
            main.post {
                if (work.closed) return@post
                (app as? MainActivity)?.openWiFiSettings()
                callback?.invoke(JSONObject().put("ok", app is MainActivity).toString())
            }
            return null
        }
        if (method == "routerWiFiStatus") {
            main.post {
                if (work.closed) return@post
                // MainActivity may answer later, so the wrapper checks closed again before
                // forwarding.
                val safeCallback: (JSONObject) -> Unit = { response ->
                    if (!work.closed) callback?.invoke(response.toString())
                }
                try {
                    val activity = app as? MainActivity
                    if (activity != null) {
                        activity.routerWiFiStatus(args.optBoolean("request"), args.optBoolean("settings"), safeCallback)
                    } else {
                        safeCallback(JSONObject().put("state", "unavailable"))
                    }
                } catch (_: Exception) {
                    safeCallback(JSONObject().put("state", "unavailable"))
                }
            }
            return null
        }
        if (method == "routerJoinSetupWiFi" || method == "routerReleaseSetupWiFi") {
            main.post {
                val activity = app as? MainActivity ?: return@post
                // Release is handled before the closed check, so it still runs during teardown. It
                // never invokes the callback.
                if (method == "routerReleaseSetupWiFi") {
                    activity.releaseRouterSetupWiFi()
                    return@post
                }
                if (work.closed) return@post
                val safeCallback: (JSONObject) -> Unit = {
                    if (!work.closed) callback?.invoke(it.toString())
                }
                try {
                    activity.joinRouterSetupWiFi(args.optBoolean("prompt"), args.optString("name"), safeCallback)
                } catch (_: RuntimeException) {
                    // A runtime failure while joining is reported as a message asking the user to
                    // connect manually, not as an exception.
                    safeCallback(JSONObject().put("message", "请在系统 Wi-Fi 设置中连接路由器，再回到这里查找。"))
                }
            }
            return null
        }
        if (method == "courseDownloadBackground") {
            // The first lambda runs when background downloading ends and passes the request's
            // revision back to MainActivity. The trailing lambda reports whether background mode
            // is now active.
            main.post { if (!work.closed) courseDownloadBackground.setEnabled(
                args.optBoolean("enabled"),
                {
                    if (!work.closed) (app as? MainActivity)?.courseDownloadBackgroundEnded(args.optInt("revision"))
                },
            ) { active ->
                callback?.invoke(JSONObject().put("ok", true).put("backgroundActive", active).toString())
            } }
            return null
        }
        if (method == "setSystemBarSurface") {
            main.post {
                if (work.closed) return@post
                val activity = app as? MainActivity
                if (activity == null) {
                    callback?.invoke(JSONObject().put("ok", false).toString())
                } else {
                    activity.setLearningSystemBarSurface(
                        args.optString("topColor"),
                        args.optString("bottomColor"),
                    ) { ok -> callback?.invoke(JSONObject().put("ok", ok).toString()) }
                }
            }
            return null
        }
        // Fixed values; nothing is read from the package manager.
        if (method == "appInfo") {
            callback?.invoke(JSONObject()
                .put("ok", true)
                .put("version", "1.0.0")
                .put("build", "100005")
                .toString())
            return null
        }
        if (method in listOf(
            "syncDiagnosticEvent",
            "syncDiagnosticExport",
            "syncDiagnosticShare",
            "syncDiagnosticCancel",
        )) {
            // Diagnostics calls go straight to their helper, on whichever thread called the
            // module.
            syncDiagnostics.call(method, args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        if (method in listOf(
            "beginDocumentImport",
            "cancelDocumentImportSelection",
            "pickDocumentImport",
            "removeDocumentImportPage",
            "readDocumentImport",
            "clearDocumentImport",
            "saveDocumentImportDraft",
            "restoreDocumentImportDraft",
            "removeDocumentImportDraft",
        )) {
            // Without a MainActivity every import method answers ok false.
            if (documentImport != null) {
                documentImport.call(method, args) { response -> callback?.invoke(response.toString()) }
            } else {
                callback?.invoke(JSONObject().put("ok", false).toString())
            }
            return null
        }
        if (method == "dismissParentKeyboard") {
            // The keyboard is hidden through the window token, and whatever view holds focus is
            // cleared. The ok value is true whenever a token exists, even if the input method
            // manager was unavailable.
            Handler(Looper.getMainLooper()).post {
                if (work.closed) return@post
                val activity = app as? Activity
                val manager = app.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                val token = activity?.window?.decorView?.windowToken
                if (token != null && manager != null) manager.hideSoftInputFromWindow(token, 0)
                activity?.currentFocus?.clearFocus()
                callback?.invoke(JSONObject().put("ok", token != null).toString())
            }
            return null
        }

        // Wall-clock and elapsed-since-boot stamps are added to the arguments before these
        // requests fall through to the store on the work queue.
        if (method == "activityTransition" || (method == "stage" && args.has("activityRecord"))) {
            args
                .put("activityWall", System.currentTimeMillis())
                .put("activityUptime", SystemClock.elapsedRealtime())
        }
        // Answers at once with the current instant in ISO-8601 form, without queuing.
        if (method == "slowClock") {
            callback?.invoke(JSONObject().put("ok", true).put("value", Instant.now().toString()).toString())
            return null
        }
        // The wall-clock stamp is added here, while the read or save itself still goes to the
        // store below.
        if (method in listOf("slowRead", "slowSave")) args.put("slowWall", System.currentTimeMillis())
        if (method == "showNotice") {
            notices.show(args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        if (method == "updateNotice") {
            notices.update(args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        if (method == "dismissNotice") {
            // Always reports ok true, whether or not a notice with that id existed.
            notices.dismiss(args.optInt("noticeID"))
            callback?.invoke(JSONObject().put("ok", true).toString())
            return null
        }
        // The connected key is omitted when there is no connectivity service or the query throws,
        // so the answer can be an empty object.
        if (method == "networkStatus") {
            val response = JSONObject()
            val manager = app.getSystemService(ConnectivityManager::class.java)
            runCatching {
                if (manager != null) response.put("connected", manager.activeNetwork != null)
            }
            callback?.invoke(response.toString())
            return null
        }
        if (method == "uptime") {
            // Milliseconds since boot, including time spent asleep.
            callback?.invoke(JSONObject().put("ok", true).put("value", SystemClock.elapsedRealtime()).toString())
            return null
        }
        if (method in listOf(
            "prepareReportImage", "saveReportImage", "shareReportImage", "discardReportImage", "discardReportSnapshot"
        )) {
            reportImages.call(method, args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        // Shows a single-choice list and reports the tapped index, or -1 for cancel, the negative
        // button or a bad options array. The finished flag guarantees exactly one answer. For
        // example, options A and B with selected 1 preselect B, and tapping A answers index 0.
        if (method == "chooseConfiguration") {
            Handler(Looper.getMainLooper()).post {
                if (work.closed) return@post
                var finished = false
                fun finish(index: Int) {
                    if (finished) return
                    finished = true
                    callback?.invoke(JSONObject().put("ok", true).put("index", index).toString())
                }
                try {
                    val options = args.getJSONArray("options")
                    val values = Array<CharSequence>(options.length()) { index -> options.getString(index) }
                    AlertDialog.Builder(app)
                        .setTitle(args.optString("title"))
                        .setSingleChoiceItems(values, args.optInt("selected", -1)) { dialog, index ->
                            finish(index)
                            dialog.dismiss()
                        }
                        .setNegativeButton("取消") { _, _ -> finish(-1) }
                        .setOnCancelListener { finish(-1) }
                        .show()
                } catch (_: Exception) {
                    finish(-1)
                }
            }
            return null
        }
        // Only the three fixed legal pages match the pattern; any other URL fails the require and
        // answers ok false.
        if (method == "openLegalDocument") {
            main.post {
                if (work.closed) return@post
                var finished = false
                fun finish(ok: Boolean) {
                    if (finished) return
                    finished = true
                    callback?.invoke(JSONObject().put("ok", ok).toString())
                }
                try {
                    val url = args.getString("url")
                    require(url.matches(Regex("https://learning-app[.]example/legal/2026-11-27/(terms|privacy|children)")))
                    // The previous dialog's own dismiss listener answers its request with true.
                    legalDialog?.dismiss()
                    val view = LearningLegalDocument(app, url)
                    val dialog = AlertDialog.Builder(app)
                        .setTitle(args.optString("title", "协议与隐私"))
                        .setView(view)
                        .setPositiveButton("关闭", null)
                        .create()
                    legalDialog = dialog
                    // Closing the view, clearing the field and answering all happen on dismiss, so
                    // the close button, back press and outside tap share one path.
                    dialog.setOnDismissListener {
                        view.close()
                        // The identity check keeps an older dialog's late dismissal from clearing
                        // the reference to a newer one.
                        if (legalDialog === dialog) legalDialog = null
                        finish(true)
                    }
                    dialog.show()
                    // Sized after show to full width and 90 percent of screen height; a
                    // 2000-pixel-tall display gives 1800 pixels.
                    dialog.window?.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (app.resources.displayMetrics.heightPixels * 0.9).toInt(),
                    )
                    view.load()
                } catch (_: Exception) {
                    // The callback is sent first, so the finish(true) from the dismiss listener
                    // triggered next is ignored.
                    finish(false)
                    legalDialog?.dismiss()
                }
            }
            return null
        }
        // The source must be an https URL of at most 4096 characters with a host, no user info,
        // and no whitespace, control, DEL or backslash characters. It opens through a browsable
        // VIEW intent. A failed launch, such as no handling app, also answers ok false.
        if (method == "openCourseSource") {
        Handler(Looper.getMainLooper()).post {
            if (work.closed) return@post
            try {
                val source = args.getString("url")
                val uri = URI(source)
                // URI reports -1 when no port is given, which is why -1 is accepted.
                require(
                    source.length <= 4096 && uri.scheme == "https" &&
                        !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
                        uri.port in -1..65535 &&
                        source.none { it.isWhitespace() || it.code < 32 || it == '\u007F' || it == '\\' },
                )
                app.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(source))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
                callback?.invoke(JSONObject().put("ok", true).toString())
            } catch (_: Exception) {
                callback?.invoke(JSONObject().put("ok", false).toString())
            }
        }
        return null
        }
        // Two link shapes pass: a /c/ path with an 8-character id and no fragment, or the /make
        // path with a join fragment carrying a 43-character share token. Neither may have a query
        // or user info, and the scheme must be https unless the debug local-http case applies.
        if (method == "copyCourseShareLink" || method == "shareCourseLink") {
            Handler(Looper.getMainLooper()).post {
                if (work.closed) return@post
                runCatching {
                    val activity = app as? Activity ?: error("Missing activity")
                    val view = activity.window.decorView
                    // The window must have focus; without it the request fails rather than
                    // waiting.
                    require(view.hasWindowFocus())
                    val link = args.getString("url")
                    val uri = URI(link)
                    // Plain http to a local address is only accepted in debuggable builds.
                    val devicePort = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
                        uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost", "10.0.2.2")
                    require(
                        link.length <= 4096 && uri.host != null && uri.rawUserInfo == null &&
                            uri.rawQuery == null && uri.port in -1..65535 &&
                            ((uri.rawFragment == null && uri.rawPath?.matches(Regex("/c/[A-Za-z0-9_-]{8}")) == true) ||
                                (uri.rawPath == "/make" &&
                                    uri.rawFragment?.matches(Regex("join/dkshare_[A-Za-z0-9_-]{43}")) == true)) &&
                            (uri.scheme == "https" || devicePort),
                    )
                    val message = args.optString("message").ifBlank { null }
                    // A blank message leaves the link alone; otherwise the message comes first and
                    // the link follows on the next line.
                    val text = if (message == null) link else "$message\n$link"
                    if (method == "copyCourseShareLink") {
                        val ok = (app as Activity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("课程分享链接", text)
                        // On API 33 and later the clip is flagged sensitive so the system hides
                        // its content in the copy preview.
                        if (Build.VERSION.SDK_INT >= 33) clip.description.extras =
                            PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                        ok.setPrimaryClip(clip)
                        runCatching {
                            // An announcement failure is ignored, so the copy still reports ok
                            // true.
                            view.announceForAccessibility("已复制文案和链接")
                        }
                    } else {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, args.optString("title"))
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        // startReportShare receives the send intent and the scene; if it throws,
                        // the request answers ok false.
                        startReportShare(activity, intent, args.optString("scene"))
                    }
                }.onSuccess {
                    callback?.invoke(JSONObject().put("ok", true).toString())
                }.onFailure {
                    callback?.invoke(JSONObject().put("ok", false).toString())
                }
            }
            return null
        }
        // These four copy plain text under per-method length limits. Course instructions must also
        // contain exactly one course token.
        if (method == "copyCourseInstructions" || method == "copyPrivacyRequest" ||
            method == "copyPublicText" || method == "copyHookInstructions"
        ) {
            val handler = Handler(Looper.getMainLooper())
            // Only copyPublicText waits for focus, and never past 500 milliseconds of uptime from
            // the request.
            val deadline = SystemClock.uptimeMillis() + 500
            // Public text waits briefly for the window to regain focus before copying.
            fun copyWhenFocused() {
                if (work.closed) return
                val activity = app as? Activity
                val view = activity?.window?.decorView
                // Retries every 16 milliseconds while the activity is resumed, not finishing or
                // destroyed, and its window lacks focus, so there are at most about 31 attempts
                // before the focus requirement below fails it.
                if (method == "copyPublicText" && view?.hasWindowFocus() == false &&
                    activity?.isFinishing == false && !activity.isDestroyed &&
                    (activity as? LifecycleOwner)?.lifecycle?.currentState
                        ?.isAtLeast(Lifecycle.State.RESUMED) == true &&
                    SystemClock.uptimeMillis() < deadline
                ) {
                    handler.postDelayed({ copyWhenFocused() }, 16)
                    return
                }
                try {
                    val text = args.getString("text")
                    // For example, a 1200-character copyPublicText text fails the require and
                    // answers ok false, while the same text as hook instructions passes.
                    val limit = when (method) {
                        "copyPublicText" -> 1000
                        "copyPrivacyRequest" -> 4000
                        "copyHookInstructions" -> 16000
                        else -> 16000
                    }
                    // Two tokens in the instructions make the count 2, and the copy fails.
                    require(text.isNotEmpty() && text.length <= limit &&
                        (method != "copyCourseInstructions" ||
                            Regex("dkcourse_[A-Za-z0-9_-]{43}").findAll(text).count() == 1))
                    val window = view
                    // For the other three methods a missing focus fails immediately, since they
                    // never retried.
                    require(window?.hasWindowFocus() == true)
                    // The clip label depends on the method, and for public text and course
                    // instructions also on the purpose argument.
                    val name = when (method) {
                        "copyPublicText" -> when (args.optString("purpose")) {
                            "routerProduct" -> "商品链接"
                            "routerDiagnostics" -> "诊断信息"
                            "managerInvite" -> "邀请码"
                            else -> "联系信息"
                        }
                        "copyHookInstructions" -> "设备接入说明"
                        "copyPrivacyRequest" -> "隐私请求邮件模板"
                        else -> if (args.optString("purpose") == "revision") {
                            "课程修改说明"
                        } else {
                            "课程制作说明"
                        }
                    }
                    val clip = ClipData.newPlainText(name, text)
                    if (Build.VERSION.SDK_INT >= 33) {
                        clip.description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }
                    (app as Activity).getSystemService(Context.CLIPBOARD_SERVICE)
                        .let { it as ClipboardManager }.setPrimaryClip(clip)
                    // The spoken confirmation mirrors the label chosen above.
                    val copiedText = when (method) {
                        "copyPublicText" -> "${name}已复制"
                        "copyHookInstructions" -> "设备接入说明已复制"
                        "copyPrivacyRequest" -> "邮件模板已复制"
                        else -> if (args.optString("purpose") == "revision") {
                            "修改说明已复制"
                        } else {
                            "制作说明已复制"
                        }
                    }
                    runCatching {
                        window?.announceForAccessibility(copiedText)
                    }
                    callback?.invoke(JSONObject().put("ok", true).toString())
                } catch (_: Exception) {
                    callback?.invoke(JSONObject().put("ok", false).toString())
                }
            }
            // The first attempt is posted as well, so even a focused window copies on a later
            // main-thread turn.
            handler.post { copyWhenFocused() }
            return null
        }
        // Accepts only an https URL whose decoded path is /make and whose fragment is uploads,
        // with a host, no query or user info, and the same length and character limits as course
        // sources.
        if (method == "openCourseWorkbench") {
        Handler(Looper.getMainLooper()).post {
            if (work.closed) return@post
            try {
                val source = args.getString("url")
                val uri = URI(source)
                require(
                    source.length <= 4096 &&
                        uri.rawUserInfo == null && uri.rawQuery == null && uri.path == "/make" &&
                        uri.fragment == "uploads" && !uri.host.isNullOrEmpty() &&
                        uri.scheme == "https" &&
                        source.none { it.isWhitespace() || it.code < 32 || it == '\u007F' || it == '\\' },
                )
                app.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(source))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
                callback?.invoke(JSONObject().put("ok", true).toString())
            } catch (_: Exception) {
                callback?.invoke(JSONObject().put("ok", false).toString())
            }
        }
        return null
        }
        if (method == "copyReportLink" || method == "shareReportLink") {
            Handler(Looper.getMainLooper()).post {
                if (work.closed) return@post
                try {
                    val link = args.getString("url")
                    // The whole link must match: either a short r or w path with an 8-character
                    // id, or a guest report page whose query parameters appear in exactly the
                    // given order and end with name set to 0 or 1. A daily page passes with a day
                    // date and name; a period page needs from, until, focus, courses and rewards
                    // first.
                    require(
                        link.matches(Regex("https?://[A-Za-z0-9.:-]+/([rw]/[A-Za-z0-9_-]{8}|v1/guest-reports/(daily/page[?]day=[0-9]{4}-[0-9]{2}-[0-9]{2}|period/page[?]from=[0-9]{4}-[0-9]{2}-[0-9]{2}&until=[0-9]{4}-[0-9]{2}-[0-9]{2}&focus=(learning|points)&courses=[01]&rewards=[01])&name=[01])")),
                    )
                    val activity = app as? Activity ?: error("Missing activity")
                    val view = activity.window.decorView
                    require(view.hasWindowFocus())
                    if (method == "shareReportLink") {
                        val title = args.optString("title")
                        startReportShare(
                            activity,
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, title)
                                putExtra(Intent.EXTRA_TEXT, "$title\n$link")
                            },
                            args.optString("scene"),
                        )
                    } else {
                        val ok = (app as Activity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copying stores the link as a URI clip, while sharing sends the title and
                        // link as text.
                        val clip = ClipData.newRawUri("学习报告", Uri.parse(link))
                        if (Build.VERSION.SDK_INT >= 33) clip.description.extras =
                            PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                        ok.setPrimaryClip(clip)
                        runCatching { view.announceForAccessibility("链接已复制") }
                    }
                    callback?.invoke(JSONObject().put("ok", true).toString())
                } catch (_: Exception) {
                    callback?.invoke(JSONObject().put("ok", false).toString())
                }
            }
            return null
        }
        // The finished flag ensures one answer. Cancel, back and a failed dialog all report
        // confirmed false.
        if (method == "confirmConfiguration") {
            Handler(Looper.getMainLooper()).post {
                if (work.closed) return@post
                var finished = false
                fun finish(confirmed: Boolean) {
                    if (finished) return
                    finished = true
                    callback?.invoke(JSONObject().put("ok", true).put("confirmed", confirmed).toString())
                }
                try {
                    AlertDialog.Builder(app)
                        .setTitle("保存并应用到今天？")
                        .setMessage(args.optString("message"))
                        .setNegativeButton("取消") { _, _ -> finish(false) }
                        .setPositiveButton("确定") { _, _ -> finish(true) }
                        .setOnCancelListener { finish(false) }
                        .show()
                } catch (_: Exception) {
                    finish(false)
                }
            }
            return null
        }
        if (method == "answerHaptic" || method == "edgeHaptic") {
            main.post {
                if (work.closed) return@post
                // Answers ok only when a MainActivity window exists, has focus, and the view
                // reports that the feedback was performed.
                val view = (app as? MainActivity)?.window?.decorView
                val edge = method == "edgeHaptic"
                // Haptic feedback constant ids: one pattern for edges and correct answers, another otherwise.
                val constant = if (edge || args.optBoolean("correct")) {
                    if (Build.VERSION.SDK_INT >= 34) 27 else 4
                } else {
                    if (Build.VERSION.SDK_INT >= 34) 26 else 3
                }
                callback?.invoke(JSONObject()
                    .put("ok", view != null && view.hasWindowFocus() && view.performHapticFeedback(constant))
                    .toString())
            }
            return null
        }
        if (method == "navigationState") {
            // Invoked on the caller's thread without posting, and it always answers ok true.
            navigationState(args.optBoolean("enabled"), args.optInt("revision"))
            callback?.invoke(JSONObject().put("ok", true).toString())
            return null
        }
        if (method in listOf("videoStop", "videoState", "videoControl")) {
            videoPlayer.call(method, args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        if (method == "stopSpeech") {
            speech.stop()
            callback?.invoke(JSONObject().put("ok", true).toString())
            return null
        }
        if (method in listOf("audioPlay", "audioStop", "audioControl", "audioState")) {
            // Starting audio pauses video and stops speech first, so only one source plays.
            if (method == "audioPlay") {
                videoPlayer.pause()
                speech.stop()
            }
            audioPlayer.call(method, args) { response -> callback?.invoke(response.toString()) }
            return null
        }
        if (method == "handwritingModels") {
            callback?.invoke(
                JSONObject().put("ok", true)
                    .put("states", LearningHandwritingModels.snapshot())
                    .toString(),
            )
            return null
        }
        if (method == "handwritingPrepare") {
            // The answer carries both the readiness of the requested language and a snapshot of
            // every model's state.
            LearningHandwritingModels.prepare(args.optString("language")) { ready ->
                callback?.invoke(
                    JSONObject()
                        .put("ok", true)
                        .put("ready", ready)
                        .put("states", LearningHandwritingModels.snapshot())
                        .toString(),
                )
            }
            return null
        }
        // Trailing numbers that do not fill a triple are dropped; seven numbers give two points.
        // Any malformed stroke data yields an empty list, which is still passed to recognition.
        if (method == "handwritingRecognize") {
            // Each stroke is a flat array of (x, y, t) triples; at most 400 strokes are read.
            val strokes = try {
                val root = args.getJSONArray("strokes")
                (0 until minOf(root.length(), 400)).map { index ->
                    val values = root.getJSONArray(index)
                    (0 until values.length() / 3).map { point ->
                        val base = point * 3
                        floatArrayOf(
                            values.getDouble(base).toFloat(),
                            values.getDouble(base + 1).toFloat(),
                            values.getDouble(base + 2).toFloat(),
                        )
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
            // A null result becomes ok false; otherwise the recognized text is returned.
            LearningHandwritingModels.recognize(args.optString("language"), strokes) { text ->
                callback?.invoke(
                    (if (text == null) JSONObject().put("ok", false)
                    else JSONObject().put("ok", true).put("text", text)).toString(),
                )
            }
            return null
        }
        if (method == "speechState") {
            callback?.invoke(
                JSONObject()
                    .put("ok", true)
                    .put("requestID", args.optString("requestID"))
                    .put("state", speech.state(args.optString("requestID")))
                    .toString(),
            )
            return null
        }
        if (method == "speak") {
            // Video is paused and audio stopped before speaking. Without a requestID a random UUID
            // is used, which the page never learns, so it cannot query speechState for that
            // utterance.
            videoPlayer.pause()
            audioPlayer.call("audioStop", JSONObject())
            val id = args.optString("requestID").ifEmpty { UUID.randomUUID().toString() }
            val ok = speech.speak(args.optString("text"), id, args.optString("language"))
            callback?.invoke(JSONObject().put("ok", ok).toString())
            return null
        }
        if (method == "videoPrepare") {
            // Preparation runs through the work queue; a thrown exception answers with the request
            // id and an error state.
            work.submit(method) {
                try {
                    videoPlayer.prepare(args) { response -> callback?.invoke(response.toString()) }
                } catch (_: Exception) {
                    callback?.invoke(JSONObject().put("ok", false).put("requestID", args.optString("requestID")).put("state", "error").toString())
                }
            }
            return null
        }
        // Every remaining method runs as one block on the work queue. Any exception, including a
        // failed require, answers ok false with status 0 and an empty JSON body.
        val operation: () -> Unit = {
            val response = try {
                when (method) {
                    // Deterministic UUID-shaped ids from the first 16 bytes of each text's SHA-256.
                    "stableUUIDs" -> JSONObject()
                        .put("ok", true)
                        .put("texts", JSONArray().also { output ->
                        val texts = args.getJSONArray("texts")
                        // At most 2000 texts per request, each at most 2048 characters; exceeding
                        // either fails the whole request.
                        require(texts.length() <= 2000)
                        for (index in 0 until texts.length()) {
                            val source = texts.getString(index)
                            require(source.length <= 2048)
                            // The first 16 digest bytes become 32 lowercase hex characters,
                            // grouped 8-4-4-4-12 into a UUID-shaped string with no version or
                            // variant bits set. Equal texts always give the same id.
                            val digest = MessageDigest.getInstance("SHA-256")
                                .digest(source.toByteArray(Charsets.UTF_8))
                                .take(16)
                                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                            output.put(
                                "${digest.substring(0, 8)}-${digest.substring(8, 12)}-" +
                                    "${digest.substring(12, 16)}-${digest.substring(16, 20)}-" +
                                    "${digest.substring(20, 32)}",
                            )
                        }
                    })
                    "normalize" -> JSONObject()
                        .put("ok", true)
                        .put("texts", JSONArray().also { output ->
                        val texts = args.getJSONArray("texts")
                        for (index in 0 until texts.length()) {
                            // NFKC folds compatibility forms, so a full-width letter A becomes the
                            // ordinary A.
                            output.put(Normalizer.normalize(texts.getString(index), Normalizer.Form.NFKC))
                        }
                    })
                    "guestFamily" -> JSONObject().put("value", app.assets.open("guest-family.json")
                        .bufferedReader().use { it.readText() })
                    "imagePrepare" -> images.prepare(args)
                    "draftVideoPart" -> LearningVideoFiles(app).prepareUploadedPart(args)
                    "audioPrepare" -> recordings.prepare(args)
                    "courseInstallState" -> LearningCourseInstall(app, images, recordings).state(args)
                    "courseInstallPart" -> LearningCourseInstall(app, images, recordings).prepare(args)
                    "courseFilesStorage", "courseFilesClear" ->
                        LearningCourseFiles(app).manage(args, method == "courseFilesClear")
                    "now" -> JSONObject().put("ok", true).put("value", Instant.now().toString())
                    "request" -> request(args)
                    "routerLocalRequest" -> request(args, localRouter = true, learningService = false)
                    "routerCenterRequest" -> request(args, localRouter = false, learningService = false)
                    "sessionDelete", "sessionLoad", "sessionSave" -> sessions.execute(method, args)
                    else -> store.execute(method, args)
                }
            } catch (_: Exception) {
                JSONObject().put("ok", false).put("status", 0).put("body", "{}")
            }
            callback?.invoke(response.toString())
        }
        // Clearing course files first stops video and queues the clear only from the stop
        // callback, so playback is not reading files while they are removed.
        if (method == "courseFilesClear") {
            videoPlayer.call("videoStop", JSONObject()) { work.submit(method, operation) }
        } else {
            work.submit(method, operation)
        }
        return null
    }

    // Fails at once when there is no live activity or the order string is blank. The shared
    // alipayInProgress flag allows one payment at a time, and a second request answers busy.
    private fun payAlipayApp(args: JSONObject, callback: (String) -> Unit) {
        val activity = app as? Activity
        val orderString = args.optString("orderString")
        if (activity == null || activity.isFinishing || activity.isDestroyed || orderString.isBlank()) {
            callback("failed")
            return
        }
        val sandbox = args.optBoolean("sandbox")
        if (!alipayInProgress.compareAndSet(false, true)) {
            callback("busy")
            return
        }
        // PayTask runs on its own named thread. Its result code maps to cancelled, check or
        // failed, and any exception also counts as failed.
        Thread({
            val result = try {
                EnvUtils.setEnv(if (sandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
                when (PayTask(activity).payV2(orderString, false)["resultStatus"]) {
                    "6001" -> "cancelled"
                    "6004",
                    "8000",
                    "9000" -> "check"
                    else -> "failed"
                }
            } catch (_: Exception) {
                "failed"
            } finally {
                // The flag is cleared in finally, before the callback, so a new payment can start
                // as soon as the result is reported.
                alipayInProgress.set(false)
            }
            callback(result)
        }, "dengke-alipay").start()
    }

    override fun onDestroy() {
        // Dialogs and background downloading are torn down on the main thread whether or not the
        // close below succeeds.
        main.post {
            upgrades.dismiss()
            legalDialog?.dismiss()
            legalDialog = null
            courseDownloadBackground.close()
        }
        // Helpers are destroyed and the base class notified only when work.close() returns true.
        // Closing videoPlayer here creates it if it was never used.
        if (!work.close()) return
        syncDiagnostics.destroy()
        notices.destroy()
        reportImages.destroy()
        documentImport?.destroy()
        videoPlayer.close()
        audioPlayer.destroy()
        speech.close()
        super.onDestroy()
    }

    // Serves three callers: the learning service by default, the local router (no token, fixed
    // path patterns, optional plain http to a setup host), and the router center (https only, no
    // client header).
    private fun request(
        args: JSONObject,
        localRouter: Boolean = false,
        learningService: Boolean = !localRouter,
    ): JSONObject {
        val uri = URI(args.getString("url"))
        val authorization = args.optString("token")
        // Local router requests must not carry a bearer token.
        require(!localRouter || authorization.isEmpty())
        val target = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
        // Path plus query is matched as one string, so an unexpected query on a local path fails.
        require(!localRouter || target.matches(routerLocalPath))
        require(!localRouter || target != "/local/v1/me" || args.optString("method") == "GET")
        // A setup host needs the default port and either the fixed router name or the setup host
        // pattern.
        val setupHost = uri.port == -1 &&
            (uri.host == "learning-router.example" ||
                uri.host?.matches(routerSetupHost) == true)
        // https is always allowed. Plain http is allowed to this device's own hosts (those
        // validBaseURL admits) and for local router requests to a setup host, and user info or
        // fragments are always rejected.
        require(
            uri.rawUserInfo == null && uri.rawFragment == null &&
                (serviceScheme(uri) || (localRouter && uri.scheme == "http" && setupHost)),
        )
        // When MainActivity supplies a local network the connection is opened through it;
        // otherwise the default network is used.
        val localNetwork = if (localRouter && setupHost) (app as? MainActivity)?.routerLocalNetwork() else null
        val url = URL(uri.toString())
        val connection = (localNetwork?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        return try {
            connection.requestMethod = args.getString("method")
            // Redirects are not followed, so a 3xx status reaches the caller as is.
            connection.instanceFollowRedirects = false
            // Local router paths use one value for both connect and read, for example 15 seconds
            // for the Wi-Fi path. Other requests connect within 15 seconds and read within a
            // per-path value.
            val localTimeout = if (!localRouter) null else when (uri.path) {
                "/local/v1/discovery" -> 25000
                "/local/v1/setup" -> 4000
                "/local/v1/wifi" -> 15000
                "/local/v1/me" -> 3000
                "/local/v1/status" -> 4000
                "/local/v1/uplink" -> 30000
                "/local/v1/identify" -> 10000
                else -> 8000
            }
            connection.connectTimeout = localTimeout ?: 15000
            connection.readTimeout = localTimeout ?: when (uri.path) {
                "/v1/imports/recognize" -> 380000
                "/v1/private-courses/generate", "/v1/imports/practice" -> 200000
                else -> 20000
            }
            if (localRouter && uri.path == "/local/v1/uplink") {
                // Only the uplink call asks the router to answer asynchronously.
                connection.setRequestProperty("Prefer", "respond-async")
            }
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            // The client identity header goes only to learning-service paths under /v1/.
            if (learningService && uri.path.startsWith("/v1/")) {
                connection.setRequestProperty("X-DengKe-Client", LearningClientIdentity.header)
            }
            // Anonymous configuration requests revalidate against the cached ETag.
            if (uri.path == "/v1/app-configuration" && authorization.isEmpty()) {
                // Only tags of 1 to 256 characters are sent.
                args.optString("publicConfigurationETag")
                    .takeIf { it.length in 1..256 }
                    ?.let { connection.setRequestProperty("If-None-Match", it) }
            }
            // The capability header is sent only when the argument equals this exact list.
            args.optString("rewardCapabilities")
                .takeIf { it == "switchCode@2,appTime@1,netTime@1,hook@1,hookDevices@1" }
                ?.let { connection.setRequestProperty("X-DengKe-Reward-Capabilities", it) }
            authorization.takeIf { it.isNotEmpty() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            // Only POST and PUT send a body, defaulting to an empty JSON object.
            if (connection.requestMethod == "POST" || connection.requestMethod == "PUT") {
                connection.doOutput = true
                connection.outputStream.use { stream ->
                    stream.write(args.optString("body", "{}").toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            // Non-2xx statuses read the error stream, which may be null and then yields an empty
            // body.
            val input = if (status in 200..299) connection.inputStream else connection.errorStream
            // The limit is 100 MiB for the learning service and 8 MiB otherwise.
            val responseLimit = (if (learningService) 100 else 8) * 1024 * 1024
            val body = input?.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // Checked before writing: with 8 MiB less 100 bytes already buffered, a read
                    // of 8192 bytes returns status 0 and response_too_large without a body, and
                    // the finally block still disconnects.
                    if (count > responseLimit - output.size()) {
                        return JSONObject()
                            .put("status", 0)
                            .put("failure", "response_too_large")
                    }
                    output.write(buffer, 0, count)
                }
                output.toString(Charsets.UTF_8.name())
            }
            // The etag key is added only for the configuration path, and is empty when the header
            // is missing or longer than 256 characters.
            JSONObject().put("status", status).put("body", body ?: "").also { response ->
                if (uri.path == "/v1/app-configuration") {
                    response.put(
                        "etag",
                        connection.getHeaderField("ETag")?.takeIf { it.length <= 256 } ?: "",
                    )
                }
            }
        } finally {
            // Runs on every exit path, including the early too-large return and exceptions.
            connection.disconnect()
        }
    }

}
