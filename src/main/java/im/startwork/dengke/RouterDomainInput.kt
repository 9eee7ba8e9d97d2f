/*
 * Wraps domain input text in an observable seeded with the starting value.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class RouterDomainInput(value: String) {
  var text by observable(value)
}
