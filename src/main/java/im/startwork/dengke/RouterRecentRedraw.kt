/*
 * Holds the reactive state for the recent actions area: changing list triggers a redraw, and text
 * holds the shown copy.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

/** 最近动作区的可观察状态：列表重绘计数与文案。 */
internal class RouterRecentRedraw(text: String) {
    var list by observable(0)
    var text by observable(text)
}
