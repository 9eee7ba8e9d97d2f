/*
 * A Kuikly div that renders as the native view named DengkeVideo.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class InstalledVideoView : DivView() {
    override fun viewName(): String {
        return "DengkeVideo"
    }

    override fun isRenderView(): Boolean {
        return true
    }
}
