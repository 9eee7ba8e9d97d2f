/*
 * Holds one observable string value registered on the given view container with no thread-safety
 * mode; it starts empty.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

class MathTextKeyCommand internal constructor(container: ViewContainer<*, *>) {
    var value by container.observable(ObservableThreadSafetyMode.NONE, "")
}
