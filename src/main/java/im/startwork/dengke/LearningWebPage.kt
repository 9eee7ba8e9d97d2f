/*
 * Hosts one WebView for a single fixed address, stacked beneath a loading spinner and a retry
 * panel in the same frame. load() destroys any earlier WebView, builds a locked-down one with a
 * script bridge, and starts the load. The page is shown either when its script posts "ready"
 * through the bridge or six seconds after onPageFinished, whichever comes first. Main-frame
 * errors, HTTP errors and renderer crashes switch to the retry panel, whose button calls load()
 * again. Every callback first checks that the reporting WebView is still `web`, so events from a
 * closed view are ignored, and close() must run when the page is discarded.
 */
package im.startwork.dengke

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class LearningWebPage(context: Context, private val address: String) : FrameLayout(context) {
    /**
     * Bridge messages and the timed reveal all go through this main-thread handler, so view state
     * is only changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val progress = ProgressBar(context).apply { contentDescription = "正在加载" }
    private val retry = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(PAPER)
        addView(TextView(context).apply {
            text = "暂时无法打开页面"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(INK)
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            text = "请检查网络后重试。"
            textSize = 14f
            setTextColor(SECONDARY_INK)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        addView(Button(context).apply {
            text = "重新加载"
            setTextColor(Color.WHITE)
            minHeight = dp(44)
            setPadding(dp(18), 0, dp(18), 0)
            background = GradientDrawable().apply {
                setColor(INK)
                cornerRadius = dp(22).toFloat()
            }
            // Retry builds a whole new WebView through load() rather than reloading the old one.
            setOnClickListener { load() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }
    /**
     * Parsed once; shouldOverrideUrlLoading compares every navigation against its scheme, host,
     * port and path.
     */
    private val target = Uri.parse(address)
    /**
     * Kept as one instance so removeCallbacks can cancel the pending timed reveal.
     */
    private val reveal = Runnable { show() }
    private var web: WebView? = null
    private var shown = false
    /**
     * Set by showFailure and cleared only by showLoading, so a failed page stays hidden until the
     * next load().
     */
    private var failed = false

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(44) gives 121.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Bound to the WebView it was made for, so its messages can be matched against the current
     * `web`.
     */
    private inner class Bridge(private val view: WebView) {
        @JavascriptInterface fun post(type: String?, text: String?) {
            // JavaScript calls arrive off the main thread, so each is reposted and dropped if its
            // view has since been replaced. Unknown types are ignored, and a null text becomes
            // empty, which copy() rejects.
            main.post { if (web === view) when (type) {
                "ready" -> show()
                "copy" -> copy(text.orEmpty())
            } }
        }
    }

    @SuppressLint("JavascriptInterface")
    fun load() {
        // Tearing down first keeps at most one WebView alive.
        close()
        val view = WebView(context).also {
            web = it
            // Index 0 keeps the spinner and retry panel drawn above the page.
            addView(it, 0, LayoutParams(-1, -1))
        }
        view.setBackgroundColor(PAPER)
        view.isLongClickable = false
        // Consuming every long press stops the WebView's own long-press handling.
        view.setOnLongClickListener { true }
        view.isHapticFeedbackEnabled = false
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString DuiduitiApp"
        }
        view.addJavascriptInterface(Bridge(view), "DuiduitiApp")
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView, url: String?) {
                // A failed load must not be revealed by the fallback timer.
                if (web !== webView || failed) return
                // Reveal anyway if the page never reports "ready"
                main.removeCallbacks(reveal)
                main.postDelayed(reveal, 6_000)
            }

            override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures count; a broken subresource leaves the page up.
                if (web === webView && request.isForMainFrame) showFailure()
            }

            override fun onReceivedHttpError(webView: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (web === webView && request.isForMainFrame) showFailure()
            }

            override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (web !== webView) return true
                // Clearing `web` first makes late bridge messages and callbacks from the dead view
                // no-ops. Returning true keeps the app process alive.
                web = null
                removeView(webView)
                webView.destroy()
                showFailure()
                return true
            }

            // Only the page at the target address may load inside this view
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                val link = request.url
                return web !== webView ||
                    link.scheme != target.scheme ||
                    link.host != target.host ||
                    link.port != target.port ||
                    link.path != target.path
            }
        }
        // Runs before loadUrl so the flags are reset before any callback for this load.
        showLoading()
        view.loadUrl(address)
    }

    private fun copy(text: String) {
        // Empty text, or text over 200 characters, is ignored.
        if (text.isEmpty() || text.length > 200) return
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        manager.setPrimaryClip(ClipData.newPlainText("兑兑题", text))
        // The flag makes the tap fire even when this view's haptic setting is off.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
    }

    /**
     * Also cancels a reveal left over from a previous load. The WebView is hidden at alpha 0 so
     * show() can fade it in.
     */
    private fun showLoading() {
        failed = false
        shown = false
        main.removeCallbacks(reveal)
        retry.visibility = GONE
        web?.apply {
            visibility = INVISIBLE
            alpha = 0f
        }
        progress.visibility = VISIBLE
    }

    /**
     * Reached from "ready" or the timer; whichever comes first cancels the other. It does nothing
     * without a current view, after a failure, or once already shown.
     */
    private fun show() {
        main.removeCallbacks(reveal)
        val view = web ?: return
        if (failed || shown) return
        shown = true
        progress.visibility = GONE
        view.visibility = VISIBLE
        view.animate().alpha(1f).setDuration(200).start()
    }

    private fun showFailure() {
        failed = true
        main.removeCallbacks(reveal)
        progress.visibility = GONE
        web?.visibility = INVISIBLE
        retry.visibility = VISIBLE
    }

    /**
     * Does nothing when no view is open. The plain client installed before stopLoading keeps
     * teardown callbacks away from this page's handlers.
     */
    fun close() {
        main.removeCallbacks(reveal)
        val view = web ?: return
        web = null
        removeView(view)
        view.removeJavascriptInterface("DuiduitiApp")
        view.webViewClient = WebViewClient()
        view.stopLoading()
        view.destroy()
    }

    companion object {
        private val PAPER = Color.rgb(246, 247, 249)
        private val INK = Color.rgb(33, 40, 88)
        private val SECONDARY_INK = Color.rgb(89, 98, 123)
    }

    /**
     * load() later inserts the WebView beneath these two views.
     */
    init {
        setBackgroundColor(PAPER)
        addView(progress, LayoutParams(dp(36), dp(36), Gravity.CENTER))
        addView(retry, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
