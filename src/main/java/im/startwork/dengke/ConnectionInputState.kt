/*
 * Private holder of one observable version counter starting at zero.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

private class ConnectionInputState {
    var version by observable(0)
}
