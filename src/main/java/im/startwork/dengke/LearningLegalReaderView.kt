/*
 * Kuikly native view that shows a legal page chosen by its address prop. setProp takes only
 * strings that match documentAddress and differ from the current address. For such a string it
 * closes the old LearningLegalDocument, then adds and loads a new one; other keys fall through to
 * KRView. onDestroy closes the document before the base teardown, and reusable is false.
 */
package im.startwork.dengke

import android.content.Context
import android.widget.FrameLayout

import com.tencent.kuikly.core.render.android.expand.component.KRView

class LearningLegalReaderView(context: Context) : KRView(context) {
    private var address = ""
    private var document: LearningLegalDocument? = null

    override val reusable: Boolean
        get() = false

    override fun setProp(propKey: String, propValue: Any): Boolean = when (propKey) {
        "address" -> {
            val value = propValue as? String
            // Non-string, non-matching or repeated addresses are ignored but still reported as
            // handled.
            if (value != null && documentAddress.matches(value) && value != address) {
                close()
                address = value
                LearningLegalDocument(context, value).also {
                    document = it
                    addView(it, FrameLayout.LayoutParams(-1, -1))
                    it.load()
                }
            }
            true
        }
        else -> super.setProp(propKey, propValue)
    }

    override fun onDestroy() = close().also { super.onDestroy() }

    private fun close() {
        val view = document ?: return
        document = null
        view.close()
        removeView(view)
    }

    private companion object {
        val documentAddress =
            Regex("""https://reader[.]example/(help|legal/2026-11-27/(terms|privacy|children|information-list|partners))""")
    }
}
