/*
 * Pairs a reading state bound to the given key with an observable revision counter that starts at
 * zero.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class ResultPassageDisclosure(key: String) {
    val reading = ReadingUIState().also { it.bind(key) }
    var revision by observable(0)
}
