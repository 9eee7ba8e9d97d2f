/*
 * Hosts a WebView math editor inside a render view and connects it to two props: mathConfig sets
 * the editor's state and mathState sets the callback for its replies. The page comes from an HTML
 * asset of another package's context, with navigation, network, file and storage access shut off;
 * when it finishes loading, the stored config is pushed in through JavaScript. Page messages come
 * back through a JavaScript interface and are checked against the current session, and a filtered
 * reply goes to the callback. The flags loaded, closed and foreground guard every script call,
 * lifecycle pause and resume lock and unlock input, and onDestroy tears everything down once.
 */
package im.startwork.dengke

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.tencent.kuikly.core.render.android.expand.component.KRView
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import org.json.JSONObject

class LearningMathView(context: Context) : KRView(context), DefaultLifecycleObserver {
    internal val web = WebView(context)
    /**
     * Set by the mathState prop and only called on the main thread with a JSONObject reply.
     */
    private var callback: ((Any) -> Unit)? = null
    /**
     * Last accepted mathConfig; its session string is what page messages must match.
     */
    private var config: JSONObject? = null
    private var loaded = false
    private var closed = false
    /**
     * Starts true, so input stays usable when the context is not a LifecycleOwner and no pause
     * ever arrives.
     */
    private var foreground = true
    /**
     * Null when the context is not a LifecycleOwner; then no lifecycle observer is added or
     * removed.
     */
    private val owner = context as? LifecycleOwner
    /**
     * Width and height of this view and each View ancestor from the last layout pass.
     */
    private var ancestorSizes: List<Pair<Int, Int>> = emptyList()
    private val layoutObserver =
        ViewTreeObserver.OnGlobalLayoutListener {
            val sizes =
                generateSequence(this as View?) { (it.parent as? View) }.map { Pair(it.width, it.height) }.toList()
            // Global layout fires for any change in the tree, so the page is asked to report focus
            // only when this view or an ancestor changes size.
            if (sizes == ancestorSizes) return@OnGlobalLayoutListener
            ancestorSizes = sizes
            if (loaded && !closed && foreground)
                // The page answers through postMessage, whose reply carries the focus rectangle.
                web.evaluateJavascript("window.dengkeMathReportFocus();", null)
        }

    init {
        web.setBackgroundColor(Color.TRANSPARENT)
        web.importantForAutofill = WebView.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        web.isVerticalScrollBarEnabled = false
        web.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            domStorageEnabled = false
            databaseEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            saveFormData = false
        }
        web.addJavascriptInterface(
            object {
                @JavascriptInterface fun postMessage(body: String) {
                    // Oversized or unparseable bodies are dropped on the calling thread before
                    // anything is queued.
                    if (body.length > 16_000) return
                    val parsed = try { JSONObject(body) } catch (_: Exception) { return }
                    // JavascriptInterface methods run off the main thread, so all reads of config
                    // and the flags happen in this posted block.
                    web.post {
                        val configured = config
                        // Drops messages from an older session and any that arrive while paused or
                        // after destroy, including ones queued before onDestroy cleared config.
                        if (configured == null || closed || !foreground || parsed.optString("session") != configured.optString("session")) return@post
                        val height = parsed.opt("height") as? Number
                        if (height == null || height.toDouble().isInfinite() || height.toDouble().isNaN()) return@post
                        // Height is clamped, so 50 becomes 200.0 and 3000 becomes 1600.0.
                        val reply = JSONObject().put("session", configured.getString("session")).put("height", height.toDouble().coerceIn(200.0, 1600.0))
                        if (!configured.optBoolean("readOnly") && !configured.optBoolean("locked")) {
                            val top = (parsed.opt("focusTop") as? Number)?.toDouble()
                            val bottom = (parsed.opt("focusBottom") as? Number)?.toDouble()
                            val width = (parsed.opt("viewportWidth") as? Number)?.toDouble()
                            // The focus rectangle is sent only when all three values are finite
                            // and in range; otherwise only height and session go out.
                            if (top != null && bottom != null && width != null && !top.isInfinite() && !top.isNaN() && !bottom.isInfinite() && !bottom.isNaN() && !width.isInfinite() && !width.isNaN() && top >= 0 && bottom > top && bottom <= 1600 && width > 0 && width <= 4096)
                                reply.put("focusTop", top).put("focusBottom", bottom).put("viewportWidth", width)
                        }
                        // Text and ready are sent only together and only while editable. Text over
                        // 2000 characters drops the whole reply, height included.
                        if (!configured.optBoolean("readOnly") && !configured.optBoolean("locked") && parsed.opt("text") is String && parsed.opt("ready") is Boolean) {
                            val text = parsed.getString("text")
                            if (text.length > 2000) return@post
                            reply.put("text", text).put("ready", parsed.getBoolean("ready"))
                        }
                        callback?.invoke(reply)
                    }
                }
            },
            "DengkeMath",
        )
        web.webViewClient = object : WebViewClient() {
            // Returning true blocks every navigation away from the loaded page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
            override fun onPageFinished(view: WebView, url: String) {
                // A page finish that arrives after destroy must not mark the view loaded or run
                // scripts.
                if (closed) return
                loaded = true
                // Applies a config that arrived before the page finished loading.
                setup()
            }
            // Every subresource request is answered with an empty response.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        }
        addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        owner?.lifecycle?.addObserver(this)
        // Reads the HTML synchronously from an asset of another package's context;
        // createPackageContext throws if that package is not installed.
        val html = context.createPackageContext("com.duiduiti.android", 0).assets.open("math-input.html")
            .bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
        web.loadDataWithBaseURL("https://math.input.example/", html, "text/html", "UTF-8", null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!closed) viewTreeObserver.addOnGlobalLayoutListener(layoutObserver)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutObserver)
        super.onDetachedFromWindow()
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        if (propKey == "mathState") {
            @Suppress("UNCHECKED_CAST")
            callback = propValue as? ((Any) -> Unit)
            return true
        }
        if (propKey == "mathConfig") {
            // A bad config still reports the prop as handled but keeps the previous config.
            val parsed = try { JSONObject(propValue as String) } catch (_: Exception) { return true }
            val allowed = setOf("session", "math", "initial", "locked", "readOnly")
            // Any key outside the allowed set rejects the whole config.
            if (parsed.keys().asSequence().any { it !in allowed }) return true
            if (parsed.optString("session").isEmpty()) return true
            val old = config
            config = parsed
            // A new session after loading runs a full setup. The same session only re-applies the
            // lock, and before loading both do nothing until onPageFinished calls setup.
            if (loaded && old?.optString("session") != parsed.optString("session")) setup()
            else lock()
            return true
        }
        return super.setProp(propKey, propValue)
    }

    private fun setup() {
        val parsed = config
        if (parsed == null || !loaded || closed) return
        // The config's JSON text is inlined as the call argument, then focus tracking starts, and
        // lock follows so the new session's lock state applies.
        web.evaluateJavascript("window.dengkeMathSetup(" + parsed + ");window.dengkeMathTrackFocus();", null)
        lock()
    }

    private fun lock() {
        val parsed = config
        if (parsed == null || !loaded || closed) return
        // Input is locked while paused or when the config is locked or readOnly.
        val locked = !foreground || parsed.optBoolean("locked") || parsed.optBoolean("readOnly")
        web.evaluateJavascript("lockInput(" + locked + ");", null)
    }

    override fun onPause(owner: LifecycleOwner) {
        foreground = false
        // Locking comes before pausing the WebView, and onResume resumes it before unlocking, so
        // each lock script is issued while the WebView is running.
        lock()
        web.onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        foreground = true
        web.onResume()
        lock()
    }

    override fun onDestroy() {
        // The guard makes a second call do nothing except the super call.
        if (!closed) {
            closed = true
            // Clearing these makes the flag check in any still-queued message block return early.
            callback = null
            config = null
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnGlobalLayoutListener(layoutObserver)
            owner?.lifecycle?.removeObserver(this)
            // The bridge is removed before the WebView is destroyed, so the page can no longer
            // call postMessage.
            web.removeJavascriptInterface("DengkeMath")
            web.stopLoading()
            removeView(web)
            web.destroy()
        }
        super<KRView>.onDestroy()
    }

    /**
     * Always false; each instance owns a WebView that onDestroy destroys.
     */
    override val reusable: Boolean
        get() = false
}
