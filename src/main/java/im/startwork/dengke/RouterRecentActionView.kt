/*
 * Declares a Kuikly view that the native host renders under the view name
 * DengkeRouterRecentAction.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

/** Native host view for the recent actions row. */
internal class RouterRecentActionView : DivView() {
    override fun viewName(): String = "DengkeRouterRecentAction"
    override fun isRenderView(): Boolean = true
}
