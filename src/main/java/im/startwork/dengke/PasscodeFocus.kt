/*
 * Holds a single observable focus flag, false at start, for reactive bindings.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class PasscodeFocus {
    var value by observable(false)
}
