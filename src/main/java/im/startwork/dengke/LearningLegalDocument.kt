/*
 * Shows one legal page in a locked-down WebView that sits under a spinner and a retry panel, and
 * switches between them as the page loads or fails. load() always tears down any earlier WebView
 * through close(). It then builds a fresh one at index 0, so the progress bar and retry panel stay
 * drawn above it. Every client callback first checks that its WebView is still the one held in
 * web, so events from a replaced or destroyed view change nothing. The callbacks share the failed
 * flag, which only showFailure() sets and only showLoading() clears.
 */
package im.startwork.dengke

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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

internal class LearningLegalDocument(context: Context, private val address: String) :
    FrameLayout(context) {
    /**
     * Holds the only live WebView. It is null before the first load(), after close(), and after
     * its renderer process dies.
     */
    private var web: WebView? = null
    private val progress = ProgressBar(context).apply {
        contentDescription = "正在加载协议"
    }
    /**
     * Retry panel covering the whole frame; its button calls load(), which replaces the WebView
     * instead of reloading the old one.
     */
    private val retry = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = 0x11
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply { text = "暂时无法打开页面"; textSize = 18f })
        addView(TextView(context).apply { text = "请检查网络后重试。"; textSize = 14f })
        addView(Button(context).apply {
            text = "重新加载"
            setOnClickListener { load() }
        })
    }
    /**
     * Keeps onPageFinished from hiding the spinner state over a failure, because a main-frame
     * error can be followed by a finish event.
     */
    private var failed = false

    init {
        setBackgroundColor(Color.WHITE)
        // The spinner side is 36 density-independent pixels, for example 108 px at density 3.0.
        val size = (36 * resources.displayMetrics.density).toInt()
        addView(progress, LayoutParams(size, size, 0x11))
        addView(retry, LayoutParams(-1, -1))
    }

    fun load() {
        close()
        val view = WebView(context).also { web = it }
        // Index 0 puts the WebView beneath the spinner and the retry panel that init added.
        addView(view, 0, LayoutParams(-1, -1))
        view.settings.apply {
            javaScriptEnabled = false
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (web === view) showLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (web === view && !failed) progress.visibility = GONE
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Only main-frame errors count, so a failing image or subresource leaves the page
                // on screen.
                if (web === view && request.isForMainFrame) showFailure()
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, response: WebResourceResponse,
            ) {
                if (web === view && request.isForMainFrame) showFailure()
            }

            override fun onRenderProcessGone(
                view: WebView, detail: RenderProcessGoneDetail,
            ): Boolean {
                if (web === view) {
                    // The reference is cleared before destroy so a later close() returns early
                    // instead of touching the dead view. Returning true reports the crash as
                    // handled to the WebView framework.
                    web = null
                    removeView(view)
                    view.destroy()
                    showFailure()
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val target = request.url
                // Navigations raised by a stale WebView are always refused.
                if (web !== view) return true
                return when {
                    // HTTPS links load in place, and every scheme not matched below is blocked.
                    target.scheme.equals("https", true) -> false
                    // mailto and tel go to another app only for a tapped main-frame link. The
                    // WebView never navigates to them, whether or not an app is found.
                    request.isForMainFrame && request.hasGesture() &&
                        target.scheme?.lowercase() in setOf("mailto", "tel") ->
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, target)
                                    .addCategory(Intent.CATEGORY_BROWSABLE),
                            )
                            true
                        } catch (_: ActivityNotFoundException) {
                            true
                        }
                    else -> true
                }
            }
        }
        // Resets failed and hides the retry panel before the new request starts.
        showLoading()
        view.loadUrl(address)
    }

    private fun showLoading() {
        failed = false
        retry.visibility = GONE
        web?.visibility = VISIBLE
        progress.visibility = VISIBLE
    }

    private fun showFailure() {
        failed = true
        progress.visibility = GONE
        web?.visibility = INVISIBLE
        retry.visibility = VISIBLE
    }

    fun close() {
        val current = web ?: return
        web = null
        removeView(current)
        // Swapping in a plain client first means late callbacks from the dying view reach no
        // handler of this layout.
        current.webViewClient = WebViewClient()
        current.stopLoading()
        current.destroy()
    }
}
