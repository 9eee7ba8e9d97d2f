/*
 * A Kuikly div that reports itself as a render view under the DengkeInkCanvas view name.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class InkCanvasView : DivView() {
    override fun viewName(): String {
        return "DengkeInkCanvas"
    }

    override fun isRenderView(): Boolean {
        return true
    }
}
