/*
 * Render view that hosts one LearningWebPage for an "address" prop. An address is accepted only if
 * it is an allowed router URL that differs from the current one. The old page is then closed, and
 * a new one is added and loaded. Rejected or repeated values are still reported as handled.
 * onDestroy releases the page's WebView.
 */
package im.startwork.dengke

import android.content.Context
import android.widget.FrameLayout

import com.tencent.kuikly.core.render.android.expand.component.KRView

class LearningWebPageView(context: Context) : KRView(context) {
    private var page: LearningWebPage? = null
    private var address = ""

    private companion object {
        private val routerPage = Regex("(https|http)://([^/?#:]+)(:\\d+)?/router[?]in=app")
        private val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")

        // Router page over https, or over http only on local hosts
        fun allowed(address: String) =
            routerPage.matchEntire(address)?.let { it.groupValues[1] == "https" || it.groupValues[2] in localHosts } ?: false
    }

    override val reusable: Boolean
        get() = false

    override fun setProp(propKey: String, propValue: Any): Boolean = when (propKey) {
        "address" -> {
            val value = propValue as? String
            if (value != null && allowed(value) && value != address) {
                close()
                address = value
                page = LearningWebPage(context, value).also { view ->
                    addView(view, FrameLayout.LayoutParams(-1, -1))
                    view.load()
                }
            }
            true
        }
        else -> super.setProp(propKey, propValue)
    }

    private fun close() {
        val view = page ?: return
        page = null
        view.close()
        removeView(view)
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }
}
