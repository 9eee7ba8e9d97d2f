/*
 * Div view that the renderer creates as the native view named DengkeLegalReader.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class LegalReaderView : DivView() {
    override fun viewName() = "DengkeLegalReader"
    override fun isRenderView() = true
}
