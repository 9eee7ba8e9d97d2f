/*
 * Declares a render view with the view name DengkeMath and an observable content height that
 * starts at 300.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView

internal class MathControlView : DivView() {
    /**
     * Uses thread-safety mode NONE, so this property gets no thread-safety handling.
     */
    var contentHeight by observable(ObservableThreadSafetyMode.NONE, 300f)

    override fun viewName() = "DengkeMath"

    override fun isRenderView() = true
}
