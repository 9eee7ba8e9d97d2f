/*
 * Holds one observable focused flag, starting false, for verification focus.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class VerificationFocus {

    var focused by observable(false)

}
