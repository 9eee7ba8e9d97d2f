/*
 * Marks a native render view named for either the home or a regular page.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

class LearningHomeRefreshView(private val home: Boolean = true) : DivView() {
    override fun viewName(): String = if (home) "DengkeHomeRefresh" else "DengkePageRefresh"

    override fun isRenderView(): Boolean = true
}
