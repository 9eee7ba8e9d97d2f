/*
 * Keeps the security sheet's viewport height in observable state, so code that reads it sees each
 * change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

/** 安全面板视口高度的可观察状态。 */
internal class SecuritySheetViewport(initialHeight: Float) {
    var height: Float by observable(initialHeight)
}
