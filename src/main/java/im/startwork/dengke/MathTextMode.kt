/*
 * Holds an observable systemKeyboard flag registered on the given view container with no
 * thread-safety mode; it starts false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

class MathTextMode internal constructor(container: ViewContainer<*, *>) {
    var systemKeyboard by container.observable(ObservableThreadSafetyMode.NONE, false)
}
