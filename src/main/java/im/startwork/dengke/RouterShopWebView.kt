/*
 * Declares a Kuikly view that the native host renders under the view name DengkeWebPage.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

/** 商城网页的原生宿主视图。 */
internal class RouterShopWebView : DivView() {
    override fun viewName(): String = "DengkeWebPage"
    override fun isRenderView(): Boolean = true
}
