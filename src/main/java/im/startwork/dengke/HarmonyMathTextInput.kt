/*
 * Div view reported under the native view name DengkeMathTextInput.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class HarmonyMathTextInput : DivView() {
    override fun viewName(): String = "DengkeMathTextInput"
}
